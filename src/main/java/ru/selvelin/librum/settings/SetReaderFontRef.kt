/*
 * String function object passing the font id to setReaderFont.
 */
package ru.selvelin.librum.settings

class SetReaderFontRef(private val vm: SettingsViewModel) : (String) -> Unit {
    override fun invoke(fontId: String) { vm.setReaderFont(fontId) }
}
