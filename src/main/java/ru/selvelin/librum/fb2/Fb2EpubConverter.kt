/*
 * Converts a parsed FB2 document into an EPUB 3 zip file. plan splits the flat block list into
 * chapters by character count and top-level titles. write uses that plan to emit the container,
 * navigation, stylesheet, images, one XHTML file per chapter and the package document. Every block
 * is rendered with the id "b<index>", and both the table of contents and inline links target these
 * ids through the plan's chapter lookup. All document text is escaped by xml before it is written.
 */
package ru.selvelin.librum.fb2

import java.io.File
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText

object Fb2EpubConverter {
    const val VERSION: Int = 1

    /**
     * A chapter is split once it reaches MAX_CHAPTER_CHARS; a top-level title may start a new
     * chapter only after MIN_CHAPTER_CHARS have accumulated.
     */
    private const val MAX_CHAPTER_CHARS = 60_000
    private const val MIN_CHAPTER_CHARS = 6_000
    private const val CONTAINER_XML = """<?xml version="1.0" encoding="utf-8"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>"""
    private const val CSS = "body{line-height:1.4}h1,h2,h3{text-align:center;page-break-after:avoid}p{margin:0 0 .5em}.poem,.cite,.epigraph{margin-left:1em}.author{text-align:right;font-style:italic}.separator{height:1em}figure{text-align:center;margin:1em 0}img{max-width:100%;height:auto}"

    internal fun plan(document: Fb2Document): Fb2ConversionPlan {
        // An empty block list fails with IllegalArgumentException carrying the localized message.
        require(document.blocks.isNotEmpty()) { LibrumText.get(R.string.librum_text_010, "В FB2 нет текста книги") }
        // Holds the first block index of each chapter and always begins with 0.
        val starts = mutableListOf(0)
        var chapterChars = 0
        document.blocks.forEachIndexed { index, block ->
            val topLevelTitle = block.kind == Fb2BlockKind.TITLE && block.level <= 2
            // The test runs before the current block's length is added, so the block that crosses
            // the limit stays and the next one opens a chapter; index > starts.last() keeps every
            // chapter non-empty. Example: blocks of 30000, 30000 and 100 chars give starts [0, 2].
            if (index > starts.last() && (chapterChars >= MAX_CHAPTER_CHARS || (topLevelTitle && chapterChars >= MIN_CHAPTER_CHARS))) {
                starts += index
                chapterChars = 0
            }
            chapterChars += block.text.length
        }
        val chapters = starts.mapIndexed { chapterIndex, first ->
            val end = starts.getOrNull(chapterIndex + 1) ?: document.blocks.size
            // The title is the first TITLE block, cut to 100 chars; otherwise chapter 0 takes the
            // book title and later chapters get a 1-based part number, so the second chapter is
            // "Part 2".
            val title = document.blocks.subList(first, end).firstOrNull { it.kind == Fb2BlockKind.TITLE }
                ?.text?.take(100) ?: if (chapterIndex == 0) document.title else LibrumText.get(R.string.librum_text_011, "Часть %1\$s", chapterIndex + 1)
            Fb2Chapter(first, end, title)
        }
        return Fb2ConversionPlan(chapters)
    }

    @Throws(IOException::class)
    internal fun write(document: Fb2Document, digest: String, file: File): Fb2ConversionPlan {
        val plan = plan(document)
        // Images whose bytes match no known signature are dropped. Names use the id's position in
        // the images map, so a dropped image leaves a gap in the numbering.
        val assets = document.images.values.mapNotNull { image ->
            val detected = imageExtension(image) ?: return@mapNotNull null
            ImageAsset(image, "image-${document.images.keys.indexOf(image.id)}.${detected.first}", detected.second)
        }
        val assetByImageId = assets.associateBy { it.image.id }

        file.outputStream().buffered().use { fileOutput ->
            ZipOutputStream(fileOutput).use { zip ->
                zip.writeMimetype()
                zip.writeText("META-INF/container.xml", CONTAINER_XML)
                zip.writeText("OEBPS/nav.xhtml", navigationXhtml(document, plan))
                zip.writeText("OEBPS/book.css", CSS)
                assets.forEach { asset -> zip.writeBytes("OEBPS/${asset.name}", asset.image.bytes) }
                plan.chapters.forEach { chapter ->
                    zip.writeText("OEBPS/${chapter.fileName}", chapterXhtml(document, chapter, plan, assetByImageId))
                }
                // The package document lists the chapter files and image assets that were written
                // above.
                zip.writeText("OEBPS/content.opf", packageOpf(document, digest, plan, assets))
            }
        }
        return plan
    }

