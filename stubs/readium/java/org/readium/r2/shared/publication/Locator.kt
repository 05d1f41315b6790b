// Stand-in for Readium's Locator, written for this app: a position in a publication and its JSON form.
package org.readium.r2.shared.publication

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.util.Url

data class Locator(
    val href: Url,
    val mediaType: String,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text(),
) {
    data class Locations(
        val fragments: List<String> = emptyList(),
        val progression: Double? = null,
        val position: Int? = null,
        val totalProgression: Double? = null,
    )

    data class Text(val before: String? = null, val highlight: String? = null, val after: String? = null)

    fun copyWithLocations(
        fragments: List<String> = locations.fragments,
        progression: Double? = locations.progression,
        position: Int? = locations.position,
        totalProgression: Double? = locations.totalProgression,
    ): Locator = copy(locations = Locations(fragments, progression, position, totalProgression))

    /** Keys: href, type, title, locations {fragments, progression, position, totalProgression}, text {before, highlight, after}. */
    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        put("type", mediaType)
        title?.let { put("title", it) }
        put("locations", JSONObject().apply {
            if (locations.fragments.isNotEmpty()) put("fragments", JSONArray(locations.fragments))
            locations.progression?.let { put("progression", it) }
            locations.position?.let { put("position", it) }
            locations.totalProgression?.let { put("totalProgression", it) }
        })
        put("text", JSONObject().apply {
            text.before?.let { put("before", it) }
            text.highlight?.let { put("highlight", it) }
            text.after?.let { put("after", it) }
        })
    }

    companion object {
        /** Null when [json] is null or has no valid href. */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.string("href")?.let { Url(it) } ?: return null
            // Keys in locations other than the four read here are dropped, unlike Readium, which
            // keeps them in otherLocations and writes them back in toJSON.
            val locations = json.optJSONObject("locations")
            val text = json.optJSONObject("text")
            val fragments = locations?.optJSONArray("fragments")
            // A missing or non-string type becomes an empty media type here, whereas Readium's
            // fromJSON returns null when type is absent.
            return Locator(
                href = href,
                mediaType = json.string("type") ?: "",
                title = json.string("title"),
                locations = Locations(
                    fragments = fragments?.let { array -> (0 until array.length()).mapNotNull { array.opt(it) as? String } }.orEmpty(),
                    progression = locations?.number("progression")?.toDouble(),
                    position = locations?.number("position")?.toInt(),
                    totalProgression = locations?.number("totalProgression")?.toDouble(),
                ),
                text = Text(text?.string("before"), text?.string("highlight"), text?.string("after")),
            )
        }

        private fun JSONObject.string(key: String) = opt(key) as? String
        private fun JSONObject.number(key: String) = opt(key) as? Number
    }
}
