/*
 * Runs a bound Android service that keeps one Bluetooth LE GATT connection to a step-counting
 * device, sends command frames to it and rebroadcasts its replies as app-wide intents. connect or
 * connect2 either opens GATT to a known address or starts an LE scan that matches the device by
 * name and then connects. The GATT callback then chains service discovery, enabling notifications
 * on characteristic 2, a descriptor read-back and an optional clock sync. Only after that chain
 * does it report ACTION_GATT_SERVICES_DISCOVERED. A 500 ms timer created in onCreate acts as a
 * reply watchdog, driven by isEnable_time and timeoutCount, and tears the connection down after
 * repeated expiries. Much state lives in public static fields that other classes read or set.
 */
package cn.selnorex.pedometer.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Clients bind through LocalBinder and call its public methods directly. Results come back only as
 * broadcasts built by broadcastUpdate.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";
    private static final boolean NEED_BOND_FIRST = false;

    /**
     * These are compared with newState in onConnectionStateChange and share values with the
     * platform's profile connection states.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Receivers get these actions through sendBroadcast and register for all five with
     * makeGattUpdateIntentFilter.
     */
    public static final String ACTION_GATT_CONNECTED = "cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_SERVICES_TIMEOUT = "cn.l28t.selnorex.pedometer.service.ACTION_GATT_TIMEOUT";
    /**
     * Holds the raw notification bytes on ACTION_DATA_AVAILABLE. It is absent when broadcastUpdate
     * is called with null data.
     */
    public final static String EXTRA_DATA = "cn.l28t.selnorex.pedometer.service.EXTRA_DATA";

    /**
     * Commands are written to characteristic 1 and replies arrive as notifications on
     * characteristic 2. The 0x2902 descriptor is the standard client configuration descriptor,
     * written to enable those notifications.
     */
    private static final UUID UUID_CHARACTERISTIC_1 = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHARACTERISTIC_2 = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_SERVICE = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");

    /**
     * Address of the current target device. connect, connect2 and a scan match overwrite it, and
     * the bond receiver compares broadcasts against it.
     */
    public static String mDeviceAddress = "";

    /**
     * Counts watchdog expiries since the last notification longer than one byte. On the second
     * expiry If_Disconnect_Timeout closes the GATT connection.
     */
    private static int timeOutCount2 = 0;

    /**
     * When false, the next descriptor read-back skips the clock sync and sets this flag back to
     * true, so only one sync is skipped.
     */
    public static boolean NeedSynTime = true;

    /**
     * While true, a watchdog expiry broadcasts ACTION_GATT_SERVICES_TIMEOUT instead of
     * ACTION_GATT_DISCONNECTED, and the watchdog uses a shorter limit. Connection state changes
     * clear it.
     */
    public static boolean SendTimeOut = false;

    /**
     * onCreate sets this. It selects autoConnect in connectGatt and the negative head starts given
     * to timeoutCount.
     */
    public static boolean IsOSKikat = false;//running on API 19 or later
    public static boolean IsGalaxyS3 = false;//device is a Galaxy S3 variant

    public static  boolean IsBindStep=false;

    /**
     * Last device resolved by connect or connect2. The ACL-connected broadcast uses it to check
     * pairing, and onDestroy clears it.
     */
    public static BluetoothDevice bluetoothdevice=null;

    /**
     * checkIsS3 matches each entry as a case-insensitive substring of Build.MODEL, so repeated
     * entries change nothing.
     */
    public final static String[] GalaxyS3_Types = new String[]{"GT-I9300", "GT-I9305", "SGH-T999", "SGH-I747", "SCH-R530", "SCH-I535", "SHW-M440", "SPH-L710", "SHV-E210", "SGH-T999", "SGH-N064", "SGH-N035", "SCH-J021", "SCH-R530", "SCH-S960", "SCH-S968", "GT-I9308", "SCH-I939", "GT-N7100", "GT-N7105", "SCH-I605", "SCH-R950", "SGH-I317", "SGH-T899", "SPH-L900", "GT-N7102", "GT-N7108", "SGH-T889", "SCH-N719", "SGH-N025", "SHV-E250"};
    private boolean isPaired = false;
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter = null;
    private Timer timer1 = null;
    /**
     * Non-null only between connectGatt and a teardown. Each teardown calls disconnect, then
     * close, then sets it to null so later callbacks and writes see no connection.
     */
    BluetoothGatt mBluetoothGatt = null;
    private BluetoothManager mBluetoothManager = null;

    /**
     * Both are cleared on every disconnect path. isServiceDisvered becomes true only once the
     * notification descriptor has been read back.
     */
    public static boolean isConnected = false;
    public static boolean isServiceDisvered = false;
    /**
     * Arms the reply watchdog. While it is false, each timer tick forces timeoutCount to 0.
     */
    public static boolean isEnable_time = false;
    public static long lastConnectTime = 0;
    /**
     * Time of the last command sent outside auto-sync mode. onCreate sets it 20 s in the future.
     */
    public static long lastSendCommandTime = 0;

    /**
     * Registration serial read from preferences before a scan. The scan callback needs at least 20
     * characters here to attempt a match.
     */
    private String REG_SN = "";

    /**
     * Watchdog limit in 500 ms ticks. Starting from 0, the expiry fires on the 13th tick, about
     * 6.5 s.
     */
    private final int MAXTIMEOUT = 12;

    /**
     * Watchdog tick count. Negative values set during connection stages add ticks before expiry.
     * For example, -10 plus 13 ticks gives 23 ticks, about 11.5 s. This extra time only applies
     * while isEnable_time is true.
     */
    private int timeoutCount = 0;
    /**
     * First 20-byte half of a two-notification reply, held until the second half arrives. Null
     * when no half is pending.
     */
    private byte[] lastPacket = null;
    /**
     * connect resets this to 1. Each retry after a failed connect with status 133 increments it,
     * and retries stop once it reaches 4.
     */
    private int connectTimes = 0;

    /**
     * Listens for bond and ACL changes. It is registered in onCreate with priority 999 and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mbroadRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d("bluetoothservice", "receive Broadcast :" + action);

            // Only events for the current device address are handled.
            if (action.equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // BluetoothDevice.toString returns the hardware address, so this can be compared
                // with mDeviceAddress.
                String bond_addr = (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).toString();

                if (mDeviceAddress.equalsIgnoreCase(bond_addr)) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    int prev_state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                    Log.d("bluetoothservice", "paired state:" + state + "   pre state:" + prev_state);

                    switch (state) {
                        case BluetoothDevice.BOND_BONDING:
                            Log.d("bluetoothservice", "pairing..........");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            // Once bonding completes, service discovery is restarted on the
                            // existing GATT. If discovery cannot start, the connection is dropped
                            // so a later connect starts fresh.
                            if (mBluetoothGatt != null) {
                                Log.d("bluetoothservice", "on Broadcast , start discovery service");
                                try {
                                    boolean st = mBluetoothGatt.discoverServices();
                                    if (!st)
                                    {
                                        mBluetoothGatt.disconnect();
                                        mBluetoothGatt.close();
                                        mBluetoothGatt = null;
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            break;
                    }
                }
            } else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                if (!isConnected) {
                    if (isDevPaird(bluetoothdevice)) {
                        isPaired = true;
                    }
                }
            } else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (NEED_BOND_FIRST) {
                    try {
                        Logger.d("mbroadRect", "device is PAIRED");
                        BluetoothDevice myBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                        if (myBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDING) {
                            ScanConnect();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    /**
     * Wraps the action in an intent, attaches data under EXTRA_DATA only if it is non-null, and
     * broadcasts it system-wide.
     */
    private void broadcastUpdate(String action, byte data[]) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    /**
     * Used by activities or other services to subscribe to every action this service broadcasts.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(ACTION_GATT_CONNECTED);
        intentfilter.addAction(ACTION_GATT_DISCONNECTED);
        intentfilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentfilter.addAction(ACTION_DATA_AVAILABLE);
        intentfilter.addAction(ACTION_GATT_SERVICES_TIMEOUT);
        return intentfilter;
    }

    /**
     * Builds an 11-byte clock frame from the local time zone and writes it through the normal
     * command path, so it also arms the watchdog.
     */
    private void syncTimeToDevice() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int mon = c.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, so the first month becomes 1 on the wire.
        mon++;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        // The frame is three fixed header bytes, then the year as low byte then high byte, then
        // month, day, hour, minute and second as one byte each, then one fixed trailing byte.
        byte[] sync_time = {0x6e, 0x01, 0x15, (byte) year, (byte) (year >> 0x08), (byte) mon, (byte) day, (byte) hour, (byte) min, (byte) sec, (byte) 0x8f};
        writeDataToCharateristic1(sync_time);
    }

    /**
     * Every outgoing command goes through here. It logs the frame as hex, arms the watchdog and
     * writes to characteristic 1. Failures such as a missing service are swallowed, so the caller
     * only learns of trouble through a later timeout broadcast.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void writeDataToCharateristic1(final byte[] data) {
        if(data==null)
            return;

        String value = NumberUtils.binaryToHexString(data);

        Log.d("test-data", "send: " + value);

        // The flag belongs to SynBlueToothDataService. Auto-sync commands leave the last-command
        // time unchanged.
        if(!SynBlueToothDataService.isInAutoSynMode)
        {
            lastSendCommandTime = System.currentTimeMillis();
        }

        if (mBluetoothGatt == null)
            return;
        // Reset here, then cleared when a notification arrives on characteristic 2. If no reply
        // comes, the timer fires If_Disconnect_Timeout.
        isEnable_time = true;
        timeoutCount = 0;
        Logger.d(TAG, ">>>> write data to characteristic1...");

        BluetoothGattCharacteristic characteristic = null;
        try {
            characteristic = mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_CHARACTERISTIC_1);
            characteristic.setValue(data);
        }
        catch (Exception ex) {}

        try {
            mBluetoothGatt.writeCharacteristic(characteristic);

            // With IsGalaxyS3 set, the characteristic is read back one second after the write. The
            // read runs on mHandler and rechecks that the GATT is still open.
            if(IsGalaxyS3)//read the characteristic back after a delay
            {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothGatt != null) {

                            BluetoothGattCharacteristic characteristic1 = mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_CHARACTERISTIC_1);
                            mBluetoothGatt.readCharacteristic(characteristic1);
                        }

                    }
                }, 1000);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Created with the default constructor on the thread that builds the service, so posted
     * runnables run on that thread's looper.
     */
    private Handler mHandler = new Handler() {
    };

    /**
     * Full teardown: it also cancels the watchdog timer. After this, no timeouts are reported
     * until onCreate runs again.
     */
    public void real_close()
    {
        isConnected = false;
        isServiceDisvered = false;

        if (timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }

        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            catch (Exception ex) {}
        }
    }

    public void close() {
    }



    /**
     * Drops the GATT connection but keeps the watchdog timer alive. If the timer exists, its
     * counters are reset and it is disarmed.
     */
    public void disconnect() {

        isConnected = false;
        isServiceDisvered = false;

        if (timer1 != null) {
            timeoutCount = 0;
            timeOutCount2 = 0;
            isEnable_time = false;
        }

        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            catch (Exception ex)
            {
            }
        }
    }

    private void ScanConnect()
    {
    }

    /**
     * Opens a GATT connection to address. It returns true once connectGatt has been issued, or
     * immediately if already connected to that address. Setup completion is signalled later by
     * ACTION_GATT_SERVICES_DISCOVERED. The call blocks for the 500 ms sleeps, so callers on the
     * main thread wait.
     */
    @SuppressLint("NewApi")
    public boolean connect(final String address) {

        // if no id
        if ( address == null || "".equals(address))
        {
            REG_SN = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "CURRENT_BIND_ID_ITEM", 1);
            scanLeDevice(true);
            return  false;
        }

        // Starts the status-133 retry budget for this connection attempt.
        connectTimes = 1;

        // Rebroadcasting discovery lets a caller proceed as if setup had just finished, without
        // reconnecting.
        if (isConnected && address.equals(mDeviceAddress)) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            Log.d(TAG, "already connected&paired... Not Need reconnect");
            return true;
        }
        mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        mDeviceAddress = address;

        Logger.i(TAG, "connect(final String address)=" + address);


        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Any previous GATT is closed, with a 500 ms pause, before a new one is opened, so two
        // connections never run at once.
        if(mBluetoothGatt!=null)
        {
            try
            {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
            catch (Exception ex){}

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBluetoothGatt = null;
        }

        // Makes at most three lookups, 500 ms apart. icount goes 1, 0 and then -1, and the -1 ends
        // the loop.
        int icount=2;
        bluetoothdevice=null;



        while(true) {
            bluetoothdevice = mBluetoothAdapter.getRemoteDevice(address);
            icount--;
            if ((icount < 0)||(bluetoothdevice != null)) {
                break;
            }
            Log.d(TAG, "not find a  bluetooth device .................");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (bluetoothdevice == null) {
            return false;
        }

        // The head start only matters if the watchdog is already armed. Otherwise the next tick
        // resets timeoutCount to 0.
        if (!IsOSKikat) {
            timeoutCount = -8;
        }
        else {
            timeoutCount = -5;
        }

        // autoConnect is true below API 19 and false from API 19 on. The result is delivered to
        // mGattCallback.
        mBluetoothGatt =  bluetoothdevice.connectGatt(this, !IsOSKikat, mGattCallback);
        Log.d(TAG, "SendTimeOut flag is :" + SendTimeOut);

        String pre = "1" + "device.getBondState==" + bluetoothdevice.getBondState();
        Logger.d(TAG, "12   11  " + pre);

        return true;
    }

    /**
     * Reports whether the adapter's bonded set contains a device with the same address as dev. It
     * returns false for a null dev or a null set.
     */
    private boolean isDevPaird(BluetoothDevice dev) {
        if (dev != null) {
            Set<BluetoothDevice> pairedDeviceList = mBluetoothAdapter.getBondedDevices();
            if (pairedDeviceList != null) {
                for (BluetoothDevice item : pairedDeviceList) {
                    if (item.getAddress().equals(dev.getAddress())) {
                        Log.d(TAG, "isDevPaired : True");
                        return true;
                    }
                }
                Log.d(TAG, "isDevPaired : False");
            } else {
                Log.d(TAG, "pairedDeviceList is null");
            }
        }
        return false;
    }


    private void makeBlePair()
    {
    }


    /**
     * Same flow as connect, except the scan length is given in milliseconds and connectTimes is
     * not reset. The status-133 retry calls this method, so the retry budget keeps counting.
     */
    public boolean connect2(final String address, int scanleTime) {

        if (isConnected && address.equals(mDeviceAddress)) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            Log.d(TAG, "not need reconnect....");
            return true;
        }
        mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        // if no id
        if ( address == null || "".equals(address))
        {
            REG_SN = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "CURRENT_BIND_ID_ITEM", 1);
            // scanleTime is the delay in milliseconds before the posted stopLeScan runs.
            scanLeDevice(true,scanleTime);
            return  false;
        }

        mDeviceAddress = address;

        Logger.i(TAG, "connect(final String address)=" + address);


        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if(mBluetoothGatt!=null)
        {
              try
              {
                  mBluetoothGatt.disconnect();
                  mBluetoothGatt.close();
              }
              catch (Exception ex){}

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBluetoothGatt = null;
        }

        int icount=2;
        bluetoothdevice=null;



        while(true) {
            bluetoothdevice = mBluetoothAdapter.getRemoteDevice(address);
            icount--;
            if ((icount < 0)||(bluetoothdevice != null)) {
                break;
            }
            Log.d(TAG, "not find a  bluetooth device .................");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (bluetoothdevice == null) {
            return false;
        }

        if (!IsOSKikat) {
            timeoutCount = -8;
        }
        else {
            timeoutCount = -5;
        }

        mBluetoothGatt =  bluetoothdevice.connectGatt(this, !IsOSKikat, mGattCallback);
        Log.d(TAG, "SendTimeOut flag is :" + SendTimeOut);

        String pre = "device.getBondState==" + bluetoothdevice.getBondState();
        Logger.d(TAG, "12   11  " + pre);

        return true;
    }

    /**
     * Passes 10, so a scan started through this overload is stopped after 10 ms.
     */
    @SuppressLint("NewApi")
    public boolean connect2(final String address) {

        return  connect2(address,10);

    }

    /**
     * Drives setup. A successful connection leads to discoverServices, then onServicesDiscovered
     * enables notifications. The descriptor write leads to onDescriptorWrite, which reads the
     * descriptor back, and onDescriptorRead marks the service ready. Each stage sets a fresh
     * watchdog head start.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        @SuppressLint("NewApi")
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "connect state change..i:" + status + " j:" + newState);
            // Any disconnect, whatever the status, clears the flags, closes the GATT and tells
            // receivers.
            if (newState == STATE_DISCONNECTED) {
                isConnected = false;
                isServiceDisvered = false;
                SendTimeOut=false;
                timeoutCount = -2;

                if (mBluetoothGatt != null) {
                    try {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    catch (Exception ex) {}
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);

                Logger.w(TAG, "断开Disconnected from GATT server.");
            } else if (newState == STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                SendTimeOut=false;
                isConnected = true;
                isServiceDisvered = false;

                if (!IsOSKikat) {
                    timeoutCount = -10;
                }
                else {
                    timeoutCount = -8;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                broadcastUpdate(ACTION_GATT_CONNECTED, null);

                boolean st=mBluetoothGatt.discoverServices();
                Logger.w(TAG, "开始to start service discovery:" + st);
           } else if (status == 133 && newState == STATE_CONNECTED) {
                if (connectTimes < 4) {
                    Log.d(TAG, " repeat connect.." + connectTimes);
                    connectTimes += 1;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect2(mDeviceAddress);
                        }
                    }, 3000);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.d(TAG, ">>>> onServicesDiscovered,");

            // A failed discovery does nothing more here, so only the watchdog, if armed, ends the
            // attempt.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (!IsOSKikat) {
                    timeoutCount = -6;
                }
                else {
                    timeoutCount = -4;
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Writes the notification descriptor. The chain continues in onDescriptorWrite.
                enableNotificationForCharacteristic2();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mBluetoothGatt != null) {
                Log.w(TAG, "-->>BLE onCharacteristicRead------ReadCode:" + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mBluetoothGatt != null) {
                Log.e(TAG, "-->>BLE onCharacteristicWrite------WriteCode:" + status);
            }
        }

        // Handles replies on characteristic 2. It disarms the watchdog, joins two-part replies and
        // broadcasts each complete reply as ACTION_DATA_AVAILABLE.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mBluetoothGatt != null) {
                Log.i(TAG, "-->>BLE onCharacteristicChanged------Has Changed");

                byte data[] = characteristic.getValue();
                Log.d(TAG, "read notification Data:" + NumberUtils.binaryToHexString(data));
                Logger.d(TAG, String.format(">>>> onCharatersticChanged: %s, %s, %s", characteristic.getUuid(), data != null ? new String(data) : "NULL", data != null ? Arrays.toString(data) : "NULL"));

                String value = NumberUtils.bytes2HexString(data);
                Log.d("test-data", "read>>>>>>>>>>>>>>>" + value);

                if (UUID_CHARACTERISTIC_2.equals(characteristic.getUuid())) {

                    // Any reply longer than one byte clears the consecutive-timeout count.
                    if((data!=null)&&(data.length>1))
                    {
                        timeOutCount2=0;
                    }


                    // A reply stops the watchdog. The check below re-arms it for replies whose
                    // third byte is 0x05 or 0x13, giving a fresh full window.
                    timeoutCount = 0;
                    isEnable_time = false;

                    //in transmission mode the device needs longer to answer
                    if ((data != null) && (data.length > 5)
                            && (data[0] == 0x6e && data[1] == 0x01 && (data[2] == 0x05 || data[2] == 0x13))) {
                        isEnable_time = true;
                        Log.d(TAG, "current in transmission Mode, wait....");
                    }
                    Log.i(TAG, "LastPacket is " + lastPacket);
                    // Joins a held first half with this notification. For example, 20 bytes plus a
                    // 12-byte second part broadcasts one 32-byte array.
                    if (lastPacket != null) {
                        byte[] totalPacket = new byte[20 + data.length];
                        System.arraycopy(lastPacket, 0, totalPacket, 0, 20);
                        System.arraycopy(data, 0, totalPacket, 20, data.length);
                        broadcastUpdate(ACTION_DATA_AVAILABLE, totalPacket);
                        lastPacket = null;
                    } else {
                        // A 20-byte reply whose third byte is 0x04 or 0x08 is held as the first
                        // half and not broadcast yet.
                        if (data != null && data.length == 20) {
                            if((data[0] == 0x6e && data[1] == 0X01 && data[2] == 0X04) ||
                                    (data[0] == 0x6e && data[1] == 0X01 && data[2] == 0X08)) {
                                lastPacket = new byte[20];
                                System.arraycopy(data, 0, lastPacket, 0, 20);
                                Log.d(TAG, "has two Package!");
                                return;
                            }
                        }else {
                            lastPacket = null;
                        }
                        broadcastUpdate(ACTION_DATA_AVAILABLE, data);
                    }


                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Reading back the configuration descriptor confirms notifications are on. The service
            // then counts as ready.
            if (UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR.equals(descriptor.getUuid())) {
                isServiceDisvered = true;
                Log.d(TAG, "charactertic2 found");

                if (NeedSynTime) {
                    syncTimeToDevice();
                } else {
                    NeedSynTime = true;
                }

                // The 300 ms delay lets the clock-sync write go out before clients start sending
                // their own commands.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
                    }
                }, 300);
            }
        }

        // The read-back is requested whatever the write status, and onDescriptorRead finishes
        // setup.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.d(TAG, String.format(">>>> onDescriptorWrite: %s, %d", descriptor.getUuid(), status));

            gatt.readDescriptor(descriptor);
        }
    };

    private void confirmByWriting0x03ToCharacteristic2(){
    }

    /**
     * Enabling notifications needs both the local setCharacteristicNotification and the descriptor
     * write to the device. A missing service or descriptor throws and is swallowed, which stops
     * the setup chain.
     */
    private void enableNotificationForCharacteristic2() {
        if (mBluetoothGatt != null) {
            try {
                BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_CHARACTERISTIC_2);

                mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);


                mBluetoothGatt.writeDescriptor(descriptor);
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Returns null when not connected or when discovery has not produced the service.
     */
    public BluetoothGattService getPedometerGattService() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns true only for a model in GalaxyS3_Types whose stored firmware version is not above
     * the cut-off, and not during a bind step.
     */
    private boolean checkIsS3() {

        for (int i = 0; i < GalaxyS3_Types.length; i++) {
            if (Build.MODEL.toUpperCase().contains(GalaxyS3_Types[i].toUpperCase())) {

                int major_ver = (Integer) ConfigHelper.getSharePref(getApplicationContext(), "setting",
                        "CURRENT_VER_MAJOR_ITEM", 2);
                int minor_ver = (Integer) ConfigHelper.getSharePref(getApplicationContext(), "setting",
                        "CURRENT_VER_MINOR_ITEM", 2);

                // A pending bind step is consumed: it returns false once and clears the flag.
                if(IsBindStep)
                {
                    IsBindStep=false;
                    return  false;
                }

                // For example, major 1 and minor 16 gives false, while major 1 and minor 15, or
                // any major of 0, gives true.
                if ((major_ver > 0) && (minor_ver > 15)) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("bluetoothservice", "service create");

        // Sets the last-command time 20 s ahead, so any logic that measures idle time from it
        // starts 20 s later.
        lastSendCommandTime=System.currentTimeMillis()+20000;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)  {
            IsOSKikat = true;
        }
        else {
            IsOSKikat = false;

        }

        timeoutCount=0;

        // Watchdog tick every 500 ms from start. It runs on the Timer thread and shares
        // timeoutCount and the GATT field with the Binder callbacks without locking.
        if (timer1 == null) {
            timer1 = new Timer();
            timer1.schedule(new TimerTask() {
                @Override
                public void run() {

                    if(!isEnable_time)
                    {
                        timeoutCount=0;
                    }
                    else {
                        timeoutCount++;


                        // With IsGalaxyS3 set, the limit is two ticks longer, so expiry comes on
                        // the 15th tick, about 7.5 s.
                        if (!IsGalaxyS3)
                        {
                            if(timeoutCount>MAXTIMEOUT) {
                                isEnable_time = false;
                                If_Disconnect_Timeout(12);
                            }
                        }
                        else {
                            if (timeoutCount>(MAXTIMEOUT+2)) {
                                isEnable_time = false;
                                If_Disconnect_Timeout(14);
                            }
                        }

                        //timeout already reported once
                        if(SendTimeOut)
                        {
                            // With SendTimeOut set, this check fires on the 12th tick, one tick
                            // before the normal limit.
                            if(timeoutCount>(11)) {
                                isEnable_time = false;
                                If_Disconnect_Timeout(13);
                            }
                        }

                    }

                }

                // Each expiry pushes timeoutCount to -2 and broadcasts a timeout or disconnect.
                // The GATT is only closed on the second expiry without a reply.
                private void If_Disconnect_Timeout(int timeflag) {

                    timeOutCount2++;
                    Log.d(TAG, "...................TIMEOUT....................., timoutCount2:" + timeOutCount2);
                    if (SendTimeOut) {
                        timeoutCount = -2;
                        broadcastUpdate(ACTION_GATT_SERVICES_TIMEOUT, null);
                    } else {
                        timeoutCount = -2;
                        broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
                    }

                    // For example, the first expiry leaves the count at 1 and keeps the link. The
                    // second raises it to 2, resets it and closes the GATT.
                    if(timeOutCount2>1) {
                        timeOutCount2 = 0;
                        Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>timeOutCount2 over threshold " + timeOutCount2);

                        isConnected = false;
                        isServiceDisvered = false;

                        if (mBluetoothGatt != null) {
                            try {
                                mBluetoothGatt.disconnect();
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                            }
                            catch (Exception ex) {}
                        }
                    }
                }
            }, 0, 500);
        }

        // Reset on each creation, so the read-back after writes stays off until something sets it.
        IsGalaxyS3 = false;

        mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();

        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Priority 999 places this receiver early among ordered receivers for these broadcasts.
        filter.setPriority(999);
        registerReceiver(mbroadRec, filter);
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "service destroy");
        Log.d("bluetoothservice", "service destroy");
        // The receiver is unregistered first, so bond events cannot restart discovery during
        // teardown.
        unregisterReceiver(mbroadRec);

        if (timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }
        if (mBluetoothGatt != null) {
            Log.d(TAG, "Close Bluetooth");
            real_close();
        }
        bluetoothdevice=null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.close();
        return super.onUnbind(intent);
    }

    public void sendDataToPedometer(byte data[]) {

        writeDataToCharateristic1(data);
    }

    /**
     * Starting schedules the stop on mHandler after nscaleTime ms, then begins the scan. Results
     * go to mLeScanCallback.
     */
    private void scanLeDevice(final boolean enable,int nscaleTime) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, nscaleTime);

            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void scanLeDevice(final boolean enable)
    {
        scanLeDevice(enable,10000);
    }

    /**
     * Matches scan results against REG_SN. On a match it saves the address under the serial key
     * and under "MAC_KEY", stops scanning and calls connect after one second. Any exception, such
     * as a missing serial, is swallowed.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @SuppressLint("NewApi")
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    try {


                        String realName = device.getName();
                        Logger.i(TAG, "device.getUuids="+device.getUuids());
                        Logger.i(TAG, "device.getdevice="+device.getName());
                        // A match needs a name longer than 8 characters whose first four letters
                        // equal the prefix, ignoring case. Characters from index 15 of REG_SN must
                        // also equal the name's last five. With a 20-character serial that
                        // compares exactly five characters, and a longer serial can never match.
                        if (REG_SN.length() >= 20)
                        {
                            boolean matched=false;
                            if (realName != null)
                            {
                                String namePrefix="L28T";


                                    if(realName.length() > 8) {
                                        if (namePrefix.toUpperCase().equals(realName.toUpperCase().subSequence(0, 4))) {
                                            if (REG_SN.toUpperCase().substring(15).equals(realName.toUpperCase().substring(realName.length() - 5)))
                                                matched = true;
                                        }
                                    }


                            }

                            if (matched) {



                                mDeviceAddress = device.getAddress();
                                Logger.d(TAG, ">>>>>>>>>>>>3333 REG_SN:" + REG_SN+"   mDeviceAddress:" + mDeviceAddress);

                                ConfigHelper.setSharePref(getApplicationContext(), "setting", REG_SN, mDeviceAddress);
                                ConfigHelper.setSharePref(getApplicationContext(), "setting", "MAC_KEY", mDeviceAddress);
                                scanLeDevice(false);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connect(mDeviceAddress);
                                    }
                                }, 1000);
                            }
                        }
                    }
                    catch (Exception ex) {
                    }
                }
            };

    /**
     * Splits a string into 20-byte command frames, each carrying 13 payload bytes. The input is
     * encoded as UTF-8, null becomes a single space, and the encoded length is capped at
     * iMaxLength bytes.
     */
    public static byte[][] getOrderFillWithBlank(String orderString,byte ordertype,int iMaxLength) {
        String rawString = orderString == null ? " " : orderString;
        byte[] rawData = new byte[0];
        try {
            rawData = rawString.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "getOrderFillWithBlank rawData:" + NumberUtils.bytes2HexString(rawData));

        int maxLength =rawData.length;
        if (maxLength > iMaxLength) {
            maxLength = iMaxLength;
        }
        // Frame count is the ceiling of length over 13. For example, 30 bytes gives 2 full frames
        // plus 1 partial, so 3 frames. An empty string or an iMaxLength of 0 yields no frames.
        int times = maxLength / 13 + (maxLength % 13 > 0 ? 1 : 0);
        byte[][] order = new byte[times][20];

        for (int j = 0; j < times; j++) {
            order[j][0] = 0x6e;
            order[j][1] = 0x01;
            order[j][2] = ordertype;
            // Each header holds the total length, the frame count and the 1-based frame index,
            // each cast to one byte, so values above 255 keep only their low 8 bits.
            order[j][3] = (byte) maxLength;
            order[j][4] = (byte) times;
            order[j][5] = (byte) (j + 1);
            // Bytes 6 to 18 hold payload offset j*13 onward, zero-padded. In the 30-byte example,
            // frame 3 carries bytes 26 to 29 followed by nine zeros.
            for (int i = 6; i < 19; i++) {
                order[j][i] = (j * 13 + i - 6) < maxLength ? rawData[j * 13 + i - 6] : 0x00;
            }
            order[j][19] = (byte) 0x8f;

            Logger.d(TAG, "getOrderFillWithBlank:" + NumberUtils.bytes2HexString(order[j]));
        }
        return order;
    }

    /**
     * Lets a client in the same process get the service instance from the IBinder returned by
     * onBind.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
