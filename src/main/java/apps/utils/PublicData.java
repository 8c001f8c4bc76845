package apps.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * State shared by the app's screens and services.
 */
public class PublicData {
	/** The application context, set when the app starts. */
	public static Context appContext2;
	public static boolean BindingPedometer = false;
	/** True while a manual sport-data sync runs. */
	public static boolean isSynningSportData = false;

	/** True when a band id is stored as the bound band. */
	public static boolean isBindingPedometer(Context context, int type) {
		String sn = (String) ConfigHelper.getSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", 1);
		return sn != null && sn.length() > 0;
	}

	/** Sets the context's resources to the locale the app runs in. */
	public static void setCurrentLang(Context context) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = Locale.getDefault();
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
