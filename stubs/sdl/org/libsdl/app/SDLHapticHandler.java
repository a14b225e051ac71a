// Stand-in for SDL's Java layer (org.libsdl.app), which no reachable registry serves: only the
// members this project calls.
package org.libsdl.app;

import android.os.Vibrator;
import android.view.InputDevice;
import java.util.ArrayList;

/** Vibrates the controllers that have a vibrator; pollHapticDevices finds them. */
abstract class SDLHapticHandler {
    static class SDLHaptic {
        final int deviceId;
        final Vibrator vib;

        SDLHaptic(int deviceId, Vibrator vib) {
            this.deviceId = deviceId;
            this.vib = vib;
        }
    }

    private final ArrayList<SDLHaptic> mHaptics = new ArrayList<>();

    /** intensity is 0..1, length in ms. */
    abstract void run(int controllerID, float intensity, int length);

    /** One motor per controller here, so the stronger of the two drives it. */
    void rumble(int controllerID, float low, float high, int length) {
        run(controllerID, Math.max(low, high), length);
    }

    void stop(int controllerID) {
        SDLHaptic haptic = getHaptic(controllerID);
        if (haptic != null) haptic.vib.cancel();
    }

    synchronized void pollHapticDevices() {
        mHaptics.clear();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            Vibrator vib = device != null ? vibratorOf(device) : null;
            if (vib != null && vib.hasVibrator()) mHaptics.add(new SDLHaptic(id, vib));
        }
    }

    @SuppressWarnings("deprecation")
    Vibrator vibratorOf(InputDevice device) {
        return device.getVibrator();
    }

    protected synchronized SDLHaptic getHaptic(int controllerID) {
        for (SDLHaptic haptic : mHaptics) {
            if (haptic.deviceId == controllerID) return haptic;
        }
        return null;
    }
}
