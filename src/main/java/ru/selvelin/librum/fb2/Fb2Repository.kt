/*
 * Loads an FB2 book from a content Uri, a file Uri or a plain path, unpacking it from a zip when
 * the format says so. It returns the parsed document together with a SHA-256 of the stored bytes.
 * open drops the digest. Both methods run off the main thread and report every failure as a
 * Result.
 */
package ru.selvelin.librum.fb2

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.localization.LibrumText

/**
 * digest is the hex SHA-256 of the source file as stored (the archive for FB2_ZIP and ZIP).
 */
internal data class Fb2Source(val document: Fb2Document, val digest: String)

internal class Fb2Repository(context: Context) {
    private val appContext = context.applicationContext

    suspend fun open(uri: String, format: BookFormat): Result<Fb2Document> = openSource(uri, format).map { it.document }

    suspend fun openSource(uri: String, format: BookFormat): Result<Fb2Source> = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = readBytes(uri)
            // Each byte becomes two lowercase hex digits, with negative bytes shown as unsigned
            // (-1 gives ff), so the 32-byte hash becomes a 64-character string.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val fb2 = if (format == BookFormat.FB2_ZIP || format == BookFormat.ZIP) fb2Entry(bytes) else bytes
            Fb2Source(Fb2Parser.parse(fb2), digest)
        }
    }

    // content: goes through the resolver; file: and plain paths are read from disk.
    private fun readBytes(uri: String): ByteArray {
        val input = when {
            // openInputStream can return null, which the elvis below turns into an
            // IllegalArgumentException; a file: Uri without a path ends the same way.
            uri.startsWith("content:") -> appContext.contentResolver.openInputStream(Uri.parse(uri))
            uri.startsWith("file:") -> Uri.parse(uri).path?.let { File(it).inputStream() }
            else -> File(uri).inputStream()
        } ?: throw IllegalArgumentException(LibrumText.get(R.string.librum_text_050, "Не удалось открыть файл книги"))
        return input.use { it.readBytes() }
    }

    // The first entry named *.fb2 (any case) is taken.
    private fun fb2Entry(archive: ByteArray): ByteArray {
        ZipInputStream(archive.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Entry names include folders, so book/Novel.FB2 matches; readBytes reads only
                // this entry, to its end.
                if (!entry.isDirectory && entry.name.endsWith(".fb2", ignoreCase = true)) return zip.readBytes()
            }
        }
        throw IllegalArgumentException(LibrumText.get(R.string.librum_text_051, "В архиве нет FB2-файла"))
    }
}
