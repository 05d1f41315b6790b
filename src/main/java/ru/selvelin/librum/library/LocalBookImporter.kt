/*
 * Turns a book URI picked by the user into a BookEntity, reading title, author and series metadata
 * and saving a cover into app-private storage. import runs on the IO dispatcher. It takes the
 * provider's display name, picks a format from that name, and sends EPUB to the Readium opener and
 * FB2, zipped FB2 and plain ZIP to the FB2 repository; any other format gets a bare entity. Each
 * parser path returns a bare entity titled from the file name when opening fails. Cover files are
 * named from a hashed URI, so importing the same URI again rewrites the same cover file.
 */
package ru.selvelin.librum.library

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.cover
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.toAbsoluteUrl
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.fb2.Fb2Document
import ru.selvelin.librum.fb2.Fb2Repository
import ru.selvelin.librum.localization.LibrumText

class LocalBookImporter(context: Context) {
    private val appContext = context.applicationContext
    private val fb2Repository = Fb2Repository(appContext)

    suspend fun import(uri: Uri): BookEntity = withContext(Dispatchers.IO) {
        // When the provider gives no display name, a localized default title is used; it has no
        // extension, so the format comes out as whatever fromFileName gives for a name without
        // one.
        val displayName = getDisplayName(uri) ?: LibrumText.get(R.string.librum_text_057, "Книга")
        val format = BookFormat.fromFileName(displayName)
        when (format) {
            // substringBeforeLast keeps the whole string when there is no dot, so "book.epub"
            // becomes "book" and "book" stays "book".
            BookFormat.EPUB -> importEpub(uri, displayName.substringBeforeLast("."))
            // The regex strips a trailing .fb2 or .fb2.zip in any letter case, so "Tale.FB2.zip"
            // becomes "Tale". A plain "Tale.zip" does not match and keeps its extension in the
            // fallback title.
            BookFormat.FB2, BookFormat.FB2_ZIP, BookFormat.ZIP -> importFb2(
                uri = uri,
                detectedFormat = format,
                fallbackTitle = displayName.replace(Regex("""(?i)\.fb2(?:\.zip)?$"""), "")
            )

            else -> BookEntity(
                title = displayName.substringBeforeLast("."),
                fileUri = uri.toString(),
                format = format.name
            )
        }
    }

    private suspend fun importFb2(
        uri: Uri,
        detectedFormat: BookFormat,
        fallbackTitle: String
    ): BookEntity {
        // getOrNull turns any open or parse failure into null, which leads to the bare entity
        // returned at the end.
        val document = fb2Repository.open(uri.toString(), detectedFormat).getOrNull()
        if (document != null) {
            // A plain ZIP that parsed as FB2 is stored as FB2_ZIP, so later opens treat it as
            // zipped FB2.
            val format = if (detectedFormat == BookFormat.ZIP) BookFormat.FB2_ZIP else detectedFormat
            // The parser's localized untitled placeholder counts as no title, so the file-name
            // title is used instead.
            return BookEntity(
                title = document.title.takeIf { it.isNotBlank() && it != LibrumText.get(R.string.librum_text_024, "Без названия") }
                    ?: fallbackTitle,
                author = document.authors.joinToString(", ").takeIf { it.isNotBlank() },
                series = document.series,
                seriesIndex = document.seriesIndex,
                fileUri = uri.toString(),
                format = format.name,
                coverPath = saveFb2Cover(document, uri)
            )
        }
        return BookEntity(
            title = fallbackTitle,
            fileUri = uri.toString(),
            format = detectedFormat.name
        )
    }

