package com.garlalia.medical.patient.base;

/**
 * Events of a recording: the volume while it runs, and the result once it stops.
 */
public interface DeviceLayerAudioRecordEvent {

	public void stopped(DeviceLayerMediaRecordResult result);

	public void onVolumeChange(double volumne);
}
