/*
 * Collects the version name and code from the package manager, and seven launcher settings from a
 * raw properties resource, into one map. Each key missing from the resource maps to "0". On
 * failure the map keeps only the entries put before it, for example just vername and vercode when
 * the resource is absent. The map is never null.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Build settings of the app: version name and code from the package, the channels and versions of
 * the launcher from the raw resource lebian_releaseid.
 */
public class BuildInfo {
    private static final String[] KEYS = {"apkmainch", "apksubch", "otaver", "platform", "compver",
            "currcompver", "currmainver"};

    public static Map<String, String> getAllInfos(Context context) {
        Map<String, String> infos = new HashMap<String, String>();
        String packageName = context.getPackageName();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            infos.put("vername", pi.versionName);
            // versionCode is stored as a decimal string.
            infos.put("vercode", String.valueOf(pi.versionCode));
            // getIdentifier returns 0 for an unknown name. openRawResource then throws, which ends
            // in the catch below.
            int id = context.getResources().getIdentifier("lebian_releaseid", "raw", packageName);
            Properties release = new Properties();
            InputStream in = context.getResources().openRawResource(id);
            release.load(in);
            in.close();
            for (String key : KEYS) {
                infos.put(key, release.getProperty(key, "0"));
            }
        } catch (Exception e) {
            Log.d("BuildInfo", "getAllInfos e:" + e);
        }
        return infos;
    }
}
