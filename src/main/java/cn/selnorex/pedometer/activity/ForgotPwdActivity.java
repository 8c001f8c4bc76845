/*
 * Password-reset screen that checks an email address and then, on a background thread, posts it
 * with a language name to a server address read from a raw properties resource. The click listener
 * validates the input and the network, shows a progress dialog and starts the worker. The worker
 * turns the parse result into a Handler message whose what equals that result. The Handler,
 * running on the UI thread, dismisses the progress dialog and shows the matching text. A battery
 * receiver, registered in onResume and unregistered in onPause, refreshes the header's battery
 * percentage and clock.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.CommonUtil;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;
import apps.utils.UIHelper;

import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l28t.berace.pedometer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ForgotPwdActivity extends Activity {

	private static final String TAG = "ForgotPwdActivity";
	
	/**
	 * Created anew by each request in the click listener and null before the first one, which is
	 * why every handler case checks for null before dismissing.
	 */
	private ProgressDialog mProgressDialog = null;

	private TextView tv_title;

	private EditText reset_email;
	private Button btn_reset_pwd;

	private TextView top_title_time;
	private TextView top_title_battery;

	private Intent mIntent;
	private HttpUtil httpUtil = new HttpUtil();
	private Thread mThread;
	private UIHelper mUiHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PublicData.setCurrentLang(this);
		setContentView(R.layout.forgot_pwd_view);
		mUiHelper = new UIHelper(this);
		// Replaces the field's initial instance with one built from this activity; the network
		// check and the worker both use this instance.
		httpUtil = new HttpUtil(this);

		initView();
		setListeners();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(getString(R.string.forgot_password));

		top_title_time = (TextView) findViewById(R.id.top_title_time);
		
		top_title_battery = (TextView) findViewById(R.id.top_title_battery);

		reset_email = (EditText) findViewById(R.id.reset_email);
		btn_reset_pwd = (Button) findViewById(R.id.btn_reset_pwd);
		
		// initViewSize needs mUiHelper from onCreate and the views found above, so it must run
		// after both.
		initViewSize();
	}

	public void initViewSize(){
		// Sizes are design units scaled by UIHelper; the field and the button both get width 570,
		// so they line up.
		reset_email.getLayoutParams().height = mUiHelper.computeHeightScale(50);
		reset_email.getLayoutParams().width = mUiHelper.computeWidthScale(570);
		
		btn_reset_pwd.getLayoutParams().height = mUiHelper.computeHeightScale(60);
		btn_reset_pwd.getLayoutParams().width = mUiHelper.computeWidthScale(570);
	}
	
	public void setListeners() {
		btn_reset_pwd.setOnClickListener(new ClickListener());
	}

	public void btn_return_clicked(View v) {
		finish();
	}

	// 检查邮箱输入是否为空及格式是否正确
	private boolean check() {
		boolean isOk = false;
		// The text is compared untrimmed, so whitespace-only input passes this test and reaches
		// the format check, which sees it trimmed.
		if ("".equals(reset_email.getText().toString())) {
			DialogUtil.commonDialog(ForgotPwdActivity.this,
					getString(R.string.app_name),
					getString(R.string.reg_email_null));
		} else if (!CommonUtil.emailFormat(reset_email.getText()
				.toString().trim())) {
			DialogUtil.commonDialog(ForgotPwdActivity.this,
					getString(R.string.app_name),
					getString(R.string.reg_email_wrong));
		} else {
			isOk = true;
		}
		return isOk;
	}

	/**
	 * Runs on mThread, off the UI thread, and reports only by posting messages to mHandler.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "---mRunnable---");
			PropertiesUtil pu = new PropertiesUtil();
			// The properties value wins; the literal address is only the default used when the key
			// is absent.
			pu.initResRawPropFile(ForgotPwdActivity.this, R.raw.server);
			String url = pu
					.getPropsObj()
					.getProperty(
							"server.forgotpwd.address",
							"http://app.example/sport/api/forgot_passwd");
			Log.d(TAG, "请求地址：" + url);
			String method = "post";
			String language = getLanguage();
			// The email is URL-encoded so characters such as & or + cannot split the form body;
			// the language is one of getLanguage's fixed lowercase words.
			String param = "email="
					+ Uri.encode(reset_email.getText().toString().trim())+ "&language=" + language;
			// httpReq returns only the status and leaves the body in httpResponseResult, so the
			// body must be read from this same instance right after the call.
			int respondStatus = httpUtil.httpReq(method, url, param);
			String respondBody = httpUtil.httpResponseResult;

			HttpResDataService resDataService = new HttpResDataService(ForgotPwdActivity.this.getApplicationContext());
			// "3" 为忘记密码请求的解析类型
			int res = resDataService.commonParse(respondStatus,
					respondBody, "3");

			Log.i(TAG, "------------->>>:" + res);
			// Each case posts a message whose what equals res, so the handler cases mirror these;
			// any other result posts no message.
			switch (res) {
			case -1: {
				mHandler.obtainMessage(
						-1, "SERVER IS NOT RESPOND!").sendToTarget();
			}
				break;
			case -2: {
				mHandler.obtainMessage(
						-2, "ClientProtocolException!").sendToTarget();
			}
				break;
			case -4: {
				mHandler.obtainMessage(
						-4, "IOException!").sendToTarget();
			}
				break;
			case 3: {
				mHandler.obtainMessage(
						3, "JSONException!").sendToTarget();
			}
				break;
			case -3: {
				mHandler.obtainMessage(
						-3, "ParseException!").sendToTarget();
			}
				break;
			case 0: {
				mHandler.obtainMessage(
						0, "operation success!").sendToTarget();
			}
				break;
			case 1: {
				String tip = "";
				// Result 1 carries a server code: 4000 and 1102 get their own strings and any
				// other code gets the generic failure string. The bracketed fallback applies only
				// if the chosen string is empty.
				String code = resDataService.getResultCode();
				if ("4000".equals(code)) {
					tip = ForgotPwdActivity.this.getString(R.string.send_email_failed);
				} else if ("1102".equals(code)) {
					tip = ForgotPwdActivity.this
							.getString(R.string.login_username_exist);
				} else {
					tip = ForgotPwdActivity.this.getString(R.string.setting_failed);
				}
				if ("".equals(tip)) {
					tip = "[" + code + "]ERROR!";
				}
				Log.e(TAG, "msg=>>" + tip);

				mHandler.obtainMessage(
						1, tip).sendToTarget();
			}
				break;
			case 2:
				mHandler.obtainMessage(
						2, "ERROR RESPOND INFO!").sendToTarget();

				break;
			default:
				break;
			}

		}
	};

	/**
	 * Built on the UI thread when the activity is constructed, so handleMessage can touch views.
	 * Case 4 is posted only by the click listener when there is no network.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A result that arrives after the user left the screen shows nothing.
			if (isFinishing())
				return;
			switch (msg.what) {
			case -1:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
						ForgotPwdActivity.this.getResources().getString(R.string.server_not_respond));
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			case -2:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
						"ClientProtocolException");
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			case -4:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
						ForgotPwdActivity.this.getResources().getString(R.string.NetWorkError));
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			case 3:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
						"JSONException");
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			case -3:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
						"ParseException");
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			case 0: {
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), ForgotPwdActivity.this.getString(R.string.success));
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
			}
				break;

			case 1: {
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), (String) msg.obj);
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
			}
				break;
			case 2:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
						"ERROR RESPOND INFO");
				if(mProgressDialog != null)
					mProgressDialog.dismiss();

				break;
			case 4:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
						ForgotPwdActivity.this.getResources().getString(R.string.not_network));
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver updates views only while the
		// screen is in the foreground.
		unregisterReceiver(mBatteryInfoReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
		// fills the header without waiting for a change.
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	// =================BroadcastReceiver==================//
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Integer division: level 37 with scale 50 gives 3700 / 50 = 74%. If the extras
				// are missing, the defaults 0 and 100 give 0%.
				int nPercent = (level * 100 / scale);
				Log.d(TAG, "===电量：" + nPercent + "%");

				top_title_battery.setText(nPercent + "%");
				// /////////////////////////TOP TITLE BATTERY//////////////////

				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				// The clock is refreshed only when a battery broadcast arrives, so it can show a
				// minute that has already passed.
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
				// /////////////////////TOP TITLE TIME//////////////////////////
			}
		}
	};

	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reset_pwd:
				if (check()) {

					// The connectivity check comes before the dialog and the thread; with no
					// network, message 4 is posted and no request is made.
					if (httpUtil.isNetworkConnected()) {
						String title = getString(R.string.app_name);
						String message = getString(R.string.loading);
						mProgressDialog = DialogUtil.comProDialog(ForgotPwdActivity.this, title, message);
						mProgressDialog.show();

						// Every valid click starts a new thread, and mThread holds only the latest
						// one.
						mThread = new Thread(mRunnable);
						mThread.start();
					} else {
						mHandler.obtainMessage(
								4, "Not NetworkConnected!").sendToTarget();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps the locale's language code to the word the server receives, by prefix: "de" becomes
	 * "german", and any code not listed, such as "ko", falls back to "english".
	 */
	private String getLanguage() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.startsWith("zh"))
			language = "chinese";
		else if (language.startsWith("en"))
			language = "english";
		else if (language.startsWith("fr"))
			language = "french";
		else if (language.startsWith("de"))
			language = "german";
		else if (language.startsWith("it"))
			language = "italian";
		else if (language.startsWith("ja"))
			language = "japanese";
		else if (language.startsWith("es"))
			language = "spanish";
		else
			language = "english";
		return language;
	}

}
