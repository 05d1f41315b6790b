/*
 * Turns an FB2 source into a cached EPUB file under the app's files directory and returns it with
 * a conversion plan. prepare opens the source through Fb2Repository and names the file from the
 * book id, cache version and source digest. It writes to a .part file and then renames it. It also
 * removes this book's other cached files, which deleteDerived removes all of by the same name
 * prefix.
 */
package ru.selvelin.librum.fb2

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.localization.LibrumText

class Fb2EpubRepository(context: Context) {
    private val appContext = context.applicationContext
    private val sourceRepository = Fb2Repository(appContext)

    internal suspend fun prepare(
        bookId: Long,
        uri: String,
        format: BookFormat,
    ): Result<PreparedFb2Epub> = withContext(Dispatchers.IO) {
        runCatching {
            val source = sourceRepository.openSource(uri, format).getOrThrow()
            val directory = File(appContext.filesDir, "converted")
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IllegalArgumentException(
                    LibrumText.get(R.string.librum_text_013, "Не удалось подготовить хранилище EPUB"),
                )
            }

            // The digest in the name makes changed content produce a new file, e.g. book 7 with
            // digest abc gives 7-v1-abc.epub.
            val file = File(directory, "$bookId-v$CACHE_VERSION-${source.digest}.epub")
            // The plan is built on every call, even when the cached file is reused.
            val plan = Fb2EpubConverter.plan(source.document)
            // A zero-length file counts as missing and is rebuilt.
            if (!file.isFile || file.length() == 0L) {
                val temporary = File(directory, "${file.name}.part")
                try {
                    Fb2EpubConverter.write(source.document, source.digest, temporary)
                    if (!temporary.renameTo(file)) {
                        throw IllegalArgumentException(
                            LibrumText.get(
                                R.string.librum_text_014,
                                "Не удалось сохранить EPUB",
                            ),
                        )
                    }
                } finally {
                    // Removes a leftover .part after a failed write; after a successful rename
                    // nothing exists at this path.
                    temporary.delete()
                }
            }

            // Prefix 7-v does not match 70-v files, so other books keep their caches.
            directory.listFiles()?.forEach { cached ->
                if (cached.name.startsWith("$bookId-v") && cached != file) cached.delete()
            }
            PreparedFb2Epub(file, plan)
        }
    }

    companion object {
        /**
         * Raising this changes every file name, so older files are pruned by the next prepare.
         */
        private const val CACHE_VERSION = 1

        fun deleteDerived(context: Context, bookId: Long) {
            File(context.filesDir, "converted").listFiles()?.forEach { file ->
                if (file.name.startsWith("$bookId-v")) file.delete()
            }
        }
    }
}
