/*
 * Registers one touch-driven virtual joystick with SDL's native layer and feeds button and axis
 * events into it. attach must succeed before button or axis have any effect. It installs the
 * haptic wrapper, registers the device, and then sends resting axis values. detach unregisters the
 * device. Every method locks on the class, so the attached flag and the native calls stay in step.
 */
package org.libsdl.app;

import android.view.KeyEvent;

public final class DragonBurstPad {
    /**
     * A fixed joystick ID, which DragonBurstHaptics also checks to tell this pad's vibration
     * requests apart from those of real controllers.
     */
    public static final int DEVICE_ID = 1145438209;

    public static final int KEY_UP = KeyEvent.KEYCODE_DPAD_UP;
    public static final int KEY_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    public static final int KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    public static final int KEY_A = KeyEvent.KEYCODE_BUTTON_A;
    public static final int KEY_B = KeyEvent.KEYCODE_BUTTON_B;
    public static final int KEY_X = KeyEvent.KEYCODE_BUTTON_X;
    public static final int KEY_Y = KeyEvent.KEYCODE_BUTTON_Y;

    public static final int KEY_LB = KeyEvent.KEYCODE_BUTTON_L1;
    public static final int KEY_RB = KeyEvent.KEYCODE_BUTTON_R1;
    public static final int KEY_L3 = KeyEvent.KEYCODE_BUTTON_THUMBL;
    public static final int KEY_R3 = KeyEvent.KEYCODE_BUTTON_THUMBR;
    public static final int KEY_START = KeyEvent.KEYCODE_BUTTON_START;
    public static final int KEY_BACK = KeyEvent.KEYCODE_BUTTON_SELECT;

    // Lowest 15 SDL button bits.
    private static final int BUTTON_MASK = 32767;

    // Six axes: two sticks (0-3) and two triggers (4, 5).
    private static final int AXIS_MASK = 63;

    /**
     * Guarded by the class lock. It is true only between a successful attach and the next detach.
     */
    private static boolean sAttached;

    private DragonBurstPad() {
    }

    public static synchronized boolean isAttached() {
        return sAttached;
    }

    public static synchronized boolean attach() {
        if (sAttached) {
            // Repeated calls report success without registering a second device.
            return true;
        }
        try {
            // The haptic wrapper goes in before the joystick is added, so vibration for DEVICE_ID
            // is already routed when SDL first sees the device.
            DragonBurstHaptics.install(SDL.getContext());
            // Declares the 15 buttons in BUTTON_MASK and six axes. If the native library is not
            // loaded, this throws UnsatisfiedLinkError, which is caught below.
            SDLControllerManager.nativeAddJoystick(
                    DEVICE_ID,
                    "Dragon Burst Touch",
                    "dragonburst-touch-pad",
                    0x1209,
                    0xdf03,
                    BUTTON_MASK,
                    6,
                    AXIS_MASK,
                    0,
                    true,
                    false,
                    false,
                    false);
            // Set only after native registration has returned, so a failure above leaves the pad
            // detached.
            sAttached = true;
            // Center the sticks and release the triggers.
            for (int axis = 0; axis < 4; axis++) {
                SDLControllerManager.onNativeJoy(DEVICE_ID, axis, 0.0f);
            }
            SDLControllerManager.onNativeJoy(DEVICE_ID, 4, -1.0f);
            SDLControllerManager.onNativeJoy(DEVICE_ID, 5, -1.0f);
            return true;
        } catch (UnsatisfiedLinkError ignored) {
            // Failure is reported to the caller instead of thrown. The flag stays false, so button
            // and axis remain no-ops.
            return false;
        }
    }

    public static synchronized void detach() {
        if (!sAttached) {
            return;
        }
        try {
            // A missing native library is ignored here so that the flag below is still cleared.
            SDLControllerManager.nativeRemoveJoystick(DEVICE_ID);
        } catch (UnsatisfiedLinkError ignored) {
        }
        sAttached = false;
    }

    /**
     * Events sent before attach or after detach are dropped, because the native side has no device
     * with this ID then. keyCode is expected to be one of the KEY_ constants.
     */
    public static synchronized void button(int keyCode, boolean down) {
        if (!sAttached) {
            return;
        }
        if (down) {
            SDLControllerManager.onNativePadDown(DEVICE_ID, keyCode, 0);
        } else {
            SDLControllerManager.onNativePadUp(DEVICE_ID, keyCode, 0);
        }
    }

    /**
     * Axis indexes follow attach: 0 to 3 for the sticks and 4 and 5 for the triggers. value is
     * forwarded unscaled, on the same scale as the resting values sent in attach.
     */
    public static synchronized void axis(int axis, float value) {
        if (!sAttached) {
            return;
        }
        SDLControllerManager.onNativeJoy(DEVICE_ID, axis, value);
    }
}
