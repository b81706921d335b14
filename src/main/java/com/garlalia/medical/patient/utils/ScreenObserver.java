/*
 * Wraps a receiver registered in code for screen-on, screen-off and user-present broadcasts and
 * forwards them to one listener. USER_PRESENT also maps to onScreenOn, so turning the screen on
 * and then unlocking can call it twice.
 */
package com.garlalia.medical.patient.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 屏幕状态监听：亮屏、解锁时通知onScreenOn，灭屏时通知onScreenOff。
 */
public class ScreenObserver {

	public interface observerScreenStateUpdateListener {
		void onScreenOn();

		void onScreenOff();
	}

	private final Context context;
	private observerScreenStateUpdateListener listener;
	/**
	 * The flag keeps repeated start calls from registering twice. It also keeps stop from
	 * unregistering a receiver that is not registered, which would throw.
	 */
	private boolean registered;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// After stopScreenStateUpdate clears the listener, any late broadcast is ignored.
			if (listener == null) {
				return;
			}
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			} else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
				listener.onScreenOn();
			}
		}
	};

	public ScreenObserver(Context context) {
		this.context = context;
	}

	/** Starts delivering screen events to listener. */
	public void observerScreenStateUpdate(observerScreenStateUpdateListener listener) {
		this.listener = listener;
		if (!registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			// Screen on and off broadcasts reach only receivers registered in code, not ones
			// declared in the manifest.
			context.registerReceiver(receiver, filter);
			registered = true;
		}
	}

	public void stopScreenStateUpdate() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
		listener = null;
	}
}
