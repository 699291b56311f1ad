/*
 * Stores one saved login, and a list of them, in the binary layout of TDataOutputStream and
 * TDataInputStream. readFromStream must take the fields in the order writeToStream puts them, or
 * every later value is misread.
 */
package com.zennono.accountInfo;

import com.valvatix.tcp.util.TDataInputStream;
import com.valvatix.tcp.util.TDataOutputStream;

import java.util.ArrayList;

/**
 * 已保存的登录账号
 */
public class AccountItem2 implements AccountInfoInterface {
	public int userId;
	public String account = "";
	public String token = "";
	public int loginType;
	public long lastLoginTime;

	@Override
	public void writeToStream(TDataOutputStream stream) {
		stream.writeInt(userId);
		stream.writeString(account);
		stream.writeString(token);
		stream.writeInt(loginType);
		stream.writeLong(lastLoginTime);
	}

	@Override
	public void readFromStream(TDataInputStream stream) {
		userId = stream.readInt();
		account = stream.readString();
		token = stream.readString();
		loginType = stream.readInt();
		lastLoginTime = stream.readLong();
	}

	@Override
	public String toString() {
		// The token is left out of this text.
		return "AccountItem2{userId=" + userId + ", account=" + account + ", loginType=" + loginType
				+ ", lastLoginTime=" + lastLoginTime + "}";
	}

	/**
	 * 账号列表：先写个数，再逐个写账号
	 */
	public static class UserMsgList implements NativeLoginInfoInterface {
		public ArrayList<AccountItem2> list = new ArrayList<AccountItem2>();

		@Override
		public void writeToStream(TDataOutputStream stream) {
			stream.writeInt(list.size());
			for (AccountItem2 item : list) {
				item.writeToStream(stream);
			}
		}

		@Override
		public void readFromStream(TDataInputStream stream) {
			// Read items are added to what the list already holds; a count of 0 or below adds
			// nothing, and a count larger than the stored items throws once the data runs out.
			int count = stream.readInt();
			for (int i = 0; i < count; i++) {
				AccountItem2 item = new AccountItem2();
				item.readFromStream(stream);
				list.add(item);
			}
		}

		@Override
		public String toString() {
			return "UserMsgList" + list;
		}
	}
}
