/*
 * Shows a settings panel where the user picks 12- or 24-hour time and day/month or month/day
 * order, and pushes the choice to a Bluetooth pedometer before saving it. A tap updates the
 * checkmark and the in-memory ATimeType or daymonth value, asks for confirmation, then connects
 * through the bound BluetoothLeService. Service discovery and device replies arrive through a
 * broadcast receiver, and results and a 10-second timeout are reported through a Handler. The
 * exchange is a chain: send the current time, wait for acknowledgements, send the format byte, and
 * on the tap path save the preferences only when the device reports success. The service is bound
 * and the receiver registered in onResume, and both are released in onPause, which also silences
 * pending results.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l28t.berace.pedometer.R;

import java.util.Calendar;
import java.util.Random;

/**
 * All state lives in instance fields except the static ATimeType, so every instance shares the
 * chosen hour format.
 */
public class TimeFormatActivity extends Fragment {
	private final String TAG = "TimeFormatActvity";
	/**
	 * Request code sent with the system enable-Bluetooth intent; onActivityResult compares against
	 * it.
	 */
	private static final int REQUEST_ENABLE_BT = 1111;

	private TextView tv_title;

	private TextView top_title_time, top_title_battery;
	private ImageView iv_timeformat_12, iv_timeformat_24,
			iv_lengthunits1, iv_lengthunits2, iv_weightunits1,
			iv_weightunits2, iv_monthday, iv_daymonth;
	private ImageButton btn_left1, btn_left2;
	private ScrollView sv_advanced, sv_timeformat, sv_lengthunits,
			sv_weightunits;
	private RelativeLayout layout_country, layout_timeformat,
			layout_timeformat_12, layout_timeformat_24, layout_daymonth,
			layout_monthday;
	private EditText reset_email;
	/**
	 * true selects day/month; loaded from the saved preference in setTimeformat and overwritten by
	 * the order taps before the device has confirmed anything.
	 */
	private boolean daymonth = false;

	/**
	 * Static, so the chosen format is shared by all instances and kept while the process lives;
	 * defaults to 12 and follows the saved format whenever the checkmarks are read from it.
	 */
	private static int ATimeType = 12;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;

