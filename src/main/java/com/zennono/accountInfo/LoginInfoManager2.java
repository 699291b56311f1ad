/*
 * Loads the saved accounts from the app's files folder and passes them to the engine through
 * GameUtilJni.SendUserData, using one lazily created instance.
 */
package com.zennono.accountInfo;

import android.util.Log;

import com.valvatix.tcp.util.TDataInputStream;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.cocos2dx.util.GameUtilJni;
import org.cocos2dx.util.Util;

/**
 * 已保存的登录信息：应用目录下的 login_info2.dat，是一个 AccountItem2.UserMsgList
 */
public class LoginInfoManager2 {
	public static final String FILE_NAME = "login_info2.dat";
	private static LoginInfoManager2 instance;

	public static LoginInfoManager2 getInstance() {
		if (instance == null) {
			instance = new LoginInfoManager2();
		}
		return instance;
	}

	/** reads the saved accounts and hands them to the engine; none saved gives an empty list */
	public void loadGameLoginInfo() {
		AccountItem2.UserMsgList users = new AccountItem2.UserMsgList();
		File file = new File(Util.mContext.getFilesDir(), FILE_NAME);
		if (file.exists()) {
			try (DataInputStream data = new DataInputStream(new FileInputStream(file))) {
				TDataInputStream in = new TDataInputStream();
				// The whole file is loaded into one block sized by its length before the list is
				// parsed from it.
				in.config(data, (int) file.length());
				users.readFromStream(in);
			} catch (Exception e) {
				Log.e("LoginInfoManager2", "saved logins unreadable", e);
				// Any failure, a truncated list included, replaces the partly filled list with an
				// empty one, so the engine gets all accounts or none.
				users = new AccountItem2.UserMsgList();
			}
		}
		GameUtilJni.SendUserData(users);
	}
}
