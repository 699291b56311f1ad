// Stand-in for the cocos2d-x engine's Cocos2dxJavascriptJavaBridge (the engine can't be had here).
package org.cocos2dx.lib;

import android.util.Log;

/** Hands a script to the game's JavaScript; here the script is written to the engine's log. */
public class Cocos2dxJavascriptJavaBridge {
    /** The log tag of everything that reaches the engine. */
    public static final String TAG = "Engine";

    public static int evalString(String script) {
        Log.i(TAG, "evalString " + script);
        // Always 0; the engine's native call runs the script instead.
        return 0;
    }
}
