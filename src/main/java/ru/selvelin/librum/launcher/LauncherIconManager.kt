/*
 * Switches the launcher icon by enabling one activity-alias through PackageManager and disabling
 * the rest.
 */
package ru.selvelin.librum.launcher

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import ru.selvelin.librum.data.model.LauncherIcon

/**
 * Each LauncherIcon is an activity-alias of MainActivity named "<package>.<aliasName>" in the
 * manifest; exactly one of them is enabled.
 */
object LauncherIconManager {
    /**
     * sortedBy puts false before true, so the chosen icon comes first and the others keep enum
     * order; DONT_KILL_APP leaves the running process alive while components change.
     */
    fun apply(context: Context, icon: LauncherIcon) {
        // The chosen alias is enabled first, so the launcher never sees the app without an entry.
        LauncherIcon.entries.sortedBy { it != icon }.forEach { entry ->
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context.packageName, "${context.packageName}.${entry.aliasName}"),
                if (entry == icon) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