	private View rootView;
	/**
	 * Handler message codes: success and failure are posted by parseBytesArray, and the timeout by
	 * Syn_TimeFormatToDevice with the attempt's Randomcode in arg1.
	 */
	final int SynTimeTypeOK = 0x1221;
	final int SYnTimeTypeError = 0x1222;
	final int SYnTimeTIMEOUT = 0x1223;
	/**
	 * Milliseconds to wait for the device before the timeout message fires, here 10 s.
	 */
	private static final long MAXSYNTIME = 10000;
	private Boolean isSynTimeFormatSuccess = false;
	/**
	 * Set once a connect has been started and cleared by each handler outcome; while true a new
	 * sync request is ignored.
	 */
	private Boolean IsSyning = false;
	private int orderType = 0;
	/**
	 * Tracks the first time acknowledgement: reset to 0 on service discovery and set to 1 when
	 * that first 0x15 ack triggers a resend.
	 */
	private int retValue = 0;
	private Handler mhander = null;
	private BluetoothGattService mGattPedometerService;
	private Random rand = null;
	/**
	 * Identifies the current sync attempt; a timeout whose arg1 differs belongs to an earlier
	 * attempt and is ignored.
	 */
	private int Randomcode = 0;
	/**
	 * Gate for the broadcast receiver: set when the user confirms a sync, cleared in onPause;
	 * while false every GATT broadcast is dropped.
	 */
	private boolean Needresponse = false;
	/**
	 * True between bindLeService and onPause; the handler ignores every message while it is false.
	 */
	private boolean mIsBind = false;
	private ProgressDialog mProgressDialog = null;
	private AlertDialog.Builder builder = null;
	/**
	 * Makes only the first services-discovered broadcast after a sync request start the command
	 * chain.
	 */
	private boolean isNeedConnect = false;
	/**
	 * Set when a success or failure reply has been handled, so the later timeout of the same
	 * attempt does nothing.
	 */
	private boolean isAlreadyReturn = false;
	private int firmWareSubVersion;
	private int firmWareMainVer;
	private int fireWareModVer;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "----------->Create_View");
		// The view is inflated and wired once; later calls return the cached rootView with its
		// current state, so init and the listeners are not run again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.time_view, container, false);
			findView();
			init();
			// Fixed seed, so each instance draws the same sequence of attempt codes; a code is
			// only ever compared against the latest attempt's.
			rand = new Random(25);
			// Results and the delayed timeout are funnelled through this handler, created here on
			// the UI thread, so it can show dialogs.
			mhander = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// After onPause has unbound the service, pending success, failure or timeout
					// messages are dropped without any dialog.
					if (!mIsBind)
						return;
					switch (msg.what) {
					case SynTimeTypeOK:
						if (mBluetoothLeService != null) {
							// Every outcome calls close on the service, clears IsSyning and
							// dismisses the progress dialog before showing its result dialog.
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.success);
						builder.setPositiveButton(
								getString(android.R.string.ok),
								null);
						builder.show();
						break;
					case SYnTimeTypeError:
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.setting_failed);
						builder.setPositiveButton(
								getString(android.R.string.ok),
								null);
						builder.show();
						break;
					// Example: an attempt with code 42 posts this message; if a reply already set
					// isAlreadyReturn, or a newer attempt replaced Randomcode, it is ignored.
					case SYnTimeTIMEOUT:
						// 计时计满10秒，并且没有返回结果
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if (mBluetoothLeService != null) {
								mBluetoothLeService.close();
							}
							IsSyning = false;
							isSynTimeFormatSuccess = false;
							closeProgressDiag();
							builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(
									getString(android.R.string.ok),
									null);
							builder.show();
						}
						break;
					default:
						break;
					}
				}

			};
			// Read here and again in Syn_TimeFormatToDevice, so a MAC saved after the view was
			// created is still used for the connect.
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(),
					"setting", "MAC_KEY", 1);
			setListeners();
		}
		return rootView;
	}

	private void findView() {
		tv_title = (TextView) rootView
				.findViewById(R.id.title);
		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView
				.findViewById(R.id.top_title_battery);
		btn_left1 = (ImageButton) rootView
				.findViewById(R.id.btn_left1);
		btn_left2 = (ImageButton) rootView
				.findViewById(R.id.btn_left2);
		sv_advanced = (ScrollView) rootView
				.findViewById(R.id.sv_advanced);
		sv_timeformat = (ScrollView) rootView
				.findViewById(R.id.sv_timeformat);
		sv_lengthunits = (ScrollView) rootView
				.findViewById(R.id.sv_lengthunits);
		sv_weightunits = (ScrollView) rootView
				.findViewById(R.id.sv_weightunits);
		layout_country = (RelativeLayout) rootView
				.findViewById(R.id.layout_country);
		layout_timeformat = (RelativeLayout) rootView
				.findViewById(R.id.layout_timeformat);
		layout_timeformat_12 = (RelativeLayout) rootView
				.findViewById(R.id.layout_timeformat_12);
		layout_timeformat_24 = (RelativeLayout) rootView
				.findViewById(R.id.layout_timeformat_24);
		layout_daymonth = (RelativeLayout) rootView
				.findViewById(R.id.layout_daymonth);
		layout_monthday = (RelativeLayout) rootView
				.findViewById(R.id.layout_monthday);
		iv_timeformat_12 = (ImageView) rootView
				.findViewById(R.id.iv_timeformat_12);
		iv_timeformat_24 = (ImageView) rootView
				.findViewById(R.id.iv_timeformat_24);
		iv_monthday = (ImageView) rootView
				.findViewById(R.id.iv_monthday);
		iv_daymonth = (ImageView) rootView
				.findViewById(R.id.iv_day_month);
		iv_lengthunits1 = (ImageView) rootView
				.findViewById(R.id.iv_lengthunits1);
		iv_lengthunits2 = (ImageView) rootView
				.findViewById(R.id.iv_lengthunits2);
		iv_weightunits1 = (ImageView) rootView
				.findViewById(R.id.iv_weightunits1);
		iv_weightunits2 = (ImageView) rootView
				.findViewById(R.id.iv_weightunits2);
	}

	private void init() {
		// Shows the time-format panel first, then sets the length and weight checkmarks from their
		// saved booleans; exactly one of each pair ends up visible.
		setTimeformat();
		// In this file the last getSharePref argument matches the cast: 1 with String, 2 with
		// Integer, 4 with Boolean.
		boolean is_cent_kilometers = (Boolean) ConfigHelper.getSharePref(
				getActivity(), "setting", "is_cent_kilometers_key", 4);
		if (is_cent_kilometers) {
			iv_lengthunits1.setVisibility(View.VISIBLE);
			iv_lengthunits2.setVisibility(View.GONE);
		} else {
			iv_lengthunits1.setVisibility(View.GONE);
			iv_lengthunits2.setVisibility(View.VISIBLE);
		}
		boolean is_kg = (Boolean) ConfigHelper.getSharePref(getActivity(),
				"setting", "is_kilograms_key", 4);
		if (is_kg) {
			iv_weightunits1.setVisibility(View.VISIBLE);
			iv_weightunits2.setVisibility(View.GONE);
		} else {
			iv_weightunits1.setVisibility(View.GONE);
			iv_weightunits2.setVisibility(View.VISIBLE);
		}
	}

	public void setListeners() {
		// Each view gets its own ClickListener, which dispatches by view id; the format and order
		// rows go through the device-sync path there.
		btn_left2.setOnClickListener(new ClickListener());
		layout_country.setOnClickListener(new ClickListener());
		layout_timeformat.setOnClickListener(new ClickListener());
		layout_timeformat_12.setOnClickListener(new ClickListener());
		layout_timeformat_24.setOnClickListener(new ClickListener());
		layout_daymonth.setOnClickListener(new ClickListener());
		layout_monthday.setOnClickListener(new ClickListener());
	}

	/**
	 * Switches to the time-format panel and reloads ATimeType and daymonth from preferences, which
	 * also discards unsaved tap choices; the confirmation dialog's No button relies on that.
	 */
	public void setTimeformat() {
		tv_title.setText(getString(R.string.timeformat));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		String time_format = (String) ConfigHelper.getSharePref(getActivity(),
				"setting", "time_format_key", 1);
		// Any value other than "12", including a missing one, selects 24-hour.
		if ("12".equals(time_format)) {
			ATimeType = 12;
			iv_timeformat_12.setVisibility(View.VISIBLE);
			iv_timeformat_24.setVisibility(View.GONE);
		} else {
			ATimeType = 24;
			iv_timeformat_12.setVisibility(View.GONE);
			iv_timeformat_24.setVisibility(View.VISIBLE);
		}
		// 日/月为true 月/日为false
		daymonth = (Boolean) ConfigHelper.getSharePref(getActivity(),
				"setting", "isMonthDayKey", 4);
		Log.e(TAG, "daymonth->" + daymonth);
		if (daymonth) {
			Log.e(TAG, "iv_daymonth->VISIBLE");
			iv_daymonth.setVisibility(View.VISIBLE);
			iv_monthday.setVisibility(View.GONE);
		} else {
			Log.e(TAG, "iv_daymonth->GONE");
			iv_daymonth.setVisibility(View.GONE);
			iv_monthday.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finishes the hosting activity.
	 */
	public void btn_return1_clicked(View v) {
		Log.d(TAG,">>>>>>>>>>>return1");
		getActivity().finish();
	}

	/**
	 * Returns to the advanced panel; each panel switch makes exactly one of the four scroll views
	 * visible and swaps the two left buttons.
	 */
	public void btn_return2_clicked(View v) {
		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.VISIBLE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
	}

	/**
	 * Opens CountryActivity on top of this screen.
	 */
	public void layout_country_clicked(View v) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), CountryActivity.class);
		startActivity(intent);
	}

	public void layout_timeformat_clicked(View v) {
		tv_title.setText(getString(R.string.timeformat));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
	}

	public void layout_lengthunits_clicked(View v) {
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.VISIBLE);
		sv_weightunits.setVisibility(View.GONE);
	}

	public void layout_weightunits_clicked(View v) {
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.VISIBLE);
	}

	/**
	 * Saves the choice directly without contacting the device, unlike the 12-hour row handled in
	 * ClickListener.
	 */
	public void layout_timeformat_12_clicked(View v) {
		Log.d(TAG,"-------------layout_timeformat_12_clicked");
		iv_timeformat_12.setVisibility(View.VISIBLE);
		iv_timeformat_24.setVisibility(View.GONE);
		ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key",
				"12");
	}

	public void layout_timeformat_24_clicked(View v) {
		Log.d(TAG,"-------------layout_timeformat_24_clicked");
		iv_timeformat_12.setVisibility(View.GONE);
		iv_timeformat_24.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key",
				"24");
	}

	/**
	 * Writes the two boolean keys as opposites plus the display string, so readers of either key
	 * agree.
	 */
	public void layout_lengthunits1_clicked(View v) {
		Log.d(TAG,"-------------layout_lengthunits1_clicked");
		iv_lengthunits1.setVisibility(View.VISIBLE);
		iv_lengthunits2.setVisibility(View.GONE);
		ConfigHelper.setSharePref(getActivity(), "setting",
				"is_cent_kilometers_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_feetmiles_key",
				false);
		ConfigHelper.setSharePref(getActivity(), "setting", "length_unit_key",
				getString(R.string.cent_kilometers));

	}

	public void layout_lengthunits2_clicked(View v) {
		Log.d(TAG,"-------------layout_lengthunits2_clicked");
		iv_lengthunits1.setVisibility(View.GONE);
		iv_lengthunits2.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(getActivity(), "setting",
				"is_cent_kilometers_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_feetmiles_key",
				true);
		ConfigHelper.setSharePref(getActivity(), "setting", "length_unit_key",
				getString(R.string.feetmiles));

	}

	public void layout_weightunits1_clicked(View v) {
		Log.d(TAG,"-------------layout_weightunits1_clicked");
		iv_weightunits1.setVisibility(View.VISIBLE);
		iv_weightunits2.setVisibility(View.GONE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_kilograms_key",
				true);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_pounds_key",
				false);
		ConfigHelper.setSharePref(getActivity(), "setting", "weight_unit_key",
				getString(R.string.kilograms));

	}

	public void layout_weightunits2_clicked(View v) {
		Log.d(TAG,"-------------layout_weightunits2_clicked");
		iv_weightunits1.setVisibility(View.GONE);
		iv_weightunits2.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_kilograms_key",
				false);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_pounds_key",
				true);
		ConfigHelper.setSharePref(getActivity(), "setting", "weight_unit_key",
				getString(R.string.pounds));
	}

	private boolean check() {
		boolean flag = true;
		if ("".equals(reset_email.getText().toString())) {
			flag = false;
			DialogUtil.commonDialog(getActivity(),
					getString(R.string.app_name),
					getString(R.string.reg_email_null));
		} else if (!CommonUtil.emailFormat(reset_email.getText().toString())) {
			flag = false;
			DialogUtil.commonDialog(getActivity(),
					getString(R.string.app_name),
					getString(R.string.reg_email_wrong));
		}
		return flag;
	}

	@Override
	public void onStart() {
		Log.d(TAG,"-------->Start");
		super.onStart();

	}

	@Override
	public void onPause() {
		Log.d(TAG,"-------->Pause");
		// Cleared first so broadcasts arriving during teardown are ignored.
		Needresponse = false;
		Log.d(TAG,"--NeedResponse is false");
		// Only unbinds and unregisters after bindLeService has run; unregistering a receiver that
		// was never registered throws IllegalArgumentException.
		if (mIsBind) {
			Log.d(TAG,"STOP bind servcie / unreg recver");
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			// Nulled so sendOrderToDevice and Syn_TimeFormatToDevice skip the device until the
			// next bind connects.
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"----------->Destroy");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.d(TAG,"-------->Resume");
		// Binds on every resume, pairing with the unbind in onPause.
		bindLeService();
		super.onResume();
	}

	@Override
	public void onStop() {
		Log.d(TAG,"STOP...................");
		super.onStop();
	}

	public void bindLeService() {
		// Set before the bind completes; mBluetoothLeService stays null until onServiceConnected
		// runs.
		mIsBind = true;
		Intent gattServiceIntent = new Intent(getActivity(),
				BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	/**
	 * MONTH is zero-based, hence the +1. The year goes out low byte first: 0x1234 is sent as 0x34,
	 * 0x12.
	 */
	private byte[] SynTimeToZefit() {
		 // The frame is 11 bytes: header 0x6E 0x01, command 0x15, year low and high, month, day,
		 // hour 0-23, minute, second, trailer 0x8F; 3 pm goes out as 15.
		 Calendar calendar = Calendar.getInstance();
		 int year = calendar.get(Calendar.YEAR);
		return new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x15,
				(byte) year,
				(byte) (year >> 8 & 0xff),
				(byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH),
				(byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
				(byte) calendar.get(Calendar.SECOND), (byte) 0x8F };
	}

	private void sendOrderToDevice(int orderType) {
		// Without a bound service nothing is sent. Every frame built here is 0x6E 0x01, a command
		// byte, its payload, then 0x8F.
		if (mBluetoothLeService != null) {
			byte[] orderBytes = null;

			String unit = (String) ConfigHelper.getSharePref(getActivity(),
					"setting", "heightunit", 1);
			Log.d(TAG,
					"unit,needsys:" + unit + "," + needSynUnit);
			switch (orderType) {
			// The shown code calls this method with types 1 and 2 only; type 0 builds a fixed
			// frame with command 0x03.
			case 0:
				orderBytes = new byte[] { (byte) 0x6E, 0x01, 0x3, 0x3,
						(byte) 0x8F };
				break;
			case 1:
				orderBytes = SynTimeToZefit();

				break;
			// Bit 0 is set for 12-hour, bit 1 when the "heightunit" preference is "0", bit 2 for
			// day/month; e.g. 12-hour, unit "0", day/month gives 1|2|4 = 7.
			case 2:
				byte timeformat = 0;
				if (ATimeType == 12)
					timeformat |= 1;
				if ("0".equals(unit))
					timeformat |= 2;
				if (daymonth)
					timeformat |= 4;
				orderBytes = new byte[] { 0x6E, 0x01, 0x34, timeformat, (byte) 0x8F };
				break;
			}
			mBluetoothLeService.sendDataToPedometer(orderBytes);
			Logger.w(TAG,"要发送的命令是="
					+ NumberUtils.bytes2HexString(orderBytes));
		}
	}

	/**
	 * Device replies are 6-byte frames starting with 0x6E. Byte 2 == 1 marks an acknowledgement,
	 * byte 3 echoes the command (0x15 time, 0x34 format) and byte 4 is the status, 0 for success
	 * and 1 for failure.
	 */
	private void parseBytesArray(byte[] dataBytes) {
		if ((dataBytes.length == 6) && (dataBytes[0] == 0x6E)
				&& (dataBytes[2] == 1)) {
			// retValue is 0 right after discovery, so the first time ack, whatever its status
			// byte, makes the time be sent once more. Trace: discovery sends time; ack 1 sets
			// retValue to 1 and resends; ack 2 with status 0 sends the format frame; a 0x34 ack
			// with status 0 saves and reports success.
			if ((retValue == 0) && (dataBytes[3] == 0x15)) {
				retValue = 1;
				orderType = 1;
				sendOrderToDevice(orderType);
			} else if ((dataBytes[4] == 0) && (dataBytes[3] == 0x15)) {
				// A later 0x15 ack with status 1 matches no branch, so that attempt ends only
				// through the 10-second timeout.
				orderType = 2;
				sendOrderToDevice(orderType);
			}// 以上两条是同步时间
			else if ((dataBytes[4] == 0) && (dataBytes[3] == 0x34)) {

				// Preferences are written here, after the device confirms, from the ATimeType and
				// daymonth values the tap already changed.
				if (ATimeType == 12)
					ConfigHelper.setSharePref(getActivity(), "setting",
							"time_format_key", "12");
				else
					ConfigHelper.setSharePref(getActivity(), "setting",
							"time_format_key", "24");
				ConfigHelper.setSharePref(getActivity(), "setting",
						"isMonthDayKey", daymonth);

				// Posted rather than handled inline so the result goes through the handler's
				// mIsBind check.
				mhander.sendEmptyMessage(SynTimeTypeOK);

			} else if ((dataBytes[4] == 1) && (dataBytes[3] == 0x34)) {
				mhander.sendEmptyMessage(SYnTimeTypeError);
			}
		}// 手环返回设置失败
		else if ((dataBytes.length == 6) && (dataBytes[4] == 1)
				&& (dataBytes[3] == 0x34)) {
			// Reached when a 6-byte frame lacks the 0x6E start or has byte 2 other than 1; a 0x34
			// failure status is still reported.
			mhander.sendEmptyMessage(SYnTimeTypeError);
		}
		// 取出固件数据
		else if ((dataBytes.length == 6) && (dataBytes[0] == 0x6E)
				&& (dataBytes[2] == 0x09) && (dataBytes[5] == (byte) 0x8F)) {
			// 次版本号
			firmWareSubVersion = dataBytes[4];
			firmWareMainVer = dataBytes[3];
			// Bytes are signed, so the int cast keeps the sign: a version byte 0x80 is stored as
			// -128. The module version is always stored as -1.
			ConfigHelper.setSharePref(getActivity(), "setting",
					"CURRENT_VER_MAJOR_ITEM", (int) dataBytes[3]);
			ConfigHelper.setSharePref(getActivity(), "setting",
					"CURRENT_VER_MINOR_ITEM", (int) dataBytes[4]);
			ConfigHelper.setSharePref(getActivity(), "setting",
					"CURRENT_MOD_MINOR_ITEM", -1);
			// retValue is not reset here, so whether the next time ack causes a resend depends on
			// the value left by the previous exchange.
			orderType = 1;
			sendOrderToDevice(orderType);
		}
	}

	/**
	 * Until onServiceConnected runs, mBluetoothLeService is null and a sync request only shows the
	 * progress dialog and its timeout.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Log.i(TAG,
					"onServiceConnected()-->mBluetoothLeService="
							+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG,"DISCONNECT...");
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG,"ONActivityReslutrequestcode:" + requestCode);
		// RESULT_CANCELED is the user refusing to turn Bluetooth on.
		if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_CANCELED)) {
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only dismisses; the dialog object is kept and shown again by the next sync.
	 */
	private void closeProgressDiag() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	/**
	 * Returns at once while a connect is pending. Otherwise it shows the progress dialog, draws a
	 * new attempt code and, when a service is bound, connects; the timeout is posted in both
	 * cases.
	 */
	private void Syn_TimeFormatToDevice(int TimeType) {
		Log.d(TAG,"now begin Syn_time");
		if (IsSyning) {
			Log.d(TAG,"--already Syning..");
		} else {
			// Created once per fragment and reused; the back key can cancel it, but touches
			// outside it cannot.
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.syndata), true, true);
			} else {
				mProgressDialog.show();
			}
			mProgressDialog.setCanceledOnTouchOutside(false);
			isAlreadyReturn = false;
			Randomcode = rand.nextInt(10000);
			// With no bound service, no connect happens and IsSyning stays false, so the timeout
			// below reports failure after 10 s.
			if (mBluetoothLeService != null) {

				isSynTimeFormatSuccess = false;
				isNeedConnect = true;
				mDeviceAddress = (String) ConfigHelper.getSharePref(
						getActivity(), "setting", "MAC_KEY", 1);

				BluetoothLeService.NeedSynTime = true;

				mBluetoothLeService.connect(mDeviceAddress);
				IsSyning = true;
			}

			// arg1 ties this timeout to the current Randomcode.
			Message msg = Message.obtain();
			msg.arg1 = Randomcode;
			msg.what = SYnTimeTIMEOUT;
			mhander.sendMessageDelayed(msg, MAXSYNTIME);
		}
	}

	/**
	 * 发送时间命令给手环
	 */
	private void SetTimeToDevice() {
		int MinorVer = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "CURRENT_VER_MINOR_ITEM", 2);
		Log.d(TAG,"MinorVer:" + MinorVer);
		if (MinorVer < 12)
			needSynUnit = false;
		else
			needSynUnit = true;
		needSynUnit = false;
		// Yes starts the sync after checking the pedometer binding and the Bluetooth adapter; No
		// calls setTimeformat, restoring the checkmarks, ATimeType and daymonth from the saved
		// preferences.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The sync goes ahead only when this reports a bound pedometer; otherwise
						// Yes does nothing further.
						PublicData.BindingPedometer = PublicData
								.isBindingPedometer(getActivity(), 3);
						if (PublicData.BindingPedometer) {
							// Set before the adapter checks, so the receiver starts reacting even
							// on the branches that don't start a sync.
							Needresponse = true;
							final BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
									.getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter mBluetoothAdapter = bluetoothManager
									.getAdapter();
							if (mBluetoothAdapter == null) {
								Toast.makeText(getActivity(),
										R.string.error_bluetooth_not_supported,
										Toast.LENGTH_SHORT).show();
							} else if (!mBluetoothAdapter.isEnabled()) {
								Intent enableBtIntent = new Intent(
										BluetoothAdapter.ACTION_REQUEST_ENABLE);
								// This branch asks the system to enable Bluetooth and does not
								// start the sync itself.
								getActivity().startActivityForResult(
										enableBtIntent, REQUEST_ENABLE_BT);
							} else {
								Syn_TimeFormatToDevice(ATimeType);
							}
						}
					}
				});
		builder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setTimeformat();
					}
				});
		builder.setMessage(getString(R.string.synPedometer)).setTitle(
				getString(R.string.tips));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Broadcasts outside a confirmed sync are ignored.
			if (!Needresponse) {
				Log.d(TAG,"--Not Need Response");
				return;
			}
			String action = intent.getAction();
			Logger.i(TAG,
					"BroadcastReceiver.action=" + action);
			if (BluetoothLeService.ACTION_GATT_CONNECTED
					.equals(action)) {
				Log.d(TAG,"Connected......................");
				mConnected = true;
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				Log.d(TAG,"DisConnected......................");
				mConnected = false;
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				Log.d(TAG,"DISCOVERD......................");
				// Only the discovery that follows a sync request starts the chain, by sending the
				// current time.
				if (isNeedConnect) {
					isNeedConnect = false;
					retValue = 0;
					orderType = 1;
					sendOrderToDevice(orderType);
				}

			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE
					.equals(action)) {
				// EXTRA_DATA carries the raw reply frame that parseBytesArray matches.
				byte[] dataBytes = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				Logger.e(TAG,"获取到的数据2："
						+ NumberUtils.bytes2HexString(dataBytes));
				parseBytesArray(dataBytes);
			}
		}
	};
	private boolean mConnected = false;
	private boolean needSynUnit = false;

	/**
	 * Dispatches taps by view id; the format and order rows change the on-screen choice at once
	 * and then go through SetTimeToDevice.
	 */
	class ClickListener
			implements
				View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.btn_left1:
			case R.id.btn_left2:
				Log.d(TAG,"---------onclick return1");
				// Goes back to MainActivity with the "dateType" extra set to "settings_item_key",
				// finishes this activity and applies the slide animation.
				intent = new Intent(getActivity(), MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dateType", "settings_item_key");
				intent.putExtras(bundle);
				getActivity().startActivity(intent);
				getActivity().finish();

				getActivity().overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
				break;
			case R.id.layout_country:
				Intent intent2 = new Intent();
				intent2.setClass(getActivity(), CountryActivity.class);
				startActivity(intent2);
				break;
			case R.id.layout_timeformat:
				setTimeformat();
				break;
			// ATimeType changes before confirmation; if the user declines, setTimeformat restores
			// it from the saved key.
			case R.id.layout_timeformat_24:
				iv_timeformat_12.setVisibility(View.GONE);
				iv_timeformat_24.setVisibility(View.VISIBLE);
				ATimeType = 24;
				SetTimeToDevice();
				break;
			case R.id.layout_timeformat_12:
				iv_timeformat_12.setVisibility(View.VISIBLE);
				iv_timeformat_24.setVisibility(View.GONE);
				ATimeType = 12;
				SetTimeToDevice();
				break;
			// daymonth follows the same pattern: changed now, saved only once the device
			// acknowledges the 0x34 frame.
			case R.id.layout_daymonth:
				iv_monthday.setVisibility(View.GONE);
				iv_daymonth.setVisibility(View.VISIBLE);
				daymonth = true;
				SetTimeToDevice();
				break;
			case R.id.layout_monthday:
				iv_monthday.setVisibility(View.VISIBLE);
				iv_daymonth.setVisibility(View.GONE);
				daymonth = false;
				SetTimeToDevice();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 时间属性
	 * @param context
	 * @param is24H
	 * @param isShowDate
	 * @param isShowBattery
	 * @param dateType
	 * @return
	 */
	public static byte[] getTimeorderBytes(Context context, boolean is24H,
			boolean isShowDate, boolean isShowBattery, int dateType) {
		// A null or empty "heightunit" keeps the metric default; "0" means non-metric and any
		// other value metric.
		boolean isKm = true;
		String unit = (String) ConfigHelper.getSharePref(context, "setting",
				"heightunit", 1);
		if (unit != null && unit.length() > 0) {
			if ("0".equals(unit)) {
				isKm = false;
			} else {
				isKm = true;
			}
		}
		return getTimeorderBytesWithUnit(context, is24H, isShowDate,
				isShowBattery, dateType, isKm);
	}

	/**
	 * 时间属性
	 * 
	 * @param context
	 * @param is24H
	 * @param isShowDate
	 * @param isShowBattery
	 * @param dateType
	 * @param isKm
	 *            是否公制
	 * @return
	 */
	public static byte[] getTimeorderBytesWithUnit(Context context,
			boolean is24H, boolean isShowDate, boolean isShowBattery,
			int dateType, boolean isKm) {
		// Bits: 0x01 12-hour, 0x02 non-metric, 0x04 show date, 0x20 show battery; dateType 1 adds
		// 0x08, 2 adds 0x10, and any other value adds nothing. Example: 12-hour, non-metric, date,
		// battery, dateType 2 gives 0x01|0x02|0x04|0x20|0x10 = 0x37.
		byte atimeType = 0;
		if (!is24H) {
			atimeType |= 0x01;
		} else {
			atimeType |= 0x00;
		}
		if (!isKm) {
			atimeType |= 0x02;
		} else {
			atimeType |= 0x00;
		}
		if (isShowDate) {
			atimeType |= 0x04;
		} else {
			atimeType |= 0x00;
		}
		if (isShowBattery) {
			atimeType |= 0x20;
		} else {
			atimeType |= 0x00;
		}
		switch (dateType) {
		case 0:
			atimeType |= 0x00;
			break;
		case 1:
			atimeType |= 0x08;
			break;
		case 2:
			atimeType |= 0x10;
			break;
		}

		// Same 0x34 frame layout as orderType 2 in sendOrderToDevice, where bits 0x01 and 0x02
		// have the same meaning.
		return new byte[] {(byte) 0x6E, (byte) 0x01, (byte) 0x34,
				atimeType, (byte) 0x8F};
	}
}
