// Stand-in for Tencent YSDK (sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.framework.common;

/** The platforms a player signs in with. */
public enum ePlatform {
    QQ, WX
}
