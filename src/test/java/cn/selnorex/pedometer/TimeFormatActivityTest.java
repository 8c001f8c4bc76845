package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import apps.utils.NumberUtils;
import cn.l28t.berace.pedometer.R;
import cn.selnorex.pedometer.activity.CountryActivity;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.activity.TimeFormatActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatActivityTest {
	private BleHost host;
	private MainActivity activity;

	@Before
	public void setUp() {
		host = new BleHost();
		host.bound();
		host.set("heightunit", "0");
		host.set("time_format_key", "24");
		host.set("isMonthDayKey", false);
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void tearDown() {
		host.destroy();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
	}

	private void answerSyncDialog(int button) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.synPedometer), Await.latestMessage());
		// The dialog is checked to ask for the sync before the button is pressed. Idling the main
		// looper afterwards runs the work the click queued.
		ask.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Waits for the sync's end and returns the frames the band had by then. */
	private List<String> syncEndsIn(int message) {
		Await.dialog(activity.getString(message));
		return host.band.received();
	}

	@Test
	public void twelveHourFormatIsSyncedAndSaved() {
		tap(R.id.layout_timeformat_12);
		// The 12-hour mark shows before the dialog is answered.
		assertEquals(View.VISIBLE, visibility(R.id.iv_timeformat_12));
		answerSyncDialog(DialogInterface.BUTTON_POSITIVE);
		List<String> frames = syncEndsIn(R.string.success);
		assertEquals(3, frames.size());
		// A 10-byte frame: 6E 01 15, seven bytes, then 8F.
		assertTrue(frames.get(0), frames.get(0).matches("6E0115.{14}8F"));
		// The second frame starts with the same six bytes as the first.
		assertEquals(frames.get(0).substring(0, 12), frames.get(1).substring(0, 12));
		// 12-hour (bit 0), heightunit "0" (bit 1), month/day (bit 2 clear)
		assertEquals("6E0134038F", frames.get(2));
		assertEquals("12", host.get("time_format_key", 1));
		assertEquals(false, host.get("isMonthDayKey", 4));
	}

	@Test
	public void bandAddressIsFoundByScanningForItsSerial() {
		// An empty saved address makes the app scan for the band before it syncs.
		host.set("MAC_KEY", "");
		tap(R.id.layout_daymonth);
		answerSyncDialog(DialogInterface.BUTTON_POSITIVE);
		// advertise answers only scans that are already running, so the test first waits for one
		// to be registered.
		Await.until("scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		host.band.advertise();
		List<String> frames = syncEndsIn(R.string.success);
		assertEquals(BleHost.ADDRESS, host.get("MAC_KEY", 1));
		// 24-hour, heightunit "0" (bit 1), day/month (bit 2)
		assertEquals("6E0134068F", frames.get(frames.size() - 1));
		assertEquals(true, host.get("isMonthDayKey", 4));
	}

	@Test
	public void failedOrUnansweredFormatSavesNothing() {
		// The band acknowledges the 0x34 frame (6E 01 34 ...) with status 1.
		host.band.answer(0x34, 1);
		tap(R.id.layout_timeformat_12);
		answerSyncDialog(DialogInterface.BUTTON_POSITIVE);
		syncEndsIn(R.string.setting_failed);
		assertEquals("24", host.get("time_format_key", 1));

		// From here on, 0x34 frames get no answer at all.
		host.band.stayQuiet(0x34);
		tap(R.id.layout_monthday);
		answerSyncDialog(DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(activity.getString(R.string.syndata), Await.latestMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The sync message still shows after 9 seconds and the failure shows after 11, so the wait
		// for an answer ends between 9 and 11 seconds.
		assertEquals(activity.getString(R.string.setting_failed), Await.latestMessage());
		assertEquals("24", host.get("time_format_key", 1));
	}

	@Test
	public void answeringNoPutsTheSavedChoiceBack() {
		tap(R.id.layout_timeformat_12);
		answerSyncDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.GONE, visibility(R.id.iv_timeformat_12));
		assertEquals(View.VISIBLE, visibility(R.id.iv_timeformat_24));
		// Answering no sends nothing and restores the 24-hour mark.
		assertTrue(host.band.received().isEmpty());

		// the declined 12-hour choice is not sent with the next change
		tap(R.id.layout_daymonth);
		answerSyncDialog(DialogInterface.BUTTON_POSITIVE);
		List<String> frames = syncEndsIn(R.string.success);
		// 0x06 = 0x04 + 0x02, with the 12-hour bit 0x01 clear.
		assertEquals("6E0134068F", frames.get(frames.size() - 1));
		assertEquals("24", host.get("time_format_key", 1));
	}

	@Test
	public void backOpensTheSettingsAndCountryOpensTheCountryScreen() {
		tap(R.id.layout_country);
		// getNextStartedActivity hands out started intents in order and consumes each one, so the
		// next call below sees the back intent.
		assertEquals(CountryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tap(R.id.btn_left2);
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("settings_item_key", back.getStringExtra("dateType"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unitAndPageHandlersWorkWhenCalled() {
		// The page is a fragment in MainActivity's android.R.id.content. Its click handlers are
		// called directly with a null view, so this passes only while they don't use that view.
		TimeFormatActivity screen = (TimeFormatActivity) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		screen.layout_lengthunits_clicked(null);
		assertEquals(View.VISIBLE, visibility(R.id.sv_lengthunits));
		screen.layout_lengthunits2_clicked(null);
		assertEquals(true, host.get("is_feetmiles_key", 4));
		assertEquals(activity.getString(R.string.feetmiles), host.get("length_unit_key", 1));
		assertEquals(View.VISIBLE, visibility(R.id.iv_lengthunits2));
		screen.layout_weightunits_clicked(null);
		screen.layout_weightunits1_clicked(null);
		assertEquals(View.VISIBLE, visibility(R.id.sv_weightunits));
		assertEquals(true, host.get("is_kilograms_key", 4));
		assertEquals(activity.getString(R.string.kilograms), host.get("weight_unit_key", 1));
		screen.btn_return2_clicked(null);
		assertEquals(View.VISIBLE, visibility(R.id.sv_advanced));
		// Returning shows the advanced list again and hides the weight list.
		assertEquals(View.GONE, visibility(R.id.sv_weightunits));
	}

	@Test
	public void timeOrderFollowsTheUnitPreferenceAndDateType() {
		// 12-hour 0x01, imperial 0x02, date 0x04, battery 0x20, dateType 2 0x10
		assertEquals("6E0134378F", NumberUtils.bytes2HexString(
				TimeFormatActivity.getTimeorderBytes(activity, false, true, true, 2)));
		// With heightunit "1" the 0x02 bit is clear: 0x0C = 0x08 + 0x04.
		host.set("heightunit", "1");
		assertEquals("6E01340C8F", NumberUtils.bytes2HexString(
				TimeFormatActivity.getTimeorderBytes(activity, true, true, false, 1)));
	}
}
