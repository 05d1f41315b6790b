/*
 * Float function object passing the value straight to setLineHeight.
 */
package ru.selvelin.librum.settings

class SetLineHeightRef(private val vm: SettingsViewModel) : (Float) -> Unit {
    override fun invoke(lineHeight: Float) { vm.setLineHeight(lineHeight) }
}
