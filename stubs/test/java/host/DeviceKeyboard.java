// Stand-in for the device's on-screen keyboard, not part of the app: a Robolectric shadow of the
// window's decor view whose visible frame loses the keyboard's height while it is open.
package host;

import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
public class DeviceKeyboard extends ShadowViewGroup {
    /** The open keyboard's height in pixels, 0 when closed. */
    public static int height;

    @Implementation
    @Override
    protected void getWindowVisibleDisplayFrame(Rect outRect) {
        super.getWindowVisibleDisplayFrame(outRect);
        outRect.bottom -= height;
    }
}
