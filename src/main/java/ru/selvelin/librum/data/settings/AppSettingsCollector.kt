/*
 * Maps each stored Preferences snapshot to an AppSettings value and emits it to the downstream
 * collector, so a Preferences flow can be read as a settings flow. Theme, accent and launcher icon
 * are parsed from stored enum names.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

import ru.selvelin.librum.data.model.AppAccent
import ru.selvelin.librum.data.model.AppSettings
import ru.selvelin.librum.data.model.AppTheme
import ru.selvelin.librum.data.model.LauncherIcon

class AppSettingsCollector(
    private val downstream: FlowCollector<AppSettings>, private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    // Missing or unknown enum names fall back to the defaults.
    override suspend fun emit(value: Preferences) = downstream.emit(
        AppSettings(
            theme = value[SettingsRepository.Keys.appTheme]?.let {
                // valueOf throws when the stored name matches no constant, and the catch turns
                // that into null so the SYSTEM default applies; the accent and icon use the same
                // pattern.
                try { AppTheme.valueOf(it) } catch (e: Exception) { null }
            } ?: AppTheme.SYSTEM,
            accent = value[SettingsRepository.Keys.appAccent]?.let {
                try { AppAccent.valueOf(it) } catch (e: Exception) { null }
            } ?: AppAccent.GRAPHITE,
            launcherIcon = value[SettingsRepository.Keys.launcherIcon]?.let {
                try { LauncherIcon.valueOf(it) } catch (e: Exception) { null }
            } ?: LauncherIcon.LIGHT_RED
        )
    )
}
