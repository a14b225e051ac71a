// Stand-in for SDL's Java layer (org.libsdl.app), which no reachable registry serves: only the
// members this project calls.
package org.libsdl.app;

import android.os.VibrationEffect;

/** Vibrates with the amplitude VibrationEffect takes from API 26 on. */
class SDLHapticHandler_API26 extends SDLHapticHandler {
    @Override
    void run(int controllerID, float intensity, int length) {
        SDLHaptic haptic = getHaptic(controllerID);
        if (haptic == null) return;
        if (intensity <= 0f || length <= 0) {
            haptic.vib.cancel();
            return;
        }
        // 0..1 maps to the amplitude range 1..255.
        int amplitude = Math.max(1, Math.min(255, Math.round(intensity * 255f)));
        haptic.vib.vibrate(VibrationEffect.createOneShot(length, amplitude));
    }
}
