// Stand-in for iFlytek's speech engine init callback.
package com.iflytek.cloud;

public interface InitListener {
	/** code 0 means the engine is ready. */
	void onInit(int code);
}
