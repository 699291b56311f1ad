/*
 * Application subclass whose onCreate passes the application to FileManager.init after the
 * superclass setup.
 */
package com.galranex;

import android.app.Application;

import com.brasalia.mjq.lib.audio.FileManager;

public class AppDelegate extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FileManager.init(this);
    }
}
