/*
 * Contract for objects that write their own state to a TDataOutputStream and read it back from a
 * TDataInputStream.
 */
package com.zennono.accountInfo;

import com.valvatix.tcp.util.TDataInputStream;
import com.valvatix.tcp.util.TDataOutputStream;

public interface NativeInfoStreamInterface {
	public void writeToStream(TDataOutputStream stream);
	public void readFromStream(TDataInputStream stream);
}
