// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine can't be had here).
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** The engine's activity; there is no GL thread here, so work for it runs on the main looper. */
public class Cocos2dxActivity extends Activity {
    /**
     * Never set here, unlike cocos2d-x, whose onCreate makes the view; it stays null.
     */
    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
