/*
 * Shows a recording panel that starts a DeviceLayerSoundMeter on each resume and ends with an
 * activity result. The ok button stops the meter with isCancel false. Tapping the panel root, or
 * leaving the screen while recording, stops it with isCancel true. The meter then calls stopped,
 * which sets RESULT_OK with name, path and seconds under the three extra keys. A cancel, or a
 * recording under one second, gets RESULT_CANCELED instead. Either way the activity finishes.
 */
package com.garlalia.medical.patient.base.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.BaseActivity;
import com.garlalia.medical.patient.base.DeviceLayerAudioRecordEvent;
import com.garlalia.medical.patient.base.DeviceLayerMediaRecordResult;
import com.garlalia.medical.patient.base.DeviceLayerSoundMeter;

/**
 * 录音
 */
public class DeviceLayerAudioActivity extends BaseActivity {
	
	/**
	 * Extra keys under which stopped stores the recording in the RESULT_OK intent.
	 */
	public static final String FILE_NAME_RESULT = "audio_name";
	
	public static final String PATH_RESULT = "audio_path";
	
	public static final String TIME_RESULT = "audio_time";
	
	private DeviceLayerSoundMeter record = null;
	
	private ImageView volumneView;
	
	protected long startTime, stopTime;
	
	/**
	 * stopped reads this only after the pool thread has finished, so it must be set before
	 * record.stop is called.
	 */
	protected boolean isCancel = false;
	
	@Override
	public int getLayoutId() {
		return R.layout.devicelayer_audio_activity;
	}
	
	@Override
	public void initControl() {
		record = new DeviceLayerSoundMeter(event);
		volumneView = (ImageView) findViewById(R.id.devicelayer_audio_activity_volumne);
		findViewById(R.id.devicelayer_audio_activity_ok).setOnClickListener(okListener);
		findViewById(R.id.devicelayer_audio_activity).setOnClickListener(cancelListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// start does nothing unless status is NONE, so resuming while an earlier recording is
		// still stopping does not start a second one.
		record.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving by back or home without a button cancels, as a tap outside the panel does.
		if (record.status == DeviceLayerSoundMeter.STATUS.RECORDING) {
			cancelListener.onClick(null);
		}
	}
	
	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isCancel = false;
			record.stop();
		}
	};
	
	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isCancel = true;
			record.stop();
		}
	};
	
	DeviceLayerAudioRecordEvent event = new DeviceLayerAudioRecordEvent() {
		
		@Override
		public void stopped(DeviceLayerMediaRecordResult result) {
			if(!isCancel){
				// time is truncated to whole seconds, so any recording under 1000 ms counts as too
				// short.
				if(result.time < 1){
					Toast.makeText(DeviceLayerAudioActivity.this, R.string.recording_time_too_short, Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
				}else{
					Intent data = new Intent();
					data.putExtra(FILE_NAME_RESULT, result.name);
					data.putExtra(PATH_RESULT, result.path);
					data.putExtra(TIME_RESULT, result.time);
					setResult(RESULT_OK, data);
				}
			}else{
				setResult(RESULT_CANCELED);
			}
			finish();
		}
		
		// Called every 100 ms while recording.
		public void onVolumeChange(double volumne) {
			updateDisplay(volumneView, volumne);
		}
	};

	private void updateDisplay(ImageView volume, double signalEMA) {
		// The cast truncates, so each image covers two whole units: 5.7 becomes 5 and shows
		// mic_normal_3, while 14 or more shows mic_normal_8.
		switch ((int) signalEMA) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.mic_normal_1);
			break;
		case 2:
		case 3:
			volume.setImageResource(R.drawable.mic_normal_2);
			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.mic_normal_3);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.mic_normal_4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.mic_normal_5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.mic_normal_6);
			break;
		case 12:
		case 13:
			volume.setImageResource(R.drawable.mic_normal_7);
			break;
		default:
			volume.setImageResource(R.drawable.mic_normal_8);
			break;
		}
	}

}
