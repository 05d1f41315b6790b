/*
 * Turns the raw bytes of a FictionBook 2 file into an Fb2Document in one streaming SAX pass. parse
 * first rejects empty input and any DOCTYPE or ENTITY text. It then hands every SAX callback to a
 * single Handler, which tracks open elements with a stack and depth counters and fills metadata,
 * text blocks, anchors and images as elements close. TextCapture builds one styled paragraph at a
 * time, MetadataCapture collects a short header value, and BinaryCapture collects one base64
 * image. Each size limit below throws a SAXException, which aborts parsing.
 */
package ru.selvelin.librum.fb2

import android.util.Base64
import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.XMLReader
import org.xml.sax.ext.DefaultHandler2
import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText

object Fb2Parser {
    /**
     * Throws IllegalArgumentException for empty input, a byte-level DOCTYPE or ENTITY match, a
     * missing FictionBook root or a book with no blocks. A SAXException comes out of reader.parse
     * when a limit is exceeded or the XML is malformed.
     */
    internal fun parse(bytes: ByteArray): Fb2Document {
        require(bytes.isNotEmpty()) { LibrumText.get(R.string.librum_text_015, "FB2-файл пуст") }
        require(!containsForbiddenDeclaration(bytes)) { LibrumText.get(R.string.librum_text_016, "DOCTYPE и ENTITY запрещены в FB2") }
        // Namespace awareness lets normalizedName and attributeValue strip prefixes. The security
        // features are requested best-effort, so a parser that lacks one keeps its default for
        // that feature.
        val factory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            isValidating = false
            setFeatureIfSupported("http://javax.xml.XMLConstants/feature/secure-processing", true)
            setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false)
            setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false)
            setFeatureIfSupported("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }
        val handler = Handler()
        // The handler is also registered as entity resolver and, via the property, as lexical
        // handler. That makes startDTD and resolveEntity fire and reject the file, a second guard
        // behind containsForbiddenDeclaration.
        val reader = factory.newSAXParser().xmlReader.apply {
            contentHandler = handler
            entityResolver = handler
            errorHandler = handler
            setPropertyIfSupported("http://xml.org/sax/properties/lexical-handler", handler)
        }
        reader.parse(InputSource(ByteArrayInputStream(bytes)))
        return handler.document()
    }

    /**
     * Any failure from setFeature is swallowed, so an unsupported feature name is silently
     * skipped.
     */
    private fun SAXParserFactory.setFeatureIfSupported(name: String, enabled: Boolean) {
        runCatching { setFeature(name, enabled) }
    }

    private fun XMLReader.setPropertyIfSupported(name: String, value: Any) {
        runCatching { setProperty(name, value) }
    }

    // NUL bytes are stripped so that declarations in UTF-16 encoded files are detected too.
    private fun containsForbiddenDeclaration(bytes: ByteArray): Boolean {
        // ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes without
        // error and ASCII markers stay intact.
        val probe = bytes.toString(Charsets.ISO_8859_1).replace("\u0000", "")
        return probe.contains("<!DOCTYPE", ignoreCase = true) || probe.contains("<!ENTITY", ignoreCase = true)
    }

    /**
     * Prefers the local name and falls back to the qualified name minus its prefix. For example, a
     * null local name with qName "l:href" gives "href", and "p" stays "p" because substringAfter
     * returns the whole string when there is no colon.
     */
    private fun normalizedName(localName: String?, qName: String?): String = localName?.takeIf(String::isNotBlank) ?: (qName ?: "").substringAfter(':')

    /**
     * Compares names with any namespace prefix removed and returns the first match, so "l:href"
     * and "xlink:href" both answer "href".
     */
    private fun Attributes.attributeValue(name: String): String? {
        for (index in 0 until length) {
            val attributeName = getLocalName(index).takeIf(String::isNotBlank) ?: getQName(index).substringAfter(':')
            if (attributeName == name) return getValue(index)
        }
        return null
    }

    /**
     * Turns "#cover.jpg" into "cover.jpg". A missing or blank reference gives null.
     */
    private fun Attributes.hrefId(): String? = attributeValue("href")?.trim()?.removePrefix("#")?.takeIf(String::isNotBlank)

    /**
     * Collapses whitespace runs to single spaces, trims the result and keeps at most 240
     * characters. It returns null when nothing is left.
     */
    private fun String.cleanMetadata(): String? = replace(Regex("\\s+"), " ").trim().take(240).takeIf(String::isNotBlank)

    private const val MAX_BLOCKS = 200_000
    private const val MAX_TEXT_CHARACTERS = 24_000_000
    private const val MAX_XML_DEPTH = 256
    private const val MAX_METADATA_CHARACTERS = 4_096
    private const val MAX_PARAGRAPH_CHARACTERS = 1_000_000
    private const val MAX_IMAGE_BYTES = 12 * 1024 * 1024
    private const val MAX_TOTAL_IMAGE_BYTES = 48 * 1024 * 1024
    /**
     * Base64 uses 4 characters per 3 bytes: 12 MiB × 4 / 3 = 16,777,216 characters. Line breaks
     * inside the base64 text count against this limit too.
     */
    private const val MAX_IMAGE_BASE64_CHARACTERS = MAX_IMAGE_BYTES * 4 / 3

    /**
     * Holds all parse state for a single document, so a new Handler is needed for each parse.
     */
    private class Handler : DefaultHandler2() {
        private val blocks = mutableListOf<Fb2Block>()
        /**
         * Maps an element id to the index in blocks of the block it points at. Insertion order is
         * kept, and the first registration of an id wins.
         */
        private val anchors = linkedMapOf<String, Int>()
        /**
         * Holds a section id, keyed by section number, until addBlock sees that section's first
         * block.
         */
        private val pendingSectionAnchors = mutableMapOf<Int, String>()
        private val images = linkedMapOf<String, Fb2Image>()
        private val authors = mutableListOf<String>()
        /**
         * Holds the numbers of the sections currently open, innermost last. Its size is the
         * nesting level stored in each block.
         */
        private val sectionStack = mutableListOf<Int>()
        /**
         * Per-section counter for nextParagraph. Key 0 covers blocks outside any section.
         */
        private val paragraphCounters = mutableMapOf<Int, Int>()
        private val elementStack = mutableListOf<String>()
        private var rootSeen = false
        private var bodyDepth = 0
        private var titleDepth = 0
        private var epigraphDepth = 0
        private var citeDepth = 0
        private var poemDepth = 0
        /**
         * Section numbers start at 1 and only grow, so 0 can mean "no section".
         */
        private var nextSection = 0
        private var totalTextCharacters = 0
        private var totalImageBytes = 0
        private var bookTitle: String? = null
        private var language: String? = null
        private var series: String? = null
        private var seriesIndex: Float? = null
        private var coverImageId: String? = null
        private var authorParts: MutableList<String>? = null
        private var metadataCapture: MetadataCapture? = null
        private var textCapture: TextCapture? = null
        private var binaryCapture: BinaryCapture? = null
        private var titleInfoDepth = 0

        /**
         * The stack push and depth check come first so that every element, including ones ignored
         * below, counts toward MAX_XML_DEPTH.
         */
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
            val tag = normalizedName(localName, qName)
            elementStack += tag
            requireLimit(elementStack.size <= MAX_XML_DEPTH) { LibrumText.get(R.string.librum_text_017, "Слишком глубокая структура FB2") }
            // Only the first element is checked, and the check ignores case.
            if (!rootSeen) {
                requireLimit(tag.equals("FictionBook", ignoreCase = true)) { LibrumText.get(R.string.librum_text_018, "Файл не является FictionBook 2") }
                rootSeen = true
            }
            when (tag) {
                "title-info" -> titleInfoDepth++
                "body" -> bodyDepth++
                "section" -> if (bodyDepth > 0) {
                    // Sections are numbered in document order across all bodies. For example, the
                    // second section opened in the file gets 2, even when it is nested.
                    nextSection++
                    sectionStack += nextSection
                    attributes.attributeValue("id")?.takeIf(String::isNotBlank)?.let { pendingSectionAnchors[nextSection] = it }
                }
                "title" -> if (bodyDepth > 0) titleDepth++
                "epigraph" -> if (bodyDepth > 0) epigraphDepth++
                "cite" -> if (bodyDepth > 0) citeDepth++
                "poem" -> if (bodyDepth > 0) poemDepth++
            }
            // Header values are read only inside title-info. For example, a book-title elsewhere
            // is ignored.
            if (titleInfoDepth > 0) when (tag) {
                "book-title" -> metadataCapture = MetadataCapture(tag)
                "lang" -> metadataCapture = MetadataCapture(tag)
                "author" -> authorParts = mutableListOf()
                "first-name", "middle-name", "last-name", "nickname" -> if (authorParts != null) metadataCapture = MetadataCapture(tag)
                "sequence" -> {
                    series = attributes.attributeValue("name")?.cleanMetadata()
                    seriesIndex = attributes.attributeValue("number")?.toFloatOrNull()
                }
                "image" -> if (elementStack.contains("coverpage")) coverImageId = attributes.hrefId()
            }
            // A text capture starts only when none is active, so text of a nested block element
            // goes into the outer capture. Separators and images each take a paragraph number as
            // well.
            if (bodyDepth > 0) when (tag) {
                "p", "subtitle", "v", "text-author" -> if (textCapture == null) textCapture = TextCapture(tag, textKind(tag), currentSection(), nextParagraph(), sectionStack.size, attributes.attributeValue("id"))
                "empty-line" -> addBlock(Fb2Block(Fb2BlockKind.SEPARATOR, section = currentSection(), paragraph = nextParagraph(), level = sectionStack.size))
                "image" -> attributes.hrefId()?.let { addBlock(Fb2Block(Fb2BlockKind.IMAGE, section = currentSection(), paragraph = nextParagraph(), level = sectionStack.size, imageId = it)) }
            }
            // Only in-document links of the form "#id" are recorded. Styles are applied only while
            // a text capture is active.
            when (tag) {
                "a" -> if (bodyDepth > 0) attributes.attributeValue("href")?.takeIf { it.startsWith("#") }?.drop(1)?.takeIf(String::isNotBlank)?.let { textCapture?.openLink(it) }
                "strong" -> textCapture?.openStyle(Fb2InlineStyle.BOLD)
                "emphasis" -> textCapture?.openStyle(Fb2InlineStyle.ITALIC)
                "binary" -> attributes.attributeValue("id")?.removePrefix("#")?.takeIf(String::isNotBlank)?.let { id ->
                    val mediaType = attributes.attributeValue("content-type")?.takeIf { it.startsWith("image/") } ?: "application/octet-stream"
                    // A content-type that does not start with "image/" is replaced by a generic
                    // binary type.
                    binaryCapture = BinaryCapture(id, mediaType)
                }
            }
        }

        /**
         * Text is fed to every active capture. Usually at most one is active, and all three may be
         * null.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            metadataCapture?.append(ch, start, length)
            textCapture?.append(ch, start, length)
            binaryCapture?.append(ch, start, length)
        }

        /**
         * Inline links and styles are closed before the block is finished, so their end offsets
         * include all text up to the closing tag.
         */
        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val tag = normalizedName(localName, qName)
            when (tag) {
                "a" -> textCapture?.closeLink()
                "strong" -> textCapture?.closeStyle(Fb2InlineStyle.BOLD)
                "emphasis" -> textCapture?.closeStyle(Fb2InlineStyle.ITALIC)
            }
            // Finishes a block only on the end tag with the same name as the one that started it.
            textCapture?.takeIf { it.tag == tag }?.let { capture ->
                val block = capture.toBlock()
                // Whitespace-only blocks still go through the total check, but their trimmed text
                // is empty, so they add 0.
                totalTextCharacters += block.text.length
                requireLimit(totalTextCharacters <= MAX_TEXT_CHARACTERS) { LibrumText.get(R.string.librum_text_019, "Слишком много текста в FB2") }
                if (block.text.isNotBlank()) {
                    // blocks.size is the index the block is about to take, so the anchor points
                    // exactly at it.
                    capture.anchorId?.takeIf(String::isNotBlank)?.let { anchors.putIfAbsent(it, blocks.size) }
                    addBlock(block)
                }
                textCapture = null
            }
            // The capture ends on its own closing tag. The cleaned value is stored or, for a name
            // part, appended to the current author.
            metadataCapture?.takeIf { it.tag == tag }?.let { capture ->
                val value = capture.value().cleanMetadata()
                when (tag) {
                    "book-title" -> bookTitle = value
                    "lang" -> language = value
                    "first-name", "middle-name", "last-name", "nickname" -> if (value != null) authorParts?.add(value)
                }
                metadataCapture = null
            }
            // Name parts are joined in document order. For example, "Lev", "Nikolaevich" and
            // "Tolstoy" give one author entry. An author with no usable parts is dropped.
            if (tag == "author" && titleInfoDepth > 0) {
                authorParts?.joinToString(" ")?.cleanMetadata()?.let(authors::add)
                authorParts = null
            }
            // A binary whose base64 fails to decode yields null and is skipped. A decoded image
            // over 12 MiB is skipped without counting toward the total.
            if (tag == "binary") {
                binaryCapture?.decode()?.let { image ->
                    if (image.bytes.size <= MAX_IMAGE_BYTES) {
                        // The running total covers only the images that are kept. Going past 48
                        // MiB aborts the whole parse.
                        totalImageBytes += image.bytes.size
                        requireLimit(totalImageBytes <= MAX_TOTAL_IMAGE_BYTES) { LibrumText.get(R.string.librum_text_020, "Слишком много изображений в FB2") }
                        images.putIfAbsent(image.id, image)
                    }
                }
                binaryCapture = null
            }
            // Depths are clamped at zero so a stray closing tag cannot make a counter negative.
            when (tag) {
                "title-info" -> titleInfoDepth = (titleInfoDepth - 1).coerceAtLeast(0)
                "body" -> bodyDepth = (bodyDepth - 1).coerceAtLeast(0)
                "title" -> if (bodyDepth > 0) titleDepth = (titleDepth - 1).coerceAtLeast(0)
                "epigraph" -> if (bodyDepth > 0) epigraphDepth = (epigraphDepth - 1).coerceAtLeast(0)
                "cite" -> if (bodyDepth > 0) citeDepth = (citeDepth - 1).coerceAtLeast(0)
                "poem" -> if (bodyDepth > 0) poemDepth = (poemDepth - 1).coerceAtLeast(0)
                "section" -> if (bodyDepth > 0 && sectionStack.isNotEmpty()) sectionStack.removeAt(sectionStack.lastIndex)
            }
            // Pops the tag pushed in startElement. This keeps the coverpage lookup and the depth
            // limit in step with the open elements.
            if (elementStack.isNotEmpty()) elementStack.removeAt(elementStack.lastIndex)
        }

        /**
         * Runs whenever the parser reports a DOCTYPE, even if the byte scan missed it.
         */
        override fun startDTD(name: String?, publicId: String?, systemId: String?) {
            throw SAXException(LibrumText.get(R.string.librum_text_021, "DOCTYPE запрещён в FB2"))
        }

        /**
         * Both resolver overloads refuse every external entity by throwing instead of returning a
         * source.
         */
        override fun resolveEntity(name: String?, publicId: String?, baseURI: String?, systemId: String?): InputSource? {
            throw SAXException(LibrumText.get(R.string.librum_text_022, "Внешние сущности запрещены в FB2"))
        }

        override fun resolveEntity(publicId: String?, systemId: String?): InputSource? {
            throw SAXException(LibrumText.get(R.string.librum_text_022, "Внешние сущности запрещены в FB2"))
        }

        /**
         * Called once, after parsing finishes. Duplicate author names are collapsed, and a missing
         * title falls back to a localized default.
         */
        fun document(): Fb2Document {
            require(rootSeen) { LibrumText.get(R.string.librum_text_018, "Файл не является FictionBook 2") }
            require(blocks.isNotEmpty()) { LibrumText.get(R.string.librum_text_023, "В FB2 не найден текст книги") }
            return Fb2Document(
                bookTitle ?: LibrumText.get(R.string.librum_text_024, "Без названия"),
                authors.distinct(),
                language,
                series,
                seriesIndex,
                blocks,
                anchors,
                images,
                coverImageId
            )
        }

        /**
         * Order sets priority. For example, a "subtitle" inside a poem is SUBTITLE, and a "p"
         * inside a title that sits inside an epigraph is TITLE. A "v" outside any poem still
         * counts as POEM.
         */
        private fun textKind(tag: String): Fb2BlockKind = when {
            tag == "subtitle" -> Fb2BlockKind.SUBTITLE
            tag == "text-author" -> Fb2BlockKind.AUTHOR
            titleDepth > 0 -> Fb2BlockKind.TITLE
            epigraphDepth > 0 -> Fb2BlockKind.EPIGRAPH
            citeDepth > 0 -> Fb2BlockKind.CITE
            poemDepth > 0 || tag == "v" -> Fb2BlockKind.POEM
            else -> Fb2BlockKind.PARAGRAPH
        }

        /**
         * Returns the innermost open section, or 0 outside every section.
         */
        private fun currentSection(): Int = sectionStack.lastOrNull() ?: 0

        /**
         * Returns zero-based positions within the current section. For example, three blocks in
         * section 3 get 0, 1 and 2, while section 4 starts again at 0.
         */
        private fun nextParagraph(): Int {
            val section = currentSection()
            val value = paragraphCounters[section] ?: 0
            paragraphCounters[section] = value + 1
            return value
        }

        private fun addBlock(block: Fb2Block) {
            // The check comes before the add, so at most 200,000 blocks are stored.
            requireLimit(blocks.size < MAX_BLOCKS) { LibrumText.get(R.string.librum_text_025, "Слишком много абзацев в FB2") }
            // The first block of a section, or of a section nested in it, takes that section's
            // pending id.
            sectionStack.forEach { section -> pendingSectionAnchors.remove(section)?.let { anchors.putIfAbsent(it, blocks.size) } }
            blocks += block
        }

        /**
         * Limits are raised as SAXException so that reader.parse stops at once.
         */
        private fun requireLimit(value: Boolean, message: () -> String) {
            if (!value) throw SAXException(message())
        }
    }

    /**
     * Keeps at most MAX_METADATA_CHARACTERS. cleanMetadata later cuts the value further to 240.
     */
    private data class MetadataCapture(val tag: String, private val builder: StringBuilder = StringBuilder()) {
        fun append(chars: CharArray, start: Int, length: Int) {
            // Appends only what still fits. For example, with 4,000 chars stored and 200 offered,
            // only 96 are appended.
            if (builder.length < MAX_METADATA_CHARACTERS) builder.append(chars, start, length.coerceAtMost(MAX_METADATA_CHARACTERS - builder.length))
        }

        fun value(): String = builder.toString()
    }

    /**
     * The section, paragraph number and level are fixed when the element opens. The text and its
     * offsets build up until toBlock.
     */
    private class TextCapture(
        val tag: String,
        private val kind: Fb2BlockKind,
        private val section: Int,
        private val paragraph: Int,
        private val level: Int,
        val anchorId: String?
    ) {
        private val builder = StringBuilder()
        private val spans = mutableListOf<Fb2TextSpan>()
        private val links = mutableListOf<Fb2TextLink>()
        /**
         * Each entry pairs an open style with its start offset. A list allows the same style to be
         * nested.
         */
        private val openStyles = mutableListOf<Pair<Fb2InlineStyle, Int>>()
        private var openLink: Pair<String, Int>? = null
        private var pendingSpace = false

        /**
         * Collapses whitespace while appending. Leading whitespace is dropped, and a space is
         * written only before the next visible character. For example, "  a \n b " gives "a b",
         * which keeps span offsets valid after trim.
         */
        fun append(chars: CharArray, start: Int, length: Int) {
            for (index in start until start + length) {
                val character = chars[index]
                if (character.isWhitespace()) {
                    pendingSpace = builder.isNotEmpty()
                } else {
                    if (pendingSpace) builder.append(' ')
                    pendingSpace = false
                    builder.append(character)
                    // Checked on each visible character, so one oversized text event is stopped
                    // part way through.
                    if (builder.length > MAX_PARAGRAPH_CHARACTERS) throw SAXException(LibrumText.get(R.string.librum_text_026, "Слишком длинный абзац в FB2"))
                }
            }
        }

        fun openStyle(style: Fb2InlineStyle) {
            openStyles += style to builder.length
        }

        /**
         * Closes the most recent open span of this style. An unmatched close is ignored, and an
         * empty span is dropped.
         */
        fun closeStyle(style: Fb2InlineStyle) {
            val index = openStyles.indexOfLast { it.first == style }
            if (index < 0) return
            val start = openStyles.removeAt(index).second
            if (builder.length > start) spans += Fb2TextSpan(start, builder.length, style)
        }

        /**
         * Only one link is tracked. Opening another replaces the earlier start.
         */
        fun openLink(target: String) {
            openLink = target to builder.length
        }

        fun closeLink() {
            val link = openLink ?: return
            if (builder.length > link.second) links += Fb2TextLink(link.second, builder.length, link.first)
            openLink = null
        }

        /**
         * Any styles or link still open are closed at the end of the text, so unclosed markup
         * still yields spans.
         */
        fun toBlock(): Fb2Block {
            openStyles.toList().forEach { closeStyle(it.first) }
            closeLink()
            return Fb2Block(kind, builder.toString().trim(), spans.filter { it.end <= builder.length }, links.filter { it.end <= builder.length }, section = section, paragraph = paragraph, level = level)
        }
    }

    /**
     * Collects the base64 text of one binary element until its end tag.
     */
    private class BinaryCapture(private val id: String, private val mediaType: String, private val builder: StringBuilder = StringBuilder()) {
        fun append(chars: CharArray, start: Int, length: Int) {
            // Checks the size before appending, so the buffer never grows past
            // MAX_IMAGE_BASE64_CHARACTERS.
            if (builder.length + length > MAX_IMAGE_BASE64_CHARACTERS) throw SAXException(LibrumText.get(R.string.librum_text_027, "Слишком большое изображение в FB2"))
            builder.append(chars, start, length)
        }

        /**
         * Any decoding exception is turned into null. endElement then drops the image instead of
         * failing the parse.
         */
        fun decode(): Fb2Image? = runCatching {
            Fb2Image(id, mediaType, Base64.decode(builder.toString(), Base64.DEFAULT))
        }.getOrNull()
    }
}
