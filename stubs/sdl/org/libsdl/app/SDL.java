// Stand-in for SDL's Java layer (org.libsdl.app), which no reachable registry serves: only the
// members this project calls.
package org.libsdl.app;

import android.content.Context;

/** Holds the context SDL's Java side works with; SDLActivity sets it. */
public class SDL {
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }
}
