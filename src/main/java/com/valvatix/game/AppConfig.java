/*
 * Holds channel ids and phone state as static fields shared across the app; readChannelId fills
 * the two ids from an asset, and PowerAndSignal writes the three phone values.
 */
package com.valvatix.game;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import google.android.Parser.PropertiesParser;

/**
 * 渠道信息（取自 channel.properties）和手机电量、信号、网络类型
 */
public class AppConfig {
	public static String channelId = "";
	public static String childChannelId = "";
	public static int phonePower = 0;
	public static int phoneSignal = 0;
	public static int phoneApnType = 0;

	public static void readChannelId(Context context) {
		try {
			List<String> values = new PropertiesParser().getKeyValue(context.getAssets().open("channel.properties"),
					Arrays.asList(PropertiesParser.M_CHANNEL, PropertiesParser.C_CHANNEL));
			// Values are taken by position, so index 0 and 1 must follow the order of the key
			// list; when the asset is missing, both ids stay empty.
			channelId = values.get(0);
			childChannelId = values.get(1);
		} catch (IOException e) {
			Log.e("AppConfig", "channel.properties未配置", e);
		}
	}
}
