// Part of the stand-in for the Android system, not of the app: binding a service does not start
// it, but Robolectric lists a bound intent among the started services; this shadow of the app's
// contexts marks each bound intent so that the host does not start it.
package host;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class DeviceBinder extends ShadowContextImpl {
    static final Set<Intent> bound = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        bound.add(intent);
        return super.bindService(intent, connection, flags);
    }
}
