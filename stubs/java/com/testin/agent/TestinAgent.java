// Stand-in for the Testin crash/analytics agent: no such service here, so the calls do nothing.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {

	public static void onStart(Context context) {
	}

	public static void onStop(Context context) {
	}
}
