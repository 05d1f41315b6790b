/*
 * Fetches OPDS catalog feeds, cover images and book files over HttpURLConnection on the IO
 * dispatcher, and returns each outcome as a Result instead of throwing. load and loadImage go
 * through request, which adds Basic authentication, turns HTTP failures into localized messages
 * and returns the body together with the URL reached after redirects. load then checks the first
 * character to pick the Atom XML parser or the JSON parser; both resolve relative links against
 * that final URL and reduce entries to OpdsItem values. downloadToFile opens its own connection so
 * it can stream to disk with a size cap and progress callbacks. The class keeps no state between
 * calls.
 */
package ru.selvelin.librum.opds.network

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.CatalogEntity
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.opds.model.OpdsFeed
import ru.selvelin.librum.opds.model.OpdsItem

class OpdsClient {
    /**
     * Any exception from the network or the parsers ends up as a failed Result with the localized
     * message, never as a thrown exception to the caller.
     */
    suspend fun load(url: String, catalog: CatalogEntity): Result<OpdsFeed> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(url, catalog.username, catalog.password)
            // The UTF-8 decoding is only used to check the format and to feed the JSON parser; XML
            // is parsed from the raw bytes so the parser can honour the document's own encoding
            // declaration.
            val text = String(response.body, Charsets.UTF_8).trim()
            if (text.isBlank()) error(LibrumText.get(R.string.librum_text_084, "Каталог вернул пустой ответ"))
            // The format is chosen by the first non-whitespace character: an object or array
            // opener means OPDS 2 JSON, an angle bracket means Atom XML, and anything else fails.
            if (text.startsWith("{") || text.startsWith("[")) parseOpds2(text, response.finalUrl)
            else if (text.startsWith("<")) parseOpds1(response.body, response.finalUrl)
            else error(LibrumText.get(R.string.librum_text_085, "Не удалось определить формат OPDS-каталога"))
        }
    }

    /**
     * Uses the same headers, timeouts and status handling as feed loading, so a cover behind the
     * catalog login is fetched with the catalog's credentials.
     */
    suspend fun loadImage(url: String, catalog: CatalogEntity): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            runCatching { request(url, catalog.username, catalog.password).body }
        }

    suspend fun downloadToFile(
        url: String,
        catalog: CatalogEntity,
        destination: File,
        onProgress: (Float?) -> Unit = {}
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val javaUrl = URL(url)
            // Plain http with a non-blank username or password fails before any connection is
            // opened; http with no credentials at all goes ahead.
            if (javaUrl.protocol.equals("http", true) && !(catalog.username.isNullOrBlank() && catalog.password.isNullOrBlank()))
                error(LibrumText.get(R.string.librum_text_086, "Авторизация через обычный HTTP небезопасна. Используйте HTTPS."))
            val connection = (javaUrl.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 15_000
                // The read timeout limits each blocking read, not the whole download, so a large
                // file that keeps arriving is not cut off.
                readTimeout = 60_000
                requestMethod = "GET"
                setRequestProperty("Accept", "*/*")
                setRequestProperty("User-Agent", "Librum/1.0")
                if (!catalog.username.isNullOrBlank()) {
                    val creds = "${catalog.username}:${catalog.password.orEmpty()}".toByteArray(Charsets.UTF_8)
                    setRequestProperty("Authorization", "Basic " + Base64.encodeToString(creds, Base64.NO_WRAP))
                }
            }
            try {
                val code = connection.responseCode
                // The status-to-message mapping mirrors request, but 403 and 404 use book-specific
                // messages.
                if (code !in 200..299) {
                    when (code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> error(LibrumText.get(R.string.librum_text_087, "Каталог отклонил логин или пароль"))
                        HttpURLConnection.HTTP_FORBIDDEN -> error(LibrumText.get(R.string.librum_text_088, "Доступ к книге запрещён"))
                        HttpURLConnection.HTTP_NOT_FOUND -> error(LibrumText.get(R.string.librum_text_030, "Файл книги не найден"))
                        else -> error(LibrumText.get(R.string.librum_text_089, "Ошибка загрузки: HTTP %1${'$'}s", code))
                    }
                }
                // contentLengthLong is -1 when the server sends no length, which disables the
                // early check and switches progress to indeterminate.
                val declaredSize = connection.contentLengthLong
                // 300 MiB is 314,572,800 bytes; a declared size above that fails before anything
                // is written.
                if (declaredSize > 300L * 1024L * 1024L) error(LibrumText.get(R.string.librum_text_090, "Файл слишком большой"))
                // Creates missing parent directories; an existing destination file is overwritten
                // by outputStream.
                destination.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    destination.outputStream().buffered().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            total += count
                            // The cap is checked again while streaming, because the declared
                            // length can be absent or lower than what the server actually sends.
                            if (total > 300L * 1024L * 1024L) error(LibrumText.get(R.string.librum_text_090, "Файл слишком большой"))
                            output.write(buffer, 0, count)
                            // Example: with a declared size of 1,000,000 bytes, the first full
                            // 65,536-byte buffer reports about 0.066; the value is clamped to 1 if
                            // the server sends more than it declared, and null is reported on
                            // every chunk when the size is unknown.
                            if (declaredSize > 0L) onProgress((total.toFloat() / declaredSize).coerceIn(0f, 1f)) else onProgress(null)
                        }
                    }
                }
            } catch (e: Exception) {
                // Removes the partial file so a failed download never leaves a truncated book
                // behind, then rethrows so runCatching turns it into a failure.
                destination.delete()
                throw e
            } finally {
                connection.disconnect()
            }
            destination
        }
    }

    /**
     * Reads the whole body into memory, which suits feeds and images; book files use
     * downloadToFile instead.
     */
    private fun request(url: String, username: String?, password: String?): HttpResponse {
        val javaUrl = URL(url)
        if (javaUrl.protocol.equals("http", true) && !(username.isNullOrBlank() && password.isNullOrBlank())) {
            throw IllegalStateException(LibrumText.get(R.string.librum_text_086, "Авторизация через обычный HTTP небезопасна. Используйте HTTPS."))
        }
        val connection = (javaUrl.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 25_000
            requestMethod = "GET"
            // The Accept list puts OPDS JSON and OPDS Atom first but ends with a wildcard, so
            // servers offering other types still answer.
            setRequestProperty("Accept", "application/opds+json, application/atom+xml;profile=opds-catalog, application/atom+xml, application/json, */*")
            setRequestProperty("User-Agent", "Librum/1.0")
            if (!username.isNullOrBlank()) {
                val creds = "$username:${password.orEmpty()}".toByteArray(Charsets.UTF_8)
                setRequestProperty("Authorization", "Basic " + Base64.encodeToString(creds, Base64.NO_WRAP))
            }
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                when (code) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> error(LibrumText.get(R.string.librum_text_087, "Каталог отклонил логин или пароль"))
                    HttpURLConnection.HTTP_FORBIDDEN -> error(LibrumText.get(R.string.librum_text_091, "Доступ к каталогу запрещён"))
                    HttpURLConnection.HTTP_NOT_FOUND -> error(LibrumText.get(R.string.librum_text_092, "OPDS-каталог не найден"))
                    else -> error(LibrumText.get(R.string.librum_text_093, "Ошибка сервера: HTTP %1${'$'}s", code))
                }
            }
            // connection.url reflects any redirects that were followed, so relative hrefs in the
            // feed resolve against the page that actually served it, not the URL that was asked
            // for.
            return HttpResponse(connection.inputStream.use { it.readBytes() }, connection.url.toString())
        } finally {
            connection.disconnect()
        }
    }

    private fun parseOpds1(bytes: ByteArray, baseUrl: String): OpdsFeed {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        // Must run before newDocumentBuilder, since the builder copies the factory settings when
        // it is created.
        disableExternalEntities(factory)
        val doc = factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
        val root = doc.documentElement
        // directChildText only looks at immediate children, so an entry's title is never taken as
        // the feed title; a missing or blank title falls back to a localized default.
        val title = directChildText(root, "title")?.trim()?.takeIf { it.isNotBlank() } ?: LibrumText.get(R.string.librum_text_079, "Каталог")
        val items = mutableListOf<OpdsItem>()
        // The wildcard namespace matches entry elements at any depth and in any namespace, so
        // feeds that use a prefix or declare no namespace are handled alike.
        val entries = root.getElementsByTagNameNS("*", "entry")
        for (i in 0 until entries.length) {
            val entry = entries.item(i) as? Element ?: continue
            val entryTitle = directChildText(entry, "title")?.trim()?.takeIf { it.isNotBlank() } ?: LibrumText.get(R.string.librum_text_024, "Без названия")
            val author = firstAuthor(entry)
            // summary wins over content; either may contain HTML, which cleanDescription strips.
            val description = directChildText(entry, "summary") ?: directChildText(entry, "content")
            var imageUrl: String? = null
            var navigationUrl: String? = null
            var acquisitionUrl: String? = null
            var acquisitionType: String? = null
            val links = entry.getElementsByTagNameNS("*", "link")
            for (j in 0 until links.length) {
                val link = links.item(j) as? Element ?: continue
                val href = link.getAttribute("href").trim()
                if (href.isBlank()) continue
                val rel = link.getAttribute("rel").lowercase()
                val type = link.getAttribute("type").lowercase()
                val resolved = resolveUrl(baseUrl, href)
                when {
                    // A thumbnail fills imageUrl only while it is empty, but a full image rel
                    // always overwrites it, so the full image wins in either order: thumbnail then
                    // image gives the image, and image then thumbnail still gives the image.
                    rel.contains("image/thumbnail") -> if (imageUrl == null) imageUrl = resolved
                    rel.contains("opds-spec.org/image") || rel == "image" || rel.contains("thumbnail") -> imageUrl = resolved
                    // Only the first acquisition link is kept, together with its media type; a
                    // later navigation rel is ignored once a link has been taken, and acquisition
                    // links never count as navigation.
                    rel.contains("acquisition") && acquisitionUrl == null -> {
                        acquisitionUrl = resolved
                        acquisitionType = type.takeIf { it.isNotBlank() }
                    }
                    (rel == "subsection" || rel == "collection" || rel == "related" || type.contains("opds-catalog")) && navigationUrl == null && !rel.contains("acquisition") -> navigationUrl = resolved
                }
            }
            // Items keep document order, and an entry may carry navigation, acquisition, both or
            // neither.
            items += OpdsItem(entryTitle, author, cleanDescription(description), imageUrl, navigationUrl, acquisitionUrl, acquisitionType)
        }
        return OpdsFeed(title, items)
    }

    private fun parseOpds2(text: String, baseUrl: String): OpdsFeed {
        val json = JSONObject(text)
        val metadata = json.optJSONObject("metadata")
        // optString yields an empty string for a missing title, so the blank check covers both
        // missing and empty values.
        val title = metadata?.optString("title")?.takeIf { it.isNotBlank() } ?: LibrumText.get(R.string.librum_text_079, "Каталог")
        val items = mutableListOf<OpdsItem>()
        // Navigation links become items that carry only a title and a navigation URL; links
        // without an href are skipped.
        json.optJSONArray("navigation")?.forEachObject { nav ->
            val href = nav.optString("href").takeIf { it.isNotBlank() } ?: return@forEachObject
            val navTitle = nav.optString("title").ifBlank { LibrumText.get(R.string.librum_text_094, "Раздел") }
            items += OpdsItem(navTitle, null, null, null, resolveUrl(baseUrl, href), null, null)
        }
        // Publications never get a navigation URL, so in the resulting feed they can only be
        // opened as books.
        json.optJSONArray("publications")?.forEachObject { publication ->
            val meta = publication.optJSONObject("metadata")
            val pubTitle = meta?.optString("title")?.takeIf { it.isNotBlank() } ?: LibrumText.get(R.string.librum_text_024, "Без названия")
            val author = parseOpds2Authors(meta?.opt("author"))
            val summary = meta?.optString("description")?.takeIf { it.isNotBlank() }
            var imageUrl: String? = null
            var acquisitionUrl: String? = null
            var acquisitionType: String? = null
            val images = publication.optJSONArray("images")
            // Only the first entry of images is used, and only when it has a non-blank href.
            if (images != null && images.length() > 0) imageUrl = images.optJSONObject(0)?.optString("href")?.takeIf { it.isNotBlank() }?.let { resolveUrl(baseUrl, it) }
            publication.optJSONArray("links")?.forEachObject { link ->
                val href = link.optString("href").takeIf { it.isNotBlank() } ?: return@forEachObject
                val rel = link.optString("rel").lowercase()
                val type = link.optString("type").lowercase()
                // The first link counts if its rel mentions acquisition or its type is a known
                // book format; later matches are ignored.
                if (acquisitionUrl == null && (rel.contains("acquisition") || isBookMediaType(type))) {
                    acquisitionUrl = resolveUrl(baseUrl, href)
                    acquisitionType = type.takeIf { it.isNotBlank() }
                }
            }
            items += OpdsItem(pubTitle, author, cleanDescription(summary), imageUrl, null, acquisitionUrl, acquisitionType)
        }
        return OpdsFeed(title, items)
    }

    /**
     * Accepts a plain string, a single object with a name, or an array mixing both. Example: an
     * array holding "A", an object named "B" and a blank string gives "A, B"; an array with no
     * usable names gives null.
     */
    private fun parseOpds2Authors(value: Any?): String? = when (value) {
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                when (val item = value.opt(i)) {
                    is String -> if (item.isNotBlank()) add(item)
                    is JSONObject -> item.optString("name").takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }.joinToString(", ").takeIf { it.isNotBlank() }
        is JSONObject -> value.optString("name").takeIf { it.isNotBlank() }
        is String -> value.takeIf { it.isNotBlank() }
        else -> null
    }


    /**
     * Takes the first author element at any depth in the entry and reads only its direct name
     * child; the URI and any other authors are ignored.
     */
    private fun firstAuthor(entry: Element): String? {
        val nodes = entry.getElementsByTagNameNS("*", "author")
        if (nodes.length == 0) return null
        val author = nodes.item(0) as? Element ?: return null
        return directChildText(author, "name")?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * The comparison with tagName also matches elements when the parser supplies no local name;
     * the first matching child wins and its text is returned trimmed.
     */
    private fun directChildText(parent: Element, localName: String): String? {
        val children = parent.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child is Element && (child.localName == localName || child.tagName == localName)) return child.textContent?.trim()
        }
        return null
    }

    /**
     * Standard URI resolution: a base path /opds/root.xml with href books/1 gives /opds/books/1.
     * If either value cannot be parsed, the href is returned unchanged.
     */
    private fun resolveUrl(baseUrl: String, href: String): String = try { URI(baseUrl).resolve(href).toString() } catch (_: Exception) { href }

    /**
     * Each tag becomes a space before whitespace is collapsed, so an HTML paragraph holding "Hi"
     * followed by a bold "there" on the next line becomes "Hi there" rather than "Hithere".
     */
    private fun cleanDescription(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return value.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim().takeIf { it.isNotBlank() }
    }

    /**
     * Substring checks on an already lowercased type, so parameters after the media type still
     * match.
     */
    private fun isBookMediaType(type: String): Boolean =
        type.contains("application/epub+zip") ||
            type.contains("application/fb2") ||
            type.contains("application/x-fictionbook") ||
            type.contains("application/zip")

    private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        // Array elements that are not objects are skipped, because optJSONObject returns null for
        // them.
        for (i in 0 until length()) optJSONObject(i)?.let(block)
    }

    private fun disableExternalEntities(factory: DocumentBuilderFactory) {
        // Each feature is set separately, and a parser that does not support one throws; that
        // exception is swallowed so the remaining features are still applied.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
    }

    private data class HttpResponse(val body: ByteArray, val finalUrl: String)
}
