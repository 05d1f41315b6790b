/*
 * Exercises UpdateViewModel against StaticServer on port 8766. Each test serves a folder holding
 * release.json and a three-byte a.apk, calls check and then download, and polls the view model's
 * state until that step ends. Polling also runs the main looper, so launches the view model posts
 * there get to run.
 */
package ru.selvelin.librum.updates

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Branches of UpdateViewModel against a stand-in update server on the port of R.string.update_manifest_url (8766). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class UpdateViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var server: HttpServer? = null

    /**
     * The server is stopped after each test so the next one can bind the same port; it is null
     * when the test started none.
     */
    @After fun stopServer() { server?.stop(0) }

    private fun serve(root: File) { server = StaticServer.start(root, 8766, null) }

    /** A folder whose release.json names a 3-byte a.apk. */
    private fun releaseFolder(versionCode: Int, sha256: String) = tmp.newFolder().apply {
        File(this, "a.apk").writeBytes(byteArrayOf(1, 2, 3))
        File(this, "release.json").writeText(
            """{"versionCode":$versionCode,"versionName":"$versionCode.0","apkUrl":"a.apk","size":3,"sha256":"$sha256"}"""
        )
    }

    /**
     * await polls every 10 ms of real time while idling the main looper. After 10 s it fails with
     * an IllegalStateException that names the last state.
     */
    private fun UpdateViewModel.await(done: (UpdateUiState) -> Boolean): UpdateUiState {
        val deadline = System.currentTimeMillis() + 10_000
        // Idles first so a launch that was posted rather than run at once has started.
        shadowOf(Looper.getMainLooper()).idle()
        while (!done(state.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${state.value}" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return state.value
    }

    private fun UpdateViewModel.checked() = apply { check() }.await { !it.checking }

    @Test fun sameVersionCodeIsUpToDate() {
        // versionCode 1 is not newer than the installed version, so available stays null.
        serve(releaseFolder(1, "00"))
        val state = UpdateViewModel(app).checked()
        assertNull(state.available)
        assertEquals("Установлена актуальная версия", state.message)
    }

    @Test fun wrongChecksumFailsTheDownloadAndDeletesTheFile() {
        // versionCode 2 is offered, but the declared digest of 64 zeros differs from the file's,
        // so the download must fail verification.
        serve(releaseFolder(2, "0".repeat(64)))
        val vm = UpdateViewModel(app)
        vm.checked()
        vm.download()
        val state = vm.await { !it.downloading }
        assertEquals("Контрольная сумма обновления не совпадает", state.error)
        assertFalse(state.readyToInstall)
        // The updates folder must be empty or missing; list() gives null when it does not exist.
        assertEquals(0, File(app.cacheDir, "updates").list()?.size ?: 0)
    }

    @Test fun unreachableServerCannotCheck() {
        // No server is started here, so the connection to port 8766 fails.
        val state = UpdateViewModel(app).checked()
        assertTrue(state.error!!.startsWith("Не удалось проверить обновления"))
    }
}
