package com.calrelix.dragonburst.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the launcher preferences in SharedPreferences.
 */
class LauncherPrefs(context: Context) {

    // Only ever touch the preferences store via Application context — no Activity reference kept.
    private val appContext = context.applicationContext
    /**
     * A getter, not a stored field, so every access calls getSharedPreferences again. With
     * MODE_MULTI_PROCESS, that call is where the store may reload changes written by another
     * process.
     */
    @Suppress("DEPRECATION")
    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)

    /**
     * A missing or unrecognised stored key returns the default. Renaming an enum's key silently
     * resets users back to that default.
     */
    var themeMode: ThemeMode
        get() = enumByKey(prefs.getString(KEY_THEME, null), ThemeMode.DRAGON) { it.key }
        set(value) = prefs.edit().putString(KEY_THEME, value.key).apply()

    var darkMode: DarkMode
        get() = enumByKey(prefs.getString(KEY_DARK, null), DarkMode.DARK) { it.key }
        set(value) = prefs.edit().putString(KEY_DARK, value.key).apply()

    var gameOrientation: GameOrientation
        get() = enumByKey(prefs.getString(KEY_ORIENTATION, null), GameOrientation.AUTO) { it.key }
        set(value) = prefs.edit().putString(KEY_ORIENTATION, value.key).apply()

    // Bitmask of Turnip compatibility flags; 0 by default.
    var turnipCompatFlags: Int
        get() = prefs.getInt(KEY_TURNIP_COMPAT_FLAGS, 0)
        set(value) = prefs.edit().putInt(KEY_TURNIP_COMPAT_FLAGS, value).apply()

    /**
     * Uses a literal key rather than a companion constant; any other reader must spell it
     * identically.
     */
    var turnipBisect: Boolean
        get() = prefs.getBoolean("turnip_bisect", false)
        set(value) = prefs.edit().putBoolean("turnip_bisect", value).apply()

    /**
     * Starts at 0 when never written; same literal-key caveat as turnipBisect.
     */
    var turnipBisectStep: Int
        get() = prefs.getInt("turnip_bisect_step", 0)
        set(value) = prefs.edit().putInt("turnip_bisect_step", value).apply()

    // Empty when no driver boot failure is recorded.
    val driverBootFailed: String
        get() = prefs.getString("driver_boot_failed", "") ?: ""

    /**
     * Clears the failure record together with "driver_boot_pending", which has no accessor in this
     * class.
     */
    fun clearDriverBootState() {
        // Both removals go in one edit, so the two keys are dropped together or not at all.
        prefs.edit()
            .remove("driver_boot_failed")
            .remove("driver_boot_pending")
            .apply()
    }

    var controlStyle: ControlStyle
        get() = enumByKey(prefs.getString(KEY_CONTROL_STYLE, null), ControlStyle.DRAGON) { it.key }
        set(value) = prefs.edit().putString(KEY_CONTROL_STYLE, value.key).apply()

    var directional: Directional
        get() = enumByKey(prefs.getString(KEY_DIRECTIONAL, null), Directional.DPAD) { it.key }
        set(value) = prefs.edit().putString(KEY_DIRECTIONAL, value.key).apply()

    var buttonBadge: ButtonBadge
        get() = enumByKey(prefs.getString(KEY_BADGE, null), ButtonBadge.XBOX) { it.key }
        set(value) = prefs.edit().putString(KEY_BADGE, value.key).apply()

    /**
     * Defaults to OFF, so LAN play stays disabled until a mode is explicitly stored.
     */
    var lanMode: LanMode
        get() = enumByKey(prefs.getString(KEY_LAN_MODE, null), LanMode.OFF) { it.key }
        set(value) = prefs.edit().putString(KEY_LAN_MODE, value.key).apply()

    // Host address used for LAN play; empty when unset.
    var lanHostIp: String
        get() = prefs.getString(KEY_LAN_HOST_IP, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAN_HOST_IP, value).apply()

    // Pause when in-game menus open. Default ON.
    var pauseOnMenus: Boolean
        get() = prefs.getBoolean(KEY_PAUSE_MENUS, true)
        set(value) = prefs.edit().putBoolean(KEY_PAUSE_MENUS, value).apply()

    // Unified touchscreen mode (preferred over the legacy boolean below).
    var touchMode: TouchMode
        get() {
            // Null means touchMode was never written, which is the only case that reads the legacy
            // key.
            val stored = prefs.getString(KEY_TOUCH_MODE, null)
            // Once any mode string is stored, the legacy boolean is never consulted again. A
            // stored string that matches no TouchMode key yields AUTO, not the legacy value.
            if (stored != null) return enumByKey(stored, TouchMode.AUTO) { it.key }
            // Fall back to the legacy enabled toggle when no mode is stored
            return if (prefs.getBoolean(KEY_TOUCH_ENABLED, true)) TouchMode.AUTO else TouchMode.OFF
        }
        set(value) = prefs.edit().putString(KEY_TOUCH_MODE, value.key).apply()

    // Legacy boolean key — read as a fallback by touchMode.
    var touchEnabled: Boolean
        get() = prefs.getBoolean(KEY_TOUCH_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_TOUCH_ENABLED, value).apply()

    // Auto-hide the virtual controls while a physical pad is active.
    var touchHideWithPad: Boolean
        get() = prefs.getBoolean(KEY_TOUCH_HIDE_WITH_PAD, true)
        set(value) = prefs.edit().putBoolean(KEY_TOUCH_HIDE_WITH_PAD, value).apply()

    // Haptic feedback on button press (default ON).
    var touchHaptics: Boolean
        get() = prefs.getBoolean(KEY_TOUCH_HAPTICS, true)
        set(value) = prefs.edit().putBoolean(KEY_TOUCH_HAPTICS, value).apply()

    // Opacity of the virtual controls, default 0.75.
    var touchOpacity: Float
        get() = prefs.getFloat(KEY_TOUCH_OPACITY, 0.75f)
        set(value) = prefs.edit().putFloat(KEY_TOUCH_OPACITY, value).apply()

    // One-time Turnip notice. false on fresh install; persists.
    var turnipNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_TURNIP_NOTICE, false)
        set(value) = prefs.edit().putBoolean(KEY_TURNIP_NOTICE, value).apply()

    // One-time GPU notice. false on fresh install; persists.
    var gpuNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_GPU_NOTICE, false)
        set(value) = prefs.edit().putBoolean(KEY_GPU_NOTICE, value).apply()

    // One-time screen resolution notice. false on fresh install; persists.
    var screenResNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_SCREEN_RES_NOTICE, false)
        set(value) = prefs.edit().putBoolean(KEY_SCREEN_RES_NOTICE, value).apply()

    // Time at which GPU loss was recorded; 0 = none recorded.
    // Written synchronously with commit() rather than apply().
    var gpuLostAt: Long
        get() = prefs.getLong(KEY_GPU_LOST_AT, 0L)
        set(value) { prefs.edit().putLong(KEY_GPU_LOST_AT, value).commit() }

    // One-time migration flag.
    var rtDirectMigrated: Boolean
        get() = prefs.getBoolean(KEY_RT_DIRECT_MIGRATED, false)
        set(value) = prefs.edit().putBoolean(KEY_RT_DIRECT_MIGRATED, value).apply()

    // Check for a newer release on launch. Defaults ON.
    var checkUpdatesOnStart: Boolean
        get() = prefs.getBoolean(KEY_CHECK_UPDATES, true)
        set(value) = prefs.edit().putBoolean(KEY_CHECK_UPDATES, value).apply()

    // Release tag the user chose to skip. null = none skipped.
    var skippedUpdate: String?
        get() = prefs.getString(KEY_SKIPPED_UPDATE, null)
        set(value) = prefs.edit().putString(KEY_SKIPPED_UPDATE, value).apply()

    /**
     * These strings are the on-disk names. Changing one orphans the value saved under the old
     * name, and the property falls back to its default.
     */
    companion object {
        // File name of the shared preferences store; every property here reads and writes this one
        // file.
        const val PREFS_NAME = "dragonburst"
        const val KEY_THEME               = "theme"
        const val KEY_DARK                = "dark_mode"
        const val KEY_ORIENTATION         = "game_orientation"
        const val KEY_TURNIP_COMPAT_FLAGS = "turnip_compat_flags"
        const val KEY_CONTROL_STYLE       = "control_style"
        const val KEY_DIRECTIONAL         = "touch_directional"
        const val KEY_BADGE               = "touch_badge"
        const val KEY_LAN_MODE            = "lan_mode"
        const val KEY_LAN_HOST_IP         = "lan_host_ip"
        const val KEY_TOUCH_MODE          = "touch_mode"
        // Still read by touchMode as a fallback, so it cannot be removed while older installs may
        // lack "touch_mode".
        const val KEY_TOUCH_ENABLED       = "touch_enabled" // legacy
        const val KEY_PAUSE_MENUS         = "pause_on_menus"
        const val KEY_TOUCH_HIDE_WITH_PAD = "touch_hide_with_pad"
        const val KEY_TOUCH_HAPTICS       = "touch_haptics"
        const val KEY_TOUCH_OPACITY       = "touch_opacity"
        const val KEY_GPU_LOST_AT          = "gpu_lost_at"
        const val KEY_RT_DIRECT_MIGRATED      = "rt_direct_migrated"
        const val KEY_CHECK_UPDATES           = "check_updates"
        const val KEY_SKIPPED_UPDATE          = "skipped_update"
        const val KEY_TURNIP_NOTICE           = "turnip_notice_shown"
        const val KEY_GPU_NOTICE              = "gpu_notice_shown"
        const val KEY_SCREEN_RES_NOTICE       = "screen_res_notice_shown"
    }

}
