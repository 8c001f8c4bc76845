package apps.utils;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads settings from a raw resource in properties form.
 */
public class PropertiesUtil {
	private final Properties props = new Properties();

	public void initResRawPropFile(Context context, int resId) {
		try {
			InputStream in = context.getResources().openRawResource(resId);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("PropertiesUtil", "cannot load properties: " + e);
		}
	}

	/** The loaded properties; empty when nothing was loaded. */
	public Properties getPropsObj() {
		return props;
	}
}
