/*
 * Builds in memory the books the tests import and open: a small PNG, ZIP archives, a two-chapter
 * EPUB 3 and an FB2 with an embedded cover, all as byte arrays. epub is itself a zip call, and
 * both epub and fb2 reuse png for their cover. place and Provider work together for picker
 * imports. place registers the bytes for a content Uri under AUTHORITY. Provider, once set up at
 * that authority, answers a query with the Uri's last path segment as its display name.
 */
package ru.selvelin.librum.library

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** Books built for the tests, and a provider that names them as the document picker would. */
object TestBooks {
    /**
     * The tests set up Provider under this same authority, so the Uris that place builds are
     * answered by Provider's query.
     */
    const val AUTHORITY = "ru.selvelin.librum.test.books"

    fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 6 by 9 RGB image with one pixel set, encoded as PNG, so decoders get a real image of
        // known size.
        ImageIO.write(BufferedImage(6, 9, BufferedImage.TYPE_INT_RGB).apply { setRGB(1, 1, 0xAA3322) }, "png", it)
    }.toByteArray()

    /**
     * Writes the entries in argument order; every entry except mimetype uses the stream's default
     * deflate method.
     */
    fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, bytes) ->
                val entry = ZipEntry(name)
                // EPUB wants its mimetype entry first and uncompressed.
                if (name == "mimetype") {
                    // A STORED entry must have its size and CRC set before putNextEntry, or
                    // ZipOutputStream rejects it.
                    entry.method = ZipEntry.STORED
                    entry.size = bytes.size.toLong()
                    entry.crc = CRC32().apply { update(bytes) }.value
                }
                zip.putNextEntry(entry)
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }.toByteArray()

    fun epub(title: String, author: String): ByteArray {
        // Each chapter's body holds the text "Text of" plus the chapter's name, which
        // ReaderScreenTest looks for on the page.
        fun chapter(name: String) = """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>$name</title></head><body><h1>$name</h1><p>Text of $name.</p></body></html>"""
        // container.xml points to OEBPS/content.opf. Its manifest marks cover.png as the cover
        // image and nav.xhtml as navigation, and its spine orders c1 before c2, which the nav
        // lists as One and Two. Title and author are inserted into the XML unescaped, so they must
        // not contain markup characters.
        return zip(
            "mimetype" to "application/epub+zip".toByteArray(),
            "META-INF/container.xml" to """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray(),
            "OEBPS/content.opf" to """<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">test-$title</dc:identifier><dc:title>$title</dc:title><dc:creator>$author</dc:creator><dc:language>en</dc:language><meta name="cover" content="cover"/></metadata><manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/><item id="cover" href="cover.png" media-type="image/png" properties="cover-image"/><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="c2.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""".toByteArray(),
            "OEBPS/nav.xhtml" to """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><head><title>Contents</title></head><body><nav epub:type="toc"><ol><li><a href="c1.xhtml">One</a></li><li><a href="c2.xhtml">Two</a></li></ol></nav></body></html>""".toByteArray(),
            "OEBPS/cover.png" to png(),
            "OEBPS/c1.xhtml" to chapter("One").toByteArray(),
            "OEBPS/c2.xhtml" to chapter("Two").toByteArray(),
        )
    }

    /**
     * One author, a title, two sections titled One and Two, and a binary whose id the coverpage
     * image refers to with a leading #. The names are inserted unescaped, and the cover is png's
     * bytes in Base64.
     */
    fun fb2(title: String, firstName: String, lastName: String): ByteArray = """<?xml version="1.0" encoding="UTF-8"?>
<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">
<description><title-info><author><first-name>$firstName</first-name><last-name>$lastName</last-name></author>
<book-title>$title</book-title><lang>en</lang><coverpage><image l:href="#cover.png"/></coverpage></title-info></description>
<body><section><title><p>One</p></title><p>First <emphasis>text</emphasis>.</p></section>
<section><title><p>Two</p></title><p>Second text.</p></section></body>
<binary id="cover.png" content-type="image/png">${Base64.getEncoder().encodeToString(png())}</binary>
</FictionBook>""".toByteArray()

    /**
     * The picker's result for a file called [name]: a content Uri whose display name is [name]. Its bytes are
     * registered with the resolver, since closing a provider's file descriptor fails under Robolectric on Java 17.
     */
    fun place(context: Context, name: String, bytes: ByteArray): Uri {
        // The file name becomes the Uri's last path segment, which is what Provider.query reports
        // as the display name.
        val uri = Uri.parse("content://$AUTHORITY/$name")
        // The supplier builds a new stream over the same bytes on each call, so the Uri can be
        // read more than once.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    class Provider : ContentProvider() {
        override fun onCreate() = true

        /**
         * Ignores projection, selection and order, and always returns a single row holding only
         * DISPLAY_NAME, set to the Uri's last path segment.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

        /**
         * The remaining operations do nothing: no type, no inserted Uri and zero rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
