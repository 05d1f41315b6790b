/*
 * Float function object passing the size straight to setFontSize.
 */
package ru.selvelin.librum.settings

class SetFontSizeRef(private val vm: SettingsViewModel) : (Float) -> Unit {
    override fun invoke(size: Float) { vm.setFontSize(size) }
}
