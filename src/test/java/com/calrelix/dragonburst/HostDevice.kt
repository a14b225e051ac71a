package com.calrelix.dragonburst

import android.content.Context
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf

/**
 * Gives Robolectric's device what a real one has and the app reads: a device lists its system
 * features, while Robolectric's package manager returns null until one is added. Animations are
 * off, as a user can set them, so that BurstStage's endless animation lets the main looper idle.
 * Each test has its own Application but all run in one JVM, where lifecycle keeps the first one in
 * a static factory (AndroidViewModelFactory.getInstance): that is cleared, so view models get this
 * test's Application (its preferences), as in a device's process.
 */
fun hostDevice(context: Context) {
    shadowOf(context.packageManager)
        .addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_TOUCHSCREEN })
    Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
