/*
 * Zero-argument function object that triggers UpdateViewModel.install when invoked.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.updates.UpdateViewModel

class InstallUpdateRef(private val vm: UpdateViewModel) : () -> Unit {
    override fun invoke() { vm.install() }
}
