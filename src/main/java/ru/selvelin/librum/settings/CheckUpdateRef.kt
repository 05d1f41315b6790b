/*
 * Zero-argument function object that triggers UpdateViewModel.check when invoked.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.updates.UpdateViewModel

class CheckUpdateRef(private val vm: UpdateViewModel) : () -> Unit {
    override fun invoke() { vm.check() }
}
