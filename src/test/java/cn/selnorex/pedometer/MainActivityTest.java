/*
 * Starts MainActivity with a 12-hour preference and a bindable BluetoothLeService, then checks the
 * time-format screen and which service starts first. The preference and the binding both have to
 * be in place before setupActivity, because that call creates, starts and resumes the activity at
 * once.
 */
package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;


import apps.utils.ConfigHelper;
import cn.l28t.berace.pedometer.R;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.MyPushMsgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The app starts: MainActivity shows the time-format settings and starts the push service. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheTimeFormatSettings() {
		Application app = RuntimeEnvironment.getApplication();
		ConfigHelper.setSharePref(app, "setting", "time_format_key", "12");
		ServiceController<BluetoothLeService> ble = Robolectric.buildService(BluetoothLeService.class).create();
		// Robolectric gives this binder to any bindService call for BluetoothLeService, so the
		// activity binds to the service instance created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				ble.get().onBind(null));

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.sv_timeformat).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_timeformat_12).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.iv_timeformat_24).getVisibility());
		// getNextStartedService returns the earliest start intent not yet taken, so the push
		// service has to be the first service the activity started.
		assertEquals(MyPushMsgService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		ble.destroy();
	}
}
