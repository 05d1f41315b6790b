/*
 * Turns a Preferences flow into a ReaderSettings flow, mapping every snapshot as it is collected.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.selvelin.librum.data.model.ReaderSettings

class ReaderSettingsFlow(
    private val upstream: Flow<Preferences>, private val repository: SettingsRepository
) : Flow<ReaderSettings> {
    /**
     * A new ReaderSettingsCollector wraps the caller's collector on each collect call.
     */
    override suspend fun collect(collector: FlowCollector<ReaderSettings>) =
        upstream.collect(ReaderSettingsCollector(collector, repository))
}
