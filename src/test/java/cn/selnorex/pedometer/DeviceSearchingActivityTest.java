package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import cn.l28t.berace.pedometer.R;
import cn.selnorex.pedometer.activity.DeviceSearchingActivity;
import cn.selnorex.pedometer.service.DBService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchingActivityTest {
	private BleHost host;
	private ServerStub server;
	private ActivityController<DeviceSearchingActivity> screen;
	private DeviceSearchingActivity activity;

	@Before
	public void setUp() throws Exception {
		host = new BleHost();
		startServer();
		host.set("CURRENT_USERID_ITEM", "1000");
		host.set("SEX_ITEM", true);
		host.set("info_height", "170");
		host.set("info_weight", "65.5");
		host.set("YEAR_ITEM", 1990);
		host.set("MONTH_ITEM", 5);
		host.set("DAY_ITEM", 20);
		host.set("heightunit", "1");
		host.set("total_target_steps_key", 12000);
		host.set("total_target_calories_key", 400);
		host.set("total_target_distance_key", 8);
		host.set("time_format_key", "24");
		host.set("DATE_TYPE_ITEM_KEY", 1);
		host.set("NOTI_CALLSW_ITEM_KEY", true);
		host.set("NOTI_SMSSW_ITEM_KEY", true);
	}

	private void startServer() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new ServerStub(ServerStub.PORT);
		server.addAccount("anna@example.com", "1000");
		server.addAccount("bo@example.com", "2000");
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		host.destroy();
	}

	/** Opens the screen, lets its first scan find the band and taps the band's row. */
	private void scanAndTap() {
		screen = Robolectric.buildActivity(DeviceSearchingActivity.class).setup();
		tapBand();
	}

	private void tapBand() {
		activity = screen.get();
		Await.until("scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		host.band.advertise();
		Await.until("band listed", () -> host.band.getName().equals(text(R.id.tv_devlist_1)));
		activity.findViewById(R.id.tv_devlist_1).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void awaitTip(int stringId) {
		Await.until(activity.getString(stringId), () -> activity.getString(stringId).equals(text(R.id.tv_tip)));
	}

	private List<String> bindAndCollect() {
		scanAndTap();
		awaitTip(R.string.SuccessfulSetUp);
		return host.band.received();
	}

	@Test
	public void bindsTheBand() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		SQLiteDatabase db = new DBService(host.app).getWritableDatabase();
		insert(db, "sports_cache_data", "day", today);
		insert(db, "sports_cache_data", "day", "2001-01-01");
		insert(db, "sports_data", "day", today);
		insert(db, "remind_notes", "note", "run");

		List<String> frames = bindAndCollect();

		assertEquals(Arrays.asList("6E0103038F", "6E0104018F", "6E011200C6070514AA96198F"), frames.subList(0, 3));
		assertTrue(frames.get(3), frames.get(3).matches("6E0115.{14}8F"));
		assertEquals(Arrays.asList("6E0121018F", "6E0134088F", "6E010DE02E008F", "6E01A2019001008F",
				"6E01A202401F008F", "6E01B4050000008F", "6E0135008F"), frames.subList(4, frames.size()));
		assertEquals(activity.getString(R.string.completed), ((Button) activity.findViewById(R.id.btn_next)).getText().toString());
		assertEquals(BleHost.ADDRESS, host.get("MAC_KEY", 1));
		assertEquals(BleHost.SERIAL, host.get("CURRENT_BIND_ID_ITEM", 1));
		assertEquals("1000", server.ownerOf(BleHost.SERIAL));
		assertEquals("1010000", server.switchesOf(BleHost.SERIAL));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "sports_cache_data"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "sports_data") + DatabaseUtils.queryNumEntries(db, "remind_notes"));
	}

	@Test
	public void aPauseWithoutStopKeepsOneReceiver() {
		// as the Bluetooth prompt does: each band answer must still be handled once
		screen = Robolectric.buildActivity(DeviceSearchingActivity.class).setup().pause().resume();
		tapBand();
		awaitTip(R.string.SuccessfulSetUp);
		assertEquals(11, host.band.received().size());
	}

	@Test
	public void bandBoundToAnotherAccountAtTheCheckFails() {
		server.bindBand(BleHost.SERIAL, "2000", "L28T");
		scanAndTap();
		Await.dialog(activity.getString(R.string.ZefitAlreadyBind) + "\n D/N: " + BleHost.SERIAL);
		awaitTip(R.string.SetUpFailed);
		assertEquals("bo@example.com", host.get("OTHER_BINDEMAIL_ITEM", 1));
		assertEquals(Arrays.asList("6E0103038F", "6E0104018F"), host.band.received());
	}

	@Test
	public void bindRefusedByTheServer() throws Exception {
		// 7782: another account took the band while its settings were being sent (after the bind
		// check, which comes before the personal data)
		scanAndTap();
		Await.until("personal data sent", () -> host.band.received().size() >= 3);
		server.bindBand(BleHost.SERIAL, "2000", "L28T");
		Await.dialog(activity.getString(R.string.ZefitAlreadyBind) + "\n D/N: " + BleHost.SERIAL);
		awaitTip(R.string.SetUpFailed);
		assertEquals("", host.get("CURRENT_BIND_ID_ITEM", 1));

		// 7795: the account already has another band of this type
		screen.pause().stop().destroy();
		startServer();
		server.bindBand("L28T2016A0000099999Z", "1000", "L28T");
		scanAndTap();
		Await.dialog(activity.getString(R.string.NotAllowSameTypeBind));
		awaitTip(R.string.SetUpFailed);
	}

	@Test
	public void settingRefusedOrUnansweredByTheBandEndsInTheBindTimeout() {
		host.band.answer(0x12, 1);
		scanAndTap();
		Await.until("personal data sent", () -> host.band.received().size() == 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(activity.getString(R.string.SetUpFailed), text(R.id.tv_tip));
		assertEquals(3, host.band.received().size());
		assertEquals("", host.get("CURRENT_BIND_ID_ITEM", 1));

		// unanswered: the service's GATT timeout makes the screen send the setting again
		screen.pause().stop().destroy();
		host.band.clearReceived();
		host.band.stayQuiet(0x12);
		scanAndTap();
		Await.until("personal data sent again", () -> host.band.received().size() == 4);
		assertEquals(host.band.received().get(2), host.band.received().get(3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(activity.getString(R.string.SetUpFailed), text(R.id.tv_tip));
	}

	@Test
	public void noNetworkStopsBeforeTheScan() {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		activity = Robolectric.setupActivity(DeviceSearchingActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(activity.getString(R.string.NetWorkError), Await.latestMessage());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void goalsAndPersonalDataAreHeldToTheirLimits() throws Exception {
		host.set("SEX_ITEM", false);
		host.set("info_weight", "300");
		host.set("total_target_steps_key", 120000);
		host.set("total_target_calories_key", 6000);
		host.set("total_target_distance_key", 600);
		List<String> frames = bindAndCollect();
		assertEquals("6E011201C6070514AA346C8F", frames.get(2));
		assertEquals(Arrays.asList("6E0134088F", "6E010D9F86018F", "6E01A2018813008F", "6E01A20220A1078F"),
				frames.subList(5, 9));

		screen.pause().stop().destroy();
		startServer();
		host.band.clearReceived();
		host.set("heightunit", "0");
		host.set("info_height", "70");
		host.set("info_weight", "50");
		host.set("total_target_steps_key", 0);
		host.set("total_target_calories_key", 0);
		host.set("total_target_distance_key", 0);
		frames = bindAndCollect();
		assertEquals("6E011201C6070514B1B80B8F", frames.get(2));
		assertEquals(Arrays.asList("6E01340A8F", "6E010D581B008F", "6E01A2015E01008F", "6E01A2026E1F008F"),
				frames.subList(5, 9));
	}

	private static void insert(SQLiteDatabase db, String table, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		db.insert(table, null, values);
	}
}
