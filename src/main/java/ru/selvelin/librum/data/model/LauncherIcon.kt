/*
 * Lists launcher icon variants, each paired with an alias name; AppSettings defaults to LIGHT_RED.
 */
package ru.selvelin.librum.data.model

enum class LauncherIcon(val aliasName: String) {
    DARK("launcher.DarkIconAlias"),
    LIGHT("launcher.LightIconAlias"),
    DARK_RED("launcher.DarkRedIconAlias"),
    LIGHT_RED("launcher.LightRedIconAlias"),
    MONO("launcher.MonoIconAlias"),
    MONO_RED("launcher.MonoRedIconAlias");
}
