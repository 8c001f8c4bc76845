/*
 * Stand-in for the Bluetooth LE wrist band, which can't be had here. It plays the band's part
 * through Robolectric's Bluetooth shadows: it advertises itself to a running LE scan, accepts
 * the GATT that the app opens to it, serves service 6006 with characteristic 8001 (written to)
 * and 8002 (notifying, descriptor 2902), and answers each frame written to 8001 by a
 * notification on 8002: the firmware version, the serial (20 bytes, then 4), and for every other
 * command the acknowledgement 6E 01 01 CMD status 8F. It keeps the frames it received, in order,
 * and can be told to answer a command with status 1 or not at all, or to refuse connections.
 * It decides nothing for the app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import apps.utils.NumberUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BandStub {
    public static final UUID SERVICE = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SILENT = -1;
    private static final int GATT_ERROR = 133;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final String serial;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> received = new ArrayList<>();
    private final Map<Integer, Integer> statusByCommand = new HashMap<>();
    private final int major = 1;
    private final int minor = 20;
    private boolean refuseConnections = false;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** A band with this address and 20-character serial, named L28T- and the serial's last 5. */
    public BandStub(String address, String serial) {
        this.serial = serial;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("L28T-" + serial.substring(15));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public String getName() {
        return device.getName();
    }

    /** Answers every running LE scan with this band. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Acknowledges this command with the status given (0 done, 1 failed). */
    public void answer(int command, int status) {
        statusByCommand.put(command & 0xFF, status);
    }

    /** Leaves this command unanswered. */
    public void stayQuiet(int command) {
        statusByCommand.put(command & 0xFF, SILENT);
    }

    /** New connections fail (the app is told the link is down). */
    public void refuseConnections(boolean refuse) {
        refuseConnections = refuse;
    }

    /** Drops the link that is open now. */
    public void dropLink() {
        if (gatt != null) {
            app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** The frames written to 8001, in order, as upper-case hex. */
    public List<String> received() {
        List<String> hex = new ArrayList<>();
        for (byte[] frame : received) {
            hex.add(NumberUtils.bytes2HexString(frame));
        }
        return hex;
    }

    public void clearReceived() {
        received.clear();
    }

    /** How many GATT connections the app has opened to the band. */
    public int connectionCount() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // The band sees what the app writes; everything else goes on to the app as it came.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                callback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
                callback.onDescriptorRead(g, d, status, value);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                callback.onCharacteristicWrite(g, c, status);
                byte[] frame = c.getValue().clone();
                received.add(frame);
                // Replies go out whether or not the app has written descriptor 2902. Under the
                // Bluetooth GATT rules, a peripheral sends notifications only after that
                // descriptor enables them.
                for (byte[] part : reply(frame)) {
                    main.post(() -> {
                        if (!shadowOf(g).isClosed()) {
                            notify.setValue(part);
                            callback.onCharacteristicChanged(g, notify);
                        }
                    });
                }
            }
        });
        main.post(() -> {
            if (refuseConnections) {
                callback.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                gatt = newGatt;
                app = callback;
                callback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** The notifications that answer a frame 6E 01 CMD ... 8F. */
    private List<byte[]> reply(byte[] frame) {
        List<byte[]> parts = new ArrayList<>();
        if (frame.length < 4 || frame[0] != 0x6E || frame[1] != 0x01) {
            return parts;
        }
        int command = frame[2] & 0xFF;
        Integer status = statusByCommand.get(command);
        if (status != null && status == SILENT) {
            return parts;
        }
        if (command == 0x03 && frame[3] == 0x03) {
            parts.add(new byte[] {0x6E, 0x01, 0x09, (byte) major, (byte) minor, 0x00, (byte) 0x8F});
        } else if (command == 0x04 && frame[3] == 0x01) {
            byte[] whole = new byte[24];
            whole[0] = 0x6E;
            whole[1] = 0x01;
            whole[2] = 0x04;
            System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, whole, 3, 20);
            whole[23] = (byte) 0x8F;
            parts.add(Arrays.copyOfRange(whole, 0, 20));
            parts.add(Arrays.copyOfRange(whole, 20, 24));
        } else {
            parts.add(new byte[] {0x6E, 0x01, 0x01, (byte) command, (byte) (status == null ? 0 : status), (byte) 0x8F});
        }
        return parts;
    }
}
