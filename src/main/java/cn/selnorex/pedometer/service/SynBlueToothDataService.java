package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The band's data sync service.
 */
public class SynBlueToothDataService extends Service {
	/** True while an automatic sync runs. */
	public static boolean isInAutoSynMode = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
