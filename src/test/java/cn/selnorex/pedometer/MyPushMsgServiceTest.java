package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import apps.utils.NumberUtils;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.NotificationListener;
import cn.selnorex.pedometer.service.SynBlueToothDataService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import stubs.PhoneProvider;

@RunWith(RobolectricTestRunner.class)
public class MyPushMsgServiceTest {
	/**
	 * Every contact row, missed call and ringing call uses this number, so a contact inserted by a
	 * test matches the caller.
	 */
	private static final String NUMBER = "5551234";
	/**
	 * This is the frame the tests expect after a ringing call is answered or ends.
	 */
	private static final String CANCEL_CALL = "6E01B30240008F";

	private BleHost host;
	private ServiceController<MyPushMsgService> push;
	private TelephonyManager phone;

	@Before
	public void setUp() throws Exception {
		host = new BleHost();
		host.bound();
		for (String key : new String[] { "NOTI_CALLSW_ITEM_KEY", "NOTI_MISCALLSW_ITEM_KEY", "NOTI_SMSSW_ITEM_KEY",
				"NOTI_EMAILSW_ITEM_KEY" }) {
			host.set(key, true);
		}
		// Each authority gets its own PhoneProvider instance with its own SQLite database, so a
		// row is seen only under the authority it was inserted under.
		for (String authority : new String[] { "sms", "mms", "call_log", "com.android.contacts" }) {
			Robolectric.setupContentProvider(PhoneProvider.class, authority);
		}
		// the service keeps the last call state in statics: start each test from an idle phone
		setStatic("lastetState", TelephonyManager.CALL_STATE_IDLE);
		setStatic("lastCallstateTimeStamp", -1000000L);
		phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		push = Robolectric.buildService(MyPushMsgService.class).create();
		// Runs one virtual second of the main-looper tasks that creating the service queued,
		// before any test step.
		pass(1);
	}

