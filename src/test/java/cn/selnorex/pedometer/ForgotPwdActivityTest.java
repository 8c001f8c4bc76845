package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import cn.l28t.berace.pedometer.R;
import cn.selnorex.pedometer.activity.ForgotPwdActivity;
import cn.selnorex.pedometer.service.HttpResDataService;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class ForgotPwdActivityTest {
	private ServerStub server;
	private ForgotPwdActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new ServerStub(ServerStub.PORT);
		server.addAccount("anna@example.com", "1000");
		server.start();
		activity = Robolectric.setupActivity(ForgotPwdActivity.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void reset(String email) {
		((EditText) activity.findViewById(R.id.reset_email)).setText(email);
		activity.findViewById(R.id.btn_reset_pwd).performClick();
	}

	@Test
	public void knownEmailEndsInSuccess() {
		reset("anna@example.com");
		Await.dialog(activity.getString(R.string.success));
	}

	@Test
	public void leavingBeforeTheAnswerShowsNoDialog() throws Exception {
		reset("anna@example.com");
		activity.finish();
		Field worker = ForgotPwdActivity.class.getDeclaredField("mThread");
		worker.setAccessible(true);
		((Thread) worker.get(activity)).join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(activity.getString(R.string.success), Await.latestMessage());
	}

	@Test
	public void unknownEmailTellsTheMailCouldNotBeSent() {
		reset("nobody@example.com");
		Await.dialog(activity.getString(R.string.send_email_failed));
	}

	@Test
	public void emptyOrMalformedAddressIsRefusedWithoutARequest() {
		reset("");
		assertEquals(activity.getString(R.string.reg_email_null), Await.latestMessage());
		reset("anna@example");
		assertEquals(activity.getString(R.string.reg_email_wrong), Await.latestMessage());
		assertEquals(0, server.requestCount());
	}

	@Test
	public void noNetworkShowsNotNetwork() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		reset("anna@example.com");
		Await.dialog(activity.getString(R.string.not_network));
		assertEquals(0, server.requestCount());
	}

	@Test
	public void serverDownShowsNetworkError() {
		server.stop();
		reset("anna@example.com");
		Await.dialog(activity.getString(R.string.NetWorkError));
	}

	@Test
	public void topBarShowsTheBatteryLevel() {
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 45).putExtra("scale", 50));
		Await.until("battery level", () -> "90%".equals(
				((TextView) activity.findViewById(R.id.top_title_battery)).getText().toString()));
	}

	@Test
	public void commonParseRules() {
		Context context = RuntimeEnvironment.getApplication();
		HttpResDataService parser = new HttpResDataService(context);
		assertEquals(-4, parser.commonParse(-4, "", "3"));
		assertEquals(-1, parser.commonParse(500, "{\"result\":\"0\",\"message\":\"\",\"data\":{}}", "3"));
		assertEquals(2, parser.commonParse(200, "{\"result\":\"0\"}", "3"));
		assertEquals(3, parser.commonParse(200, "{\"result\":\"0\",\"message\":\"\",\"data\":", "3"));
		assertEquals(1, parser.commonParse(200, "{\"result\":\"1102\",\"message\":\"\",\"data\":{}}", "3"));
		assertEquals("1102", parser.getResultCode());
		assertEquals(7782, parser.commonParse(200,
				"{\"result\":\"7782\",\"message\":\"\",\"data\":{\"email\":\"bo@example.com\"}}", "4"));
		assertEquals("bo@example.com", ConfigHelper.getSharePref(context, "setting", "OTHER_BINDEMAIL_ITEM", 1));
		assertEquals(7789, parser.commonParse(200, "{\"result\":\"7789\",\"message\":\"\",\"data\":{}}", "18"));
	}
}
