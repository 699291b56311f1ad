/*
 * Application subclass that passes startup and base-context attachment to an SDK singleton and
 * keeps a static reference to itself.
 */
package com.valvatix.game;

import android.app.Application;
import android.content.Context;

import com.brasalia.mjq.lib.sdk.ZennonoSdk;

public class MainApplication extends Application
{
	private static final String TAG = "MainApplication";
    private static MainApplication instance;
    public void onCreate() {
        super.onCreate();
        ZennonoSdk.instance().initInApplication(this);
    }

    /**
     * Stores this instance for sharedApplication, which returns null until this method has run.
     */
    public void onCreateInner() {
        instance = this;
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
		ZennonoSdk.instance().attachBaseContext(this);
    }
    public static MainApplication sharedApplication() {
        return instance;
    }

}
