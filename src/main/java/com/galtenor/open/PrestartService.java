package com.galtenor.open;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound by LBMain at the launcher's start, so that its process is up before the main activity or
 * the game starts.
 */
public class PrestartService extends Service {
    private final IBinder binder = new IPrestart.Stub() {
        @Override
        public void empty() {
            Log.d("PrestartService", "ready");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
