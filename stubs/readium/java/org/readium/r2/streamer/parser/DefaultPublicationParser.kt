// Stand-in for Readium's publication parser, written for this app: reads an EPUB zip (container.xml, OPF, nav or NCX).
package org.readium.r2.streamer.parser

import android.content.Context
import android.net.Uri
import android.util.Xml
import java.util.zip.ZipFile
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.ReadError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.xmlpull.v1.XmlPullParser

/** Only EPUB is read; anything else (not a zip, no container.xml or OPF, empty spine) is a Failure with a message. */
class DefaultPublicationParser(
    context: Context,
    httpClient: DefaultHttpClient,
    assetRetriever: AssetRetriever,
    pdfFactory: Any?,
) {
    /**
     * The context, httpClient, assetRetriever and pdfFactory arguments are all unused, so no PDF
     * is opened here, unlike Readium's parser, which opens PDFs through pdfFactory.
     */
    fun parse(asset: Asset): Try<Publication, ReadError> {
        val zip = try {
            ZipFile(asset.file)
        } catch (e: Exception) {
            asset.close()
            return Try.Failure(ReadError("Not an EPUB (not a ZIP archive): ${e.message}"))
        }
        return try {
            Try.Success(readEpub(zip) { zip.close(); asset.close() })
        } catch (e: Exception) {
            zip.close()
            asset.close()
            Try.Failure(ReadError(e.message ?: e.toString()))
        }
    }

    private class Item(val href: String, val type: String?, val properties: List<String>)

    private fun readEpub(zip: ZipFile, onClose: () -> Unit): Publication {
        fun bytes(path: String): ByteArray? = (zip.getEntry(path) ?: zip.getEntry(Uri.decode(path)))
            ?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }

        /**
         * META-INF/encryption.xml is never read, so resources come back as stored in the zip,
         * whereas Readium's EPUB parser reads it to decode encrypted resources such as embedded
         * fonts.
         */
        val container = bytes("META-INF/container.xml") ?: error("Not an EPUB: META-INF/container.xml is missing")
        val opfPath = xml(container).find("rootfile")?.attrs?.get("full-path")
            ?: error("Not an EPUB: container.xml names no package document")
        val opf = xml(bytes(opfPath) ?: error("Not an EPUB: $opfPath is missing"))
        val opfDir = opfPath.substringBeforeLast('/', "")
        val items = opf.find("manifest")?.elements.orEmpty().filter { it.name == "item" }.associate {
            it.attrs["id"].orEmpty() to Item(
                resolve(opfDir, it.attrs["href"].orEmpty()),
                it.attrs["media-type"],
                it.attrs["properties"].orEmpty().split(' '),
            )
        }
        val spine = opf.find("spine")
        val metadata = opf.find("metadata")

        val nav = items.values.firstOrNull { "nav" in it.properties }
        val ncx = spine?.attrs?.get("toc")?.let(items::get)
            ?: items.values.firstOrNull { it.type == "application/x-dtbncx+xml" }
        val toc = nav?.let { item ->
            val navs = bytes(item.href)?.let(::xml)?.findAll("nav").orEmpty()
            val tocNav = navs.firstOrNull { it.attrs["type"].orEmpty().split(' ').contains("toc") } ?: navs.firstOrNull()
            navLinks(tocNav?.find("ol"), item.href.substringBeforeLast('/', ""))
        }?.takeIf { it.isNotEmpty() }
            ?: ncx?.let { item ->
                bytes(item.href)?.let(::xml)?.find("navMap")?.let { ncxLinks(it, item.href.substringBeforeLast('/', "")) }
            }.orEmpty()

        val titles = HashMap<String, String>()
        fun collect(links: List<Link>): Unit = links.forEach { link ->
            link.title?.let { titles.putIfAbsent(link.href.toString().substringBefore('#'), it) }
            collect(link.children)
        }
        collect(toc)

        val readingOrder = spine?.elements.orEmpty().filter { it.name == "itemref" }
            .mapNotNull { ref -> ref.attrs["idref"]?.let(items::get) }
            .map { item -> url(item.href).let { Link(it, item.type, titles[it.toString()]) } }
        if (readingOrder.isEmpty()) error("Not an EPUB: the spine is empty")

        val cover = items.values.firstOrNull { "cover-image" in it.properties }
            ?: metadata?.findAll("meta")?.firstOrNull { it.attrs["name"] == "cover" }?.attrs?.get("content")?.let(items::get)
        return Publication(
            metadata = Metadata(
                title = metadata?.find("title")?.text()?.clean(),
                authors = metadata?.findAll("creator").orEmpty().mapNotNull { it.text().clean() }.map(::Contributor),
            ),
            readingOrder = readingOrder,
            tableOfContents = toc,
            coverHref = cover?.href,
            rtl = spine?.attrs?.get("page-progression-direction") == "rtl",
            reader = ::bytes,
            onClose = onClose,
        )
    }

    /** EPUB 3 nav: ol > li > (a | span) [+ ol]. */
    private fun navLinks(ol: Node?, dir: String): List<Link> =
        ol?.elements.orEmpty().filter { it.name == "li" }.mapNotNull { li ->
            val label = li.elements.firstOrNull { it.name == "a" || it.name == "span" }
            val children = navLinks(li.elements.firstOrNull { it.name == "ol" }, dir)
            val href = label?.attrs?.get("href")?.let { url(resolve(dir, it)) }
                ?: children.firstOrNull()?.href ?: return@mapNotNull null
            Link(href, title = label?.text()?.clean(), children = children)
        }

    /** EPUB 2 NCX: navPoint > navLabel, content@src, navPoint*. */
    private fun ncxLinks(parent: Node, dir: String): List<Link> =
        parent.elements.filter { it.name == "navPoint" }.mapNotNull { point ->
            val children = ncxLinks(point, dir)
            val href = point.elements.firstOrNull { it.name == "content" }?.attrs?.get("src")?.let { url(resolve(dir, it)) }
                ?: children.firstOrNull()?.href ?: return@mapNotNull null
            Link(href, title = point.elements.firstOrNull { it.name == "navLabel" }?.text()?.clean(), children = children)
        }

    /** [href] relative to the folder [dir] of the file naming it, as a path from the publication root; "#fragment" kept. */
    private fun resolve(dir: String, href: String): String {
        val segments = ArrayList<String>()
        for (segment in "$dir/${href.substringBefore('#')}".split('/')) when (segment) {
            "", "." -> Unit
            ".." -> segments.removeLastOrNull()
            else -> segments += segment
        }
        return segments.joinToString("/") + href.substringAfter('#', "").let { if (it.isEmpty()) "" else "#$it" }
    }

    /** An href as written, or percent-encoded when it is not a valid URL (e.g. raw spaces). */
    private fun url(path: String): Url = Url(path) ?: Url(Uri.encode(path, "/#%")) ?: error("Invalid href: $path")

    private fun String.clean(): String? = replace(Regex("\\s+"), " ").trim().ifEmpty { null }

    /** A parsed XML element: local name, attributes by local name, text and child elements in order. */
    private class Node(val name: String, val attrs: Map<String, String>) {
        val content = mutableListOf<Any>()
        val elements: List<Node> get() = content.filterIsInstance<Node>()
        fun text(): String = content.joinToString("") { if (it is Node) it.text() else it.toString() }
        fun findAll(name: String): List<Node> = elements.flatMap { (if (it.name == name) listOf(it) else emptyList()) + it.findAll(name) }
        fun find(name: String): Node? = findAll(name).firstOrNull()
    }

    private fun xml(bytes: ByteArray): Node {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        runCatching { parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false) }
        // Common XHTML entities are declared; other undeclared ones are kept as text instead of failing.
        runCatching { parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true) }
        parser.setInput(bytes.inputStream(), null)
        runCatching {
            mapOf("nbsp" to "\u00a0", "ndash" to "\u2013", "mdash" to "\u2014", "hellip" to "\u2026", "laquo" to "\u00ab", "raquo" to "\u00bb")
                .forEach { (name, text) -> parser.defineEntityReplacementText(name, text) }
        }
        val stack = ArrayDeque(listOf(Node("", emptyMap())))
        while (true) when (parser.next()) {
            XmlPullParser.START_TAG -> Node(
                parser.name,
                (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) },
            ).let { stack.last().content += it; stack.addLast(it) }
            XmlPullParser.END_TAG -> stack.removeLast()
            XmlPullParser.TEXT -> stack.last().content += parser.text
            XmlPullParser.END_DOCUMENT -> return stack.first()
        }
    }
}
