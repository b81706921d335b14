/*
 * A dialog version of the recorder that reports through a DeviceLayerCallback instead of an
 * activity result, with a 60-second limit. onResume sets isCancel to true, resets the countdown,
 * and starts both the meter and timeRunnable, which runs once a second. ok clears isCancel and
 * dismisses the dialog, after which onStop stops the meter and the timer. When the meter reports
 * stopped, a recording that was not cancelled goes to onSuccess if it lasted at least one second
 * and to onFail otherwise. A cancelled recording reports nothing. In the last ten seconds the
 * volume image is replaced by an animated number, and at zero the ok button is clicked
 * automatically.
 */
package com.garlalia.medical.patient.base.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.base.DeviceLayerAudioRecordEvent;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.garlalia.medical.patient.base.DeviceLayerMediaRecordResult;
import com.garlalia.medical.patient.base.DeviceLayerSoundMeter;

/**
 * 录音
 */
public class DeviceLayerAudioDialog extends DialogFragment {

	private final DeviceLayerSoundMeter soundmeter;

	public static final String FILE_NAME_RESULT = "audio_name";

	public static final String PATH_RESULT = "audio_path";

	public static final String TIME_RESULT = "audio_time";

	private ImageView volumneView;

	private ImageView countDownImage;

	private TextView timeView;

	protected long startTime, stopTime;

	/**
	 * Each session starts with this true, so any dismissal other than ok, such as the back key on
	 * this cancelable dialog, counts as a cancel.
	 */
	public boolean isCancel = false;

	private final DeviceLayerCallback<DeviceLayerMediaRecordResult> callback;

	private ScaleAnimation scale;

	private View okBtn;

	/**
	 * Seconds left; timeRunnable shows the value and then decrements it, and onResume resets it to
	 * COUNT_DOWN_NUMBER.
	 */
	private int countDown = COUNT_DOWN_NUMBER;

	private static final int COUNT_DOWN_NUMBER = 60;

	private final Context context;