    private fun saveFb2Cover(document: Fb2Document, uri: Uri): String? {
        // Returns null when there is no cover id or the id has no entry in the images map.
        val image = document.coverImageId?.let { document.images[it] } ?: return null
        // Decode only the bounds to check that the bytes form a readable image
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size, options)
        // With inJustDecodeBounds set, undecodable bytes leave the width or height at zero or
        // below, and no file is written.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        val coversDir = File(appContext.filesDir, "covers")
        coversDir.mkdirs()
        if (!coversDir.isDirectory) return null
        // The file name is the first 20 hex characters (10 bytes) of the URI's SHA-256. It stays
        // the same for the same URI string.
        val fileName = uri.toString()
            .toByteArray()
            .let { MessageDigest.getInstance("SHA-256").digest(it) }
            .joinToString("") { "%02x".format(it) }
            .take(20) + ".cover"
        // The "local_fb2_" prefix keeps FB2 covers apart from EPUB covers ("local_") for the same
        // URI. The raw image bytes are written unchanged, hence the neutral ".cover" suffix.
        val file = File(coversDir, "local_fb2_$fileName")
        file.writeBytes(image.bytes)
        return file.absolutePath
    }

    private suspend fun importEpub(uri: Uri, fallbackTitle: String): BookEntity {
        // A new HTTP client, asset retriever and opener are built on every EPUB import. The parser
        // is given no PDF factory.
        val httpClient = DefaultHttpClient("Librum/1.0")
        val assetRetriever = AssetRetriever(appContext.contentResolver, httpClient)
        val publicationOpener = PublicationOpener(
            publicationParser = DefaultPublicationParser(
                context = appContext,
                httpClient = httpClient,
                assetRetriever = assetRetriever,
                pdfFactory = null
            )
        )
        // URIs that cannot become an absolute Readium URL get the bare fallback entity.
        val absoluteUrl = uri.toAbsoluteUrl()
            ?: return BookEntity(
                title = fallbackTitle,
                fileUri = uri.toString(),
                format = BookFormat.EPUB.name
            )
        val asset = assetRetriever.retrieve(absoluteUrl).let {
            when (it) {
                is Try.Success -> it.value
                is Try.Failure -> return BookEntity(
                    title = fallbackTitle,
                    fileUri = uri.toString(),
                    format = BookFormat.EPUB.name
                )
            }
        }
        val publication = publicationOpener.open(asset, allowUserInteraction = false)
            .let {
                when (it) {
                    is Try.Success -> it.value
                    is Try.Failure -> {
                        // The publication was never created here, so the asset is closed directly.
                        // On success only publication.close() in the finally block runs.
                        asset.close()
                        return BookEntity(
                            title = fallbackTitle,
                            fileUri = uri.toString(),
                            format = BookFormat.EPUB.name
                        )
                    }
                }
            }
        try {
            val title = publication.metadata.title?.takeIf { it.isNotBlank() } ?: fallbackTitle
            // Blank and null contributor names are dropped. An empty join becomes null rather than
            // "".
            val author = publication.metadata.authors
                .mapNotNull { it.name }
                .filter { it.isNotBlank() }
                .joinToString(", ")
                .takeIf { it.isNotBlank() }
            val coverPath = saveCover(publication, uri)
            return BookEntity(
                title = title,
                author = author,
                fileUri = uri.toString(),
                format = BookFormat.EPUB.name,
                coverPath = coverPath
            )
        } finally {
            publication.close()
        }
    }

    private suspend fun saveCover(publication: Publication, uri: Uri): String? {
        // Returns null when Readium finds no cover bitmap.
        val bitmap = publication.cover() ?: return null
        val coversDir = File(appContext.filesDir, "covers")
        coversDir.mkdirs()
        val fileName = uri.toString()
            .toByteArray()
            .let { MessageDigest.getInstance("SHA-256").digest(it) }
            .joinToString("") { "%02x".format(it) }
            .take(20) + ".jpg"
        val file = File(coversDir, "local_$fileName")
        // The bitmap is re-encoded as JPEG at quality 90. Any earlier cover for the same URI is
        // overwritten.
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        }
        return file.absolutePath
    }

    private fun getDisplayName(uri: Uri): String? {
        // The query can return null, for example when the provider cannot answer. The code then
        // falls through to return null.
        val cursor: Cursor? = appContext.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 when the column is absent, which this check skips.
                if (index >= 0) return it.getString(index)
            }
        }
        return null
    }
}
