/*
 * Static wrapper around one private SharedPreferences file. init must run before any get or
 * commit; otherwise preferences is null and every call throws. Writes use commit, so they are on
 * disk when the call returns, and they block the calling thread.
 */
package cn.elbetor.jcnfcscan.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置，启动时由BaseApplication初始化
 */
public class PreferenceUtil {

	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getSharedPreferences("jcnfcscan", Context.MODE_PRIVATE);
	}

	public static int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public static void commitInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public static void commitString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public static void commitBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * 设置中的日期格式加时间格式，如 yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateTimeStr(Context context) {
		// The two saved formats are joined with a single space, and each falls back to its default
		// when it was never saved.
		return getString("dateString", "yyyy-MM-dd") + " " + getString("timeString", "HH:mm:ss");
	}
}
