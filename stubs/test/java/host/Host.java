package host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the Android system that hosts this app, not part of the app: Robolectric plays the
 * device, and this does the activity manager's part that Robolectric leaves out. Each activity or
 * service that the app starts is built with its intent and brought up, a service that the app binds
 * is created and handed over, the running task shows the top activity
 * and the running process is the app's, the main looper runs, a SurfaceView gets its surface, a MediaPlayer
 * knows its clip, the media store scans files and each screen shown can be drawn to target/screens. Intents that no component of the app answers are kept for another app.
 */
public final class Host {
    private static final String TAG = "Host";
    /** The speech bytes of an AMR-NB frame by the type in its header byte. */
    private static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 5, 5, 5, 0, 0, 0, 0};
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    public final List<Intent> external = new ArrayList<>();
    private Object lastShown;
    private int shots;
    private int startId;
    private final boolean drawScreens;

    public Host() {
        this(false);
    }

    public Host(boolean drawScreens) {
        this.drawScreens = drawScreens;
        endEarlierProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceKeyboard.height = 0;
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        main.uid = android.os.Process.myUid();
        // A device lowers this importance once the app leaves the screen; here the process stays
        // IMPORTANCE_FOREGROUND for the whole run, whatever the stack holds.
        main.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(main));
        Robolectric.buildContentProvider(DeviceMediaStore.class).create("media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(clipMillis(source), 0));
        offerBinders();
    }

    /** An AMR file lasts 20 ms a frame after its 6-byte "#!AMR\n" header; any other clip 1,500 ms. */
    private static int clipMillis(DataSource source) {
        try {
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            byte[] amr = Files.readAllBytes(new File((String) path.get(source)).toPath());
            if (amr.length < 6 || !new String(amr, 0, 6, StandardCharsets.US_ASCII).equals("#!AMR\n")) return 1500;
            int frames = 0;
            for (int i = 6; i < amr.length; i += AMR_FRAME_BYTES[(amr[i] >> 3) & 0x0F] + 1) frames++;
            return frames * 20;
        } catch (Exception e) {
            return 1500;
        }
    }

    /**
     * Robolectric runs the tests of a run in one JVM: threads that the app started in an earlier
     * test may still wait on that test's services, holding the app's locks. A device would have
     * ended that process; here they are interrupted until they end.
     */
    private static void endEarlierProcess() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || !ranApp(e.getValue())) continue;
            for (int i = 0; i < 50 && t.isAlive() && ranApp(t.getStackTrace()); i++) {
                t.interrupt();
                try {
                    t.join(20);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static boolean ranApp(StackTraceElement[] stack) {
        for (StackTraceElement f : stack) {
            String c = f.getClassName();
            if (c.startsWith("com.galtenor.") || c.startsWith("com.brasalia.") || c.startsWith("com.valvatix.")
                    || c.startsWith("org.cocos2dx.") || c.startsWith("com.zennono.")) {
                return true;
            }
        }
        return false;
    }

    /** Starts the launcher activity, as the home screen would. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            Log.i(TAG, "no MAIN/LAUNCHER activity declared");
            return null;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity a = startActivity(intent);
        step(0);
        return a;
    }

    /** Runs the main looper for this much of the app's time, handing on what the app starts. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            step(100);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs until the condition holds, or fails after the given time of the app. */
    public void runUntil(java.util.function.BooleanSupplier done, long millis) {
        for (long t = 0; !done.getAsBoolean(); t += 100) {
            if (t > millis) throw new AssertionError("not reached within " + millis + " ms");
            run(100);
        }
    }

    /** Runs until the start-up video, which each start of the game shows, has come and gone. */
    public Activity runPastVideo() {
        runUntil(() -> top() instanceof com.brasalia.media.MediaPlayerActivity, 60_000);
        runUntil(() -> !(top() instanceof com.brasalia.media.MediaPlayerActivity), 60_000);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(new ComponentName(app, cls));
        return c == null ? null : (T) c.get();
    }

    private void step(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent intent;
        // Robolectric hands out the most recent start first
        Deque<Intent> started = new ArrayDeque<>();
        while ((intent = shadowApp.getNextStartedActivity()) != null) started.push(intent);
        for (Intent i : started) startActivity(i);
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (!DeviceBinder.bound.remove(intent)) startService(intent);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) stopService(intent);
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause();
            if (!stack.isEmpty()) stack.peek().restart().resume();
            done.stop().destroy();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = stack.peek().get().getComponentName();
            task.baseActivity = stack.peekLast().get().getComponentName();
            tasks.add(task);
        }
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        shoot();
    }

    public Activity startActivity(Intent intent) {
        ComponentName cn = resolve(intent, false);
        if (cn == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            // On Android only singleTask and singleInstance bring an older instance forward by
            // finishing the activities above it. There, singleTop reuses an instance only while it
            // is on top, and intent flags such as FLAG_ACTIVITY_CLEAR_TOP or
            // FLAG_ACTIVITY_SINGLE_TOP also count. Here every mode but standard reuses a live
            // instance found anywhere in the stack, and the intent's flags are not looked at.
            if (app.getPackageManager().getActivityInfo(cn, 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                for (ActivityController<? extends Activity> c : stack) {
                    if (c.get().getClass() == cls && !c.get().isFinishing()) {
                        Log.i(TAG, "new intent for " + cn.getShortClassName() + " " + intent);
                        while (stack.peek() != c) stack.peek().get().finish();
                        step(0);
                        c.newIntent(intent);
                        return c.get();
                    }
                }
            }
            Log.i(TAG, "start activity " + cn.getShortClassName() + " " + intent);
            if (!stack.isEmpty()) stack.peek().pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (!stack.isEmpty()) stack.peek().stop();
            stack.push(c);
            createSurfaces(c.get().getWindow().getDecorView());
            return c.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        ComponentName cn = resolve(intent, true);
        if (cn == null) return;
        Log.i(TAG, "start service " + cn.getShortClassName() + " " + intent);
        Service s = create(cn, intent);
        s.onStartCommand(intent, 0, ++startId);
    }

    private void stopService(Intent intent) {
        ComponentName cn = resolve(intent, true);
        ServiceController<? extends Service> c = cn == null ? null : services.remove(cn);
        // On Android a service that clients still hold bound survives stopService until they
        // unbind; here it is destroyed at once.
        if (c != null) c.destroy();
    }

    private Service create(ComponentName cn, Intent intent) {
        ServiceController<? extends Service> c = services.get(cn);
        if (c == null) {
            try {
                Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
                c = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(cn, c);
        }
        return c.get();
    }

    /** The component of this app that answers the intent, or null when another app would. */
    private ComponentName resolve(Intent intent, boolean service) {
        if (intent.getComponent() != null) return intent.getComponent();
        Intent own = new Intent(intent).setPackage(app.getPackageName());
        ResolveInfo ri = service ? app.getPackageManager().resolveService(own, 0)
                : app.getPackageManager().resolveActivity(own, 0);
        if (ri != null && (ri.activityInfo != null || ri.serviceInfo != null)) {
            android.content.pm.ComponentInfo ci = ri.activityInfo != null ? ri.activityInfo : ri.serviceInfo;
            if (app.getPackageName().equals(ci.packageName)) return new ComponentName(ci.packageName, ci.name);
        }
        // For an activity, Android throws ActivityNotFoundException when no installed app answers;
        // here nothing is thrown, the intent is kept and the call returns null.
        Log.i(TAG, "for another app: " + intent);
        external.add(intent);
        return null;
    }

    /** Each service of the manifest is created when the app first uses the binder that it binds. */
    @SuppressWarnings("unchecked")
    private void offerBinders() {
        try {
            Field f = ShadowPackageManager.class.getDeclaredField("serviceFilters");
            f.setAccessible(true);
            Map<ComponentName, List<IntentFilter>> filters = (Map<ComponentName, List<IntentFilter>>) f.get(null);
            for (Map.Entry<ComponentName, List<IntentFilter>> e : filters.entrySet()) {
                ComponentName cn = e.getKey();
                IBinder lazy = new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        // Android creates a service when bindService asks for it with
                        // BIND_AUTO_CREATE, and calls its onBind before connecting. Here creation
                        // and onBind wait until the app first calls queryLocalInterface on this
                        // binder. Any other call reaches a plain Binder with nothing behind it.
                        IBinder b = bind(cn);
                        return b == null ? null : b.queryLocalInterface(descriptor);
                    }
                };
                shadowApp.setComponentNameAndServiceForBindService(cn, lazy);
                for (IntentFilter filter : e.getValue()) {
                    for (int i = 0; i < filter.countActions(); i++) {
                        Intent by = new Intent(filter.getAction(i)).setPackage(app.getPackageName());
                        shadowApp.setComponentNameAndServiceForBindServiceForIntent(by, cn, lazy);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private IBinder bind(ComponentName cn) {
        if (!binders.containsKey(cn)) {
            // Android hands onBind the intent the client bound with, once for each distinct
            // intent; here it gets an intent holding only the component, once per component.
            Intent intent = new Intent().setComponent(cn);
            Log.i(TAG, "bind service " + cn.getShortClassName());
            binders.put(cn, create(cn, intent).onBind(intent));
        }
        return binders.get(cn);
    }

    /** A device creates the surface of each SurfaceView on screen; there is no GL here. */
    private void createSurfaces(View v) {
        if (v instanceof SurfaceView && !(v instanceof GLSurfaceView)) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback cb : Shadows.shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
                // Android follows surfaceCreated with surfaceChanged and later calls
                // surfaceDestroyed. Here only surfaceCreated is called, once, and only for surface
                // views present when startActivity sets the activity up.
                cb.surfaceCreated(holder);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) createSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    private void shoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        Object shown = d != null && d.isShowing() ? d : top();
        if (!drawScreens || shown == null || shown == lastShown) return;
        lastShown = shown;
        View root = shown instanceof Dialog ? ((Dialog) shown).getWindow().getDecorView()
                : ((Activity) shown).getWindow().getDecorView();
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        int mode = shown instanceof Dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        if (root.getMeasuredWidth() <= 0 || root.getMeasuredHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%02d-%s.png", ++shots, shown.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.i(TAG, "screen drawn to target/screens/" + name);
        } catch (java.io.IOException e) {
            Log.w(TAG, "screen not drawn: " + e);
        }
    }
}
