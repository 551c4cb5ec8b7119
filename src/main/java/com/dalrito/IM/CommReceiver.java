/*
 * Turns the BLE broadcasts sent while a device link is open into shared connection state in
 * IMClass. Connect and disconnect events update IMClass.mConnected, OfflineFlag and connectStatus,
 * then rebuild the host activity's options menu. Service discovery reads the TX characteristic and
 * enables notifications on RX. Incoming data goes to Protocol_TorveTix.ParserProtocol.
 */
package com.dalrito.IM;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.torvetix.remote.DeviceListActivity;

/**
 * Registers its receiver on the given activity as soon as it is built. Each instance must be
 * paired with one DestroyCommReceiver call, or the receiver stays registered on that activity.
 */
public class CommReceiver {
	private String TAG = "CommReceiver=";
	private BluetoothGattCharacteristic mNotifyCharacteristic;	
	//--Dialog--
	public AlertDialog.Builder BTdialog = null;
	private Activity father;
	private AlertDialog alert = null;
	
	public CommReceiver(Activity father) {
		this.father = father;
	    //--註冊 BroadcastReceiver--
	    Log.d("CommReceiver", "CommReceiver()");
		// From API 33 a registration flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			father.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			father.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}
	// --BroadcastReceiver--
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"Alex:-->BroadcastReceiver");
    		final String action = intent.getAction();
    		
    		Log.d(TAG,"Alex:-->action="+action);
    		
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {	
				Log.d(TAG,"Alex:-->ACTION_GATT_CONNECTED");
				IMClass.mConnected = true;
				father.invalidateOptionsMenu();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {				
				Log.d(TAG,"Alex:-->ACTION_GATT_DISCONNECTED ="+IMClass.OfflineFlag);
				// OfflineFlag makes a disconnect count once; later disconnect broadcasts are
				// ignored until DoConnection clears the flag.
				if(IMClass.OfflineFlag == false) {
					IMClass.OfflineFlag = true;				
					IMClass.mConnected = false;
					// A link that was never started stays DEVICE_NOT_CONNECT instead of being
					// marked offline.
					if(IMClass.connectStatus != IMClass.DEVICE_NOT_CONNECT) {
						//--DEVICE_OFF_LINE--
						IMClass.connectStatus = IMClass.DEVICE_OFF_LINE;
						Log.d(TAG,"DEVICE_OFF_LINE");
					}
					father.invalidateOptionsMenu();
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG,"Alex:-->ACTION_GATT_SERVICES_DISCOVERED");		
				
				// Returning here also skips the RX setup below.
				if(IMClass.mBluetoothLeService.characteristicTX == null) return;				
					//--設定通訊能力--
					final int charaProp = IMClass.mBluetoothLeService.characteristicTX.getProperties() | BluetoothGattCharacteristic.PROPERTY_READ;
					if (charaProp > 0) {
						// Turns off notifications on the characteristic enabled by an earlier
						// discovery before the RX block enables them again.
						if (mNotifyCharacteristic != null) {
							IMClass.mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
							mNotifyCharacteristic = null;
						}
						IMClass.mBluetoothLeService.readCharacteristic(IMClass.mBluetoothLeService.characteristicTX);
					}

				if(IMClass.mBluetoothLeService.characteristicRX == null) return;				
					//--設定通訊能力--
					final int charaPropRX = IMClass.mBluetoothLeService.characteristicRX.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
					if (charaPropRX > 0)
					{
						// Remembered so the next discovery can switch its notifications off.
						mNotifyCharacteristic = IMClass.mBluetoothLeService.characteristicRX;
						IMClass.mBluetoothLeService.setCharacteristicNotification(IMClass.mBluetoothLeService.characteristicRX, true);
					}
			}
			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
					// Data arriving after DoDisConnection has set DEVICE_NOT_CONNECT is dropped.
					if(IMClass.connectStatus == IMClass.DEVICE_NOT_CONNECT) return;					
					Log.d(TAG,"Alex:-->ACTION_DATA_AVAILABLE");
					// getStringExtra yields null when the extra is absent, and that null is passed
					// on to the parser.
					Receive(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));					
			}
    	}
    };
    
	private static IntentFilter makeGattUpdateIntentFilter() {    
			Log.d("robin","Alex:-->makeGattUpdateIntentFilter");
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	} 
	/**
	 * Android throws IllegalArgumentException if a receiver that is no longer registered is
	 * unregistered.
	 */
	public void DestroyCommReceiver() {
		//--解除 BroadcastReceiver註冊--
        if(mGattUpdateReceiver != null)	father.unregisterReceiver(mGattUpdateReceiver);
        if(alert != null && alert.isShowing()) alert.cancel();
	}
    /**
     * Finishing the host after starting DeviceListActivity takes it off the back stack, so Back
     * does not return to it.
     */
    private void GoDeviceListActivity() {
		Intent intent = new Intent();
		intent.setClass(father, DeviceListActivity.class);
        father.startActivity(intent);
        father.finish();
    }				
	private void Receive(String string){
		Log.d(TAG,"Alex:-->Receive:"+string);
		
		Protocol_TorveTix.ParserProtocol(string);
	}
}
