// Stand-in for the game runtime that runs a downloaded game inside this app (not rebuilt here):
// this process is no hosted game, the runtime is present, and each request is written to the log.
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class GameSdk {
    private static final String TAG = "GameSdk";
    private static GameSdk instance;

    public static synchronized GameSdk getInstance() {
        if (instance == null) instance = new GameSdk();
        return instance;
    }

    /** Whether this process is a game that the runtime hosts. */
    public static boolean isRunningOnVm(Context context) {
        return false;
    }

    /** Whether the runtime is present. */
    public static boolean sdkExists(Context context) {
        return true;
    }

    public void sdkInit(Context context) {
        Log.i(TAG, "sdkInit " + context.getPackageName());
    }

    public boolean allowPreStart() {
        return false;
    }

    public void preStart(String apkPath) {
        Log.i(TAG, "preStart " + apkPath);
    }

    public void notifyState(int state) {
        Log.i(TAG, "notifyState " + state);
    }

    public void makeCache(String apkPath, String dataDir, String libDir) {
        Log.i(TAG, "makeCache " + apkPath + " " + dataDir + " " + libDir);
    }

    public void doDexOpt(String apkPath, String dataDir, String libDir) {
        Log.i(TAG, "doDexOpt " + apkPath + " " + dataDir + " " + libDir);
    }

    public void startApp(String apkPath, Bundle params) {
        Log.i(TAG, "startApp " + apkPath + " " + params);
    }

    public void startApp(String apkPath, boolean hasEnterGame) {
        Log.i(TAG, "startApp " + apkPath + " hasEnterGame=" + hasEnterGame);
    }
}
