package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.selnorex.pedometer.service.MyPushMsgService;

/**
 * The launcher: shows the settings screen and starts the service that pushes alerts to the band.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, MyPushMsgService.class));
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new TimeFormatActivity()).commit();
		}
	}
}
