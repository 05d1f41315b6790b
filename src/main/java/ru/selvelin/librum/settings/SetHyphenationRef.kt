/*
 * Boolean function object forwarding the toggle state to setHyphenation.
 */
package ru.selvelin.librum.settings

class SetHyphenationRef(private val vm: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { vm.setHyphenation(enabled) }
}
