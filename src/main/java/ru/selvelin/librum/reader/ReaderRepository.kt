/*
 * Opens an EPUB from a content URI, a file URL or a plain path as a Readium Publication on the IO
 * dispatcher, and reports failure as a Result instead of throwing. One HTTP client is shared by
 * the asset retriever and the parser, and the parser gets no PDF factory. The string is turned
 * into an absolute URL, the URL into an asset, and the asset into a publication. Each failing step
 * raises an error with a localized message, and runCatching captures it.
 */
package ru.selvelin.librum.reader

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.toAbsoluteUrl
import org.readium.r2.shared.util.toUrl
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.R

class ReaderRepository(context: Context) {
    /**
     * The application context is kept rather than the caller's context.
     */
    private val appContext = context.applicationContext
    private val httpClient = DefaultHttpClient("Librum/1.0")
    private val assetRetriever = AssetRetriever(appContext.contentResolver, httpClient)
    private val publicationOpener = PublicationOpener(
        publicationParser = DefaultPublicationParser(
            context = appContext,
            httpClient = httpClient,
            assetRetriever = assetRetriever,
            pdfFactory = null
        )
    )

    suspend fun openEpub(uri: String): Result<Publication> = withContext(Dispatchers.IO) {
        runCatching {
            // Only the prefix picks the branch, so "/sdcard/book.epub" takes the plain-path
            // branch.
            val url = when {
                uri.startsWith("content://") -> {
                    val parsed = Uri.parse(uri)
                    parsed.toAbsoluteUrl() ?: error(
                        LibrumText.get(R.string.librum_text_095, "Не удалось получить доступ к файлу книги")
                    )
                }
                // File(URI) throws for a non-hierarchical URI, and require throws for a missing
                // file; runCatching turns both into a failed Result before any retrieval.
                uri.startsWith("file:") -> File(URI(uri)).also {
                    require(it.exists()) {
                        LibrumText.get(R.string.librum_text_030, "Файл книги не найден")
                    }
                }.absoluteFile.toUrl(false)
                else -> File(uri).also {
                    require(it.exists()) {
                        LibrumText.get(R.string.librum_text_030, "Файл книги не найден")
                    }
                }.absoluteFile.toUrl(false)
            }
            // A retrieval failure is rethrown with the retriever's error message in the localized
            // text.
            val asset = when (val result = assetRetriever.retrieve(url)) {
                is Try.Success -> result.value
                is Try.Failure -> error(
                    LibrumText.get(R.string.librum_text_096, "Не удалось прочитать EPUB: %1\$s", result.value.message)
                )
            }
            when (val result = publicationOpener.open(asset, allowUserInteraction = false)) {
                is Try.Success -> result.value
                is Try.Failure -> {
                    // The asset is closed before raising because no publication is returned to use
                    // it.
                    asset.close()
                    error(
                        LibrumText.get(R.string.librum_text_097, "Не удалось открыть EPUB: %1\$s", result.value.message)
                    )
                }
            }
        }
    }
}
