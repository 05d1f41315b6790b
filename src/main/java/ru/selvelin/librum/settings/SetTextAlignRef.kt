/*
 * Function object forwarding the selected ReaderTextAlign to SettingsViewModel.setTextAlign
 * without conversion.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.data.model.ReaderTextAlign

class SetTextAlignRef(private val vm: SettingsViewModel) : (ReaderTextAlign) -> Unit {
    override fun invoke(align: ReaderTextAlign) { vm.setTextAlign(align) }
}
