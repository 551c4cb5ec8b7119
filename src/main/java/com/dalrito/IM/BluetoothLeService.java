/*
 * Keeps one GATT client link to a fan and turns its events into app-wide broadcasts. Callers run
 * initialize and then connect. The result arrives in mGattCallback, which records the state,
 * broadcasts connected and starts service discovery; a successful discovery caches the TX and RX
 * characteristics of the fan service. SendMessage writes to TX only after that, and reads and
 * notifications come back as hex-string broadcasts. close runs on unbind, on destroy and before a
 * new connect; it drops the GATT and clears the cached state.
 */
package com.dalrito.IM;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Holds the GATT link to one fan. IMClass binds it, CommReceiver hears its four broadcasts, and
 * Protocol_TorveTix writes its frames through SendMessage. The fan takes frames on characteristicTX
 * and answers by notification on characteristicRX.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
	/**
	 * Static, so any class can read it without binding. connect sets CONNECTING, the callback sets
	 * CONNECTED or DISCONNECTED, and close resets it.
	 */
	public static int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Receivers match these action strings literally, so a change here must also be made in their
	 * intent filters.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	public final static UUID UUID_FAN_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_FAN_TX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_FAN_RX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Both stay null until discovery finds the fan service, and close clears them again.
	 * SendMessage does nothing while TX is null.
	 */
	public BluetoothGattCharacteristic characteristicTX;
	public BluetoothGattCharacteristic characteristicRX;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * getService hands out this instance itself, so the binder only serves clients in the same
	 * process.
	 */
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing here releases the GATT once every client has unbound, not only when the service
		// is destroyed.
		close();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	/**
	 * Must succeed before connect, which returns false while the adapter is null. The manager is
	 * fetched once and kept, but the adapter is read again on each call.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * A link that is already up to this address is kept; any other GATT is closed and a fresh one
	 * opened. The result comes later through the GATT callback.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null) return false;
		// address must not be null, because equals is called on it. Asking again for an address
		// that is already connected returns true and leaves the link alone.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null
				&& mConnectionState == STATE_CONNECTED) {
			return true;
		}
		// The old GATT is closed first so only one client exists at a time. Any late callbacks
		// from it are then dropped by the identity check in onConnectionStateChange.
		close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false makes one direct attempt. Returning true here only means the attempt
		// has started.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		Log.d(TAG, "connect " + address);
		return true;
	}

	/** Drops the link and closes the GATT; its callbacks stop. */
	private void close() {
		// A second call, or a call before any connect, returns here with no effect.
		if (mBluetoothGatt == null) return;
		mBluetoothGatt.disconnect();
		// With the callback unregistered and mBluetoothGatt set to null, closing never leads to an
		// ACTION_GATT_DISCONNECTED broadcast.
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		characteristicTX = null;
		characteristicRX = null;
		mConnectionState = STATE_DISCONNECTED;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null) return;
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) return;
		// Local registration only routes notifications to the callback; writing the client
		// configuration descriptor is what asks the fan to send them. If the characteristic has no
		// such descriptor, only the local part is done.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Writes a frame given as hex, two characters a byte, to the fan. Example: "60a0...c0" is
	 * written as the bytes 0x60, 0xA0, ..., 0xC0.
	 */
	public void SendMessage(String hex) {
		// The fields are copied into locals so that a close in between cannot null them after the
		// check.
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattCharacteristic tx = characteristicTX;
		if (gatt == null || tx == null) return;
		// An odd length drops the last character: "abc" becomes the single byte 0xAB. A pair that
		// is not hex throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// parseInt gives 0..255 and the cast wraps the value: "ff" is 255, which is stored as
			// byte -1.
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		tx.setValue(data);
		gatt.writeCharacteristic(tx);
	}

	/** Reports the fan offline (message 0) as a dropped link. */
	public void BroadCastMSG(int msg) {
		broadcastUpdate(ACTION_GATT_DISCONNECTED);
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	/** Sends the bytes as space-separated hex, for example "B0 12 7F". */
	private void broadcastUpdate(byte[] data) {
		if (data == null || data.length == 0) return;
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			if (hex.length() > 0) hex.append(' ');
			// b & 0xFF gives 0..255, so byte -1 prints as FF.
			hex.append(String.format("%02X", b & 0xFF));
		}
		Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, hex.toString());
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Drops events from a GATT that close has released or a newer connect has replaced.
			if (gatt != mBluetoothGatt) return;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Discovery starts only here, on connect, and its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// After a failed discovery nothing is broadcast and TX stays null, so SendMessage
			// keeps doing nothing.
			if (status != BluetoothGatt.GATT_SUCCESS) return;
			BluetoothGattService service = gatt.getService(UUID_FAN_SERVICE);
			if (service != null) {
				characteristicTX = service.getCharacteristic(UUID_FAN_TX);
				characteristicRX = service.getCharacteristic(UUID_FAN_RX);
			}
			// Sent even when the fan service is missing, so receivers must check TX and RX for
			// null.
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
		}

		// Both overloads are kept because the platform calls one or the other depending on the
		// Android version. Each forwards the bytes in the same way.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(characteristic.getValue());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(value);
		}

		// Notifications carry no status, so every change is forwarded.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastUpdate(value);
		}
	};
}
