/*
 * Turns a Preferences flow into an AppSettings flow by collecting the upstream once per collect
 * call.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.selvelin.librum.data.model.AppSettings

class AppSettingsFlow(
    private val upstream: Flow<Preferences>, private val repository: SettingsRepository
) : Flow<AppSettings> {
    /**
     * The caller's collector is wrapped, so every upstream snapshot is mapped and emitted in
     * order.
     */
    override suspend fun collect(collector: FlowCollector<AppSettings>) =
        upstream.collect(AppSettingsCollector(collector, repository))
}
