// Stand-in for SDL's Java layer (org.libsdl.app), which no reachable registry serves: only the
// members this project calls.
package org.libsdl.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers joysticks and keeps their button and axis state, in place of SDL's native side; the
 * haptic entry points are the ones the native side calls, and go to mHapticHandler.
 */
public class SDLControllerManager {
    static SDLHapticHandler mHapticHandler;

    private static final class Joystick {
        final Set<Integer> buttons = new HashSet<>();
        final float[] axes;

        Joystick(int naxes) {
            axes = new float[naxes];
        }
    }

    private static final Map<Integer, Joystick> sJoysticks = new HashMap<>();

    /** The arguments after naxes are kept by the native side only; the stand-in ignores them. */
    public static synchronized void nativeAddJoystick(int deviceId, String name, String desc,
            int vendorId, int productId, int buttonMask, int naxes, int axisMask, int nhats,
            boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        sJoysticks.put(deviceId, new Joystick(naxes));
    }

    public static synchronized void nativeRemoveJoystick(int deviceId) {
        sJoysticks.remove(deviceId);
    }

    // Events for a device that is not registered are dropped. The last argument is ignored.
    public static synchronized void onNativePadDown(int deviceId, int keyCode, int unused) {
        Joystick joystick = sJoysticks.get(deviceId);
        if (joystick != null) joystick.buttons.add(keyCode);
    }

    public static synchronized void onNativePadUp(int deviceId, int keyCode, int unused) {
        Joystick joystick = sJoysticks.get(deviceId);
        if (joystick != null) joystick.buttons.remove(keyCode);
    }

    public static synchronized void onNativeJoy(int deviceId, int axis, float value) {
        Joystick joystick = sJoysticks.get(deviceId);
        if (joystick != null && axis >= 0 && axis < joystick.axes.length) joystick.axes[axis] = value;
    }

    public static synchronized boolean hasJoystick(int deviceId) {
        return sJoysticks.containsKey(deviceId);
    }

    public static synchronized boolean isButtonDown(int deviceId, int keyCode) {
        Joystick joystick = sJoysticks.get(deviceId);
        return joystick != null && joystick.buttons.contains(keyCode);
    }

    /** 0 for a device or axis that is not registered. */
    public static synchronized float getAxis(int deviceId, int axis) {
        Joystick joystick = sJoysticks.get(deviceId);
        return joystick != null && axis >= 0 && axis < joystick.axes.length ? joystick.axes[axis] : 0f;
    }

    public static void pollHapticDevices() {
        if (mHapticHandler != null) mHapticHandler.pollHapticDevices();
    }

    public static void hapticRun(int deviceId, float intensity, int length) {
        if (mHapticHandler != null) mHapticHandler.run(deviceId, intensity, length);
    }

    public static void hapticRumble(int deviceId, float low, float high, int length) {
        if (mHapticHandler != null) mHapticHandler.rumble(deviceId, low, high, length);
    }

    public static void hapticStop(int deviceId) {
        if (mHapticHandler != null) mHapticHandler.stop(deviceId);
    }
}
