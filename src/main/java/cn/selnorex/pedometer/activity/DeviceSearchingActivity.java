/*
 * Finds a nearby pedometer over Bluetooth LE, reads its identity and asks a server whether it may
 * be bound. It then pushes the user's settings to the device and registers the binding. The first
 * onResume binds BluetoothLeService and starts a scan; tapping a listed row connects, and each
 * GATT broadcast reaches mGattUpdateReceiver, which either sends a command or hands the reply
 * bytes to parseBytesArray. parseBytesArray moves orderType forward as each acknowledgement
 * arrives, so every acknowledged command triggers the next one from sendOrderToDevice. Server
 * calls run on worker threads and report back through mHandler, which drops every message once
 * onStop has unbound the service. Timeouts carry randomCode, so only the latest scan or bind
 * attempt can time out.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;
import apps.utils.UIHelper;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l28t.berace.pedometer.R;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首次设置的Activity
 */
public class DeviceSearchingActivity extends Activity{
	private static final String TAG = "DeviceSearchingActivity";
	private UIHelper mUiHelper;
	private static final int REQUEST_ENABLE_BT = 2111;//请求开启蓝牙设备ID
	/**
	 * Message codes handled by mHandler; any other code, including the negative and small codes
	 * the server runnables post, falls to its network-error branch.
	 */
	private static final int BindingSuccess = 0x0B03;
	private static final int Alreadybinding_FAIL = 0x0B04;//该设备用户已经绑定了
	private static final int SameTypeBinding_FAIL = 0x0B05;//该手机已可以绑定同种型号
	private static final int NetWorkError = 0x0B06;
	private static final int BINDTIMEOUT = 0x0B07;//绑定时,1分钟超时
	private static final int SCANLISTTIMEOUT = 0x0B08;//搜索列表超时
	private static final int SynNotiSW_OK = 0x0B09;//上传通知开关成功
	private static final int ContinueBinding=0x0B17;
	/**
	 * Firmware version reported by the device, kept static and compared in the ContinueBinding
	 * branch against the server's version string.
	 */
	private static int firmWareSubVersion = 0;
	private static int	firmWareMainVersion = 0;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set only after a successful bind; it makes btn_next_clicked open MainActivity instead of
	 * scanning, and it keeps BINDTIMEOUT from switching to the failure view.
	 */
	private boolean IsFindDevice = false;//是否找到了设备
	private Handler mHandler;
	private String mDeviceAddress;//设备的地址
	private BluetoothGattService mGattPedometerService;
	private BluetoothLeService mBluetoothLeService;
	private boolean mScanning,DisMissH1;
	private ProgressDialog mProgressDialog = null;
	private TextView tv_tip,tv_result,tv_dev1,tv_dev2,tv_dev3,tv_dev4;
	private ImageButton btn_left;
	private Button btn_next = null;
	private static final long SCAN_DEVLIST_PERIOD = 10000;// 10S搜索界面的超时
	private static final long BIND_PERIOD = 60000;// 1分钟超时
	private ImageView img_result,imageview_pedometer;
	/**
	 * Seeded with a fixed value; each scan or row tap draws a fresh randomCode that its delayed
	 * timeout message carries, so the handler ignores timeouts posted by earlier attempts.
	 */
	private Random rand;
	private int randomCode;
	private FrameLayout  layout_devlist;
	private DBService dbService;
	private String  Sn =""; //设备的SN号
	private String  hardWareVersion =""; //设备的硬件版本号
	/**
	 * Index of the command sendOrderToDevice last built (0 to 19); reconnects resend it, and
	 * parseBytesArray moves it forward as acknowledgements arrive.
	 */
	private int orderType = 0;
	private int retValue = 0;
	/**
	 * Counts reconnect attempts within one bind; the receiver stops reconnecting after 50, and
	 * scanLeDevice and the row tap reset it to 0.
	 */
	private int reconnectCount = 0;
	/**
	 * True after a drop or timeout, so that a rediscovered connection resends the current
	 * orderType instead of restarting from order 0.
	 */
	private boolean reconnectFlag = false;
	/**
	 * Once a bind has ended (success, refusal or network error) or the activity has resumed again,
	 * pending BINDTIMEOUT and SCANLISTTIMEOUT messages see this and do nothing.
	 */
	private boolean AlreadyReturn = false;
	/**
	 * Gate for parseBytesArray: device replies are ignored unless a connect set this true, and
	 * every terminal outcome or cancel clears it.
	 */
	private boolean Needresponse = false;
	/**
	 * Devices shown in the four list rows, in discovery order; row N selects index N-1, and a
	 * device beyond the fourth is stored but has no row.
	 */
	private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	
	/**
	 * True from bindLeService until onStop unbinds; mHandler ignores every message while it is
	 * false.
	 */
	private boolean mIsBind = false;
	/**
	 * Makes only the first onResume after onCreate start the scan automatically.
	 */
	private boolean  isFirstCreate = false;//第一次创建
	/**
	 * Read by the ContinueBinding branch; while it is false, an older firmware never opens the
	 * update screen from here.
	 */
	public boolean is_showupdatefirm = false;
	private boolean mConnected = false;// 当前状态是否已经连接上了。
	/**
	 * Armed before a connect so that the next ACTION_GATT_SERVICES_DISCOVERED sends a command;
	 * cleared once used or when the user presses a key on the connect dialog.
	 */
	private boolean isNeedConnect = false;
	private HttpUtil mHttpUtil = null;

	/**
	 * Set by the ContinueBinding branch so that the reconnect it starts begins at order 2, the
	 * personal data frame, rather than order 0.
	 */
	private boolean CanContinueBind=false;
	/**
	 * Blocks automatic reconnects after the serial number is read and the service is closed for
	 * the server check; cleared whenever a connection is wanted again.
	 */
	private boolean NotReConnect = false;
	/**
	 * Server firmware version as major.minor, filled by CheckNewFirmWare and parsed by the
	 * ContinueBinding branch; while empty, the device is never treated as older.
	 */
	private String serverFWVer = "";
	
	/**
	 * 1 while the device-list scan runs, 2 after a row is tapped; each timeout acts only in its
	 * own step.
	 */
	private int curBindStep = 0;

	private String currentLang;

	/**
	 * True only while Set_DisplayStatus(1) shows success; it makes the back key and the return
	 * button do nothing.
	 */
	boolean mIsBindSuccess = false;


