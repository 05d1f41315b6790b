/*
 * Imports user font files into an app-private "fonts" folder and keeps their metadata in a
 * database table, whose rows are exposed as a flow of models. An import streams the picked content
 * into a temporary file while hashing it and counting its bytes. The file is then parsed, and the
 * SHA-256 hex becomes the id. Count and size limits are checked before the file is moved into
 * place and its row is saved. A registration turns a "user:" reader id into every stored face of
 * the same family, each embedded as a base64 data URI.
 */
package ru.selvelin.librum.fonts

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.UserFontDao
import ru.selvelin.librum.data.db.UserFontEntity
import ru.selvelin.librum.data.model.UserFont
import ru.selvelin.librum.localization.LibrumText

class FontRepository(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val dao = (appContext as LibrumApplication).database.userFontDao()
    private val fontsDirectory = File(appContext.filesDir, "fonts")

    /**
     * Each time the DAO flow emits, its rows are mapped to models for that collector.
     */
    val fonts = dao.observeAll().map { rows -> rows.map { it.toModel() } }

    suspend fun importFont(uri: Uri): Result<UserFont> = withContext(Dispatchers.IO) {
        runCatching {
            fontsDirectory.mkdirs()
            if (!fontsDirectory.isDirectory) {
                throw IllegalArgumentException(LibrumText.get(R.string.librum_text_036, "Не удалось создать хранилище шрифтов"))
            }
            val fallbackName = readDisplayName(uri)
            // The temporary file sits in the fonts folder itself, so the later rename moves it
            // within one directory.
            val temporary = File.createTempFile("font_import_", ".tmp", fontsDirectory)
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var length = 0L
                appContext.contentResolver.openInputStream(uri)?.use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            length += read
                            // The size is checked while reading, so an oversized stream stops as
                            // soon as the running count passes 8,388,608 bytes rather than being
                            // copied whole. Any throw here becomes a failed Result through
                            // runCatching.
                            if (length > MAX_FONT_BYTES) {
                                throw IllegalArgumentException(LibrumText.get(R.string.librum_text_037, "Шрифт больше 8 МБ"))
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                } ?: throw IllegalStateException(LibrumText.get(R.string.librum_text_038, "Не удалось открыть файл шрифта"))
                // A stream that opened but produced no bytes is rejected before parsing.
                if (length <= 0L) {
                    throw IllegalArgumentException(LibrumText.get(R.string.librum_text_039, "Файл шрифта пуст"))
                }
                // Parsing runs before the duplicate lookup, so even a file that is already stored
                // must still parse successfully.
                val parsed = SfntFontParser.parse(temporary.readBytes())
                // The content hash is the font id, so importing the same file again returns the stored font.
                val id = digest.digest().toHex()
                // Leaving early still runs the finally block, which removes the temporary copy.
                dao.getById(id)?.let { return@runCatching it.toModel() }
                if (dao.count() >= MAX_FONT_COUNT) {
                    throw IllegalArgumentException(LibrumText.get(R.string.librum_text_040, "Можно хранить не больше 12 пользовательских шрифтов"))
                }
                // For example, 45 MiB already stored plus a new 4 MiB file gives 49 MiB, which
                // exceeds 48 MiB and is rejected.
                if (dao.totalSize() + length > MAX_TOTAL_BYTES) {
                    throw IllegalArgumentException(LibrumText.get(R.string.librum_text_041, "Хранилище пользовательских шрифтов заполнено"))
                }
                val target = File(fontsDirectory, "$id.${parsed.extension}")
                // If the rename fails, the bytes are copied instead. The finally block then
                // deletes the temporary file in both cases.
                if (!temporary.renameTo(target)) temporary.copyTo(target, overwrite = true)
                UserFontEntity(
                    id = id,
                    displayName = parsed.displayName.ifBlank { fallbackName },
                    familyName = parsed.familyName,
                    styleName = parsed.styleName,
                    weight = parsed.weight,
                    italic = parsed.italic,
                    filePath = target.absolutePath,
                    fileSize = length,
                ).also {
                    // If the row cannot be saved, the file just placed is removed so it does not
                    // stay without a row, and the error is rethrown.
                    try {
                        dao.save(it)
                    } catch (failure: Throwable) {
                        target.delete()
                        throw failure
                    }
                }.toModel()
            } finally {
                temporary.delete()
            }
        }
    }

    suspend fun deleteFont(font: UserFont): Unit = withContext(Dispatchers.IO) {
        val file = File(font.filePath)
        // The file is deleted only when its parent is the fonts folder. The row is deleted either
        // way.
        if (file.parentFile?.canonicalFile == fontsDirectory.canonicalFile) file.delete()
        dao.deleteById(font.id)
    }

    suspend fun loadRegistration(readerId: String): UserFontRegistration? =
        withContext(Dispatchers.IO) {
            // Ids without the prefix, and ids with no stored row, yield null.
            if (!readerId.startsWith(USER_PREFIX)) return@withContext null
            val id = readerId.removePrefix(USER_PREFIX)
            val selected = dao.getById(id) ?: return@withContext null
            // Families are compared after trimming and lowercasing, so "Roboto " and "roboto"
            // match.
            val familyKey = selected.familyName.trim().lowercase()
            val faces = dao.getAll()
                .filter { it.familyName.trim().lowercase() == familyKey }
                // The selected font comes first, so it is the face kept for its weight and style.
                .sortedByDescending { it.id == selected.id }
                .distinctBy { it.weight to it.italic }
                .mapNotNull { entity ->
                    val file = File(entity.filePath)
                    // A face is skipped if its file lies outside the fonts folder, is missing, has
                    // a length different from the recorded size, or is over the per-font limit.
                    if (file.parentFile?.canonicalFile != fontsDirectory.canonicalFile ||
                        !file.isFile || file.length() != entity.fileSize || file.length() > MAX_FONT_BYTES
                    ) return@mapNotNull null
                    val mimeType = if (file.extension.equals("otf", ignoreCase = true)) {
                        "font/otf"
                    } else {
                        "font/ttf"
                    }
                    val dataUri = "data:$mimeType;base64," + Base64.encodeToString(
                        file.readBytes(),
                        Base64.NO_WRAP,
                    )
                    UserFontFaceRegistration(dataUri, entity.weight, entity.italic)
                }
            // If the selected face itself was skipped, no partial family is returned.
            if (faces.none { it.weight == selected.weight && it.italic == selected.italic }) {
                return@withContext null
            }
            UserFontRegistration(
                readerId = selected.toModel().readerId,
                cssFamily = selected.toModel().cssFamily,
                faces = faces,
            )
        }

    private fun readDisplayName(uri: Uri): String =
        appContext.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }?.takeIf(String::isNotBlank)
            ?: LibrumText.get(R.string.librum_text_042, "Пользовательский шрифт")

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1 becomes "ff"
     * and a 32-byte digest gives 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }

    companion object {
        const val MAX_FONT_COUNT = 12
        /**
         * 8 MiB, which is 8,388,608 bytes.
         */
        const val MAX_FONT_BYTES = 8L * 1024L * 1024L
        const val MAX_TOTAL_BYTES = 48L * 1024L * 1024L
        const val USER_PREFIX = "user:"
    }
}
