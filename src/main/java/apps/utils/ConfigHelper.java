package apps.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings, kept in SharedPreferences files by name.
 */
public class ConfigHelper {

	/**
	 * type 1 reads a String (default ""), 2 an Integer (default 0), 4 a Boolean (default false).
	 */
	public static Object getSharePref(Context context, String file, String key, int type) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		switch (type) {
		case 1:
			return sp.getString(key, "");
		case 2:
			return sp.getInt(key, 0);
		case 4:
			return sp.getBoolean(key, false);
		default:
			return null;
		}
	}

	public static Object getCommonSharePref(Context context, String file, String key, int type) {
		return getSharePref(context, file, key, type);
	}

	/**
	 * Stores a String, Integer, Boolean or Double (kept as a float) under the key.
	 */
	public static void setSharePref(Context context, String file, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Double) {
			editor.putFloat(key, ((Double) value).floatValue());
		}
		editor.commit();
	}
}