	@After
	public void tearDown() {
		push.destroy();
		host.destroy();
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = MyPushMsgService.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void pass(int seconds) {
		// Advances the main looper's clock by that many seconds and runs every task that falls
		// due, so delays in the service pass without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void insert(String uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			// Every value is stored as a string. SQLite's INTEGER columns in PhoneProvider turn
			// numeric strings back into numbers, so "read" 0 still matches numeric selections. An
			// odd-length argument list throws on the missing value.
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		host.app.getContentResolver().insert(Uri.parse(uri), values);
	}

	private void contact(String name) {
		// PhoneProvider maps every com.android.contacts uri to its contacts table and answers the
		// phone filter lookup from this number column.
		insert("content://com.android.contacts/data", "number", NUMBER, "display_name", name);
	}

	private void missedCall(int isNew) {
		insert(CallLog.Calls.CONTENT_URI.toString(), "number", NUMBER, "type", CallLog.Calls.MISSED_TYPE, "new", isNew);
	}

	private void call(int state) {
		// The shadow tells registered call-state listeners the new state, with this number as the
		// incoming number, and then one second passes.
		shadowOf(phone).setCallState(state, NUMBER);
		pass(1);
	}

	private List<String> awaitFrames(int count) {
		// Waits until at least count frames are in. The returned list may hold more, so a test
		// that compares a whole list also proves that no extra frame arrived.
		Await.until(count + " frames", () -> host.band.received().size() >= count);
		return host.band.received();
	}

	/** The 56-byte call frame: 6E 01 B2, the text, zeros, 8F. */
	private static String callFrame(String text) {
		// Worked example: for "Anna Smith" (10 bytes) the header and text take 26 hex digits, 42
		// zero bytes bring the frame to 110 digits (55 bytes), and 8F makes 56. A text over 52
		// bytes gets no padding.
		StringBuilder hex = new StringBuilder("6E01B2" + hex(text));
		while (hex.length() < 110) {
			hex.append("00");
		}
		return hex.append("8F").toString();
	}

	@Test
	public void incomingCallShowsTheCallerThenCancels() {
		contact("Anna Smith");
		call(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(Arrays.asList(callFrame("Anna Smith")), awaitFrames(1));
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(Arrays.asList(callFrame("Anna Smith"), CANCEL_CALL), awaitFrames(2));
	}

	@Test
	public void callerNameFallsBackToTheNumber() {
		contact("张伟");
		call(TelephonyManager.CALL_STATE_RINGING);
		// The only contact is named 张伟, yet the frame carries the number.
		assertEquals(callFrame(NUMBER), awaitFrames(1).get(0));
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		// Waits for the cancel frame as well, so that it can't land after the clear below.
		awaitFrames(2);

		host.band.clearReceived();
		// This contact has a different number, so caller 777 has no matching row and its frame
		// carries 777.
		insert("content://com.android.contacts/data", "number", "999", "display_name", "Bo");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "777");
		pass(1);
		assertEquals(callFrame("777"), awaitFrames(1).get(0));
	}

	@Test
	public void unansweredCallSendsTheMissedCallCount() {
		missedCall(1);
		missedCall(1);
		// Two of these three missed calls are new, and the count frame that follows ends 02 8F.
		missedCall(0);
		call(TelephonyManager.CALL_STATE_RINGING);
		// Ringing followed by idle with no offhook: the call went unanswered, and the count frame
		// comes after the cancel frame.
		call(TelephonyManager.CALL_STATE_IDLE);
		List<String> frames = awaitFrames(3);
		assertEquals(Arrays.asList(callFrame(NUMBER), CANCEL_CALL, "6E01B30102028F"), frames);
	}

	@Test
	public void countsAboveOneHundredGoOutAsOneHundred() {
		for (int i = 0; i < 150; i++) {
			// 150 new missed calls; the expected count byte 0x64 is 100.
			missedCall(1);
		}
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("6E01B30102648F", awaitFrames(3).get(2));
	}

	@Test
	public void newSmsSendsTheCountThenNameAndTextPacketByPacket() {
		contact("Anna Smith");
		insert("content://sms/inbox", "address", NUMBER, "body", "Hello from the band test", "date",
				System.currentTimeMillis(), "type", 1, "read", 0);
		pass(2);
		List<String> frames = awaitFrames(4);
		// Text packets carry 13 bytes each: the 24-byte body splits 13 + 11, with two zero bytes
		// of padding. The byte after B6 or B7 matches the whole length (0x0A = 10, 0x18 = 24), and
		// the next two match the packet total and the index.
		assertEquals(Arrays.asList("6E01B30108018F",
				"6E01B60A0101" + hex("Anna Smith") + "0000008F",
				"6E01B7180201" + hex("Hello from th") + "8F",
				"6E01B7180202" + hex("e band test") + "00008F"), frames);
	}

	@Test
	public void smsWhileTheLinkIsDownIsSentWholeAfterTheReconnect() {
		contact("Anna Smith");
		insert("content://sms/inbox", "address", NUMBER, "body", "hi", "date", System.currentTimeMillis(), "read", 0);
		pass(2);
		// The first SMS ("hi") gives a count frame, a name packet and one text packet.
		awaitFrames(3);
		host.band.dropLink();
		// One second passes so that the app handles the disconnect before the next message
		// arrives.
		pass(1);
		host.band.clearReceived();
		// 26 bytes: exactly two text packets
		insert("content://sms/inbox", "address", NUMBER, "body", "Twenty-six bytes of text!!", "date",
				System.currentTimeMillis(), "read", 0);
		pass(2);
		awaitFrames(4);
		// The extra second lets any duplicate or stray frame arrive before the exact comparison
		// below.
		pass(1);
		// The app reconnected once: two GATT connections in all.
		assertEquals(2, host.band.connectionCount());
		// Both SMS rows are still unread, so the count ends 02, and the 26 = 0x1A bytes split 13 +
		// 13.
		assertEquals(Arrays.asList("6E01B30108028F", "6E01B60A0101" + hex("Anna Smith") + "0000008F",
				"6E01B71A0201" + hex("Twenty-six by") + "8F", "6E01B71A0202" + hex("tes of text!!") + "8F"),
				host.band.received());
	}

	@Test
	public void longNameAndTextAreCutToTheirPacketLimits() {
		StringBuilder name = new StringBuilder();
		while (name.length() < 100) {
			// "Anna " repeated 20 times gives 100 characters, and 200 digits follow below.
			name.append("Anna ");
		}
		contact(name.toString());
		StringBuilder text = new StringBuilder();
		while (text.length() < 200) {
			text.append("0123456789");
		}
		insert("content://sms/inbox", "address", NUMBER, "body", text, "date", System.currentTimeMillis(),
				"type", 1, "read", 0);
		pass(2);
		// count, 7 name packets (90 bytes), 10 text packets (120 bytes)
		List<String> frames = awaitFrames(18);
		// awaitFrames waits for at least 18 frames, and this checks that no more came.
		assertEquals(frames.toString(), 18, frames.size());
		// The name is cut to 90 = 0x5A bytes, and ceil(90 / 13) = 7 name packets at indexes 1 to
		// 7, so frame 7 is the seventh of seven.
		assertTrue(frames.get(7).startsWith("6E01B65A0707"));
		// The text is cut to 120 = 0x78 bytes, and ceil(120 / 13) = 10 packets. The last packet
		// holds bytes 117 to 119 of the repeated digits, which are "789".
		assertTrue(frames.get(17).startsWith("6E01B7780A0A" + hex("789")));
	}

	private static String hex(String text) {
		// Uses the JVM default charset, and the same upper-case hex as BandStub.received.
		return NumberUtils.bytes2HexString(text.getBytes());
	}

	private static StatusBarNotification posted(String pkg) {
		// A blank Notification from pkg with id 1 for the current user. Only the package changes
		// between calls.
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, new Notification(), Process.myUserHandle(), 0);
	}

