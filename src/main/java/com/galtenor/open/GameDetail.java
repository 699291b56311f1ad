/*
 * Describes one game package and its update: identity, versions, download URL and paths, size,
 * checksums and notification text. It is Serializable so it can travel in Intent extras, as
 * FloatWindowView does under "detail". The three constructors fill different subsets of fields,
 * and every field left out keeps its Java default (null, 0 or false).
 */
package com.galtenor.open;

import java.io.Serializable;

public class GameDetail implements Serializable{

	public String gameId;
	public String gameName;
	/**
	 * Measured in bytes; FloatWindowView divides it by 1048576 to show megabytes.
	 */
	public long size;
	public String level;
	public String cfgPath;
	public String savePath;
	public boolean patch;
	public String version;
	public String metaVersion;
	public String url;
	public int downloadStatus;
	public int downloadType;
	public String omd5, nmd5;
	public String dmd5;
	public int gameTime;
	/**
	 * Kept as a string, and only "1" is read as forced.
	 */
	public String forceUpdate;
	public boolean autodl;
	public int flag;
	public String gameLib;
	public String notifyTitle, notifyMsg;
	
	/**
	 * Leaves forceUpdate null, so an object built here cannot be handed to FloatWindowView, which
	 * calls equals on that field.
	 */
	public GameDetail(String gameid, String version, String level, 
			String metaVersion, String gameName, String gameLib, int flag) {
		this.gameId = gameid;
		this.version = version;
		this.level = level;
		this.metaVersion = metaVersion;
		this.gameName = gameName;
		this.gameLib = gameLib;
		this.flag = flag;
	}
	
	/**
	 * Takes size as an int, which is widened to the long field, so it covers at most 2147483647
	 * bytes. It leaves the checksums, patch and notification text at their defaults.
	 */
	public GameDetail(String gameid, String gameLib, String gameName, String url,
			String savePath, String cfgPath, int size, 
			String version, String level, String metaVersion, String forceUpdate) {
		gameId = gameid;
		this.gameLib = gameLib;
		this.gameName = gameName;
		
		this.url = url;
		this.savePath = savePath;
		this.cfgPath = cfgPath;
		this.size = size;
		this.version = version;
		this.level = level;
		this.metaVersion = metaVersion;
		this.forceUpdate = forceUpdate;
		// Explicitly turns off automatic download and clears the flag bits for objects built by
		// this constructor.
		autodl = false;
		flag = 0;
	}
	
	public GameDetail(String gameid, String gameLib, String gameName, String url,
			String savePath, String cfgPath, long size, 
			String version, String level, String metaVersion, String forceUpdate,
			boolean patch, String omd5, String nmd5, String dmd5, boolean autodl,
			int flag, String notifyTitle, String notifyMsg) {
		gameId = gameid;
		this.gameLib = gameLib;
		this.gameName = gameName;
		
		this.url = url;
		this.savePath = savePath;
		this.cfgPath = cfgPath;
		this.size = size;
		this.version = version;
		this.level = level;
		this.metaVersion = metaVersion;
		this.forceUpdate = forceUpdate;
		this.patch = patch;
		this.omd5 = omd5;
		this.nmd5 = nmd5;
		this.dmd5 = dmd5;
		this.autodl = autodl;
		this.flag = flag;
		this.notifyTitle = notifyTitle;
		this.notifyMsg = notifyMsg;
	}
	
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	
	public void setGameTime(int gameTime) {
		this.gameTime = gameTime;
	}
}
