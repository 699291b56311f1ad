/*
 * Reads a static boolean flag by name from com.galtenor.open.GlobalSettings by reflection, so the
 * settings class can be absent at build time.
 */
package com.galtenor.open;

import android.util.Log;

public class GlobalSettingsHelper {

	public static boolean getGlobalBoolean(String name) {
		// Any failure keeps this default of true: a missing class or field, a non-boolean field or
		// an instance field, since getBoolean(null) needs a static one.
		boolean ret = true;

	    try {
	        Class<?> clazz = Class.forName("com.galtenor.open.GlobalSettings");
	        ret = clazz.getDeclaredField(name).getBoolean(null);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
		Log.d("GlobalSettingsHelper", name + "=" + ret);
		return ret;
	}
}
