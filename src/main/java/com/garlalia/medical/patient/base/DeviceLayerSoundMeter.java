/*
 * Records microphone audio to a randomly named .aac file under the chat path and reports progress
 * through a DeviceLayerAudioRecordEvent. start moves status from NONE to RECORDING and begins a
 * volume poll on the handler every 100 ms. stop moves status to STOPPING and snapshots name, path
 * and duration. It then finishes the recorder on DeviceLayer's thread pool and posts stopped back
 * to the handler's thread. status is shared by the caller, the poll and the pool thread, and it
 * returns to NONE only once the recorder has been reset, so start is ignored until then.
 */
package com.garlalia.medical.patient.base;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.utils.SysUtils;

import java.io.IOException;

public class DeviceLayerSoundMeter {
	
	private final MediaRecorder mRecorder = new MediaRecorder();

	/**
	 * Weight of the newest reading in the smoothed value: with a previous mEMA of 5 and a reading
	 * of 10, the result is 0.6 * 10 + 0.4 * 5 = 8.
	 */
	private static final double EMA_FILTER = 0.6;

	private double mEMA = 0.0;
	private DeviceLayerAudioRecordEvent callback;
	
	public String name;
	
	public String file;
	
	private long startTime;
	
	public DeviceLayerSoundMeter(DeviceLayerAudioRecordEvent callback) {
		this.callback = callback;
	}
	
	public static enum STATUS {
		NONE,
		LOADING,
		RECORDING,
		STOPPED,
		STOPPING
	}
	
	public STATUS status = STATUS.NONE;
	
	/**
	 * 用于定时通知音量变化的Handler
	 */
	private final Handler handler = new Handler();

	/**
	 * 以录音的最大振幅除以1000模拟音量大小，未在录音时返回0
	 */
	public double getAmplitude() {
		// getMaxAmplitude gives the peak since its previous call, so each poll sees a fresh
		// window; a peak of 12000 gives 12.0.
		return status == STATUS.RECORDING ? (mRecorder.getMaxAmplitude() / 1000.0) : 0;
	}

	/**
	 * 对振幅做指数平滑后得到录音音量
	 */
	public double getAmplitudeEMA() {
		final double amp = getAmplitude();
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

	/**
	 * 线程模式，使用Handler每0.1秒更新音量大小
	 */
	private final Runnable updateVolumne = new Runnable() {
		public void run() {
			// The poll stops rescheduling itself as soon as status leaves RECORDING, so stopping
			// needs no removeCallbacks.
			if(status == STATUS.RECORDING){
				// Reports the raw scaled amplitude, not the smoothed getAmplitudeEMA value.
				callback.onVolumeChange(DeviceLayerSoundMeter.this.getAmplitude());
				handler.postDelayed(this, 100);// 设置Runnable 0.1秒更新一次
			}
		}
	};

	/**
	 * 开始录音
	 */
	public void start() {
		if (status == STATUS.NONE) {
			/* 判断SD卡是否存在 */
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			// Without mounted external storage, start does nothing and status stays NONE.
			if (sdCardExist) {
				// reset returns a recorder used for an earlier recording to its idle state.
				// Source, format and encoder must then be set in this order, before setOutputFile
				// and prepare.
				mRecorder.reset();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置麦克风
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);// 设置输出格式
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);// 设置编码格式
				name = SysUtils.getRandomString() + ".aac";
				file = Dict.FILE_PATH.USER_CHAT + name;
				mRecorder.setOutputFile(file);
				try {
					mRecorder.prepare();
					mRecorder.start();
					// Status, start time and the poll are set only after start succeeds; if either
					// call throws, status stays NONE and no callback ever fires.
					status = STATUS.RECORDING;
					startTime = System.currentTimeMillis();
					handler.postDelayed(updateVolumne, 100);
					// Clears smoothing left over from an earlier recording.
					mEMA = 0.0;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 反复调用stop直到录音机不再处于录音状态，然后重置
	 */
	private final Runnable stopRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on a pool thread, so the sleep never blocks the UI. A general RuntimeException
			// from stop is retried every 100 ms. The IllegalStateException thrown once the
			// recorder is no longer recording is the loop's only exit, and it resets the recorder.
			while (true) {
				try {
					mRecorder.stop();
				} catch (IllegalStateException e) {
					mRecorder.reset();
					status = STATUS.NONE;
					break;
				} catch (RuntimeException e) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	};

	/**
	 * 停止录音
	 */
	public void stop() {
		final DeviceLayerMediaRecordResult result;
		if (status == STATUS.RECORDING) {
			// STOPPING makes a second stop, or a new start, do nothing until stopRunnable sets
			// status back to NONE.
			status = STATUS.STOPPING;
			result = new DeviceLayerMediaRecordResult();
			result.name = name;
			result.path = file;
			// The value is in whole seconds, truncated, so 1999 ms gives 1. The callback is
			// posted to the handler's thread once stopRunnable has finished the file.
			result.time = (System.currentTimeMillis() - startTime) / 1000;
			// Moves the blocking stop loop off the caller's thread.
			DeviceLayer.getInstance().getThreadPool().execute(new Runnable() {
				public void run() {
					stopRunnable.run();
					if (callback != null) {
						handler.post(new Runnable() {
							public void run() {
								callback.stopped(result);
							}
						});
					}
				}
			});
		}
	}
}
