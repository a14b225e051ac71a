// Stand-in for SDL's Java layer (org.libsdl.app), which no reachable registry serves: only the
// members this project calls.
package org.libsdl.app;

import android.os.Vibrator;
import android.view.InputDevice;

/** From API 31 on a controller's vibrator comes from its VibratorManager. */
class SDLHapticHandler_API31 extends SDLHapticHandler_API26 {
    @Override
    Vibrator vibratorOf(InputDevice device) {
        return device.getVibratorManager().getDefaultVibrator();
    }
}
