/*
 * Holds the game, channel and version read at start-up, the signed-in player's data, and a map
 * from sign type to payment class name, all as one shared instance. create reads the gid from one
 * bundled properties asset, the channel pair from another, and the version name from the package
 * manager, then stores the object as the instance. instance() throws until create has run. The
 * player fields are not set here.
 */
package com.brasalia.mjq.lib.model;

import android.app.Application;
import android.util.SparseArray;

import com.brasalia.mjq.lib.third.YSDKMgr;
import com.brasalia.mjq.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import google.android.Parser.PropertiesParser;

/**
 * 游戏信息：游戏、渠道和版本（取自应用自带的配置），以及登录后的用户信息
 */
public class GameInfo {
	private static GameInfo instance;

	/**
	 * These start as empty strings rather than null, so a value that fails to load is still usable
	 * as text.
	 */
	public String gid = "";
	public String channelid = "";
	public String subchannelid = "";
	public String versionName = "";

	public String userid;
	public String token;
	public boolean isLogined = false;
	public String mySpCode;
	public String SpCode;
	/** sign types that the server forbids for this player */
	public List<Integer> forbiddenSdk = new ArrayList<Integer>();

	/** sign type -> simple name of the Payment class in com.brasalia.mjq.lib.pay */
	private final SparseArray<String> payMap = new SparseArray<String>();

	public static GameInfo create(Application application) {
		GameInfo g = new GameInfo();
		PropertiesParser parser = new PropertiesParser();
		try {
			g.gid = parser.getKeyValue(application.getAssets().open("mykjcofing.properties"), "gid");
			List<String> ch = parser.getKeyValue(application.getAssets().open("channel.properties"),
					Arrays.asList("channelId", PropertiesParser.C_CHANNEL));
			// Values are taken by position, in the order of the key list passed above: channelId
			// first, then C_CHANNEL.
			g.channelid = ch.get(0);
			g.subchannelid = ch.get(1);
			g.versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// This sits after the try so the payment mapping exists even when reading the settings
		// fails.
		g.payMap.put(YSDKMgr.PAY_TYPE, "YSDKPayment");
		// A later create call replaces the shared instance.
		instance = g;
		return g;
	}

	public static GameInfo instance() {
		if (instance == null) {
			throw new RuntimeException("instance is null!You must calll create() to init!");
		}
		return instance;
	}

	public SparseArray<String> getPayMap() {
		return payMap;
	}
}
