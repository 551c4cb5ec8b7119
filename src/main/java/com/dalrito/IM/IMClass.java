/*
 * Holds the app-wide connection state in static fields and drives the lifetime of the BLE link.
 * DoConnection resets the flags and, for CONNECT_BT40, binds BluetoothLeService and creates the
 * protocol. When the bind completes, mServiceConnection initializes the service and connects it to
 * the stored address, after which CommReceiver handles the service's broadcasts. DoDisConnection
 * and ReConnection unbind, stop the service and destroy the protocol, and ReConnection then binds
 * again. The other connection types only set connectStatus.
 */
package com.dalrito.IM;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalrito.Library.Variable;

import java.util.ArrayList;

/**
 * Static connection state shared by the whole app: status, flags and the bound BLE service.
 * CommReceiver reads and writes it.
 */
public class IMClass {
	private static String TAG = "IMClass";
	/**
	 * Set only by DoConnection; ReConnection uses it, so DoConnection must have run first.
	 */
	private static Context mfather;
	//-- Connection type --
	public static final int CONNECT_SIMULATE = 0;
	public static final int CONNECT_WIFI = 1;
	public static final int CONNECT_BT30 = 2;
	public static final int CONNECT_BT40 = 3;
	
	//-- CONNECT status code --
	public static final int DEVICE_NOT_CONNECT 	= 0;	//-- 等待連線--
	public static final int DEVICE_TRY_CONNECT 	= 1;
	public static final int DEVICE_CONNECTED 	= 2;
	public static final int DEVICE_INIT_OK 		= 3;
	public static final int DEVICE_OFF_LINE 	= 4;
	public static final int DEVICE_SHOW_DIS		= 5;
	
	//-- MSG --
	public static final int MSG_EMPTY = 0;
	public static final int MSG_CONNECT_FAIL = 1;
	public static final int MSG_MCU_NOREPLY = 2;
	public static final int MSG_BT_DISCONNECT = 3;
	public static final int MSG_PIN_ERR = 4;
	public static int deviceNum;
	public static int iCount = 0;
	public static int connectStatus = DEVICE_NOT_CONNECT;
	public static int connectType = CONNECT_SIMULATE;
	/**
	 * new Handler() binds to the Looper of the thread that initializes this class, so that thread
	 * must have one.
	 */
	private static Handler TimerLoop = new Handler();
	public static boolean ConnectFlag = true;
	public static boolean notifyState = false;
	public static boolean searchState = false;
	/**
	 * Set by CommReceiver on the first disconnect broadcast and cleared by DoConnection.
	 */
	public static boolean OfflineFlag = false;
	public static boolean mConnected = false;
	/**
	 * Binds not yet undone; each bind path adds one and UnBindService subtracts one, stopping at
	 * zero.
	 */
	public static int Bind_Counter = 0;
	public static int BTDelay = 0;
	public static int Reconnect_Counter = 0;
	public static int BackToMain = MSG_EMPTY;
	public static boolean GoToBack = false;
	//--Control--
	public static boolean Control_Fan = false;
	public static boolean Control_Light = false;
	public static boolean Control_TimeSW = false;
	public static int PINStatus = 0;		
	public static boolean ExitBtn = false;
	public static int UpdateFlag = 0;
	public static ArrayList<String> btaddress;
	public static ArrayList<String> btname;	
	public static String BTName = "";
	public static Intent gattServiceIntent;
	public static BluetoothLeService mBluetoothLeService;
	public static int sendFreq;
	public static int encodingMode = 0;
		