	/**
	 * Uploads the notification switch pattern for the current user and watch to the server on a
	 * worker thread, then posts SynNotiSW_OK, which starts BindRunnable, or -4 on any other
	 * outcome.
	 */
	Runnable SetNotiSwRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				Log.d(TAG,"--Set NotiSwRunable---");
				PropertiesUtil pu = new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				String url = pu.getPropsObj().getProperty("server.set_notisw","http://app.server.example/selnorex/api/sport-info/target/");
				Log.d(TAG, "请求地址：" + url);
				String uid = (String) ConfigHelper.getCommonSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_USERID_ITEM", 1);
				// For example, call and SMS on with the rest off gives "1010000".
				String status=getNofiSwstatus();
				String params = "userId=" + uid + "&watchId=" + Sn+"&status="+status;			
				Log.d(TAG, "请求Params：" + params);
				String method = "POST";		
				HttpUtil httpUtil = new HttpUtil(DeviceSearchingActivity.this);
				int respondStatus = httpUtil.httpReq(method, url, params);
				String respondBody = httpUtil.httpResponseResult;	
				HttpResDataService service = new HttpResDataService(DeviceSearchingActivity.this);
				int i;
				try {
					// commonParse returns 0 for a response it accepts; an exception here is
					// swallowed and ends in the -4 post below, just as a non-zero result does.
					i = service.commonParse(respondStatus, respondBody, "200");
					Log.i(TAG, "------------->>>:" + i);
					switch (i) {
					case 0:
						Log.d(TAG, "upload setnoti successful  !  "
								+ respondBody);
						mHandler.obtainMessage(SynNotiSW_OK,
								"SynNotiSW_OK!").sendToTarget();
						return;
					default:
						break;
					}
				} catch (Exception e) {
				}					
				// Reached for every outcome except success, so the handler's default branch shows
				// the network-error dialog.
				mHandler.obtainMessage(-4, "IOException!").sendToTarget();				
				
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}

		// Builds one character per switch in the order call, missed call, SMS, email, social,
		// calendar, each '1' if on, then a fixed trailing '0', giving seven characters.
		private String getNofiSwstatus() {
			StringBuilder notiSw=new StringBuilder();
			boolean is_call_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "NOTI_CALLSW_ITEM_KEY", 4);
			boolean is_miscall_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "NOTI_MISCALLSW_ITEM_KEY", 4);
			boolean is_sms_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "NOTI_SMSSW_ITEM_KEY", 4);
			boolean is_email_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "NOTI_EMAILSW_ITEM_KEY", 4);
			boolean is_soc_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "NOTI_SOCSW_ITEM_KEY", 4);
			boolean is_cal_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "NOTI_CALSW_ITEM_KEY", 4);
			if(is_call_on){
				notiSw.append("1");
			}else{
				notiSw.append("0");
			}
			if(is_miscall_on){
				notiSw.append("1");
			}else{
				notiSw.append("0");
			}
			if(is_sms_on){
				notiSw.append("1");
			}else{
				notiSw.append("0");
			}
			if(is_email_on){
				notiSw.append("1");
			}else{
				notiSw.append("0");
			}
			if(is_soc_on){
				notiSw.append("1");
			}else{
				notiSw.append("0");
			}
			if(is_cal_on){
				notiSw.append("1");
			}else{
				notiSw.append("0");
			}
			notiSw.append("0");
			return notiSw.toString();
		}
	};
	
	/**
	 * Handles BluetoothLeService broadcasts: connection changes drive reconnects, services
	 * discovery sends the next command, and data frames go to parseBytesArray.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
		    Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				mConnected = true;
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mConnected = false;
				Log.d(TAG,"disconcted  ordertype:" + orderType +  "reconnectcount:" + reconnectCount + "  CanContinueBind:" + CanContinueBind);
				// Reconnect only while orderType is 8 or below and fewer than 50 attempts have
				// been made; NotReConnect vetoes it during the server check.
				if(orderType <= 8 && reconnectCount<50)
				{ 
					if(NotReConnect)
					{
						Log.d(TAG,"Not allow reconnect");
					}else{			
						Log.d(TAG,">>reconnect... ordertype:" + orderType);
						reconnectFlag = true;
						isNeedConnect = true;
						retValue = 0;
						reconnectCount++;
						// Time sync is off for the identity steps (orders 0 and 1) and on for the
						// settings steps that follow.
						if(orderType <= 1)
						  BluetoothLeService.NeedSynTime = false;
						else
						  BluetoothLeService.NeedSynTime = true;
						Needresponse = true;
						BluetoothLeService.SendTimeOut = true;
						// reconnectFlag keeps orderType, so once services are rediscovered the
						// same command is sent again.
						mBluetoothLeService.connect(mDeviceAddress);
					}
				}
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_TIMEOUT.equals(action)) {
				Log.d(TAG,"Bluetooth TIMEOUT .....");
				// A services timeout does not reconnect; under the same limits it resends the
				// current order on the existing connection.
				if(orderType <= 8 && reconnectCount<50)
				{ 
				    if(NotReConnect)
				    {
				    	Log.d(TAG,"Not allow reconnect");
				    }else{
				    	Log.d(TAG,">>reconnect... ordertype:" + orderType);
				    	reconnectFlag = true;
				    	isNeedConnect = true;
				    	retValue = 0;
				    	reconnectCount++;
				    	sendOrderToDevice(orderType);
				     }
				}				
			}else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				if(mBluetoothLeService != null)
				   BluetoothLeService.SendTimeOut = true;
				Log.d(TAG,"DISOVERD:" + reconnectFlag + "ordertype:" + orderType+" isNeedConnect:" + isNeedConnect);
				// Only a connect this class asked for sends a command: orderType becomes 2 after a
				// ContinueBinding reconnect, stays as it is after a drop, and restarts at 0 on a
				// fresh connect.
				if(isNeedConnect)
				{
					isNeedConnect = false;
					NotReConnect = false;
					retValue = 0;
					Log.d(TAG,"reflag:" + reconnectFlag + "ordertype:" + orderType);
					if(CanContinueBind)
					{
						orderType =2;
						CanContinueBind = false;
					}else{
					  if(!reconnectFlag)					  
						orderType = 0;
					}
					sendOrderToDevice(orderType);
				}
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Raw reply frame from the device; parseBytesArray decides from its length and
				// bytes which step it answers.
				byte[] data = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				Logger.e(TAG,"获取到的数据2：" + NumberUtils.bytes2HexString(data));
				parseBytesArray(data);
			}
		}
	};

	/**
	 * Captures the local service once bound; until then mBluetoothLeService is null, and each send
	 * or connect guarded by a null check is skipped.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	/**
	 * Handles a tap on one of the four device rows: marks it, stops scanning, arms the one-minute
	 * bind timeout and, after one second, connects to the chosen device with all per-bind state
	 * reset.
	 */
	private View.OnClickListener deviceRowClickListener =new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		   BluetoothDevice device = null;
		   int selectIndex=0;
		   switch(v.getId())
		   {			
			   case R.id.tv_devlist_1:
				   if(deviceList.size() > 0)
					 device = deviceList.get(0);
				   selectIndex =1;
			   break;
			   case R.id.tv_devlist_2:
				   if(deviceList.size() > 1)
					 device = deviceList.get(1);
				   selectIndex =2;
			    break;
			   case R.id.tv_devlist_3:
				   if(deviceList.size() > 2)
					 device = deviceList.get(2);
				  selectIndex =3;
			   break;
			   case R.id.tv_devlist_4:
				   if(deviceList.size() > 3)
					 device = deviceList.get(3);
				  selectIndex =4;
			   break;
			   default:
		   			break;
		   }
		   // A tapped row with no device behind it does nothing, for example row 3 when only two
		   // devices were found.
		   if(device != null )
		   {
			   clean_selectState();
			   Drawable selectMark=getResources().getDrawable(R.drawable.advanced_select);  
			   selectMark.setBounds(0, 0, selectMark.getMinimumWidth(), selectMark.getMinimumHeight()); 
			   switch(selectIndex)
			   {
					case 1:
					tv_dev1.setCompoundDrawables(null, null,selectMark,  null);
					break;
					case 2:
					 tv_dev2.setCompoundDrawables(null, null,selectMark,  null);
					break;
					case 3:
					tv_dev3.setCompoundDrawables(null, null,selectMark,  null);
					break;
					case 4:
					tv_dev4.setCompoundDrawables(null, null,selectMark,  null);
					break;
					default:
	   			   	   break;
			   }
		
			   // Step 2 lets only BINDTIMEOUT act from now on; a SCANLISTTIMEOUT still pending is
			   // ignored.
			   curBindStep = 2;
			   mDeviceAddress = device.getAddress();
			   scanLeDevice(false);
			   // Reuses the scanning dialog if it is still up; its key listener is replaced, so a
			   // key press now stops replies being handled and stops the next discovery from
			   // sending a command.
			   if(!mProgressDialog.isShowing())
			     mProgressDialog = ProgressDialog.show(DeviceSearchingActivity.this, null, getString(R.string.connect),
			    		   true, true);			
			   mProgressDialog.setCanceledOnTouchOutside(false);				
			   mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if( mBluetoothLeService != null)
						{
							Needresponse = false;
							isNeedConnect = false;
						}		
						return false;
					}
				});
				
			   Message msg = Message.obtain();
		       // A fresh token invalidates the pending scan timeout and ties this bind timeout to
		       // this tap.
		       randomCode = rand.nextInt(20000);
		       msg.arg1=randomCode;
		       msg.what=BINDTIMEOUT;     
		       mHandler.sendMessageDelayed(msg, BIND_PERIOD);
			
			   if(mBluetoothLeService != null)
			   {
				   // Connecting waits one second after the scan stop; Sn and hardWareVersion are
				   // cleared so that replies from the new device fill them.
				   mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							AlreadyReturn = false;
							isNeedConnect = true;
					  	    reconnectFlag = false;
							NotReConnect = false;
							CanContinueBind = false;
							orderType = 0;
						    BluetoothLeService.NeedSynTime = false;
							Sn = "";
							hardWareVersion ="";
							reconnectCount = 0;
							Needresponse = true;
							BluetoothLeService.SendTimeOut = true;
							mBluetoothLeService.connect(mDeviceAddress);
						}
					}, 1*1000);
			   } 	
		   }
		}
	};
	
	/**
	 * Builds the 11-byte time-sync frame from the phone's local clock: the year low byte first,
	 * then month, day, hour, minute and second, one byte each.
	 */
	private byte[] SynTimeToZefit() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		final byte tmpdata[] = new byte[11];
	    tmpdata[0] = 0x6e;
	    tmpdata[1] = 0x01;
	    tmpdata[2] = 21 & 0xff;
	    tmpdata[3] = (byte) (year & 0xff);
	    tmpdata[4] = (byte) ((year >> 8) & 0xff);
	    // Calendar.MONTH counts from 0, so January is sent as 1.
	    tmpdata[5] = (byte)(cal.get(Calendar.MONTH) + 1);
	    tmpdata[6] = (byte)cal.get(Calendar.DAY_OF_MONTH);
	    tmpdata[7] = (byte)cal.get(Calendar.HOUR_OF_DAY);
	    tmpdata[8] = (byte)cal.get(Calendar.MINUTE);
	    tmpdata[9] = (byte)cal.get(Calendar.SECOND);
	    tmpdata[10] = (byte)0x8f;
	    return tmpdata;
	}
	
	/**
	 * Tears down what bindLeService set up and closes the device connection; clearing mIsBind also
	 * makes mHandler ignore all later messages, including pending timeouts and late server
	 * results.
	 */
	@Override
	public void onStop() {
		if(mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);	
	
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		
		
		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_searching_view);
		
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dbService = new DBService(this);
		mUiHelper = new UIHelper(this);
		// Pushes the service's static last-command time 30 seconds into the future before anything
		// is sent.
		BluetoothLeService.lastSendCommandTime = System.currentTimeMillis()+30000L;
		rand = new Random(65);
		initView();
		mHttpUtil = new HttpUtil(this);
		isFirstCreate = true;		
		// 初始化Bluetooth
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
		Needresponse = false;
        
		// Runs on the main thread; results from worker threads, timeouts and the setUid failure
		// all change the UI and bind state here.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(mIsBind) {
					switch (msg.what) {
					// Server accepted the bind: the connection is closed, the device address and
					// serial number are stored, including a serial-to-address entry, and today's
					// cached sport data, the stored sport data and the reminder notes are deleted
					// before the success view is shown.
					case BindingSuccess:// 绑定成功
						if( mBluetoothLeService != null )
						   mBluetoothLeService.close();
						Needresponse = false;
						AlreadyReturn = true;
						mScanning = false;
						Log.i(TAG,"bindok......................");
						closeProgressDiag();	
						ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "ISSYNORBIND",1);
						ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting",
								"MAC_KEY", mDeviceAddress);
						ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting",
								"CURRENT_BIND_ID_ITEM", Sn);
						ConfigHelper.setSharePref(getApplicationContext(),"setting",Sn , mDeviceAddress);
						PublicData.BindingPedometer = true;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Calendar cal = Calendar.getInstance();
						String curDay = sdf.format(cal.getTime());
						dbService.delSportsCacheData(curDay, curDay);
						dbService.deleteSportsData();
						Log.d(TAG, "bind  delete today data :" + curDay);
						IsFindDevice = true;
						dbService.deleteRemindNotesTableData();
						DisMissH1 = true;
						Set_DisplayStatus(1);
						break;
					// Server says the watch may be bound. Example: serverFWVer "2.3" against
					// device 2.1 or 1.9 counts as older and, if is_showupdatefirm is set, opens
					// the update screen; otherwise the device is reconnected and the settings
					// chain starts at order 2.
					case ContinueBinding:
				       
				        Log.i(TAG,"Continue Bind......................");
				        int serverFWMainVer =0;
						int serverFWsubVer =0;
						// An empty or dot-less version string splits into one part, so both server
						// numbers stay 0 and the device is never treated as older.
						String[] verlist = serverFWVer.split("\\.");
						if(verlist != null && verlist.length > 1)
						{
							serverFWMainVer =  Integer.parseInt(verlist[0].trim());
							serverFWsubVer = Integer.parseInt(verlist[1].trim());
						}

						if((firmWareMainVersion < serverFWMainVer || (firmWareSubVersion < serverFWsubVer && firmWareMainVersion == serverFWMainVer)) && is_showupdatefirm)
						{
							is_showupdatefirm = false;
							Intent intent = new Intent(DeviceSearchingActivity.this,UpdateFirmware.class);
							startActivity(intent);
						}						
						else
						{
							// Reconnects after the serial-number step closed the connection;
							// discovery then sees CanContinueBind and sends order 2.
							CanContinueBind = true;						
							orderType =2;
							isNeedConnect = true;
							NotReConnect = false;
							if( mBluetoothLeService != null )
							{
								BluetoothLeService.NeedSynTime = false;
								Needresponse = true;
								BluetoothLeService.SendTimeOut = true;
								mBluetoothLeService.connect(mDeviceAddress);
							}
						}
					break;
					// Watch is bound to another account: the bind stops and a dialog shows the
					// serial number. For one configured customer value, the dialog's positive
					// button opens an email chooser whose address and subject come from the server
					// properties.
					case Alreadybinding_FAIL:// 已经绑定了
						if( mBluetoothLeService != null )
						   mBluetoothLeService.close();
						AlreadyReturn = true;
						Needresponse = false;
						Log.d(TAG,(String)msg.obj);
						DisMissH1 = true;
						closeProgressDiag();
					
						PropertiesUtil pu = new PropertiesUtil();
						pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
						final Properties props = pu.getPropsObj();
						String customer = props.getProperty("server.customer", "");						
						
						if("CandyTech".equals(customer)) {
							AlertDialog.Builder ad = new AlertDialog.Builder(DeviceSearchingActivity.this);
							ad.setMessage((getString(R.string.ZefitAlreadyBind))+Sn);
							ad.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
										}
									});
							ad.setPositiveButton(R.string.contactsupport,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											String sEmail=props.getProperty("server.support.email", "service@support.example");
											String sTitle=props.getProperty("server.support.email.title", "");
											Uri uri = Uri.parse("mailto:"+sEmail);
											Intent it = new Intent(Intent.ACTION_SENDTO,uri);
											it.putExtra(Intent.EXTRA_SUBJECT, sTitle);
											it.putExtra(Intent.EXTRA_TEXT, "\n D/N: "+Sn);
											it = Intent.createChooser(it, "Choose Email Client");					
											
											startActivity(it);
										}
									});
							ad.setTitle(DeviceSearchingActivity.this.getString(R.string.title_name));
							ad.setIcon(R.drawable.ic_launcher);
							ad.show();
						}else {
							DialogUtil.commonDialog(DeviceSearchingActivity.this, getString(R.string.app_name),
									(getString(R.string.ZefitAlreadyBind))+"\n D/N: "+Sn);
						}
						Set_DisplayStatus(2);
						break;
					// Notification switches reached the server; the anti-lost switch is stored as
					// off and the bind request is sent.
					case SynNotiSW_OK:// 上传通知开关成功
						ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", false);

					    new Thread(BindRunnable).start();
								
						break;
					// Server refused because this account already has a watch of the same type;
					// the connection is closed and the failure view shown.
					case SameTypeBinding_FAIL:// 绑定手机已经可以绑定同种型号手表
						if( mBluetoothLeService != null )
						  mBluetoothLeService.close();
						AlreadyReturn = true;
						closeProgressDiag();
						Needresponse = false;
						DialogUtil.commonDialog(DeviceSearchingActivity.this, getString(R.string.app_name),
								getString(R.string.NotAllowSameTypeBind));
						Set_DisplayStatus(2);
						break;		
					case BINDTIMEOUT:
						// Acts only if no newer attempt replaced randomCode, the bind has not
						// already ended and a row was tapped; the failure view is shown unless a
						// bind already succeeded.
						if(randomCode == msg.arg1 && !AlreadyReturn && curBindStep == 2){
							Needresponse = false;
							mScanning = false;
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							closeProgressDiag();
							if(!IsFindDevice)
							{
								Set_DisplayStatus(2);
							}
						}
						break;
					case SCANLISTTIMEOUT:
						// Ends the list scan after ten seconds unless a row tap or a new scan has
						// taken over; the list stays visible for a choice.
						if(randomCode == msg.arg1 && !AlreadyReturn && curBindStep == 1){
							Needresponse = false;
							mScanning = false;
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							closeProgressDiag();
						}										
						break;
					// Codes -1 to -4, 2 and 3 from the server runnables land here; -4 shows the
					// network-error text, all others the server-not-responding text.
					default://NetWorkError
						if( mBluetoothLeService != null )
						  mBluetoothLeService.close();
						AlreadyReturn = true;
						Needresponse = false;
						closeProgressDiag();
						Log.d(TAG,(String)msg.obj);						
						String tip = getResources().getString(R.string.server_not_respond);
						if(msg.what == -4)
							tip = getResources().getString(R.string.NetWorkError);
						DialogUtil.commonDialog(DeviceSearchingActivity.this, getString(R.string.app_name), tip);						
						break;
					}
				}
			}
		};
	}

	@Override
	public void onDestroy() {		
		Logger.w(TAG, "onDestroy()-->");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}
	
	/**
	 * Binds the service asynchronously and registers the receiver; onStop undoes both while
	 * mIsBind is true.
	 */
	public void bindLeService() { 
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService
				.makeGattUpdateIntentFilter());
	}

	/**
	 * Builds the frame for one step of the bind sequence and writes it to the device; nothing is
	 * sent while the service is not yet bound.
	 */
	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService != null) {
			byte[] data = null;
			// After a ContinueBinding reconnect the chain runs 2 personal data, 3 time, 4 clear
			// reminders, 5 display format, 6 steps goal, 7 calories goal, 8 distance goal, 9
			// notification switches, then 19 language, each started by the previous
			// acknowledgement in parseBytesArray.
			switch (orderType) {
			case -1:
				data = new byte[] { 0x6e, 0x01, 0x03, 0x02, (byte) 0x8f };
				break;
			case 0:
				data = new byte[] { 0x6e, 0x01, 0x03, 0x03, (byte) 0x8f };
				break;
			case 1:
				data = new byte[] { 0x6e, 0x01, 0x04, 0x01, (byte) 0x8f };
				break;
			case 2:
				// Set_DisplayStatus has no branch for 3, so this call only clears mIsBindSuccess.
				data = GetSynPerSonData();
				Set_DisplayStatus(3);
				break;
			case 3:
				data = SynTimeToZefit();
				break;
			case 4:
				data = CleanReminds();
				break;
			case 5:				
					data = SetDisPlayUnit();				
				break;
			case 6:
				int step = (Integer) ConfigHelper.getSharePref(this,
						"setting", "total_target_steps_key", 2);
				// Goal clamped: above 99000 becomes 99999 and zero or less becomes 7000, so 12000
				// passes unchanged.
				if(step > 99000)
					step = 99999;
				else if (step <= 0)
					step = 7000;
			
				data = TabGoalsActivity.GetStepsBytes(step);
				break;
			case 7:
				int cals = (Integer) ConfigHelper.getSharePref(
						this, "setting", "total_target_calories_key", 2);
				// Calories are kept in 1..5000, with 350 used for an unset or non-positive goal.
				if (cals <= 0)
					cals = 350;
				else if(cals > 5000)
					cals = 5000;
				data = TabGoalsActivity.GetCalorieBytes(cals);
				break;
			case 8:
				int dis = (Integer) ConfigHelper.getSharePref(
						this, "setting", "total_target_distance_key", 2);
				// Distance goal is kept in 1..500 whole units; unit "0" converts miles to metres,
				// so 5 becomes (int)8046.72 = 8046, while otherwise 5 km becomes 5000.
				if(dis <= 0)
					dis = 5;
				else if(dis > 500)
					dis = 500;
				String unit = (String) ConfigHelper
						.getSharePref(this, "setting", "heightunit", 1);
				if (unit.equals("0"))
					data = TabGoalsActivity.GetDistanceBytes((int) (dis*1609.344));
				else
					data = TabGoalsActivity.GetDistanceBytes(dis*1000);					
				break;
			case 9:
				data = getNotificationBytes();
				break;
			case 16:
				data = getAutoSleepTimeBytes();
				break;
			case 17:
				data = getAntiActivityBytes();
				break;
			case 18:
				data = sendUid();
				break;
			case 19:
				// getCurSystemLang maps Chinese and Japanese locales to "zh", which sends language
				// flag 1; any other language sends 0. This case sends and returns without the log
				// below.
				getCurSystemLang(DeviceSearchingActivity.this);
				if(currentLang.equals("zh")){
					data = new byte[] { 0x6e, 0x01, 0x35, 0x01, (byte) 0x8f };
					mBluetoothLeService.sendDataToPedometer(data);
			    	return;
				}
				data = new byte[] { 0x6e, 0x01, 0x35, 0x00, (byte) 0x8f };
				mBluetoothLeService.sendDataToPedometer(data);
				return;
			}
			mBluetoothLeService.sendDataToPedometer(data);
		    Logger.w(TAG, "要发送的命令是="
					+ NumberUtils.bytes2HexString(data));	
		}	
	}

	/**
	 * Sets currentLang from the ending of the locale's language code: codes ending in zh, tw or ja
	 * become "zh", those ending in en become "en", others are kept as they are.
	 */
	public void getCurSystemLang(Context context){
		Locale locale=context.getResources().getConfiguration().locale;
		String language=locale.getLanguage();
		
		if (language.endsWith("zh")||language.endsWith("tw")||language.endsWith("ja")){  
			currentLang="zh";
		} else if(language.endsWith("en")){  
			currentLang="en";
		}else{  
			currentLang=language;
		}  
	}
	
	/**
	 * Frame carrying the current user id as four bytes, low byte first; an id that does not parse
	 * as an int is sent as 0. Example: 258 gives bytes 0x02, 0x01, 0x00, 0x00.
	 */
	private byte[] sendUid(){
		byte data[]=new byte[9];
		data[0] = (byte) 0x6e;
		data[1] = (byte) 0x01;
		data[2] = 0x55;
		data[3] = (byte)1;
		data[8] = (byte) 0x8f;		
		String str_uid=(String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_USERID_ITEM", 1);
		int uid=0;
		try {
			uid=Integer.parseInt(str_uid);
		} catch (Exception e) {			
			Log.d(TAG, e.toString());
		}
		data[4]=(byte) (uid & 0xff);
		data[5]=(byte) ((uid >> 8) & 0xFF);  
		data[6]=(byte) ((uid >> 16) & 0xFF);  
		data[7]=(byte) ((uid >> 24) & 0xFF); 
		return data;
	}
	/**
	 * Builds the inactivity reminder frame from preferences read through PublicData.appContext2,
	 * replacing out-of-range values with defaults before packing.
	 */
	private byte[] getAntiActivityBytes(){
		boolean isInactivitySwON=(Boolean)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_SW_KEY",4);
		int inactivity_interval=(Integer)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_INTERVAL_KEY",2);
		// An interval below 30 is raised to 30; a start below 1 becomes 600 and an end below 1
		// becomes 1200.
		if(inactivity_interval<30)
			inactivity_interval=30;
		int inactivity_start=(Integer)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_START_KEY",2);
		if(inactivity_start<1)
			inactivity_start=600;
		int inactivity_end=(Integer)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_END_KEY",2);
		if(inactivity_end<1)
			inactivity_end=1200;
		String inactivity_weeks=(String)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_WEEKS_KEY",1);
		// The weekday pattern must be exactly seven characters, otherwise it is treated as all
		// off.
		if(inactivity_weeks==null || inactivity_weeks.length()!=7)
			inactivity_weeks="0000000";
		// Bit 7 holds the main switch and bits 0 to 6 follow the seven pattern characters in
		// order. Example: switch on with "1000001" gives 0x80|0x01|0x40 = 0xC1.
		int flags=0;
		StringBuilder sb=new StringBuilder();
		if(isInactivitySwON)
			flags|=0x80;
		if(inactivity_weeks.charAt(0)=='1'){
			flags|=0x01;
			sb.append('1');
		}else
			sb.append('0');
		if(inactivity_weeks.charAt(1)=='1'){
			sb.append('1');
			flags|=0x02;
		}else
			sb.append('0');
		if(inactivity_weeks.charAt(2)=='1'){
			sb.append('1');
			flags|=0x04;
		}else
			sb.append('0');
		if(inactivity_weeks.charAt(3)=='1'){
			sb.append('1');
			flags|=0x08;
		}else
			sb.append('0');
		if(inactivity_weeks.charAt(4)=='1'){
			sb.append('1');
			flags|=0x10;
		}else
			sb.append('0');
		if(inactivity_weeks.charAt(5)=='1'){
			sb.append('1');
			flags|=0x20;
		}else
			sb.append('0');
		if(inactivity_weeks.charAt(6)=='1'){
			sb.append('1');
			flags|=0x40;
		}else
			sb.append('0');
		byte[] data=new byte[13];
		data[0] = (byte) 0x6e;
		data[1] = (byte) 0x01;
		data[2] = 0x43;
		data[3] = (byte)0x01;
		data[4] = (byte)flags;					
		data[5] = (byte)inactivity_interval;
		// Start and end go out as value/60 and value%60, so 600 becomes 10 and 0; byte 11 stays 0.
		data[6] = (byte)(inactivity_start/60);
		data[7] = (byte)(inactivity_start%60);
		data[8] = (byte)(inactivity_end/60);
		data[9] = (byte)(inactivity_end%60);	
		data[10] = (byte)100;	
		data[12] = (byte) 0x8f; 
		return data;
	}
	/**
	 * Packs the six notification switches into one bitmask at byte 3 (call 0x01, missed call 0x02,
	 * SMS 0x04, email 0x08, social 0x10, calendar 0x20); bytes 4 to 6 stay 0.
	 */
	private byte[] getNotificationBytes(){
		byte[] data = new byte[8];
		data[0] = (byte) 0x6e;
		data[1] = (byte) 0x01;
		data[2] = (byte) 0xB4;
		data[3] = 0x41;
		data[7] = (byte) 0x8f;
		boolean is_call_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_CALLSW_ITEM_KEY", 4);
		boolean is_miscall_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_MISCALLSW_ITEM_KEY", 4);
		boolean is_sms_on = (Boolean) ConfigHelper
				.getSharePref(this, "setting", "NOTI_SMSSW_ITEM_KEY", 4);
		boolean is_email_on = (Boolean) ConfigHelper.getSharePref(this,
				"setting", "NOTI_EMAILSW_ITEM_KEY", 4);
		boolean is_soc_on = (Boolean) ConfigHelper.getSharePref(this,
				"setting", "NOTI_SOCSW_ITEM_KEY", 4);
		boolean is_cal_on = (Boolean) ConfigHelper.getSharePref(this,
				"setting", "NOTI_CALSW_ITEM_KEY", 4);
		boolean is_antilost_on = false;
		Log.d(TAG, "getNOtiBytes  original data :" + is_call_on+is_miscall_on+
			      is_sms_on+is_email_on+is_soc_on+is_cal_on+is_antilost_on);
		byte switches=0;
		if(is_call_on)
			switches|=0x01;
		if(is_miscall_on)
			switches|=0x02;
		if(is_sms_on)
			switches|=0x04;
		if(is_email_on)
			switches|=0x08;
		if(is_soc_on)
			switches|=0x10;
		if(is_cal_on)
			switches|=0x20;
		// Replaces the value preset at byte 3; for example, call and email on gives 0x09.
		data[3] = switches;
		return data;
	}
	/**
	 * Sleep window frame: bed and wake hour and minute in bytes 3 to 6 when auto sleep is on, all
	 * four zero when it is off.
	 */
	private byte[] getAutoSleepTimeBytes(){
		int sleep_bedTimeH;
	    int sleep_bedTimeM;
	    int sleep_awakeTimeH;
	    int sleep_awakeTimeM =0;
		// A failed read or any negative value falls back to 23:00 bed and 7:00 wake.
		try {
			sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(this,
					"setting", "SLEEP_BEDTIMEH_KEY", 2);
			sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(this,
					"setting", "SLEEP_BEDTIMEM_KEY", 2);
			sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(this,
					"setting", "SLEEP_AWAKETIMEH_KEY", 2);
			sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(this,
					"setting", "SLEEP_AWAKETIMEM_KEY", 2);
		} catch (Exception e) {
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 0;
			sleep_awakeTimeH = 7;
			sleep_awakeTimeM = 0;					
		}
		if (sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0
				|| sleep_awakeTimeM < 0) {
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 0;
			sleep_awakeTimeH = 7;
			sleep_awakeTimeM = 0;
		}
        byte[] data;
		boolean isAutoSleep = (Boolean) ConfigHelper
				.getSharePref(this,
						"setting", "AUTOSLEEP_SW_ITEM_KEY", 4);
		
		if (isAutoSleep) {
			byte cmdData[] = new byte[8];
			cmdData[0] = (byte) 0x6e;
			cmdData[1] = (byte) 0x01;
			cmdData[2] = 0x36;
			cmdData[3] = (byte) sleep_bedTimeH;
			cmdData[4] = (byte) sleep_bedTimeM;
			cmdData[5] = (byte) sleep_awakeTimeH;
			cmdData[6] = (byte) sleep_awakeTimeM;
			cmdData[7] = (byte) 0x8f; 
			data=cmdData;
		} else {
			byte cmdData[] = new byte[8];
			cmdData[0] = (byte) 0x6e;
			cmdData[1] = (byte) 0x01;
			cmdData[2] = 0x36;					
			cmdData[7] = (byte) 0x8f; 
			data=cmdData;
		}
		return data;
	}
	/**
	 * Maps the stored time format string to three display flags and lets TimeFormatActivity build
	 * the frame together with the stored date type.
	 */
	private byte[] SetDisPlayUnit() {
		boolean is24H = false;
		boolean isShowDate = false;
		boolean isShowBattery = false;
		String time_format = (String) ConfigHelper.getSharePref(this,
				"setting", "time_format_key", 1);
		int dateType =(Integer)ConfigHelper.getSharePref(PublicData.appContext2,"setting","DATE_TYPE_ITEM_KEY",2);
		Log.d(TAG, "test 2 Time Type:" + dateType+"time_format:"+time_format);
		// With no stored format, the 24-hour layout and date type 0 are used; an unrecognised
		// string leaves all three flags false, the same as "12".
		if(time_format == null || "".equals( time_format))
		{
		   time_format = "24";
		   dateType = 0;
		}
		if ("12".equals(time_format)) {
			is24H = false;
			isShowDate = false;
			isShowBattery = false;
		} else if ("24".equals(time_format)) {
			is24H = true;
			isShowDate = false;
			isShowBattery = false;
		} else if ("24_d".equals(time_format)) {
			is24H = true;
			isShowDate = true;
			isShowBattery = false;
		} else if ("24_d_b".equals(time_format)) {
			is24H = true;
			isShowDate = true;
			isShowBattery = true;
		} else if ("12_d".equals(time_format)) {
			is24H = false;
			isShowDate = true;
			isShowBattery = false;
		} else if ("12_d_b".equals(time_format)) {
			is24H = false;
			isShowDate = true;
			isShowBattery = true;
		}
		byte[] data = TimeFormatActivity.getTimeorderBytes(this, is24H,
				isShowDate, isShowBattery, dateType);
		Log.d(TAG, "now set device Unit : data :"+NumberUtils.binaryToHexString(data));
		return data;
	}

	/**
	 * Personal data frame: sex, birth year, month, day, height and weight. The bytes set before
	 * the try are fallbacks, so when a preference fails to read or parse, the bytes not yet
	 * written keep those presets.
	 */
	private byte[] GetSynPerSonData() {
		final byte[] data = new byte[12];
		double d_height;
		double d_weight;
		data[0] = (byte) 0x6e;
		data[1] = (byte) 0x01;
		data[2] = (byte) 0x12;
		data[4] = (byte) 0x07;
		data[5] = (byte) 0xBA;
		data[6] = (byte) 0x08;
		data[7] = (byte) 0x02;
		data[8] = (byte) 0xAA;
		data[9] = (byte) 0x1B;
		data[10] = (byte) 0x58;
		data[11] = (byte) 0x8f;

		try {
			boolean isMale = (Boolean) ConfigHelper.getSharePref(this,
					"setting", "SEX_ITEM", 4);
			String S_height = (String) ConfigHelper.getSharePref(this,
					"setting", "info_height", 1);
			String S_weight = (String) ConfigHelper.getSharePref(this,
					"setting", "info_weight", 1);
			int current_year = (Integer) ConfigHelper.getSharePref(this,
					"setting", "YEAR_ITEM", 2);
			int current_month = (Integer) ConfigHelper.getSharePref(this,
					"setting", "MONTH_ITEM", 2);
			int current_day = (Integer) ConfigHelper.getSharePref(this,
					"setting", "DAY_ITEM", 2);
			// Height and weight are stored as text; a non-numeric value throws and stops the
			// filling here.
			d_height = Double.parseDouble(S_height);
			d_weight = Double.parseDouble(S_weight);

			if (isMale)
				data[3] = 0x00;
			else
				data[3] = 0x01;
			// 1英尺=12英寸=30.48cm 1磅=0.4535924千克
			String unit = (String) ConfigHelper.getSharePref(this, "setting",
					"heightunit", 1);
			// Unit "0" means imperial input. Example: 70 in gives (int)177.8 = 177 cm and 150 lb
			// gives (int)6803.886 = 6803; metric 65 kg gives 6500. From here on, weight is in
			// hundredths of a kilogram.
			if ("0".equals(unit)) {
				d_height = (int) (d_height * 2.54);
				d_weight = (int) (d_weight * 0.4535924 * 100);
			} else {
				d_weight = (int) (d_weight * 100);
			}
			// Weight is clamped to 3000..27700, that is 30.00 to 277.00 kg.
			if (d_weight < 3000 || d_weight > 27700) {
				if (d_weight < 3000)
					d_weight = 3000;
				else if (d_weight > 27700)
					d_weight = 27700;
			}

			Log.d(TAG, "height is " + d_height + "weight is " + d_weight);
			// The values about to be sent are also saved under the *_OLD_ITEM keys.
			ConfigHelper.setSharePref(this, "setting", "SEX_OLD_ITEM", isMale);
			ConfigHelper.setSharePref(this, "setting", "HEIGHT_OLD_ITEM",
					(int) d_height);
			ConfigHelper.setSharePref(this, "setting", "WEIGHT_OLD_ITEM",
					d_weight);

		
			// Out-of-range birth dates are replaced: a year before 1900 becomes 2014, and a month
			// or day outside its range becomes 1.
			if (current_year < 1900)
				current_year = 2014;
			if (current_month < 1 || current_month > 12)
				current_month = 1;
			if (current_day < 1 || current_day > 31)
				current_day = 1;

			// Year and weight use bytes 3 then 2 of NumberUtils.intToByteArray; height goes in one
			// byte, so only its low eight bits are sent.
			data[4] = NumberUtils.intToByteArray(current_year)[3];
			data[5] = NumberUtils.intToByteArray(current_year)[2];
			data[6] = (byte) current_month;
			data[7] = (byte) current_day;
			data[8] = (byte) d_height;
			data[9] = NumberUtils.intToByteArray((int) d_weight)[3];
			data[10] = NumberUtils.intToByteArray((int) d_weight)[2];

		
			Log.d(TAG, NumberUtils.binaryToHexString(data));
		} catch (Exception e) {
		}
		return data;
	}
	
	/**
	 * Fixed frame sent as order 4; its acknowledgement carries 0x21 at byte 3.
	 */
	private byte[] CleanReminds() {
		return new byte[] { 0x6E, 0x01, 0x21, 0x01, (byte) 0x8F };
	}

	/**
	 * Dispatches one reply frame by its length and bytes; each recognised reply either starts a
	 * server request or sends the next orderType, which walks the device through the bind
	 * sequence.
	 */
	private void parseBytesArray(byte[] data) {
		if(data != null)
		{
			// Replies are handled only while a connect requested them and
			// SynBlueToothDataService.isInAutoSynMode is false.
			if( Needresponse && !SynBlueToothDataService.isInAutoSynMode)
			{
				// 24-byte frames with 0x04 at index 2 carry the serial number in bytes 3 to 22 as
				// US-ASCII; receiving it closes the connection, blocks reconnects and starts the
				// server check.
				if(data.length == 24 && data[0] == 0x6e && data[2] == 0x04 && data[data.length -1] == (byte)0x8f)//read sn
				{
					try {
						Sn = new String(Arrays.copyOfRange(data, 3, 23), "US-ASCII");
						Log.d(TAG,"SN :" + Sn);
						Toast.makeText(this, "D/N:"+Sn, Toast.LENGTH_SHORT).show();
						retValue = 1;
						CanContinueBind = false;
						Log.d(TAG,"SN get success ,now check bind....");
						NotReConnect = true;
						if(mBluetoothLeService != null)
							mBluetoothLeService.close();
						new Thread(CheckBindRunnable).start();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else if(data.length == 24 && data[0] == 0x6e && data[2] == 0x08 && data[data.length -1] == (byte)0x8f)//Hardware version
				{
					try {
						// A hardware version reply restarts the identity steps at order 0.
						hardWareVersion = new String(Arrays.copyOfRange(data, 3, 23), "US-ASCII");
						Log.d(TAG,"hardWareVersion :" + hardWareVersion);
						orderType = 0;
						sendOrderToDevice(orderType);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}							
				}
				else if((data.length == 7 && data[0] == 0x6e && data[2] == 0x09 && data[data.length -1] == (byte)0x8f) || 
				   (data.length == 8 && data[0] == 0x6e && data[2] == 0x09 && data[data.length -1] == (byte)0x8f))//fireware version
				{
					// A 7- or 8-byte reply with 0x09 at index 2 gives the firmware version in
					// bytes 3 and 4; it is stored and order 1 is sent next.
					firmWareMainVersion = data[3];
				    firmWareSubVersion = data[4];
					ConfigHelper.setSharePref(this,"setting",
						"CURRENT_VER_MAJOR_ITEM", (int)data[3]);					
					ConfigHelper.setSharePref(this,"setting",
						"CURRENT_VER_MINOR_ITEM", (int)data[4]);
					orderType = 1;					
					sendOrderToDevice(orderType);					
				}else if(data.length == 6 && data[4] == 0x35 && data[5] == 0x0)//支持多国语言
				{
					// A 6-byte reply with 0x35 at index 4 and 0 at index 5 matches the command
					// byte of order 19, after which order 1 is sent.
					orderType = 1;					
					sendOrderToDevice(orderType);
				}else if(data.length == 6 && data[0] == 0x6e && data[2] == 0x01 && data[3] == 0x55 && data[5] == (byte)0x8f){ //唯一id
					// A zero status byte means the user id was accepted; any other value clears
					// every queued message and posts BINDTIMEOUT with the current token, ending
					// the bind through that branch.
					if(data[4] == 0x00){
						Log.d(TAG,"setUid Succeed!");
						orderType = 1;					
						sendOrderToDevice(orderType);
					}else{
						Log.d(TAG,"setUid timeOut!");
						mHandler.removeCallbacksAndMessages(null);
						mHandler.sendMessage(mHandler.obtainMessage(BINDTIMEOUT, randomCode, 0));
					}
				}
				else if(data.length == 6 && data[0] == 0x6e && data[2] == 0x01)//确定码
				{
					// Generic 6-byte acknowledgements: byte 4 is 0 on success, and byte 3 equals
					// byte 2 of the acknowledged frame where that frame is built here (0x12, 0x15,
					// 0x21, 0xB4, 0x36, 0x43). Other status values match no branch and are
					// ignored.
					if(retValue == 100)
					{			
						 if(!reconnectFlag)
						    orderType = 1;
						 retValue = 1;
							sendOrderToDevice(orderType);						
					}else if(data[4] == 0x00 && data[3] == 0x15)//同步时间成功
					{
						// The time acknowledgement advances only after order 3; otherwise the
						// current order is sent again.
						if(orderType == 3)
						{
							orderType = 4;		
							sendOrderToDevice(orderType);						
						}
						else					
							sendOrderToDevice(orderType);
					}
					else if(data[4] == 0x00 && data[3] == 0x12)//同步个人数据设置成功
					{
						// Personal data accepted: a loading dialog stays up for the rest of the
						// settings chain.
						if(mProgressDialog == null)
							mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading),
									true, true);
						else
							mProgressDialog.show();
						mProgressDialog.setCanceledOnTouchOutside(false);
						orderType = 3;
						sendOrderToDevice(orderType);
					}else if(data[4] == 0x00 && data[3] == (byte)0xB0)//清除关联样式成功
					{
						orderType = 1;
						sendOrderToDevice(orderType);
					}else if(data[4] == 0x00 && data[3] == (byte)0x21)//清除提醒成功
					{
						orderType = 5;
						sendOrderToDevice(orderType);
					}else if(data[4] == 0x00 && data[3] == (byte)0x34)//unit保存成功
					{
						Log.d(TAG,"unit set successful");
						orderType = 6;
						sendOrderToDevice(orderType);
					}else if(data[4] == 0x00 && data[3] == (byte)0x0D)//step goal set successful
					{
						Log.d(TAG,"step goal set successful");
						orderType = 7;
						sendOrderToDevice(orderType);
					}else if(data[4] == 0x00 && data[3] == (byte)0xA2)//distance calories set successful
					{
						// Calories and distance goals share one acknowledgement code, so orderType
						// tells them apart: after 7 comes 8, after 8 comes 9.
						if(orderType == 7)
						{
							Log.d(TAG,"cal goal set successful");
							orderType = 8;
							sendOrderToDevice(orderType);	
						}
						else {
							Log.d(TAG,"Dis Goal set Successful");
							  orderType = 9;
							sendOrderToDevice(orderType);	
						}
					}else if(data[4] == 0x00 && data[3] == (byte)0xB4)//Notification set successful
					{
						Log.d(TAG,"Notification  set Successful");
						// The notification upload runs alongside the language command; its success
						// later triggers BindRunnable through SynNotiSW_OK.
						new Thread(SetNotiSwRunnable).start();
						orderType=19;
						sendOrderToDevice(orderType);
					}
					else if(data[4] == 0x00 && data[3] == (byte)0x36)//AutoSleep set successful
					{
						Log.d(TAG,"AutoSleepTime set Successful");
						Log.d(TAG,"now Proc ServerReg..");					
						orderType = 17;
						sendOrderToDevice(orderType);
					}else if(data[4] == 0x00 && data[3] == (byte)0x43)//AntiActivity set successful
					{
						Log.d(TAG,"set AntiActivity Sucessful!");
						Thread bindThread = new Thread(BindRunnable);
						// The bind request also starts here, as in the SynNotiSW_OK path.
						orderType++;
						bindThread.start();
					}
				} 
			}  else 
				Log.d(TAG,"not needResponese");
			
		}				
		
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// Looks up the views, hides the title for one configured customer value, sizes the tip
		// text and wires the four device rows to deviceRowClickListener.
		TextView title = (TextView) findViewById(R.id.title);
		btn_left = (ImageButton)findViewById(R.id.btn_left);
		title.setText(R.string.title_name);
		IsFindDevice = false;
		btn_next = (Button) findViewById(R.id.btn_next);
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(this, R.raw.server);
		String customer = pu.getPropsObj().getProperty("server.customer", "");
		
		if("hengbao".equals(customer)) {
			title.setText("");
		}
		layout_devlist = (FrameLayout)findViewById(R.id.layout_devlist);
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		int fontSize = mUiHelper.getFontSizeByPic(34,1280);
		tv_tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		tv_result = (TextView)findViewById(R.id.tv_result);
		img_result = (ImageView)findViewById(R.id.imgResult);
		imageview_pedometer = (ImageView)findViewById(R.id.imageview_pedometer);
		tv_dev1 = (TextView)findViewById(R.id.tv_devlist_1);
		tv_dev2 = (TextView)findViewById(R.id.tv_devlist_2);
		tv_dev3 = (TextView)findViewById(R.id.tv_devlist_3);
		tv_dev4 = (TextView)findViewById(R.id.tv_devlist_4);
		
		
		Set_DisplayStatus(0);//default
		tv_dev1.setOnClickListener(deviceRowClickListener);
		tv_dev2.setOnClickListener(deviceRowClickListener);
		tv_dev3.setOnClickListener(deviceRowClickListener);
		tv_dev4.setOnClickListener(deviceRowClickListener);
	}
	
	private void clean_selectState(){
		tv_dev1.setCompoundDrawables(null, null,null,  null);
		tv_dev2.setCompoundDrawables(null, null,null,  null);
		tv_dev3.setCompoundDrawables(null, null,null,  null);
		tv_dev4.setCompoundDrawables(null, null,null,  null);
	}
	/**
	 * Switches the screen between 0 device list, 1 success, 2 failure, and 4 list with the other
	 * pedometer image; any other value changes only mIsBindSuccess.
	 */
	private void Set_DisplayStatus(int status){
		// Cleared first so that only the success layout leaves the back key disabled.
		mIsBindSuccess = false;// force false
		switch(status)
		{
		    // Showing the list also empties deviceList and the row texts.
		    case 0:btn_next.setText(R.string.rescannle);
					tv_result.setVisibility(View.GONE);
					img_result.setVisibility(View.GONE);
					imageview_pedometer.setImageResource(R.drawable.bind_select_image2);
					imageview_pedometer.setVisibility(View.VISIBLE);
					layout_devlist.setVisibility(View.VISIBLE);
					btn_next.setVisibility(View.VISIBLE);
					cleanDeviceList();
		    break;
		    case 1:
					mIsBindSuccess = true;
					btn_next.setText(R.string.completed);
					tv_tip.setVisibility(View.VISIBLE);
					tv_result.setVisibility(View.GONE);
					tv_tip.setText(R.string.SuccessfulSetUp);
					imageview_pedometer.setImageResource(R.drawable.bind_select_success);
					img_result.setImageResource(R.drawable.pair_ok);
					img_result.setVisibility(View.VISIBLE);
					layout_devlist.setVisibility(View.GONE);
					btn_next.setVisibility(View.VISIBLE);
					btn_left.setVisibility(View.INVISIBLE);
		    break;
		    case 2:
					btn_next.setText(R.string.again);
					tv_tip.setVisibility(View.VISIBLE);
					tv_result.setVisibility(View.VISIBLE);
					tv_tip.setText(R.string.SetUpFailed);
					tv_result.setText(R.string.make_sure_zefit);
					imageview_pedometer.setImageResource(R.drawable.bind_select_image2);
					img_result.setImageResource(R.drawable.pair_error);
					img_result.setVisibility(View.VISIBLE);
					layout_devlist.setVisibility(View.GONE);
					btn_next.setVisibility(View.VISIBLE);
		    break;
		    case 4:
					btn_next.setText(R.string.again);
					tv_result.setVisibility(View.GONE);
					img_result.setVisibility(View.GONE);
					imageview_pedometer.setImageResource(R.drawable.bind_select_image);
					imageview_pedometer.setVisibility(View.VISIBLE);
					layout_devlist.setVisibility(View.VISIBLE);
					btn_next.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Routes the back key through btn_return_clicked and always consumes it, so the key never
	 * finishes the activity directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			btn_return_clicked(null);
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Does nothing after a successful bind. While scanning, it stops the scan and resets the list;
	 * otherwise it leaves for TurnOnZefit, or for SetUpDeviceActivity when a pedometer is already
	 * bound.
	 */
	public void btn_return_clicked(View view) {
		if(!mIsBindSuccess) {
			if (mScanning) {
				scanLeDevice(false);
				closeProgressDiag();
				Set_DisplayStatus(0);
				if( mBluetoothLeService != null ){
					Log.d(TAG,"return click, .Disconnect bluetooth connection...");
					Needresponse = false;
					isNeedConnect = false;
				}
			} else {
				Intent mIntent;
				if(!PublicData.BindingPedometer) 
					mIntent = new Intent(this, TurnOnZefit.class);
				else
					mIntent = new Intent(this, SetUpDeviceActivity.class);
				startActivity(mIntent);
				finish();
			}
		}
	}

	public void btn_searching_clicked(View view) {
	}
	
	private void listBleDev(Context context){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
        for (BluetoothDevice device : devices){
          }
	}
	/**
	 * Keeps mBluetoothHeadset in step with the headset profile proxy connecting and disconnecting.
	 */
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
        
    };
    private BluetoothHeadset mBluetoothHeadset;
	/**
	 * 搜索蓝牙设备
	 */
	private void scanLeDevice(final boolean enable) {
		// Starting a scan resets all per-bind state, first lists devices the service already
		// knows, then arms a ten-second SCANLISTTIMEOUT and starts an LE scan whose results arrive
		// in mLeScanCallback.
		if (enable) {
			curBindStep = 1;
			cleanDeviceList();
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			// A device the service is already connected to takes the first row.
			if(BluetoothLeService.isConnected && BluetoothLeService.bluetoothdevice != null){
				deviceList.add(BluetoothLeService.bluetoothdevice);					
				tv_dev1.setText(BluetoothLeService.bluetoothdevice.getName());
			}
			// A bonded device is listed only if its name is longer than eight characters, starts
			// with the four-letter prefix in any case, is not listed yet, and is the device the
			// service is currently connected to.
			if(pairedDevices != null) {
				for(BluetoothDevice bledev : pairedDevices)				
				if (bledev.getName() != null && bledev.getName().length() > 8 && (("L28T".toUpperCase().equals((bledev.getName())
								.toUpperCase().subSequence(0, 4)))) && !(deviceList.contains(bledev))) {
					Log.d(TAG,"get addr:" + bledev.getAddress() + " 2 addr:" + BluetoothLeService.mDeviceAddress);
					if(BluetoothLeService.isConnected && bledev.getAddress().equals(BluetoothLeService.mDeviceAddress)){
						deviceList.add(bledev);
						switch(deviceList.size()){
							case 0:
								tv_dev1.setText("");
								tv_dev2.setText("");
								tv_dev3.setText("");
								tv_dev4.setText("");
							break;
							case 1:
								tv_dev1.setText(bledev.getName());
							break;
							case 2:
							    tv_dev2.setText(bledev.getName());
							break;
							case 3:
								tv_dev3.setText(bledev.getName());
							break;
							case 4:
							    tv_dev4.setText(bledev.getName());
							break;
						}
					}
				}
			}
		    // A new token invalidates every timeout posted by earlier scans or taps.
		    randomCode = rand.nextInt(20000);
			AlreadyReturn = false;
			isNeedConnect = false;
			reconnectFlag = false;
			reconnectCount = 0;
			orderType = 0;
			NotReConnect = false;
			Needresponse = false;
			Message msg = Message.obtain();
			msg.arg1=randomCode;
			msg.what=SCANLISTTIMEOUT;
			mHandler.sendMessageDelayed(msg, SCAN_DEVLIST_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	private void cleanDeviceList()
	{
		deviceList.clear();
		tv_dev1.setText("");
		tv_dev2.setText("");
		tv_dev3.setText("");
		tv_dev4.setText("");
	}

	
	/**
	 * Each result is handled inside runOnUiThread because it touches deviceList and the row views.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@SuppressLint("NewApi")
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.i(TAG, "device.getUuids="+device.getUuids());
					Logger.i(TAG, "device.getdevice="+device.getName());
			
					// Same name filter as for bonded devices; a device already in the list is not
					// added twice, and the new list size picks the row that shows it.
					if (device.getName() != null && device.getName().length() > 8 && (("L28T".toUpperCase().equals((device.getName())
									.toUpperCase().subSequence(0, 4)))) ) {						
						Logger.d(TAG, ">>>>>>>>>>>>3333");
						if(!deviceList.contains(device)){
							Log.d(TAG, "find a dev: "+device.getAddress());
							deviceList.add(device);
							switch(deviceList.size()){
							case 0:
								tv_dev1.setText("");
								tv_dev2.setText("");
								tv_dev3.setText("");
								tv_dev4.setText("");
							break;
							case 1:
								tv_dev1.setText(device.getName());
							break;
							case 2:
							    tv_dev2.setText(device.getName());
							break;
							case 3:
								tv_dev3.setText(device.getName());
							break;
							case 4:
							    tv_dev4.setText(device.getName());
							break;
							}
						}
						Log.d(TAG, "find a device:"+mDeviceAddress);
					}
				}
			});
		}
	};

	//查看是否已经绑定了
		Runnable CheckBindRunnable = new Runnable() {
			// Asks the server on a worker thread whether watch Sn is already bound, then posts the
			// outcome: 0 means already bound, 7789 means binding may go on, and error codes reach
			// the handler's network-error branch.
			public void run() {
						
				Log.d(TAG,"---BindRunnable---");
				PropertiesUtil pu = new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				String url = pu.getPropsObj().getProperty("server.bind.check","127.0.0.1");
				Log.d(TAG,"请求地址："+url);
				String method = "post";
	
				String params = "watchId="+Sn;
				int respondStatus = mHttpUtil.httpReq(method, url, params);
				String respondBody = mHttpUtil.httpResponseResult;
				
				HttpResDataService service = new HttpResDataService(getApplicationContext());
				int i = service.commonParse(respondStatus, respondBody, "18");
				Log.i(TAG, "------------->>>:" + i);
				switch (i) {
				case -1:
					mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
					break;				
				case -4:
					mHandler.obtainMessage(-4, "IOException!").sendToTarget();
					break;
				case -2:
					mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
					break;																	
				case -3:
					mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
					break;
				case 2:
					mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
					break;
				case 3:
					mHandler.obtainMessage(3, "JSONException!").sendToTarget();
					break;
				case 0:
					 String  msg = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "OTHER_BINDEMAIL_ITEM", 1);	 
		   			  Log.e(TAG, "msg=>>"+msg);	   				
		   			  mHandler.obtainMessage(Alreadybinding_FAIL,msg).sendToTarget();					
					break;
				case 7789:
					mHandler.obtainMessage(ContinueBinding,"ContinueBind!").sendToTarget();
					break;
				default:
					mHandler.obtainMessage(-4, "IOException!").sendToTarget();
					break;
				}
			}
		};
		
		//上传固件版本
		Runnable UploadFwVerRunnable = new Runnable() {
			// Uploads the device firmware version as main.sub, with sub padded to two digits, so 1
			// and 5 give "1.05"; success is only logged, while failures show the error dialog.
			public void run() {
						
				Log.d(TAG,"---UploadFwVerRunnable---");
				PropertiesUtil pu = new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				String url = pu.getPropsObj().getProperty("server.uploadFwVer","127.0.0.1");
				Log.d(TAG,"请求地址："+url);
				String method = "post";
	
				String params = "watchId="+Sn+"&firmwareVersion="+String.valueOf(firmWareMainVersion)+"."+String.format("%02d", firmWareSubVersion);
				Log.d(TAG, "upload firmWare Ver params: "+params);
				int respondStatus = mHttpUtil.httpReq(method, url, params);
				String respondBody = mHttpUtil.httpResponseResult;
				
				HttpResDataService service = new HttpResDataService(getApplicationContext());
				int i = service.commonParse(respondStatus, respondBody, "100");
				Log.i(TAG, "------------->>>:" + i);
				switch (i) {
				case -1:
					mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
					break;				
				case -4:
					mHandler.obtainMessage(-4, "IOException!").sendToTarget();
					break;
				case -2:
					mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
					break;																	
				case -3:
					mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
					break;
				case 2:
					mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
					break;
				case 3:
					mHandler.obtainMessage(3, "JSONException!").sendToTarget();
					break;
				case 0:
					Log.e(TAG, "upload FirmWare Version Sucessful!");
					
					break;
				default:
					mHandler.obtainMessage(-4, "IOException!").sendToTarget();
					break;
				}
			}
		};
		//检测服务器端新固件信息
		Runnable CheckNewFirmWare = new Runnable() {
			// Fetches the server's firmware info with GET, stores its version string in
			// serverFWVer (empty if the reply is not usable) and then always posts
			// ContinueBinding.
			public void run() {
						
				Log.d(TAG,"---CheckNewFireWare---");
				PropertiesUtil pu = new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				String url = pu.getPropsObj().getProperty("server.fireware.check","http://app.server.example/common/api/get_firmware_info");
				Log.d(TAG,"请求地址："+url);
				mHttpUtil.httpGetReq(url);
				String respondBody = mHttpUtil.httpResponseResult;
				serverFWVer = parseServerNewFW(respondBody);
				mHandler.obtainMessage(ContinueBinding,"ContinueBind!").sendToTarget();	
			}
		};
		//执行做关联的操作
		Runnable BindRunnable = new Runnable() {
			// Registers the binding of watch Sn to the current user, dated today as yyyy-MM-dd; 0
			// leads to BindingSuccess, 7782 to the already-bound dialog, 7795 to the same-type
			// refusal, and anything else to the error dialog.
			public void run() {
						
				Log.d(TAG,"---BindRunnable---");
				PropertiesUtil pu = new PropertiesUtil();
				pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
				Properties props = pu.getPropsObj();
			    String url = props.getProperty("server.bind.bind",
							"http://app.server.example/sport/api/device_bind");
				Log.d(TAG,"请求地址："+url);
				String method = "post";
	
				String uid = (String) ConfigHelper.getCommonSharePref(DeviceSearchingActivity.this,"setting","CURRENT_USERID_ITEM",1);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Calendar cal = Calendar.getInstance();
				String watchTime = sdf.format(cal.getTime());
				String params = "userId="+uid+"&watchId="+Sn+"&watchType=L28T&isDefault=1&watchTime="+watchTime;
				int respondStatus = mHttpUtil.httpReq(method, url, params);
				String respondBody = mHttpUtil.httpResponseResult;
				
				HttpResDataService service = new HttpResDataService(getApplicationContext());
				int i = service.commonParse(respondStatus, respondBody, "4");
				Log.i(TAG, "------------->>>:" + i);
				switch (i) {
				case -1:
					mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
					break;				
				case -4:
					mHandler.obtainMessage(-4, "IOException!").sendToTarget();
					break;
				case -2:
					mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
					break;																	
				case -3:
					mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
					break;
				case 2:
					mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
					break;
				case 3:
					mHandler.obtainMessage(3, "JSONException!").sendToTarget();
					break;
				case 0:
					mHandler.obtainMessage(BindingSuccess,"BingOK!").sendToTarget();
					break;
				case 7782:
					String  msg = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "OTHER_BINDEMAIL_ITEM", 1);	 
	   			    Log.e(TAG, "msg=>>"+msg);	
					mHandler.obtainMessage(Alreadybinding_FAIL,msg).sendToTarget();
					break;
				case 7795:
					mHandler.obtainMessage(SameTypeBinding_FAIL,"").sendToTarget();
					break;	
				default:
					mHandler.obtainMessage(-4, "IOException!").sendToTarget();
					break;
				}
			}
		};


	/**
	 * Does nothing while a scan runs. Before a bind it checks the network and Bluetooth, then
	 * shows the scanning dialog and scans after one second; after a successful bind it opens
	 * MainActivity and finishes.
	 */
	public void btn_next_clicked(View view) {
		if (!mScanning) {
			if (!IsFindDevice) {
				tv_tip.setVisibility(View.GONE);
				if(!mHttpUtil.isNetworkConnected())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.os_hint_title);
					builder.setMessage(R.string.NetWorkError);
					builder.setPositiveButton(getString(android.R.string.ok),null);
					builder.show();
					return;
				}
				BluetoothManager bluetoothManager =
		                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		        // With no adapter, only a toast is shown; an adapter that is off is handed to the
		        // system enable request. The scan is not started in either case.
		        if (mBluetoothAdapter == null) {
		            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		        }else{
		        	
			        if (!mBluetoothAdapter.isEnabled()) {
			            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			        }else{
			        
					mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Scanning),
							true, true);
					mProgressDialog.setCanceledOnTouchOutside(false);				
					// Any key on the scanning dialog stops the scan; returning false lets the
					// dialog still handle the key, so back also dismisses it.
					mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							scanLeDevice(false);
							return false;
						}
					});
					Set_DisplayStatus(0);
					DisMissH1 = false;				
					clean_selectState();
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if( mBluetoothLeService != null )
								 Log.d(TAG, "before scan dev , disconnect...");
                            scanLeDevice(true);
						}
					}, 1*1000);
			        }
		        }
		    }
			else
			{
				// The empty dateType extra is passed for MainActivity to read.
				Intent mIntent = new Intent(this,MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dateType", "");
				mIntent.putExtras(bundle);
				startActivity(mIntent);
				finish();
			}
		}
	}// end btn_next_clicked

	
	/**
	 * Does nothing when no dialog has been created yet.
	 */
	private  void closeProgressDiag() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		
	}// end closeProgressDiag

	
	@Override
	protected void onResume() {
		super.onResume();
		
        // The service and the receiver are bound on resume unless a pause without a stop left them
        // bound, to match the unbind in onStop.
        if(!mIsBind)
        	bindLeService();
        // Later resumes close any dialog and mark the attempt as ended, so pending timeouts are
        // ignored.
        if(isFirstCreate)
        {			
        	isFirstCreate = false;        	
        	btn_next_clicked(null);
        }else{
        	closeProgressDiag();
        	AlreadyReturn = true;
        }
	}
	
	/**
	 * Returns data.version only when the reply contains the result, message and data keys and
	 * result is "0"; any other reply or a JSON error gives an empty string.
	 */
	private String parseServerNewFW(String rst) {
		String server_newver = "";
		try {
			JSONObject jsonObj;
			if (rst.indexOf("\"result\"") != -1
					&& rst.indexOf("\"message\"") != -1
					&& rst.indexOf("\"data\"") != -1) {
				jsonObj = new JSONObject(rst);
				String result = jsonObj.getString("result");
				if ("0".equals(result)) {
					JSONObject dataObj = jsonObj.getJSONObject("data");
					server_newver = dataObj.getString("version");
					Log.d("TAG", "Check Server FW ver :" + server_newver);
					return server_newver;
				}
			} 
		} catch (JSONException e) {
		}
		return server_newver;
	}
	
}
