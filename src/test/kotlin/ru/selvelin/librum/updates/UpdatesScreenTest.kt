/*
 * Walks the Updates section of MainActivity end to end against StaticServer serving stubs/updates
 * on port 8766: check, download, verification, then the install button twice. The first press runs
 * without the permission to install packages and the second with it. Robolectric's shadow package
 * manager sets that permission, and the shadow application records the started activities instead
 * of launching them.
 */
package ru.selvelin.librum.updates

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.selvelin.librum.MainActivity

/** The UPDATES section of the settings against the stand-in (stubs/updates on port 8766). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class UpdatesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The server starts when JUnit builds the test instance, before the activity's first check,
     * and stops after each test. The folder path is relative to the working directory.
     */
    private val server = StaticServer.start(File("stubs/updates"), 8766, null)

    @After fun stopServer() = server.stop(0)

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        waitFor("Настройки")
        compose.onNodeWithText("Настройки").performClick()
        waitFor("Обновления")
        compose.onNodeWithText("Обновления").performScrollTo().performClick()
        waitFor("Текущая версия: 1.0")
        compose.onNodeWithText("Проверить обновления").performClick()
        waitFor("Доступна версия 2.0")
        compose.onNodeWithText("Скачать").performClick()
        waitFor("APK проверен и готов к установке")

        val app = compose.activity.application
        val packages = shadowOf(app.packageManager)
        // Without install permission, the install button must first send the user to allow unknown
        // sources for this package.
        packages.setCanRequestPackageInstalls(false)
        compose.onNodeWithText("Установить").performClick()
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:ru.selvelin.librum", permission.dataString)

        packages.setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Установить").performClick()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The downloaded librum-2.apk goes out as a FileProvider content URI with the APK type and
        // a read grant, since the installer cannot open the app's own files directly.
        assertEquals("content://ru.selvelin.librum.fileprovider/updates/librum-2.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
