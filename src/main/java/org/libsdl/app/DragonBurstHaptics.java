/*
 * Routes vibration requests for one virtual controller to the device's own vibrator, and passes
 * requests for every other controller ID to the SDL haptic handler that was installed before it.
 * install wraps whatever handler SDLControllerManager holds, or a new handler chosen by API level,
 * so real controllers keep working. The vibrator is looked up once, when the object is built. If
 * the device has no vibrator, requests for the virtual pad do nothing.
 */
package org.libsdl.app;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

final class DragonBurstHaptics extends SDLHapticHandler {
    private final Vibrator mVibrator;
    private final SDLHapticHandler mBase;

    private DragonBurstHaptics(SDLHapticHandler base, Context context) {
        mBase = base;
        Vibrator vibrator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (manager != null) {
                vibrator = manager.getDefaultVibrator();
            }
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Keeping null when hasVibrator() is false lets every later call stop at a single null
        // check.
        mVibrator = vibrator != null && vibrator.hasVibrator() ? vibrator : null;
    }

    static synchronized void install(Context context) {
        // A second install returns here, so the wrapper never wraps itself and adds a second layer
        // of routing.
        if (SDLControllerManager.mHapticHandler instanceof DragonBurstHaptics) {
            return;
        }

        SDLHapticHandler base = SDLControllerManager.mHapticHandler;
        if (base == null) {
            // If no handler exists yet, the SDL handler for this API level is created so that
            // other controllers still get rumble.
            base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new SDLHapticHandler_API31()
                    : new SDLHapticHandler_API26();
        }
        SDLControllerManager.mHapticHandler = new DragonBurstHaptics(
                base,
                context.getApplicationContext());
    }

    private void vibrate(float intensity, int durationMs) {
        if (mVibrator == null) {
            return;
        }
        // A near-zero intensity or a non-positive duration counts as a stop request and cancels
        // any vibration already running.
        if (intensity <= 0.01f || durationMs <= 0) {
            mVibrator.cancel();
            return;
        }

        // Scales intensity to Android's amplitude range of 1 to 255, which excludes 0. For
        // example, 0.5 becomes round(127.5) = 128, 0.011 becomes 3, and 2.0 is clamped to 255.
        int amplitude = Math.max(1, Math.min(255, Math.round(intensity * 255.0f)));
        try {
            // Duration is capped at 5000 ms. Platform exceptions are swallowed so that a haptic
            // failure never reaches the SDL caller.
            mVibrator.vibrate(VibrationEffect.createOneShot(Math.min(durationMs, 5000), amplitude));
        } catch (Exception ignored) {
        }
    }

    @Override
    void run(int controllerID, float intensity, int durationMs) {
        if (controllerID == DragonBurstPad.DEVICE_ID) {
            vibrate(intensity, durationMs);
        } else {
            mBase.run(controllerID, intensity, durationMs);
        }
    }

    @Override
    void rumble(int controllerID, float low, float high, int durationMs) {
        if (controllerID == DragonBurstPad.DEVICE_ID) {
            // There is a single motor, so the stronger of the two rumble values drives it. For
            // example, low 0.3 and high 0.8 give 0.8.
            vibrate(Math.max(low, high), durationMs);
        } else {
            mBase.rumble(controllerID, low, high, durationMs);
        }
    }

    @Override
    void stop(int controllerID) {
        if (controllerID == DragonBurstPad.DEVICE_ID) {
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        } else {
            mBase.stop(controllerID);
        }
    }

    @Override
    synchronized void pollHapticDevices() {
        // Polling and lookup go straight to the wrapped handler. The virtual pad's vibration is
        // handled only in run, rumble and stop.
        mBase.pollHapticDevices();
    }

    @Override
    protected synchronized SDLHaptic getHaptic(int controllerID) {
        return mBase.getHaptic(controllerID);
    }
}
