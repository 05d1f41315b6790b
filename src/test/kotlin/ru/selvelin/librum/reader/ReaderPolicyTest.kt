/*
 * Plain JUnit tests of the reader's pure rules, with no Robolectric runner. pageKeyDirection maps
 * a key code under given ReaderSettings to true for next, false for previous, or null for no page
 * turn. readerLayoutPolicy and effectiveNavigationMode decide whether the device counts as a
 * tablet, whether two pages are spread, and whether scroll is kept.
 */
package ru.selvelin.librum.reader

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings

/** The page-key and tablet rules the reader applies to keys and layout. */
class ReaderPolicyTest {
    @Test
    fun pageKeysNeedVolumeNavigationForVolumeKeysAndNextWins() {
        val volume = ReaderSettings(nextPageKey = KeyEvent.KEYCODE_VOLUME_DOWN, previousPageKey = KeyEvent.KEYCODE_VOLUME_UP)
        // Volume keys assigned as page keys turn nothing until volumeNavigation is turned on.
        assertNull(pageKeyDirection(volume, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(true, pageKeyDirection(volume.copy(volumeNavigation = true), KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(false, pageKeyDirection(volume.copy(volumeNavigation = true), KeyEvent.KEYCODE_VOLUME_UP))
        val same = ReaderSettings(nextPageKey = KeyEvent.KEYCODE_SPACE, previousPageKey = KeyEvent.KEYCODE_SPACE)
        // With one key set as both next and previous, next wins.
        assertEquals(true, pageKeyDirection(same, KeyEvent.KEYCODE_SPACE))
        // Back can be stored but never turns a page.
        assertNull(pageKeyDirection(ReaderSettings(nextPageKey = KeyEvent.KEYCODE_BACK), KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun spreadOnlyOnALandscapeTabletWithoutScroll() {
        // With a first argument of 600 the layout counts as a tablet, and at 599 it does not. A
        // spread needs the second value to exceed the third and scroll to be off.
        assertEquals(ReaderLayoutPolicy(tablet = true, spread = true), readerLayoutPolicy(600, 960, 600, scroll = false))
        assertEquals(ReaderLayoutPolicy(tablet = true, spread = false), readerLayoutPolicy(600, 960, 600, scroll = true))
        assertEquals(ReaderLayoutPolicy(tablet = true, spread = false), readerLayoutPolicy(600, 600, 960, scroll = false))
        assertEquals(ReaderLayoutPolicy(tablet = false, spread = false), readerLayoutPolicy(599, 960, 599, scroll = false))
        // A tablet turns a chosen scroll mode into paged navigation, while a phone keeps scroll.
        assertEquals(ReaderNavigationMode.PAGED, effectiveNavigationMode(ReaderNavigationMode.SCROLL, tablet = true))
        assertEquals(ReaderNavigationMode.SCROLL, effectiveNavigationMode(ReaderNavigationMode.SCROLL, tablet = false))
    }
}
