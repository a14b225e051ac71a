package com.calrelix.dragonburst

import android.content.Context
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.provider.Settings
import org.robolectric.Shadows.shadowOf

/**
 * Gives Robolectric's device what a real one has and the app reads: a device lists its system
 * features, while Robolectric's package manager returns null until one is added. Animations are
 * off, as a user can set them, so that BurstStage's endless animation lets the main looper idle.
 */
fun hostDevice(context: Context) {
    shadowOf(context.packageManager)
        .addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_TOUCHSCREEN })
    Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
}