	@Test
	public void appNotificationsSendTheirCategoryCount() {
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		listener.onNotificationPosted(posted("com.google.android.gm"));
		pass(1);
		// The first mail-app notification gives count 01, and the second gives 02.
		assertEquals(Arrays.asList("6E01B30101018F"), awaitFrames(1));
		listener.onNotificationPosted(posted("com.google.android.gm"));
		pass(1);
		assertEquals("6E01B30101028F", awaitFrames(2).get(1));
		listener.onNotificationRemoved(posted("com.google.android.gm"));
		pass(1);
		listener.onNotificationPosted(posted("com.google.android.gm"));
		pass(1);
		// There are exactly three frames, so the removal sent none. The repost after it counts
		// from 01 again.
		assertEquals(Arrays.asList("6E01B30101018F", "6E01B30101028F", "6E01B30101018F"), awaitFrames(3));
	}

	@Test
	public void switchesOffSendNothing() {
		host.set("NOTI_CALLSW_ITEM_KEY", false);
		host.set("NOTI_SMSSW_ITEM_KEY", false);
		host.set("NOTI_SOCSW_ITEM_KEY", false);
		call(TelephonyManager.CALL_STATE_RINGING);
		insert("content://sms/inbox", "address", NUMBER, "body", "hi", "date", System.currentTimeMillis());
		// Call, SMS and NOTI_SOCSW are off, and then a ring, an SMS and the app-notification
		// broadcast for com.whatsapp all arrive.
		host.app.sendBroadcast(new Intent("com.selnorex.new_notification_l28t").putExtra("event", "com.whatsapp"));
		pass(3);
		assertTrue(host.band.received().isEmpty());
		// Nothing was sent, and the app never opened a connection to the band.
		assertEquals(0, host.band.connectionCount());
	}

	private long syncServiceStarts() {
		// getAllStartedServices keeps every start intent without consuming it, so this counts all
		// starts so far.
		return shadowOf(host.app).getAllStartedServices().stream()
				.filter(i -> SynBlueToothDataService.class.getName().equals(i.getComponent().getClassName())).count();
	}

	@Test
	public void alwaysOnRestartsTheSyncServiceEachMinute() {
		host.set("ALWAYS_ON_KEY", true);
		for (int minute = 1; minute <= 2; minute++) {
			// 61 seconds makes each loop cross a full minute. After minute n the sync service has
			// n starts in all and one more stop intent.
			pass(61);
			final int restarts = minute;
			Await.until("sync service restarted", () -> syncServiceStarts() == restarts);
			assertEquals(SynBlueToothDataService.class.getName(),
					shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		}
	}

	@Test
	public void droppedLinkIsReconnectedAtMostFourTimes() {
		// The band never acknowledges 0xB2, the call frame's command byte, so the call frame stays
		// unacknowledged.
		host.band.stayQuiet(0xB2);
		call(TelephonyManager.CALL_STATE_RINGING);
		awaitFrames(1);
		host.band.dropLink();
		pass(1);
		// the pending call frame goes out again over the new link
		List<String> frames = awaitFrames(3);
		assertTrue(frames.get(1), frames.get(1).startsWith("6E0115"));
		assertEquals(callFrame(NUMBER), frames.get(2));
		assertEquals(2, host.band.connectionCount());

		host.band.refuseConnections(true);
		host.band.dropLink();
		pass(5);
		// Three refused attempts follow the successful reconnect, four reconnects in all. Each
		// refused attempt still counts as a GATT connection.
		assertEquals(2 + 3, host.band.connectionCount());
	}
}
