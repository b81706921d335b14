// Stand-in for iFlytek's usage collector: no analytics service here, so the calls do nothing.
package com.iflytek.sunflower;

import android.content.Context;

public class FlowerCollector {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
