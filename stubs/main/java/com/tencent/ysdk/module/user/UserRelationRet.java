// Stand-in for Tencent YSDK (sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.module.user;

import java.util.Vector;

/** The answer to a profile query: flag 0 and the profiles, or a failure flag and none. */
public class UserRelationRet {
    public int flag = -1;
    public String msg = "";
    public int platform;
    public Vector<PersonInfo> persons = new Vector<PersonInfo>();
}
