package com.zennono.accountInfo;

public interface NativeInfoStreamInterface {
	public void writeToStream(TDataOutputStream stream);
	public void readFromStream(TDataInputStream stream);
}
