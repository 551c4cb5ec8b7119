package com.torvetix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dalrito.IM.BluetoothLeService;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the ceiling fan, a BLE device, played on Robolectric's Bluetooth shadows. It
 * advertises its name while no app is linked, accepts the app's GATT with the fan service (TX to
 * write frames to, RX to notify answers on), and answers each frame the app writes, once the app
 * has enabled RX notifications: to A0 with B0 and its status, to A1 with B1 echoing the frame,
 * after taking each byte of it that is not FF into its status. Bit 0x20 of an answer's first byte
 * is set only when the frame's five PIN bits match its switches; a wrong PIN changes nothing.
 */
public class Fan {
    /** Indexes into status: bytes 3..11 of the B0 answer. */
    public static final int VERSION = 0, FAN_INFO = 1, LIGHT_TIMER_INFO = 2, FAN_NOW = 3,
            UP_LIGHT = 4, DOWN_LIGHT = 5, TIMER = 6;

    public final String name;
    public final String address;
    /** Its five passcode switches, the first one as bit 4. */
    public final int pin;
    /**
     * Version 1.5; 6 speeds with natural wind and reverse; both timers with repeat and both lights
     * with dimmers; fan off; lights off at 50; timers off.
     */
    public final int[] status = {0x15, 0x66, 0xFF, 0x00, 50, 50, 0, 0, 0};
    /** Off, it drops its link and takes no new one; not answering, it ignores frames. */
    public boolean powered = true;
    public boolean answering = true;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic rx;
    private byte[] lastFrame;

    public Fan(String name, String address, int pin) {
        this.name = name;
        this.address = address;
        this.pin = pin;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(tick);
    }

    /** Tells whether an app holds a link to it. */
    public boolean linked() {
        BluetoothGatt linked = gatt;
        return linked != null && shadowOf(linked).isConnected();
    }

    public void switchOff() {
        powered = false;
        if (linked()) shadowOf(gatt).notifyDisconnection(address);
    }

    private void accept(final BluetoothGatt newGatt) {
        if (!powered) return;
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_FAN_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothLeService.UUID_FAN_TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_FAN_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(notify);
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        rx = notify;
        gatt = newGatt;
        handler.post(() -> {
            if (powered && gatt == newGatt) shadow.notifyConnection(address);
        });
    }

    private final Runnable tick = new Runnable() {
        public void run() {
            BluetoothGatt linked = gatt;
            if (linked()) {
                byte[] frame = shadowOf(linked).getLatestWrittenBytes();
                if (frame != lastFrame) {
                    lastFrame = frame;
                    answer(linked, frame);
                }
            } else if (powered) {
                advertise();
            }
            handler.postDelayed(this, 20);
        }
    };

    private void advertise() {
        byte[] text = name.getBytes();
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(text, 0, record, 2, text.length);
        for (BluetoothAdapter.LeScanCallback scan :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, record);
        }
    }

    private void answer(BluetoothGatt linked, byte[] frame) {
        if (!answering || frame == null || frame.length != 12 || (sum(frame, 11) & 0xFF) != (frame[11] & 0xFF)) return;
        if (!Arrays.equals(rx.getDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        int command = frame[1] & 0xFF;
        if (command != 0xA0 && command != 0xA1) return;
        boolean pinOk = (frame[0] & 0x1F) == pin;
        byte[] reply = new byte[12];
        reply[0] = (byte) (0x40 | (pinOk ? 0x20 : 0) | (frame[0] & 0x1F));
        reply[1] = (byte) (command + 0x10);
        for (int i = 0; i < status.length; i++) {
            int value = frame[2 + i] & 0xFF;
            if (command == 0xA1 && pinOk && i >= FAN_NOW && value != 0xFF) status[i] = value;
            reply[2 + i] = (byte) (command == 0xA1 ? value : status[i]);
        }
        reply[11] = (byte) sum(reply, 11);
        rx.setValue(reply);
        shadowOf(linked).getGattCallback().onCharacteristicChanged(linked, rx, reply);
    }

    private static int sum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += bytes[i] & 0xFF;
        return sum;
    }
}
