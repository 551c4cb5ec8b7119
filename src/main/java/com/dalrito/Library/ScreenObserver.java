package com.dalrito.Library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the activity when the screen goes off or on.
 */
public class ScreenObserver {

	public interface observerScreenStateUpdateListener {
		void onScreenOff();
		void onScreenOn();
	}

	private Context mContext;
	private observerScreenStateUpdateListener mListener;

	public ScreenObserver(Context context) {
		mContext = context;
	}

	public void observerScreenStateUpdate(observerScreenStateUpdateListener listener) {
		mListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// A protected system broadcast: only the system sends it, so no export flag is needed.
		mContext.registerReceiver(mReceiver, filter);
	}

	public void stopScreenStateUpdate() {
		mContext.unregisterReceiver(mReceiver);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mListener.onScreenOff();
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mListener.onScreenOn();
			}
		}
	};
}
