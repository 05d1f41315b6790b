/*
 * Records a reading position in an FB2 book and round-trips it through JSON tagged with a type.
 */
package ru.selvelin.librum.fb2

import org.json.JSONException
import org.json.JSONObject

data class Fb2Position(
    val section: Int,
    val paragraph: Int,
    val blockIndex: Int,
    val offset: Int = 0,
) {
    @Throws(JSONException::class)
    fun toJson(): String = JSONObject()
        .put("type", TYPE)
        .put("section", section)
        .put("paragraph", paragraph)
        .put("block", blockIndex)
        .put("offset", offset)
        .toString()

    companion object {
        private const val TYPE = "fb2"

        // Returns null on malformed JSON or another type; missing fields become 0 and negatives
        // clamp to 0, e.g. section -3 gives 0.
        fun fromJson(value: String): Fb2Position? = runCatching {
            val json = JSONObject(value)
            if (json.optString("type") != TYPE) return@runCatching null
            Fb2Position(
                section = json.optInt("section", 0).coerceAtLeast(0),
                paragraph = json.optInt("paragraph", 0).coerceAtLeast(0),
                blockIndex = json.optInt("block", 0).coerceAtLeast(0),
                offset = json.optInt("offset", 0).coerceAtLeast(0),
            )
        }.getOrNull()
    }
}
