// Stand-in for Readium's asset retriever, written for this app: opens file: and content: URLs as a local file.
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.net.URI
import org.readium.r2.shared.util.ReadError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.http.DefaultHttpClient

/** A book file; a content: URL is copied to a temporary file, deleted by [close]. */
class Asset internal constructor(internal val file: File, private val temporary: Boolean) {
    fun close() {
        if (temporary) file.delete()
    }
}

/**
 * httpClient is unused, so http(s) URLs fail as unsupported here, while Readium's retriever opens
 * them through that client.
 */
class AssetRetriever(private val contentResolver: ContentResolver, httpClient: DefaultHttpClient) {
    fun retrieve(url: Url): Try<Asset, ReadError> {
        val value = url.toString()
        var copy: File? = null
        return try {
            when {
                value.startsWith("file:") -> File(URI(value)).takeIf { it.isFile }?.let { Try.Success(Asset(it, false)) }
                    ?: Try.Failure(ReadError("File not found: $value"))
                value.startsWith("content:") -> {
                    val input = contentResolver.openInputStream(Uri.parse(value))
                        ?: return Try.Failure(ReadError("Cannot open $value"))
                    val file = File.createTempFile("readium-asset", ".tmp").also { copy = it }
                    input.use { source -> file.outputStream().use { source.copyTo(it) } }
                    Try.Success(Asset(file, true))
                }
                else -> Try.Failure(ReadError("Unsupported URL: $value"))
            }
        } catch (e: Exception) {
            copy?.delete()
            Try.Failure(ReadError(e.message ?: e.toString()))
        }
    }
}
