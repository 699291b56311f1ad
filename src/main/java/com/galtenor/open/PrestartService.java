package com.galtenor.open;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound by LBMain at the launcher's start, from the launcher's ":lbmain" process, so that the
 * default process, where the main activity runs, is up before that activity starts.
 */
public class PrestartService extends Service {
    private static final String TAG = "PrestartService";
    /**
     * empty only logs; binding is what starts this process.
     */
    private final IBinder binder = new IPrestart.Stub() {
        @Override
        public void empty() {
            Log.d(TAG, "ready");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder.
        return binder;
    }
}
