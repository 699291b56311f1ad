/*
 * Puts the launcher's static state back to what a freshly started app process holds, using
 * reflection, so one test's leftovers can't reach the next. start() first stops any file watchers
 * still running. It then nulls singletons, connections and views, restores flags and counters to
 * their starting values, and empties the download maps in place. field() opens a private static
 * field for access, set() writes it, and clear() empties the Map or Collection it holds.
 */
package com.galtenor.open;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps one class loader for the tests of a run, so the launcher's static state would
 * pass from one test to the next; this starts it over, as a new process of the app does.
 */
final class NewProcess {
    private NewProcess() {
    }

    static void start() throws Exception {
        // Each watcher is stopped before its reference is dropped below; a null field means no
        // watcher was made.
        if (LBMain.fileListener1 != null) LBMain.fileListener1.stopWatching();
        if (LBMain.fileListener2 != null) LBMain.fileListener2.stopWatching();
        set(LBMain.class, "fileListener1", null);
        set(LBMain.class, "fileListener2", null);
        set(LBMain.class, "mDownloadSrvConn", null);
        set(LBMain.class, "ids", null);
        set(GameUtil.class, "instance", null);
        set(GameUtil.class, "infoMaps", null);
        set(VersionManager.class, "instance", null);
        set(BGService.class, "busyCount", 0);
        set(BGService.class, "busyMsg", new java.util.HashSet<String>());
        set(BGService.class, "upateIntent", null);
        set(BGService.class, "finished", false);
        for (String f : new String[] {"mCancel", "mKeepNote", "mDownloadErr", "mDownloading"}) {
            set(DownloadComponentService.class, f, false);
        }
        set(DownloadComponentService.class, "notifyType", -1);
        set(DownloadComponentService.class, "mNetworkType", 1);
        set(DownloadComponentService.class, "wake_lock", null);
        // clear() empties the object the field already holds. A field holding null fails with
        // NullPointerException, and one holding neither a Map nor a Collection fails with
        // ClassCastException.
        for (String f : new String[] {"downloadMap", "pendingMap", "patchingMap"}) {
            clear(DownloadComponentService.class, f);
        }
        clear(DownloadService.class, "downloadMap");
        for (String f : new String[] {"mWindowManager", "mWindow", "mWindowParams", "mActivityManager", "mBm"}) {
            set(LBWindowManager.class, f, null);
        }
        set(FloatWindowView.class, "mFinished", false);
    }

    /**
     * getDeclaredField sees only fields declared on that class itself, not inherited ones;
     * setAccessible opens private ones.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        // The null receiver addresses the static field; boxed values such as the 0 and false above
        // are unwrapped into primitive fields.
        field(c, name).set(null, value);
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Object o = field(c, name).get(null);
        if (o instanceof Map) ((Map<?, ?>) o).clear();
        else ((Collection<?>) o).clear();
    }
}