    private fun chapterXhtml(
        document: Fb2Document,
        chapter: Fb2Chapter,
        plan: Fb2ConversionPlan,
        assets: Map<String, ImageAsset>
    ): String = buildString {
        append("""<?xml version="1.0" encoding="utf-8"?>""")
        append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"")
        append(xml(document.language.safeLanguage()))
        append("\"><head><title>")
        append(xml(chapter.title))
        append("</title><link rel=\"stylesheet\" type=\"text/css\" href=\"book.css\"/></head><body>")
        // Ids use the global block index, so they are unique across all chapter files and match
        // the anchors used by links and the table of contents.
        for (index in chapter.firstBlock until chapter.lastBlockExclusive) {
            val block = document.blocks[index]
            val id = "b$index"
            when (block.kind) {
                Fb2BlockKind.IMAGE -> {
                    // An image in an unknown format still gets an empty div, so links to its id
                    // keep resolving.
                    val asset = assets[block.imageId]
                    if (asset != null) append("<figure id=\"").append(id).append("\"><img src=\"").append(asset.name).append("\" alt=\"\"/></figure>")
                    else append("<div id=\"").append(id).append("\"/>")
                }
                Fb2BlockKind.SEPARATOR -> append("<div id=\"").append(id).append("\" class=\"separator\"/>")
                else -> {
                    val tag = when (block.kind) {
                        // Title level 1 or lower becomes h1, and every deeper level becomes h2.
                        Fb2BlockKind.TITLE -> if (block.level <= 1) "h1" else "h2"
                        Fb2BlockKind.SUBTITLE -> "h3"
                        else -> "p"
                    }
                    // The class is the lowercased kind name, so CSS rules such as .poem apply to
                    // kinds with those names.
                    append("<").append(tag).append(" id=\"").append(id).append("\" class=\"").append(block.kind.name.lowercase()).append("\">")
                    append(styledText(block, document, plan))
                    append("</").append(tag).append(">")
                }
            }
        }
        append("</body></html>")
    }

    private fun styledText(block: Fb2Block, document: Fb2Document, plan: Fb2ConversionPlan): String {
        val result = StringBuilder()
        val text = block.text
        // Every span and link edge is clamped into the text and used as a cut point, so styling is
        // uniform inside each segment. Example: length 10, bold 2..6, link 4..8 gives segments
        // 0-2, 2-4, 4-6, 6-8 and 8-10.
        val boundaries = mutableListOf(0, text.length)
        block.spans.forEach { boundaries += it.start.coerceIn(0, text.length); boundaries += it.end.coerceIn(0, text.length) }
        block.links.forEach { boundaries += it.start.coerceIn(0, text.length); boundaries += it.end.coerceIn(0, text.length) }
        val ordered = boundaries.distinct().sorted()
        for ((start, end) in ordered.zipWithNext()) {
            if (start == end) continue
            val styles = block.spans.filter { it.start <= start && it.end >= end }.map { it.style }.toSet()
            // Only the first covering link is used when links overlap.
            val link = block.links.firstOrNull { it.start <= start && it.end >= end }
            // A target missing from anchors produces plain text with no <a>.
            val targetIndex = link?.target?.let(document.anchors::get)
            if (targetIndex != null) {
                // The link points into whichever chapter file holds the target block, so
                // cross-chapter references work.
                val chapter = plan.chapters[plan.chapterForBlock(targetIndex)]
                result.append("<a href=\"").append(chapter.fileName).append("#b").append(targetIndex).append("\">")
            }
            // Tags open as a, strong, em and close in reverse order, so each segment's markup is
            // well nested.
            if (Fb2InlineStyle.BOLD in styles) result.append("<strong>")
            if (Fb2InlineStyle.ITALIC in styles) result.append("<em>")
            result.append(xml(text.substring(start, end)))
            if (Fb2InlineStyle.ITALIC in styles) result.append("</em>")
            if (Fb2InlineStyle.BOLD in styles) result.append("</strong>")
            if (targetIndex != null) result.append("</a>")
        }
        return result.toString()
    }

    private fun navigationXhtml(document: Fb2Document, plan: Fb2ConversionPlan): String = buildString {
        append("""<?xml version="1.0" encoding="utf-8"?>""")
        append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"")
        append(xml(document.language.safeLanguage()))
        // The heading is Russian only when the sanitized language starts with "ru"; an invalid tag
        // becomes "und" and gets English.
        val title = if (document.language.safeLanguage().startsWith("ru")) "Оглавление" else "Contents"
        append("\"><head><title>$title</title></head><body><nav epub:type=\"toc\" id=\"toc\"><h1>$title</h1><ol>")
        // Each entry points at the anchor of the chapter's first block.
        plan.chapters.forEach { chapter ->
            append("<li><a href=\"").append(chapter.fileName).append("#b").append(chapter.firstBlock).append("\">").append(xml(chapter.title)).append("</a></li>")
        }
        append("</ol></nav></body></html>")
    }

    private fun packageOpf(
        document: Fb2Document,
        digest: String,
        plan: Fb2ConversionPlan,
        assets: List<ImageAsset>
    ): String = buildString {
        append("""<?xml version="1.0" encoding="utf-8"?>""")
        append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"book-id\">")
        append("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">")
        append("<dc:identifier id=\"book-id\">urn:sha256:").append(digest).append("</dc:identifier>")
        append("<dc:title>").append(xml(document.title)).append("</dc:title>")
        append("<dc:language>").append(xml(document.language.safeLanguage())).append("</dc:language>")
        document.authors.forEach { append("<dc:creator>").append(xml(it)).append("</dc:creator>") }
        // A fixed modified timestamp keeps the output from depending on the clock.
        append("<meta property=\"dcterms:modified\">2000-01-01T00:00:00Z</meta></metadata><manifest>")
        append("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>")
        append("<item id=\"css\" href=\"book.css\" media-type=\"text/css\"/>")
        // Chapter ids c0, c1 and so on are reused by the spine below, so reading order matches
        // plan order.
        plan.chapters.forEachIndexed { index, chapter ->
            append("<item id=\"c").append(index).append("\" href=\"").append(chapter.fileName).append("\" media-type=\"application/xhtml+xml\"/>")
        }
        assets.forEachIndexed { index, asset ->
            append("<item id=\"i").append(index).append("\" href=\"").append(asset.name).append("\" media-type=\"").append(asset.mediaType).append("\"")
            // If the cover image was dropped for an unknown format, no item carries cover-image.
            if (asset.image.id == document.coverImageId) append(" properties=\"cover-image\"")
            append("/>")
        }
        append("</manifest><spine>")
        plan.chapters.indices.forEach { append("<itemref idref=\"c").append(it).append("\"/>") }
        append("</spine></package>")
    }

    private fun String?.safeLanguage(): String {
        // Accepts tags like "en" or "en-US": 2–8 letters, then hyphenated subtags of 1–8
        // alphanumerics. Null, or something like "ru_RU", becomes "und".
        return this?.takeIf { it.matches(Regex("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*")) } ?: "und"
    }

    private fun imageExtension(image: Fb2Image): Pair<String, String>? {
        val bytes = image.bytes
        // Checks are tried in order by leading signature bytes, and the first match wins. GIF
        // requires 6 bytes but compares only the first 3.
        return when {
            bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "jpg" to "image/jpeg"
            bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10)) -> "png" to "image/png"
            bytes.size >= 6 && bytes.copyOfRange(0, 3).toString(Charsets.US_ASCII) == "GIF" -> "gif" to "image/gif"
            else -> null
        }
    }

    /**
     * Escapes the five XML special characters and drops control characters below space except
     * newline and tab, so carriage returns are removed too.
     */
    private fun xml(value: String): String = buildString(value.length) {
        value.forEach { ch -> when (ch) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> if (ch >= ' ' || ch == '\n' || ch == '\t') append(ch)
        } }
    }

    // The mimetype entry is stored uncompressed, so its size and CRC must be set up front.
    private fun ZipOutputStream.writeMimetype() {
        val bytes = "application/epub+zip".toByteArray(Charsets.US_ASCII)
        val entry = ZipEntry("mimetype").apply {
            method = ZipEntry.STORED
            size = bytes.size.toLong()
            compressedSize = bytes.size.toLong()
            // For a STORED entry, size and compressed size are equal and the CRC covers exactly
            // the bytes written next.
            crc = CRC32().also { it.update(bytes) }.value
        }
        putNextEntry(entry); write(bytes); closeEntry()
    }

    /**
     * UTF-8 matches the encoding declared in every XML prolog written here.
     */
    private fun ZipOutputStream.writeText(path: String, value: String) = writeBytes(path, value.toByteArray(Charsets.UTF_8))

    private fun ZipOutputStream.writeBytes(path: String, bytes: ByteArray) {
        // These entries use the stream's default method, which is deflate unless changed.
        putNextEntry(ZipEntry(path)); write(bytes); closeEntry()
    }

    /**
     * name is the file name inside OEBPS, and mediaType is written into the manifest.
     */
    private data class ImageAsset(val image: Fb2Image, val name: String, val mediaType: String)
}
