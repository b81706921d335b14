package com.garlalia.medical.patient.base;

/**
 * Result of a device action (camera, gallery, recording). onFail does nothing unless overridden.
 */
public abstract class DeviceLayerCallback<T> {

	public abstract void onSuccess(T result);

	public void onFail(T result) {
	}
}
