// Stand-in for Tencent YSDK (sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.module.user;

/** A wake-up from the platform's app; it never comes here. */
public class WakeupRet {
}
