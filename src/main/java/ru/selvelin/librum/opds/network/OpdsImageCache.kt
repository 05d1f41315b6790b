/*
 * Caches decoded cover bitmaps in memory and fetches through the client only on a miss. Keys
 * include the catalog id, so one URL is cached once per catalog.
 */
package ru.selvelin.librum.opds.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import ru.selvelin.librum.data.db.CatalogEntity

object OpdsImageCache {
    private val cache = object : LruCache<String, Bitmap>(
        24 * 1024 * 1024
    ) {
        // Sizes entries in bitmap bytes, so eviction keeps roughly 24 MiB of pixels.
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.byteCount
        }
    }

    suspend fun load(
        url: String,
        catalog: CatalogEntity,
        client: OpdsClient
    ): Bitmap? {
        val key = "${catalog.id}:$url"
        cache[key]?.let { return it }
        // Failures return null without caching, so later calls retry.
        val bytes = client.loadImage(url, catalog).getOrNull() ?: return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        cache.put(key, bitmap)
        return bitmap
    }
}
