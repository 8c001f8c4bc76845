package cn.selnorex.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import cn.selnorex.pedometer.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubs.BandStub;

/**
 * The host's part for the band jobs: Bluetooth on, BluetoothLeService created and bound as the
 * system would bind it, and a band stand-in in range.
 */
public class BleHost {
	public static final String SERIAL = "L28T2016A0000012345Z";
	public static final String ADDRESS = "AA:BB:CC:DD:EE:01";

	public final Application app = RuntimeEnvironment.getApplication();
	public final BandStub band;
	private final ServiceController<BluetoothLeService> service;

	public BleHost() {
		BluetoothLeService.isConnected = false;
		BluetoothLeService.isServiceDisvered = false;
		BluetoothLeService.mDeviceAddress = "";
		BluetoothLeService.bluetoothdevice = null;
		BluetoothLeService.NeedSynTime = true;
		BluetoothLeService.SendTimeOut = false;
		PublicData.BindingPedometer = false;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		band = new BandStub(ADDRESS, SERIAL);
		service = Robolectric.buildService(BluetoothLeService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.get().onBind(null));
	}

	/** The band as binding leaves it. */
	public void bound() {
		set("CURRENT_BIND_ID_ITEM", SERIAL);
		set("MAC_KEY", ADDRESS);
	}

	public void set(String key, Object value) {
		ConfigHelper.setSharePref(app, "setting", key, value);
	}

	public Object get(String key, int type) {
		return ConfigHelper.getSharePref(app, "setting", key, type);
	}

	public void destroy() {
		service.destroy();
	}
}