	public static int Light_Dimmer = 0;
	//--初始化IMClass--
	public static void InitIMClass() {
		// Each call starts another five-second chain; CloseTimerLoop removes all pending posts of
		// runnable and so stops every chain.
		TimerLoop.postDelayed(runnable, 5000);
	}
	public static void CloseTimerLoop() {
		TimerLoop.removeCallbacks(runnable);
	}
	private static Runnable runnable = new Runnable() {
		public void run() {
			// Only reposts itself every 5000 ms, so the chain runs until CloseTimerLoop.
			TimerLoop.postDelayed(runnable, 5000);
		}
	};
	public static void DoConnection(Context mfather,int connectType) {
		IMClass.mfather = mfather;
		
		// Every type starts clean; the switch then moves connectStatus to DEVICE_TRY_CONNECT,
		// except CONNECT_SIMULATE, which stays DEVICE_NOT_CONNECT.
		connectStatus = DEVICE_NOT_CONNECT;
		IMClass.connectType = connectType;
		BackToMain = MSG_EMPTY;
		OfflineFlag = false;
		ConnectFlag = true;
		IMClass.mConnected = false;
		Reconnect_Counter = 0;
		switch(IMClass.connectType) {
			case CONNECT_SIMULATE: Log.d(TAG,"--Start simulate Service--"); 	break;
			case CONNECT_WIFI: Log.d(TAG,"--Start Wifi Service--"); 			connectStatus = DEVICE_TRY_CONNECT; break;
			case CONNECT_BT30: Log.d(TAG,"--Start Bluetooth3.0 Service--"); 	connectStatus = DEVICE_TRY_CONNECT; break;
			case CONNECT_BT40: Log.d(TAG,"--Start Bluetooth4.0 Service--");						
								gattServiceIntent = new Intent(mfather, BluetoothLeService.class);
								// onServiceConnected runs later on its own, so the service from
								// this bind is not available when this method returns.
								boolean bool = mfather.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);						
								Protocol_TorveTix.Protocol_Create();
								connectStatus = DEVICE_TRY_CONNECT;
								Bind_Counter++;
								Log.d(TAG, "Service bind = " + bool);
								break;								
			default: break;			
		}
	}
	public static void UnBindService(Context context) {
		// Unbinds only when the intent and a counted bind exist, also while the service is not
		// connected yet or was lost, because the bind stands until it is undone.
		if(IMClass.gattServiceIntent == null) return;
		if(IMClass.Bind_Counter == 0) return;
		IMClass.Bind_Counter--;
		Log.d(TAG,"UnBindService");
		// Example: after DoConnection Bind_Counter is 1; the first UnBindService drops it to 0 and
		// unbinds, a second returns at the check above.
		context.unbindService(IMClass.mServiceConnection);
	}
	public static void BindService(Context context) {
		if(IMClass.gattServiceIntent == null) return;
		// Re-binding is possible only between onServiceConnected and the loss of the service.
		if(IMClass.mBluetoothLeService == null) return;
		IMClass.Bind_Counter ++;
		boolean bool = context.bindService(IMClass.gattServiceIntent, IMClass.mServiceConnection, Context.BIND_AUTO_CREATE);						
		Log.d(TAG, "BindService = " + bool);
	}
	
	
	public static void DoDisConnection(Context context) {
		Log.d(TAG,"robin--DoDisConnection--");
		switch(connectType) {
			case CONNECT_SIMULATE: Log.d(TAG,"--stop Simulate Service--");  connectStatus = DEVICE_NOT_CONNECT; break;
			case CONNECT_WIFI: Log.d(TAG,"--stop Wifi Service--");  connectStatus = DEVICE_NOT_CONNECT; break;
			case CONNECT_BT30: Log.d(TAG,"--stop BT30 Service--"); connectStatus = DEVICE_NOT_CONNECT; break;
			// A second call returns here, because the first leaves connectStatus at
			// DEVICE_NOT_CONNECT.
			case CONNECT_BT40: if(connectStatus == DEVICE_NOT_CONNECT) return;
							  Log.d(TAG,"--stop BT40 Service--");							  
							  // Must run before gattServiceIntent is cleared, since UnBindService
							  // returns at once when the intent is null.
							  UnBindService(context);
							  mBluetoothLeService = null;
							  gattServiceIntent = null;
							  context.stopService(new Intent(context, BluetoothLeService.class));
							  Protocol_TorveTix.Protocol_Destroy();						
							  connectStatus = DEVICE_NOT_CONNECT;
							  BTDelay = 0;
							  break;
			default: break;
		}		
	}	
	public static void ReConnection() {
  		//--close BLE--
  		UnBindService(IMClass.mfather);  		
		IMClass.mBluetoothLeService = null;
		IMClass.gattServiceIntent = null;				
		IMClass.mfather.stopService(new Intent(IMClass.mfather, BluetoothLeService.class));		
        Protocol_TorveTix.Protocol_Destroy();
        IMClass.connectStatus = IMClass.DEVICE_NOT_CONNECT;        
        //--new BLE --
		IMClass.gattServiceIntent = new Intent(mfather, BluetoothLeService.class);
		// Reuses mServiceConnection, so onServiceConnected connects the new service to the same
		// stored address.
		IMClass.mfather.bindService(IMClass.gattServiceIntent, IMClass.mServiceConnection, Context.BIND_AUTO_CREATE);
		Protocol_TorveTix.Protocol_Create();
		IMClass.connectStatus = IMClass.DEVICE_TRY_CONNECT;
		IMClass.Bind_Counter++;
	}
	private static final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d(TAG,"Alex:-->ServiceConnection");
		
			
			// The cast relies on the service running in this process and returning its
			// LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// A failed initialize is only logged; connect below is still attempted.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			// Connects to the stored device address.
			if (mBluetoothLeService.connect(Variable.BLESQL.UUID)) { 				
				Log.d(TAG, "Bluetooth connect success");				
			} else {
				Log.d(TAG, "Bluetooth connect fail");
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG,"Alex:-->onServiceDisconnected");
			// After this, BindService and BroadCastOFFLine return without acting.
			mBluetoothLeService = null;
		}
	};
	public static void BroadCastOFFLine() {
		if(mBluetoothLeService != null) {
			// Also does nothing after DoDisConnection, and during ReConnection until the new
			// service connects.
			mBluetoothLeService.BroadCastMSG(0);
		}
	}
	private void Receive(String string){
		Log.d(TAG,"Alex:-->Receive:"+string);
	}
	/**
	 * Lists the same four actions as CommReceiver's filter.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		Log.d(TAG,"Alex:-->makeGattUpdateIntentFilter");
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}	
}
