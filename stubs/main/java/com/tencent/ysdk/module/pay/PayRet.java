// Stand-in for Tencent YSDK (sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.module.pay;

/** A purchase result: ret 0 with payState 0 is paid; otherwise flag says why not. */
public class PayRet {
    public int ret = -1;
    public int flag = -1;
    public int payState = -1;
    public int realSaveNum;
    public int payChannel;
    public int provideState;
    public String extendInfo = "";
    public String msg = "";

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", flag=" + flag + ", payState=" + payState + ", realSaveNum=" + realSaveNum
                + ", msg=" + msg + "}";
    }
}
