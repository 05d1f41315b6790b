// Stand-in for Readium's input events, written for this app: taps, drags and keys on the publication view.
package org.readium.r2.navigator.input

import android.graphics.PointF
import android.view.KeyEvent as AndroidKeyEvent

/** Each method returns true when it consumed the event; the defaults consume nothing. */
interface InputListener {
    fun onTap(event: TapEvent): Boolean = false
    fun onDrag(event: DragEvent): Boolean = false
    fun onKey(event: KeyEvent): Boolean = false
}

/** [point] is in the publication view's coordinates. */
data class TapEvent(val point: PointF)

data class DragEvent(val start: PointF, val offset: PointF)

data class KeyEvent(val type: Type, val key: Key, val modifiers: Set<ModifierKey> = emptySet()) {
    enum class Type { Down, Up }
}

enum class ModifierKey { Alt, Control, Meta, Shift }

/** An Android key code. */
data class Key(val code: Int) {
    companion object {
        val ArrowDown = Key(AndroidKeyEvent.KEYCODE_DPAD_DOWN)
        val ArrowLeft = Key(AndroidKeyEvent.KEYCODE_DPAD_LEFT)
        val ArrowRight = Key(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)
        val ArrowUp = Key(AndroidKeyEvent.KEYCODE_DPAD_UP)
        val PageDown = Key(AndroidKeyEvent.KEYCODE_PAGE_DOWN)
        val PageUp = Key(AndroidKeyEvent.KEYCODE_PAGE_UP)
        val Space = Key(AndroidKeyEvent.KEYCODE_SPACE)
    }
}
