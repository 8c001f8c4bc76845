/*
 * Forwards phone events to a paired band over Bluetooth LE: incoming and missed calls, unread SMS
 * (count, then sender and body in chunks) and per-category counts from new-notification
 * broadcasts. Each trigger records a command index with setSendIndex and then either calls
 * sendOrderToDevice at once, when BluetoothLeService.isConnected, or asks the bound
 * BluetoothLeService to connect and sends once the receiver sees ACTION_GATT_SERVICES_DISCOVERED
 * with isNeedConnect set. Band replies arrive as ACTION_DATA_AVAILABLE and go to parseBytesArray,
 * which moves the SMS name and content chunk sequence forward one frame per acknowledgement. A
 * one-second timer clears a pending index after 8 s of inactivity and restarts
 * SynBlueToothDataService about every minute. Counters and call-state bookkeeping are static
 * fields shared by the receiver, the SMS observer, the call listener and the timer thread.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.selnorex.pedometer.Contact.ContactUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyPushMsgService extends Service{

	private final static String TAG = "MyPushMsgService";
	private static final int AUTOSYN_INTERVAL = 300;
	/**
	 * Runs the one-second housekeeping task created in onCreate; onDestroy cancels it and clears
	 * the field.
	 */
	private Timer timer1;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means components can start this service but cannot bind to it.
		return null;
	}
	
	/**命令*/
	private final static int NO_RESPOND = -3;
	 
	private static int misCallnum = 0;     //未接来电数量
	/**
	 * Baseline that SmsMmsContentObserver compares each new unread count against; only a rise
	 * above it triggers an SMS push.
	 */
	private static int unReadsmsNum = 0;     //新短信数量
	private static  int subversion = 0;
	/**
	 * Holds the case label of sendOrderToDevice to run next. NO_RESPOND (-3) matches no case, so a
	 * send with it hits default and returns. The timer resets it to NO_RESPOND 8 s after the last
	 * setSendIndex.
	 */
	private static int sendOrderIndex = NO_RESPOND;			//当前要发送的命令索引
	
	/**
	 * Category totals rebuilt by refreshMsgCount from the per-app counters below;
	 * sendOrderToDevice cases 9, 10 and 11 read them.
	 */
	private static int mailMsgCount = 0;
	private static int calMsgCount = 0;
	private static int socMsgCount = 0;
	/**
	 * Gates every Toast this service shows.
	 */
	private static boolean showDebugToast = false;

	/**
	 * Per-app counters: a new-notification broadcast increments one, a delete broadcast resets it
	 * to 0.
	 */
	private static int gmailCount = 0;
	private static int outlookcount = 0;
	private static int qqmailCount = 0;
	private static int androidCalCount = 0;
	private static int gCalCount = 0;
	private static int qqLiteCount = 0;
	private static int qqCount = 0;
	private static int facebCount = 0;
	private static int twitterCount = 0;
	private static int lineCount = 0;
	private static int whatAppCount = 0;
	private static int weixiCount = 0;
	private static int skype1Count = 0;
	private static int skype2Count = 0;
	private static int instCount = 0;
	/**
	 * Time of the last sync-service restart check; the timer compares it against a 60 s gap.
	 */
	private static long lastSyncCheckTimeStamp = 0;
	/**
	 * Call state seen on the previous accepted callback; a move from RINGING to IDLE counts as a
	 * missed call.
	 */
	private static int lastetState = 0;
	/**
	 * Time of the last accepted call-state callback, used to drop callbacks arriving within 500 ms
	 * of it.
	 */
	private static long lastCallstateTimeStamp = 0;
	
	private TelephonyManager tm;
	
	/** 来电监听 */
	private MyCallListener customPhoneListener;
	
	/** 蓝牙服务实例*/
	private BluetoothLeService mBluetoothLeService;

	/**
	 * Filled on RINGING and read by sendOrderToDevice case 0 to build the incoming-call frame.
	 */
	private String gLastCallNo = "";
	private String gLastName = "";
    
	/**短信监听*/
	private final ContentObserver mSmsMmsObserver = new SmsMmsContentObserver();
	/**
	 * Posts the delayed missed-call send; bound to the looper of the thread that constructs the
	 * service.
	 */
	private Handler mhander = new Handler();
	
	private String mDeviceAddress="";
	private boolean isFirstEntry = true;
	/**
	 * Latest unread SMS fetched by the observer; cases 13 and 14 build their chunks from its name
	 * or number and content.
	 */
	private Msginfo curMsg = new Msginfo();
	private int sendOrderType = 0;
	/**
	 * The receiver ignores ACTION_DATA_AVAILABLE while this is false; every send trigger sets it
	 * true.
	 */
	private boolean Needresponse = true;
	/**
	 * These switches hold 1 or 0, loaded from preferences by getPhoneStatus.
	 */
	private int isEnablesms = 0;
	private int isEnableCall= 0;
	private int isEnableMiscall= 0;
	private int isEnableemail= 0;
	private int isEnableschedule= 0;
	private int isEnablesocial= 0;
	private boolean isNeedConnect = false;  //是否重新连接的标志
	/**
	 * Tracks the GATT connected and disconnected broadcasts; the send paths check
	 * BluetoothLeService.isConnected instead.
	 */
	private boolean mConnected=false;
	private int orderType=1;
	/**
	 * Timestamp written by setSendIndex; the timer drops sendOrderIndex back to NO_RESPOND once
	 * 8000 ms have passed since it.
	 */
	private long recentSetTime = 0 ;
	/** 服务连接*/
	// Code to manage Service lifecycle.
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder must be BluetoothLeService.LocalBinder. Until this runs,
			// mBluetoothLeService is null and sendOrderToDevice only logs an error.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Later sends log an error instead of writing until the service is bound again.
			mBluetoothLeService = null;
			Log.i(TAG, "Service DISCONNECT...");
		}
	};
	
	
	/**
	 * Must run before cases 9 to 11 are sent, because those cases read only the totals and never
	 * the per-app counters.
	 */
	private void refreshMsgCount(){
		mailMsgCount = gmailCount+outlookcount+qqmailCount;
		calMsgCount = androidCalCount+gCalCount;
		socMsgCount = qqLiteCount+qqCount+facebCount+twitterCount+lineCount+whatAppCount+weixiCount+skype1Count+skype2Count+instCount;
	}
	
	/**
	 * True only if every character is ASCII (\x00-\x7F), in the À-ſ Latin range or whitespace,
	 * with at least one character. For example "José" matches and a name with CJK characters does
	 * not, so case 0 sends the number instead. Null returns false.
	 */
	private boolean isAlphaNum(String content){
		if(content==null){
			return false;
		}
		String reg = "^[À-ſ\\x00-\\x7FA-Z0-9a-z\\s]+$";
		Pattern p = Pattern.compile(reg); 
        Matcher m = p.matcher(content); 
        return m.matches();
	}
	
	/**
	 * Reads the call, missed-call and SMS switches as Booleans from the "setting" preferences. If
	 * reading or casting throws, all three fall back to enabled (1).
	 */
	private void getPhoneStatus()
	{
		   try{
			   isEnableCall = (Boolean)ConfigHelper.getSharePref( this.getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY", 4)?1:0;
			   isEnableMiscall = (Boolean)ConfigHelper.getSharePref( this.getApplicationContext(), "setting", "NOTI_MISCALLSW_ITEM_KEY", 4)?1:0;
			   isEnablesms =(Boolean)ConfigHelper.getSharePref( this.getApplicationContext(), "setting", "NOTI_SMSSW_ITEM_KEY", 4)?1:0;
			   Log.d(TAG,"isEnableCall,isEnableMiscall:"+isEnableCall+","+isEnableMiscall);
		   }
		   catch(Exception ex){
			   isEnableMiscall = 1;
			    isEnablesms = 1;
			    isEnableCall = 1;
		   }
	}
	
	/**
	 * Only 6-byte replies starting 6e 01 01 are acted on; byte 3 picks the action and any other
	 * reply is ignored. 0xB6 and 0xB7 are the same command bytes getSMSName and getSmsData use to
	 * build the name and content chunks.
	 */
	private void parseBytesArray(byte[] data) {
		Log.w(TAG, "parseBytesArray! ------- " + NumberUtils.bytes2HexString(data));
		if (data.length == 6) {
			if (data[0] == 0x6e && data[1] == 0x01 && data[2] == 0x01) {
				if (data[3] == (byte) 0xB2 || data[3] == (byte) 0xB3) {
					// An acknowledgement while index 5 (the unread-SMS count) is pending starts
					// the sender-name chunks. Any other acknowledgement ends the reconnect cycle,
					// so later disconnects do not reconnect.
					if (5 == sendOrderIndex) {            // 手环确认短信通知后，开始发送短信姓名
						Log.d(TAG, "-----------1.开始发送短信姓名");
						setSendIndex(13);
						sendOrderToDevice(sendOrderIndex);
					}else{
						isNeedConnect = false ;
						connectTime = 0 ;
						Log.w(TAG, "reset!  isNeedConnect => "+isNeedConnect+"   connectTime => "+connectTime);
					}
				} else if (data[3] == (byte) 0xB6) {	
					// Each name-chunk acknowledgement moves to the next chunk; case 13 switches to
					// content once the index passes the end.
					setSendIndex(13);
					SMSNameCodeIndex++;
					sendOrderToDevice(sendOrderIndex);
				} else if (data[3] == (byte) 0xB7) {	
					// Same as above for content chunks; case 14 finishes and clears state after
					// the last one.
					setSendIndex(14);
					SMSDataCodeIndex++;
					sendOrderToDevice(sendOrderIndex);
				}
			}			
		}
	}

	private int getMajorVer() {
		// Reads an Integer preference (type 2); the cast fails if the stored value is not an
		// Integer.
		return (Integer) ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
	}
	
	/**
	 * Maximum reconnect attempts per send cycle in connectBLE.
	 */
	final public int CONMAX = 4;
	int connectTime = 0;
	/**
	 * Called on each disconnect broadcast. While a send is pending it retries up to CONMAX times
	 * with connect2 on the stored MAC, passing 20000. For example, with isNeedConnect true, four
	 * disconnects make attempts 1 to 4 and the fifth resets the flag and counter to false and 0.
	 * The counter also rises when there is no bound id and no connect is made.
	 */
	public void connectBLE(){
		if(isNeedConnect && connectTime < CONMAX){
			connectTime++;
			String Sn = (String) ConfigHelper.getSharePref(this.getApplicationContext(), "setting", "CURRENT_BIND_ID_ITEM", 1);
			if(Sn==null || "".equals(Sn)){
				return;
			}
			String devAddress = (String)ConfigHelper.getSharePref( this.getApplicationContext(), "setting", "MAC_KEY", 1);
			if(mBluetoothLeService != null){
				mBluetoothLeService.connect2(devAddress,20000);
			}
		}else{
			isNeedConnect = false;
			connectTime = 0 ;
		}
	} 
	/** 按命令索引向手环发送命令 */
	public void sendOrderToDevice(int orderType) {
		// Builds the frame for one command index and writes it through BluetoothLeService. Frames
		// built here start with 0x6e and end with 0x8f. Cases 13 and 14 send one chunk per call
		// and rely on parseBytesArray to call again.
		Log.d(TAG , "sendOrderToDevice !");
		// While a sport-data sync is running outside auto-sync mode, nothing is sent. The
		// receiver, the SMS observer and the call listener use the same guard.
		if(PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode){
			Log.w(TAG, "isSynningSportData !!!");
			return;
		}
		if(mBluetoothLeService!=null){
			byte[] orderBytes = null;
			int mNum = 0;
		switch(orderType){
		  case  0: //来电
			  // 56 bytes: three header bytes, up to 52 payload bytes at offsets 3 to 54, then 0x8f
			  // at index 55. Unused payload bytes stay 0.
			  orderBytes =new byte [56];
			  orderBytes[0] = 0x6e;
			  orderBytes[1] = 1;
			  orderBytes[2] = (byte)0xB2;
			  orderBytes[orderBytes.length-1]=(byte)0x8f;
			  // With no contact name, the number is copied unless it is the "00000000000"
			  // placeholder from the call listener, in which case the payload stays zero-filled.
			  if(gLastName.length() == 0){
				  //如果找不到姓名，仅仅发送号码
				  if(gLastCallNo.equals("00000000000")==false){
					  System.arraycopy(gLastCallNo.getBytes(), 0, orderBytes, 3, gLastCallNo.getBytes().length);
				  }
				  break;
			  }else{
				  byte[] tmp = null;
				  // getBytes uses the platform default charset, so a Latin letter outside ASCII
				  // can take more than one byte.
				  if(isAlphaNum(gLastName)){
					  tmp = gLastName.getBytes();
				  }else{
					  tmp =  gLastCallNo.getBytes();
				  }
				  // Payload is cut to 52 bytes (56-4) so it cannot overwrite the trailing 0x8f; a
				  // 60-byte name sends only its first 52 bytes.
				  if(tmp.length < 52){
					  System.arraycopy(tmp, 0,orderBytes, 3, tmp.length);
				  }else{
					  System.arraycopy(tmp,0,orderBytes, 3,  56-4);
				  }
			  }
			  break;
			 case 2:         //未接来电更新
				   // Count comes from ContactUtils and is capped at 100 so it fits the single
				   // count byte at index 5. Byte 4 marks the category: 0x02 here, 0x08 for SMS,
				   // 0x01 mail, 0x04 schedule, 0x20 social, as the case comments label them.
				   mNum =ContactUtils.UpdateUnAnsweredCalls(this.getApplicationContext());
				   Logger.writeLog(TAG, "未接来电== " + mNum);
					if(mNum > 100){
						mNum = 100;
					}
					orderBytes =new byte [] {0x6e,(byte)0x01,(byte)0xB3,(byte)0x01,(byte)0x02,(byte)mNum,(byte)0x8f};
					break;
			 case 5:    //更新短信 
				   mNum =ContactUtils.UpdateUnreadMmsSms(this.getApplicationContext());
					if(mNum > 100){
						mNum = 100;
					}
					orderBytes =new byte [] {0x6e,(byte)0x01,(byte)0xB3,(byte)0x01,(byte)0x08,(byte)mNum,(byte)0x8f};
					break;
			case 9:   //更新邮件
				  mNum =mailMsgCount;
				   // With a total of 0, orderBytes stays null and nothing is written.
				   if(mNum>0){
					   if(mNum > 100){
							mNum = 100;
						}
					   orderBytes =new byte [] {0x6e,(byte)0x01,(byte)0xB3,(byte)0x01,(byte)0x01,(byte)mNum,(byte)0x8f};
				   }
				   break;
			case 10:   //更新日程
				  mNum =calMsgCount;
				   if(mNum>0){
					     if(mNum > 100){
							mNum = 100;
						}
					   orderBytes =new byte [] {0x6e,(byte)0x01,(byte)0xB3,(byte)0x01,(byte)0x04,(byte)mNum,(byte)0x8f};
				   }
				   break;
			case 11:   //更新社交
				  mNum =socMsgCount;
				   if(mNum>0){
					     if(mNum > 100){
							mNum = 100;
						}
					   orderBytes =new byte [] {0x6e,(byte)0x01,(byte)0xB3,(byte)0x01,(byte)0x20,(byte)mNum,(byte)0x8f};
				   }
				   break;
			   case 12: //取消来电提示
				  // 7-byte frame with category 0x40; byte 5 is left 0.
				  orderBytes = new byte [7];
				  orderBytes[0] = 0x6e;
				  orderBytes[1] = 1;
				  orderBytes[2] = (byte)0xB3;
				  orderBytes[3] = 2;
				  orderBytes[4] = (byte)0x40;
				  orderBytes[orderBytes.length-1]=(byte)0x8f;
				  break;
			   case 13: //短信姓名
					// Chunks are built lazily from the message's name, or its number when the name
					// is null. When there are none, or all have been sent, the state is reset and
					// the method recurses straight into case 14. Example with 3 chunks: send chunk
					// 0, then after each 0xB6 acknowledgement chunks 1 and 2, and the next
					// acknowledgement (index 3) starts the content.
					if (SMSNameCode == null ) {  
						getSMSName(curMsg.name != null ? curMsg.name : curMsg.phoneNo);
					}
					if (SMSNameCode != null && SMSNameCodeIndex<SMSNameCode.length) {
						Log.d(TAG, "-----------2.继续发送短信姓名");
						isNeedConnect = true ;
						Needresponse = true;
						orderBytes = SMSNameCode[SMSNameCodeIndex];
					} else {  //发送完毕
						SMSNameCodeIndex = 0 ;
						SMSNameCode = null ;
						Log.d(TAG, "-----------3.开始发送短信内容");
						setSendIndex(14);
						sendOrderToDevice(sendOrderIndex);
						return;
					}
					break;
				case 14: //短信内容
					// After the last content chunk, the reconnect flag and counter are cleared as
					// well, so a later disconnect ends the cycle instead of retrying.
					if (SMSDataCode == null) {
						getSmsData(curMsg.content);
					}
					if (SMSDataCode != null && SMSDataCodeIndex < SMSDataCode.length) {
						Log.d(TAG, "-----------4.短信内容发送完毕");
						isNeedConnect = true ;
						Needresponse = true;
						orderBytes = SMSDataCode[SMSDataCodeIndex];
					} else { //发送完毕
						isNeedConnect = false ;
						connectTime = 0 ;
						SMSDataCodeIndex = 0 ;
						SMSDataCode = null ;
						return;
					}
					break;
			   default : return ;
		}
		// Null here only when cases 9 to 11 had a zero total.
		if(orderBytes!=null){
			mBluetoothLeService.sendDataToPedometer(orderBytes);		
			Logger.w(TAG,"要发送的命令是="+NumberUtils.bytes2HexString(orderBytes));
			}
		}else{
			Log.e(TAG , "mBluetoothLeService is null!");
		}
	}

	/**
	 * Frames from BluetoothLeService.getOrderFillWithBlank with command 0xb6 and 90; each element
	 * is sent as one frame, indexed by SMSNameCodeIndex.
	 */
	byte[][] SMSNameCode = null;
	int SMSNameCodeIndex = 0;
	/**
	 * A null or empty sender leaves SMSNameCode null, which case 13 treats as nothing left to
	 * send.
	 */
	private void getSMSName(String from) {
		if (from != null && !from.isEmpty()) {
			Log.d(TAG,  "getSMSName => " + from);
			SMSNameCode = BluetoothLeService.getOrderFillWithBlank(from, (byte) 0xb6, 90);
			SMSNameCodeIndex = 0;
		}
	}
			
	byte[][] SMSDataCode = null;
	int SMSDataCodeIndex = 0;
	/**
	 * Always replaces the chunk array and rewinds the index, so the body is resent from its first
	 * chunk.
	 */
	public void getSmsData(String smsText) {
		 Log.d(TAG,  "getSmsData(String =>"+smsText+")");
		SMSDataCode = BluetoothLeService.getOrderFillWithBlank(smsText, (byte) 0xb7, 120);
		SMSDataCodeIndex = 0;
	}

	
	/**
	 * BIND_AUTO_CREATE starts BluetoothLeService if needed. The receiver filter adds the two
	 * notification actions to the GATT actions; onDestroy unbinds and unregisters both.
	 */
	public void bindLeService() {
        Intent gattServiceIntent = new Intent(this.getApplicationContext(), BluetoothLeService.class);
       bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
       IntentFilter filter = BluetoothLeService.makeGattUpdateIntentFilter() ;
       filter.addAction("com.selnorex.new_notification_l28t");
       filter.addAction("com.selnorex.del_notification_l28t");
       this.registerReceiver(mGattUpdateReceiver,filter);  
	}
	
	/**
	 * Runs when a call is answered or ends and queues case 12 (0x40 frame) if call push is on. Any
	 * exception thrown inside the try is logged and swallowed.
	 */
	private void hideCallingICON(){
		try{
			boolean is_callpush = (Boolean)ConfigHelper.getSharePref(this.getApplicationContext(), "setting", "NOTI_CALLSW_ITEM_KEY", 4);
			if(!is_callpush){
				Log.d(TAG, "call notification disable");
				return ;
			}
			isNeedConnect = true ;
		     Needresponse = true ;
		     // This local shadows the mDeviceAddress field; the field is not updated here.
		     String mDeviceAddress = (String) ConfigHelper.getSharePref( this.getApplicationContext(), "setting", "MAC_KEY", 1);
			 BluetoothLeService.NeedSynTime = false ;
			 setSendIndex(12);
			 if ( BluetoothLeService. isConnected ) {
				Log.d(TAG, "already connected ...");
				sendOrderToDevice(sendOrderIndex);
			 } else {
				Log.d(TAG, "need connected ...");
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}catch(Exception e){
			Log.e(TAG,e.toString());
		}
	}
	
	/**
	 * Queries the contacts phone-filter URI with the number appended and returns display_name from
	 * the first row. No row, a null name or any exception gives null, so callers' catch blocks
	 * never see an exception from here.
	 */
	private String getContactNameByNumber(Context context, String phoneNumber) throws Exception {
		try{
			String[] projection = { "display_name" };
			Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + phoneNumber);
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(uri, projection, null, null, null);
			String name = null;
			if (cursor != null && cursor.moveToFirst())
			{
				name = cursor.getString(0);
			    Log.i(TAG, name);
				
			    if (name != null){
					cursor.close();
					return name;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}catch(Exception e){
			 return null;
		}
		return null;
	}
	
	class UnAnsCall 
	{
		public String name = "";
		public String callNo = "";
		public int namePacketCount = 1;
		public int nameIndex = 1;
	}
		  
	/**
	 * Two uppercase hex digits per byte, for example {0x0A, (byte)0xFF} gives "0AFF". The & 0xFF
	 * stops sign extension, which would otherwise turn (byte)0xFF into "ffffffff". Null gives "".
	 */
	private String bytes2HexString(byte[] bytes) {
		String ret = "";
		if (bytes != null) {
			for (int i = 0; i < bytes.length; i++) {
				String hex = Integer.toHexString(bytes[i] & 0xFF);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}
				ret += hex.toUpperCase();
			}
		}
		return ret;
	}
	
	
	  @Override  
	  public void onCreate() {  
	    super.onCreate(); 
	    Log.d(TAG, "MyNotiPushService  Create.............");
	    // Backdates the check by (300-20)*1000 = 280000 ms, so the first timer tick about 1 s
	    // later already sees more than 60 s and restarts the sync service.
	    lastSyncCheckTimeStamp = System.currentTimeMillis()-(AUTOSYN_INTERVAL-20)*1000;
		getPhoneStatus();
		
	    // 内容观察者，观察短信数据库的变化
        registerObserver();
		// 蓝牙
	    this.bindLeService();
		//判断未读的数据
		unReadsmsNum =  ContactUtils.UpdateUnreadMmsSms(this.getApplicationContext());
		// The baseline read just above must be in place before the first SMS change, otherwise
		// every existing unread message would count as new.
		Log.e("","未读短信==="+unReadsmsNum);
		
		//来电处理
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The first IDLE report after listening starts is absorbed by isFirstEntry instead of
		// sending a cancel frame.
		customPhoneListener = new MyCallListener(this);
		tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		initReceiver();
		timer1 = new Timer();
		// Runs on the Timer thread every 1000 ms after a 1000 ms delay, separate from the
		// main-thread handlers that also touch the static state.
		TimerTask task = new TimerTask(){
			public void run(){
				// With no setSendIndex for 8 s, the pending index becomes NO_RESPOND. A late
				// acknowledgement then cannot start SMS name sending, and a GATT discovery sends
				// nothing.
				if(System.currentTimeMillis() - recentSetTime > 8000){
					sendOrderIndex = NO_RESPOND;
				}
				// Roughly once a minute, outside a sport sync, it restarts
				// SynBlueToothDataService, but only when always-on is enabled and a non-empty
				// bound id is stored. The 500 ms sleep blocks the Timer thread between the stop
				// and the start.
				if((Math.abs(System.currentTimeMillis()-lastSyncCheckTimeStamp)/1000) > 60 && !PublicData.isSynningSportData){
					lastSyncCheckTimeStamp = System.currentTimeMillis();
					boolean isAwaysOn = (Boolean)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "ALWAYS_ON_KEY", 4);
					String sn = (String)ConfigHelper.getSharePref( PublicData.appContext2, "setting", "CURRENT_BIND_ID_ITEM", 1);
					boolean isBinded = true;
					if(sn==null || "".equals(sn)){
						isBinded = false;
					}
					Log.d(TAG, "isBinded:"+isBinded);
					if(isAwaysOn&&isBinded){
						Log.d(TAG, "start new SynBlueData Service");
						Intent i = new Intent(getApplicationContext(),SynBlueToothDataService.class);				
						Log.d(TAG, "Stop  SynBlueData Service");
						stopService(i);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d(TAG, "Start  SynBlueData Service");
						startService(i);
					}else{
						Log.d(TAG, "isBinded:"+isBinded+"  isAwaysOn:"+isAwaysOn);
					}
				}
			}
		};
		timer1.schedule(task,1000,1000);
	  } 
	 
	  /**
	   * Every index change goes through here so the timer's 8 s timeout measures from the latest
	   * command.
	   */
	  private  void setSendIndex(int index){
		  recentSetTime = System.currentTimeMillis();
		  sendOrderIndex = index;
	  }
	  
	  @Override
	  public void onDestroy() {
		Log.d(TAG, "onDestroy()");
	    super.onDestroy();  
	    unbindService( mServiceConnection);
	    unregisterReceiver(mGattUpdateReceiver);
	    tm.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE) ;
	    if(timer1!=null){
			timer1.cancel();
			timer1 = null ;
	    }
	    unregisterObserver();
	    unReceiver();
	  }  
	private void unregisterObserver(){
	 		getContentResolver().unregisterContentObserver(mSmsMmsObserver);
	 	}

	 	private void registerObserver(){
	 		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, mSmsMmsObserver);
	 	}
	 	
	private void initReceiver(){
			
	}
	private void unReceiver(){
		
	}
	/**短信收件箱*/
	private final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	/**
	 * Its handleMessage does nothing; it only runs smsRunnable on the looper of the constructing
	 * thread.
	 */
	Handler smsHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
        };
    };
    long smsLastTime = 0;
    /**
     * Debounce window in ms; smsRunnable sends only when more than 1300 ms (1500-200) have passed
     * since smsLastTime.
     */
    long smsDelayTime = 1500;
    /**
     * Debounces bursts of SMS changes. Example: a change at T posts a run for T+1500, and another
     * at T+1000 moves smsLastTime and posts one for T+2500. The run at T+1500 sees 500 ms, so it
     * sets smsLastTime to T+1500, removes the T+2500 run and reposts for T+3000, which sees 1500
     * ms and sends.
     */
    Runnable smsRunnable = new Runnable() {
        public void run() {
            long curTime = System.currentTimeMillis();
            Log.d(TAG,"--------------curTime          "+curTime);
            if(curTime-smsLastTime>(smsDelayTime-200)){  //发送命令
                try {
                    Log.d(TAG,"--------------send!");
                	 sendOrderType = 2 ;  //短信
                	 // Index 5 sends the unread count first; the name and content chunks follow
                	 // only after the band acknowledges it (parseBytesArray).
                	 setSendIndex(5);
                	 if(mBluetoothLeService != null){				 
     					isNeedConnect = true ;
     				    Needresponse = true ;
     				    String mDeviceAddress = (String) ConfigHelper.getSharePref( getApplicationContext(), "setting", "MAC_KEY", 1);
     					BluetoothLeService.NeedSynTime = false ;
     				    if ( BluetoothLeService. isConnected ) {
     					Log.d(TAG, "already connected ...");
     					// Clearing the content chunks here makes case 14 rebuild them from the
     					// current curMsg.
     					SMSDataCodeIndex =0 ;
					     SMSDataCode = null ;
     					sendOrderToDevice(sendOrderIndex);
     				}else {
     					Log.d(TAG, "need connected ...");
     					BluetoothLeService.NeedSynTime = false;
     					mBluetoothLeService.connect(mDeviceAddress);
     				   }
                	 }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
            	 Log.d(TAG,"--------------didn't send!");
            	 smsLastTime = curTime;
            	 smsHandler.removeCallbacks(smsRunnable);
            	 smsHandler.postDelayed(smsRunnable,smsDelayTime);
            }
        };
    };
	/**
	 * The packet counts are set by getSmsFromPhone: 2 when the UTF byte length exceeds 57,
	 * otherwise 1. Chunk sending uses SMSNameCode and SMSDataCode instead.
	 */
	class Msginfo{
		public String name;
		public String phoneNo;
		public String content;
		public long recvTimeMs;
		public int nameindex=1;
		public int namePacketCount=1;
		public int contentindex=1;
		public int contentPacketCount=1;
	}
	/**
	 * Returns the newest unread received SMS (type 1, read 0) dated within the last 30 s, or null
	 * when the cursor is null, there is no row or any exception occurs. The cursor is closed in
	 * finally on every path.
	 */
	public Msginfo getSmsFromPhone() {
		Msginfo msg = null;
		Cursor cur = null ;
		try{
			msg =new Msginfo();
			ContentResolver mCr = getContentResolver();
			String[] projection = new String[] { "address", "person", "body", "date"};
			// Example: at now = 1000000 ms the filter becomes date > 970000, so messages older
			// than 30 s are ignored.
			String where = " type = 1 and read = 0 and  date >  "
					+(System.currentTimeMillis() - (30 * 1000));
			 cur = mCr.query(SMS_INBOX, projection, where, null, "date desc");

			if (null == cur) return null;
			if (cur.moveToNext()) {
				String number = cur.getString(cur.getColumnIndex("address"));
				// The lookup result overwrites this default, so name is null when no contact
				// matches.
				String name = "1";
				try{
				name = getContactNameByNumber(getApplicationContext(),number);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				String body = cur.getString(cur.getColumnIndex("body"));
				
				msg.name = name;
				msg.phoneNo = number;
				msg.content = body;
				msg.recvTimeMs = cur.getLong(cur.getColumnIndex("date"));
				
				msg.contentindex=1;
				msg.nameindex=1;
				if(name==null){
					msg.namePacketCount=1;
				}else{
					if(name.getBytes().length>57){
						msg.namePacketCount=2;
					}else{
						msg.namePacketCount=1;
					}
				}
				
				if(body==null){
					msg.contentPacketCount = 1;
				}else{
					if(body.getBytes().length>57){
						msg.contentPacketCount = 2;
					}else{
						msg.contentPacketCount = 1;
					}
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			try{
				if (cur != null) cur.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return msg;
	}
	
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	// Same sync guard as sendOrderToDevice; every broadcast, including connection changes,
        	// is ignored while a manual sync runs.
        	if(PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode){
    			return;
    		}
            final String action = intent.getAction();  
            Logger.i(TAG, "BroadcastReceiver.action="+action);
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {  
            	Log.d(TAG, "Connected......................");
            	 mConnected = true;  	
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {  
            	Log.d(TAG, "DisConnected......................");
            	mConnected = false;
            	 Log.w(TAG , "isNeedConnect ? "+isNeedConnect + "   connectTime ? "+connectTime);
            	 // A disconnect during a pending send triggers a bounded reconnect attempt.
            	 connectBLE();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {  
            	Log.d(TAG,"DISCOVERD......................");
            	Log.d(TAG, "<<==isNeedConnect:"+isNeedConnect);
            	// This is where a send queued by a connect() call actually goes out once services
            	// are discovered.
            	if(isNeedConnect){
            		sendOrderToDevice(sendOrderIndex);
            	}
            } 
            else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {  
            		 // Band data is only parsed while a command cycle expects replies.
            		 if(!Needresponse){
            			 Log.d(TAG, "--Not Need Response");
            			 return ;
            		 }
            		 byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
 					 Logger.writeLog(TAG,"获取到的数据2："+NumberUtils.bytes2HexString(data));
 					 parseBytesArray(data);
            } else if(intent.getAction().equals("com.selnorex.new_notification_l28t"))
 	       {
 		      // The first matching substring, checked top to bottom, picks the counter and index:
 		      // 9 mail, 10 schedule, 11 social. One branch compares without lowercasing, so its
 		      // substring must match case exactly.
 		      String pkg = intent.getStringExtra("event");
 		      if(pkg!=null){
 		    	 Log.d("new-test3","get event :"+pkg);
 		    	 if(pkg.toLowerCase().contains("com.google.android.gm")){
 		    	 	 gmailCount++;
					 setSendIndex(9);
 		    	 }else if(pkg.contains("com.outlook.Z7")){
 		    		outlookcount++;
					setSendIndex(9);
 		    	  }else if(pkg.toLowerCase().contains("com.tencent.androidqqmail")){
 		    		  qqmailCount++;
					 setSendIndex(9);
  		    	}else if(pkg.toLowerCase().contains("com.android.calendar") ||
 		    			 pkg.toLowerCase().contains("com.bbk.calendar") || 
 		    			pkg.toLowerCase().contains("com.htc.calendar")){
 		    		  androidCalCount++;
					setSendIndex(10);
 		    	  }else if(pkg.toLowerCase().contains("com.google.android.calendar")){
 		    		  gCalCount++;
					setSendIndex(10);
 		    	  }else if(pkg.toLowerCase().contains("com.tencent.qqlite")){
 		    		  qqLiteCount++;
					setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("com.tencent.mobileqq")){
 		    		  qqCount++;
					setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("com.facebook.katana") ||
 		    			  pkg.toLowerCase().contains("com.facebook.orca")){
 		    		  facebCount++;
					setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("com.twitter.android")){
 		    		  twitterCount++;
					 setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("com.whatsapp")){
 		    		  whatAppCount++;
					 setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("com.tencent.mm")){
 		    		  weixiCount++;
					 setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("jp.naver.line.android")){
 		    		  lineCount++;
					 setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("com.skype.android.verizon")){
 		    		  skype1Count++;
					setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("com.skype.polaris") ||
 		    			  pkg.toLowerCase().contains("com.skype.rover")){
 		    		  skype2Count++;
					setSendIndex(11);
 		    	  }else if(pkg.toLowerCase().contains("com.instagram.android")){
 		    		  instCount++;
					setSendIndex(11);
 		    	  }
 		    	  // Every index set above (9 to 11) passes >= -1. An unmatched package passes only
 		    	  // if an earlier index is still pending within 8 s, and fails at NO_RESPOND (-3).
 		    	  if(sendOrderIndex>=-1){
 		    			sendOrderType  = 3 ;
						refreshMsgCount();
						Log.d("new-test3","add noti:  :"+pkg+":sendindex :"+sendOrderIndex);
						boolean is_email_on =false;
						boolean is_soc_on = false;
						boolean is_cal_on = false; 
						// If a switch cannot be read, all three stay false and nothing is sent.
						try{
							 is_email_on = (Boolean)ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting","NOTI_EMAILSW_ITEM_KEY", 4);
							 is_soc_on = (Boolean)ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting","NOTI_SOCSW_ITEM_KEY", 4);
							 is_cal_on = (Boolean)ConfigHelper.getSharePref(MyPushMsgService.this.getApplicationContext(), "setting","NOTI_CALSW_ITEM_KEY", 4);
						}catch(Exception e){
						}
						// Example: a new mail notification with the email switch on sends case 9
						// with mailMsgCount capped at 100.
						if((sendOrderIndex==9&&is_email_on) || (sendOrderIndex==10&&is_cal_on) || (sendOrderIndex==11&&is_soc_on)){
							isNeedConnect = true ;
							Needresponse = true ;
							mDeviceAddress = (String) ConfigHelper.getSharePref( MyPushMsgService.this.getApplicationContext(), "setting", "MAC_KEY", 1);
							BluetoothLeService.NeedSynTime = false ;
							if ( BluetoothLeService. isConnected ) {
							Log.d(TAG, "already connected ...");
							sendOrderToDevice(sendOrderIndex);
							}else {
								Log.d(TAG, "need connected ...");
								mBluetoothLeService.connect(mDeviceAddress);
							}
						}
 		    		}
 		      }
 	       }else if(intent.getAction().equals("com.selnorex.del_notification_l28t")){
 	    	  // Removal resets the matching counter and sets the index, but only logs; no frame is
 	    	  // sent, so the band keeps its old count until the next send for that category.
 	    	  String pkg = intent.getStringExtra("event");
  		      if(pkg!=null){
  		    	 if(pkg.toLowerCase().contains("com.google.android.gm")){
  		    	 	 gmailCount = 0;
					 setSendIndex(9);
  		    	 }else if(pkg.contains("com.outlook.Z7")){
  		    		outlookcount = 0;
					setSendIndex(9);
  		    	  }else if(pkg.toLowerCase().contains("com.tencent.androidqqmail")){
  		    		  qqmailCount = 0;
					 setSendIndex(9);
   		    	}else if(pkg.toLowerCase().contains("com.android.calendar") ||
  		    			 pkg.toLowerCase().contains("com.bbk.calendar") || 
  		    			pkg.toLowerCase().contains("com.htc.calendar")){
  		    		  androidCalCount = 0;
					setSendIndex(10);
  		    	  }else if(pkg.toLowerCase().contains("com.google.android.calendar")){
  		    		  gCalCount = 0;
					setSendIndex(10);
  		    	  }else if(pkg.toLowerCase().contains("com.tencent.qqlite")){
  		    		  qqLiteCount = 0;
					setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("com.tencent.mobileqq")){
  		    		  qqCount = 0;
					setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("com.facebook.katana") ||
  		    			  pkg.toLowerCase().contains("com.facebook.orca")){
  		    		  facebCount = 0;
					setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("com.twitter.android")){
  		    		  twitterCount = 0;
					 setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("com.whatsapp")){
  		    		  whatAppCount = 0;
					 setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("com.tencent.mm")){
  		    		  weixiCount = 0;
					 setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("jp.naver.line.android")){
  		    		  lineCount = 0;
					 setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("com.skype.android.verizon")){
  		    		  skype1Count = 0;
					setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("com.skype.polaris") ||
  		    			  pkg.toLowerCase().contains("com.skype.rover")){
  		    		  skype2Count = 0;
					setSendIndex(11);
  		    	  }else if(pkg.toLowerCase().contains("com.instagram.android")){
  		    		  instCount = 0;
					setSendIndex(11);
  		    	  }
  		    	  if(sendOrderIndex>=-1){
				   Log.d("new-test3","add noti:  :"+pkg+":sendindex :"+sendOrderIndex);
					Log.d("new-test3","remove noti: "+pkg);
  		    		}
  		      }
  	       } 
        }  
    };  
	
 	/**
 	 * Runs onChange on the looper of the thread that created it. Each change rereads the switches,
 	 * and if SMS push is on compares the unread count with the baseline: a rise fetches the newest
 	 * message and schedules the debounced send, a drop only toasts.
 	 */
 	private class SmsMmsContentObserver extends ContentObserver {
 		
             public SmsMmsContentObserver() {
			super(new Handler());
		}
 			@Override
			public void onChange(boolean selfChange) {
 				if(PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode){
    				return;
    			}
 				
 				getPhoneStatus();
 				if(isEnablesms==0)
 				{
 					return;
 				}
 				int nNum=0;
 				nNum=ContactUtils.UpdateUnreadMmsSms(MyPushMsgService.this.getApplicationContext());
 				Log.d(TAG, "unreadnum:"+unReadsmsNum+"nNum:"+nNum);
 				if(nNum!=unReadsmsNum)
 				{
 					if(nNum>0&&nNum>unReadsmsNum)
 					{
 							// Replaces any earlier message, so the debounced send uses whichever
 							// was newest when the change arrived.
 							curMsg = getSmsFromPhone();
 					
	 						if(showDebugToast){
	 							Toast.makeText(getApplicationContext(), "  新短信数："+nNum+","+curMsg.content, Toast.LENGTH_LONG).show();
	 						}
	 						smsLastTime = System.currentTimeMillis();
	 						
	 						smsHandler.postDelayed(smsRunnable,smsDelayTime);
 					}else if(nNum<unReadsmsNum)
 					{
 						if(showDebugToast){
 							Toast.makeText(getApplicationContext(), "未读短信数："+nNum, Toast.LENGTH_SHORT).show();
 						}
 					}
 					Log.e(TAG,"------未读短信---"+nNum+","+unReadsmsNum);
 					// The baseline moves in both directions, so a later rise is measured from the
 					// reduced count.
 					unReadsmsNum=nNum;
 					super.onChange(selfChange);
 				}
 				
			}
 	}
 	
 	/**
 	 * Turns call-state changes into band commands: RINGING sends the caller (case 0), IDLE after
 	 * RINGING sends the missed-call count after 1 s (case 2), and OFFHOOK or a later IDLE sends
 	 * the cancel frame (case 12).
 	 */
 	class  MyCallListener extends PhoneStateListener{
 		
 		private String lastCallNo;
 		private Context context;
 		
 		public MyCallListener(Context context){
 			this.context = context;
 		}
 		
 		
 		@Override
 		public void onCallStateChanged(int state, String incomingNumber) {
 			
 			// 状态变化过快时忽略
 			if(Math.abs(System.currentTimeMillis()-lastCallstateTimeStamp)<500){
 				Log.d(TAG, "state change interval too fast, Skip...");
 				return;
 			}
 			lastCallstateTimeStamp = System.currentTimeMillis();
 			
 			
 			Logger.w(TAG, "<<==CallListener call state changed : "+incomingNumber);
 			if(PublicData.isSynningSportData && !SynBlueToothDataService.isInAutoSynMode){
    				return;
    			}
 			 getPhoneStatus();
 			 Logger.w(TAG, "<<==state:"+state+"  "+lastCallNo);
 			 // Ringing followed directly by idle, with no off-hook in between, is a missed call.
 			 if(lastetState==TelephonyManager.CALL_STATE_RINGING&&state==TelephonyManager.CALL_STATE_IDLE){
 				String name = "";
 				try {
					name = getContactNameByNumber(context,lastCallNo);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				 if(showDebugToast){
					 Toast.makeText(context, "："+"未接号码:"+lastCallNo+"   "+name, Toast.LENGTH_SHORT).show();
				 }
				 lastetState = state;
				 if(isEnableMiscall==1){
					 // The 1000 ms delay gives the call log time to record the missed call before
					 // ContactUtils counts it.
					 mhander.postDelayed( new Runnable(){
			        	  public void run(){
			        		  isNeedConnect = true ;
							    Needresponse = true ;
							    mDeviceAddress = (String) ConfigHelper.getSharePref( MyPushMsgService.this.getApplicationContext(), "setting", "MAC_KEY", 1);
								BluetoothLeService.NeedSynTime = false ;
							setSendIndex(2);
								if ( BluetoothLeService. isConnected ) {
								Log.d(TAG, "already connected ...");
								sendOrderToDevice(sendOrderIndex);
								}else {
									Log.d(TAG, "need connected ...");
									mBluetoothLeService.connect(mDeviceAddress);
								}
			        	  }
					 }, 1000);
				 }
 			 }
 			 lastetState = state;
 			 switch(state){
 			 case TelephonyManager.CALL_STATE_IDLE:
 				 if(isFirstEntry){
 					isFirstEntry =false;
 				 }else{
 				 	 hideCallingICON();
 				 }
 				 Log.d(TAG, "call notification     IDLE");
 				 break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				 Log.d(TAG, "call notification    OOFHOK");
				 hideCallingICON();
				 Log.d(TAG, "<<==OFFHOOK");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				try{
						    // A number that is null, 2 characters or shorter, or not all digits
						    // becomes the "00000000000" placeholder below, which case 0 leaves out
						    // of the frame.
						    lastCallNo = incomingNumber;
							} catch (Exception e) {
								lastCallNo = "00000000000";
							}
							String name = "";
							try {
								name = getContactNameByNumber(context,
										lastCallNo);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							if (lastCallNo == null
									|| lastCallNo.length() <= 2
									|| !lastCallNo.matches("[0-9]+")) {
								lastCallNo = "00000000000";
							}
							// After that normalization lastCallNo is longer than 2 characters, so
							// this branch runs on every accepted ring.
							if (lastCallNo != null && lastCallNo.length() > 2) {
								boolean is_callpush = (Boolean)ConfigHelper.getSharePref(context, "setting", "NOTI_CALLSW_ITEM_KEY", 4);
								// Returning here skips the RINGING log; lastetState is already
								// RINGING, so the next IDLE still counts as a missed call.
								if(!is_callpush){
									Log.d(TAG, "call notification disable");
									return ;
								}
								Log.d(TAG, "incoming call"+incomingNumber+" , now connect bluetooth device.." );
								gLastCallNo = lastCallNo ; 
								if (name != null && name.length() > 0) {
									gLastName = name;
									Logger.w(TAG, "incoming name is "+gLastName);
								}else{
									name="";
								}
								// gLastName ends up as the contact name or "", which makes case 0
								// fall back to the number.
								gLastName = name ;
								isNeedConnect = true ;
								Needresponse = true ;
								String mDeviceAddress = (String) ConfigHelper.getSharePref( context, "setting", "MAC_KEY", 1);
								BluetoothLeService.NeedSynTime = false ;
								setSendIndex(0);
								if ( BluetoothLeService. isConnected ) {
									Log.d(TAG, "already connected ...");
									sendOrderToDevice(sendOrderIndex);
								}else {
									Log.d(TAG, "need connected ...");
									mBluetoothLeService.connect(mDeviceAddress);
								}
						
							}
							Logger.w(TAG, "<<==RINGING");
				break;
 			 }
 		}
 	}
}
