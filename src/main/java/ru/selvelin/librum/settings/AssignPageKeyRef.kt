package ru.selvelin.librum.settings

/**
 * Both arguments reach the view model in the same order, with no range check on the Int.
 */
class AssignPageKeyRef(private val viewModel: SettingsViewModel) : (Boolean, Int) -> Unit {
    override fun invoke(p1: Boolean, p2: Int) { viewModel.assignPageKey(p1, p2) }
}