	/**
	 * The context builds the dialog and the toast. The animation is made once and replayed every
	 * countdown second.
	 */
	public DeviceLayerAudioDialog(Context context, DeviceLayerCallback<DeviceLayerMediaRecordResult> callback) {
		this.callback = callback;
		soundmeter = new DeviceLayerSoundMeter(event);
		this.context = context;
		// Grows from 20% to full size around the view's centre.
		this.scale = new ScaleAnimation(0.2F, 1.0F, 0.2F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		this.scale.setInterpolator(context, android.R.interpolator.accelerate_decelerate);
		this.scale.setDuration(500);
	}

	/**
	 * The framework re-creates a shown dialog with this after a configuration change or a restore.
	 * That copy has no caller to report to, so it closes before it shows or records.
	 */
	public DeviceLayerAudioDialog() {
		this.callback = null;
		soundmeter = new DeviceLayerSoundMeter(event);
		this.context = null;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// callback is null only with the no-argument constructor. Turning off showsDialog before
		// dismiss keeps a Dialog from being built from the null context.
		if (this.callback == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses the constructor's context rather than getActivity(), so showing the dialog needs
		// the two-argument constructor.
		Dialog dialog = new Dialog(context, R.style.NoBorderDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.devicelayer_audio_activity);
		dialog.setCancelable(true);
		this.volumneView = ((ImageView) dialog.findViewById(R.id.devicelayer_audio_activity_volumne));
		this.volumneView.setVisibility(View.VISIBLE);
		this.countDownImage = ((ImageView) dialog.findViewById(R.id.devicelayer_audio_countdown_image));
		this.countDownImage.setVisibility(View.GONE);
		// The number starts hidden at 10; timeRunnable reveals it once countDown reaches 10.
		this.countDownImage.setImageResource(R.drawable.number_10);
		this.timeView = ((TextView) dialog.findViewById(R.id.devicelayer_audio_time));
		// Shows the full 60 seconds until timeRunnable first runs.
		this.timeView.setText(String.format(getActivity().getString(R.string.recording_countdown_hint), COUNT_DOWN_NUMBER));
		this.okBtn = dialog.findViewById(R.id.devicelayer_audio_activity_ok);
		this.okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeviceLayerAudioDialog.this.ok();
			}
		});
		return dialog;
	}

	DeviceLayerAudioRecordEvent event = new DeviceLayerAudioRecordEvent() {

		public void stopped(DeviceLayerMediaRecordResult result) {
			// A cancelled session ends silently, without calling onFail.
			if (!DeviceLayerAudioDialog.this.isCancel) {
				if (result.time < 1L) {
					Toast.makeText(context, R.string.recording_time_too_short, Toast.LENGTH_SHORT).show();
					// onFail receives null, so the toast is the only explanation the user sees.
					DeviceLayerAudioDialog.this.callback.onFail(null);
				} else {
					DeviceLayerAudioDialog.this.callback.onSuccess(result);
				}
			}
		}

		public void onVolumeChange(double volumne) {
			updateDisplay(DeviceLayerAudioDialog.this.volumneView, volumne);
			System.out.println(volumne);
		}
	};

	protected void changeCountDownImage() {
		// Only values 1 to 10 change the image; timeRunnable calls this only within that range.
		switch (this.countDown) {
		case 1:
			this.countDownImage.setImageResource(R.drawable.number_1);
			break;
		case 2:
			this.countDownImage.setImageResource(R.drawable.number_2);
			break;
		case 3:
			this.countDownImage.setImageResource(R.drawable.number_3);
			break;
		case 4:
			this.countDownImage.setImageResource(R.drawable.number_4);
			break;
		case 5:
			this.countDownImage.setImageResource(R.drawable.number_5);
			break;
		case 6:
			this.countDownImage.setImageResource(R.drawable.number_6);
			break;
		case 7:
			this.countDownImage.setImageResource(R.drawable.number_7);
			break;
		case 8:
			this.countDownImage.setImageResource(R.drawable.number_8);
			break;
		case 9:
			this.countDownImage.setImageResource(R.drawable.number_9);
			break;
		case 10:
			this.countDownImage.setImageResource(R.drawable.number_10);
		}
	}

	/**
	 * Runs whenever the fragment stops, including after ok or cancel dismisses it. stopped then
	 * reads isCancel. stop does nothing unless the meter is recording. The countdown stops too;
	 * onResume starts it again.
	 */
	public void onStop() {
		super.onStop();
		this.soundmeter.stop();
		this.innerHandler.removeCallbacks(this.timeRunnable);
	}

	public void onResume() {
		// The session state is reset before super.onResume, so each resume begins a fresh
		// 60-second count.
		this.isCancel = true;
		this.countDown = COUNT_DOWN_NUMBER;
		this.soundmeter.start();
		this.innerHandler.post(this.timeRunnable);
		super.onResume();
	}

	public void ok() {
		// The flag is set before dismiss so that the later stopped call sees it.
		this.isCancel = false;
		dismiss();
	}

	public void cancel() {
		this.isCancel = true;
		dismiss();
	}

	private void updateDisplay(ImageView volume, double signalEMA) {
		// Same mapping as the activity: 9.9 truncates to 9 and shows mic_normal_5.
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
		}
	}

	/**
	 * Created along with the fragment, so timeRunnable runs on the thread that built it.
	 */
	Handler innerHandler = new Handler();

	/**
	 * 每秒更新倒计时，最后10秒显示数字动画，倒计时结束时自动确认
	 */
	Runnable timeRunnable = new Runnable() {

		public void run() {
			try {
				// Starting from 60, the runs one second apart show 60 down to 1. The next run sees
				// 0 and clicks ok, about 60 seconds after onResume.
				if (countDown > 0) {
					// From 10 down the volume image gives way to the number for the rest of the
					// session, and the scale animation replays each second.
					if (countDown <= 10) {
						volumneView.setVisibility(View.GONE);
						countDownImage.setVisibility(View.VISIBLE);
						changeCountDownImage();
						countDownImage.startAnimation(scale);
					}
					timeView.setText(String.format(getActivity().getString(R.string.recording_countdown_hint), countDown));
					countDown--;
					innerHandler.postDelayed(timeRunnable, 1000L);
				} else {
					// performClick calls ok, which dismisses the dialog; onStop then removes any
					// pending run.
					DeviceLayerAudioDialog.this.okBtn.performClick();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
