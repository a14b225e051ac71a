// Stand-in for SDL's Java layer (org.libsdl.app), which no reachable registry serves: only the
// members this project calls.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * A plain Activity that shows the game's surface in a layout subclasses can add their views to.
 * The native core is loaded when it is there; without it the activity carries on.
 */
public class SDLActivity extends Activity {
    /** The layout holding the game's surface. */
    protected FrameLayout mLayout;
    /** The surface the game draws on. */
    protected SurfaceView mSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDL.setContext(this);
        try {
            System.loadLibrary("main");
        } catch (UnsatisfiedLinkError e) {
            Log.w("SDL", "libmain.so not loaded, running without the native core: " + e.getMessage());
        }
        mSurface = new SurfaceView(this);
        mLayout = new FrameLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }
}
