/*
 * Records microphone audio to a 3GPP/AAC file under Dict.FILE_PATH.USER_CHAT and reports a
 * smoothed input level while recording. The status field gates the calls: start works only from
 * NONE, stop only from RECORDING, and the amplitude reads zero in any other state. One
 * MediaRecorder is reused across recordings until release.
 */
package com.garlalia.medical.patient.bean;

import android.media.MediaRecorder;
import android.os.Environment;

import com.garlalia.medical.patient.net.Dict;

import java.io.IOException;

public class SoundMeter {
	public static enum STATUS {
		NONE, LOADING, RECORDING, STOPPED, STOPPING
	};

	/**
	 * Weight of the newest sample; with 0.6, an earlier mEMA of 0 and two samples of 1.0 give 0.6,
	 * then 0.84.
	 */
	private static final double EMA_FILTER = 0.6;

	private final MediaRecorder mRecorder = new MediaRecorder();
	private double mEMA = 0.0;
	public String file;
	public STATUS status = STATUS.NONE;

	/**
	 * Returns silently when external storage is not mounted, and status stays NONE if prepare or
	 * start throws.
	 */
	public void start(String name) {
		if (status == STATUS.NONE) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return;
			}
			mRecorder.reset();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			 file = Dict.FILE_PATH.USER_CHAT + name;
			mRecorder.setOutputFile(file);
			// Handle IOException
			try {
				mRecorder.prepare();
				mRecorder.start();
				status = STATUS.RECORDING;
				mEMA = 0.0;
			} catch (IllegalStateException e) {
				System.out.print(e.getMessage());
			} catch (IOException e) {
				System.out.print(e.getMessage());
			}
		}
	}

	/**
	 * Calls stop up to three times, sleeping 500 ms after a RuntimeException, then resets and
	 * returns to NONE even if every attempt failed.
	 */
	public void stop() {
		if (status == STATUS.RECORDING) {
			status = STATUS.STOPPING;
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				try {
					mRecorder.stop();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				}
			}
			mRecorder.reset();
			status = STATUS.NONE;
		}
	}

	/** Frees the recorder; the meter can't be used after this. */
	public void release() {
		mRecorder.release();
	}

	public double getAmplitude() {
		// Scales the peak amplitude by 2700.0, so a peak of 5400 reads as 2.0.
		return status == STATUS.RECORDING ? (mRecorder.getMaxAmplitude() / 2700.0)
				: 0;
	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

}
