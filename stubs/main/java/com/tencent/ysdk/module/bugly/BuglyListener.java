// Stand-in for Tencent YSDK (sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.module.bugly;

public interface BuglyListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
