/*
 * Float function object passing the value straight to setParagraphSpacing.
 */
package ru.selvelin.librum.settings

class SetParagraphSpacingRef(private val vm: SettingsViewModel) : (Float) -> Unit {
    override fun invoke(spacing: Float) { vm.setParagraphSpacing(spacing) }
}
