// Stand-in for Readium's navigator interface, written for this app: what the input adapters need from a navigator.
package org.readium.r2.navigator

import android.view.View
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.preferences.ReadingProgression

data class Overflow(val readingProgression: ReadingProgression)

interface OverflowableNavigator {
    val publicationView: View
    val overflow: StateFlow<Overflow>
    fun addInputListener(listener: InputListener)
    fun goForward(animated: Boolean = false): Boolean
    fun goBackward(animated: Boolean = false): Boolean
}
