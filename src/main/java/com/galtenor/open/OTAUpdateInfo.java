/*
 * Serializable description of one over-the-air update, filled only by its constructor. Size and
 * version stay as the strings given and are never parsed here.
 */
package com.galtenor.open;

import java.io.Serializable;

public class OTAUpdateInfo implements Serializable{

	public OTAUpdateInfo(String type, boolean force, String url, String version, String size, String md5) {
		this.type = type;
		this.force = force;
		this.url = url;
		this.version = version;
		this.size = size;
		this.md5 = md5;
	}
	
	public String type;
	public boolean force;
	public String url;
	public String version;
	public String size;
	public String md5;
}
