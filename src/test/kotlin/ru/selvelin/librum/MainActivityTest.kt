package ru.selvelin.librum

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as Android would, waits past the splash and saves what it shows (README's start command). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheThreeTabsAfterTheSplash() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Каталоги")).fetchSemanticsNodes().isNotEmpty() }
        listOf("Библиотека", "Каталоги", "Настройки").forEach { label ->
            assertTrue(label, compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty())
        }
        compose.waitForIdle()
        // captureToImage() waits for a frame Robolectric never draws, so the window is drawn by hand.
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { root.draw(Canvas(bitmap)) }
        val out = File(System.getProperty("librum.screenshot") ?: "target/screenshot.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
