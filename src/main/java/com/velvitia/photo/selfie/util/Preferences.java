/*
 * Wraps the app's private SharedPreferences file, named after the package, and holds the key names
 * used with it. Each put commits at once, and the getters return false, 0 or "" for missing keys.
 */
package com.velvitia.photo.selfie.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	private SharedPreferences prefs = null;

	String packageName = null;

	public final static String PREF_CAM_LASTPATH = "cam_lastpath";
	public final static String PREF_LAUNCH = "launch";
	public final static String PREF_INTRO_DATA = "intro_data";
	public final static String PREF_INTRO_DATE = "intro_date";
	public final static String PREF_HELP_FPEYE = "help_fpeye";
	public final static String PREF_HELP_FPMOUTH = "help_fpmouth";
    public final static String PREF_HELP_BLEMISH = "help_blemish";
	
	public final static String PREF_SHOW_DATE = "show_date";
	public final static String PREF_REVIEW_DATE = "review_date";
	public final static String PREF_FINETUNE = "s_finetune";
	public final static String PREF_MENU_SHOWN = "s_menushown";
	public final static String PREF_VIEW_INTRO = "view_intro";
	
	public Preferences(Context context) {
		packageName = context.getPackageName();
		prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}

	public void putBoolean(String key, boolean b) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, b);
		// commit writes synchronously, so the value is on disk when the method returns.
		editor.commit();
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}
	
	public long getLong(String key) {
		return prefs.getLong(key, 0);
	}
	
	public String getString(String key) {
		// A missing key yields an empty string, never null.
		return prefs.getString(key, "");
	}

	public void putLong(String key, long date) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, date);
		editor.commit();
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

}
