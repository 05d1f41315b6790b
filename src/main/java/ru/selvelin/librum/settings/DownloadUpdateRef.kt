/*
 * Zero-argument function object that triggers UpdateViewModel.download when invoked.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.updates.UpdateViewModel

class DownloadUpdateRef(private val vm: UpdateViewModel) : () -> Unit {
    override fun invoke() { vm.download() }
}
