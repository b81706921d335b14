// Stand-in for iFlytek's speech recognizer: no speech engine here; it reports ready and keeps nothing.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer {

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		if (listener != null) {
			listener.onInit(0);
		}
		return new SpeechRecognizer();
	}

	public boolean setParameter(String key, String value) {
		return true;
	}

	public void cancel() {
	}

	public boolean destroy() {
		return true;
	}
}
