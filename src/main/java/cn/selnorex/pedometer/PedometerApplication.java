package cn.selnorex.pedometer;

import android.app.Application;

import apps.utils.PublicData;

public class PedometerApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		PublicData.appContext2 = getApplicationContext();
	}
}
