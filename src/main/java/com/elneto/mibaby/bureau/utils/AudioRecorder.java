/*
 * Records a mono 8 kHz AMR-NB clip to a chosen file and reports its length. startRecording starts
 * the recorder and a polling thread that posts loudness levels to the handler until release clears
 * the recording flag. stopRecoding or discardRecording must follow; both go through release, which
 * stops and frees the recorder.
 */
package com.elneto.mibaby.bureau.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records one AMR voice clip. While recording, the handler gets the loudness every 100 ms as
 * message 0 (quiet) to 13 (loudest).
 */
public class AudioRecorder {

	/** stopRecoding's answer when nothing was recorded (no microphone permission). */
	private static final int NO_PERMISSION = -1011;

	private final Handler handler;
	private MediaRecorder recorder;
	private File file;
	private long startTime;
	private boolean recording;

	public AudioRecorder(Handler handler) {
		this.handler = handler;
	}

	public String startRecording(String dir, String name, Context context) throws IOException {
		file = new File(dir, name);
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setAudioChannels(1);
		recorder.setAudioSamplingRate(8000);
		recorder.setOutputFile(file.getAbsolutePath());
		recorder.prepare();
		recorder.start();
		recording = true;
		startTime = SystemClock.elapsedRealtime();
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (recording) {
					try {
						// Read into a local once, since release may null the field on another
						// thread between the check and the call.
						MediaRecorder r = recorder;
						if (r != null)
							handler.sendEmptyMessage(r.getMaxAmplitude() * 13 / 0x7FFF);
						Thread.sleep(100);
					} catch (Exception e) {
						// If the recorder throws, for instance after release, the thread ends.
						return;
					}
				}
			}
		}).start();
		return file.getAbsolutePath();
	}

	private void release() {
		recording = false;
		if (recorder != null) {
			try {
				// stop throws when no audio data was captured, so its failure is caught and
				// release still runs.
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Stops and deletes the clip.
	 */
	public void discardRecording() {
		release();
		if (file != null && file.exists())
			file.delete();
	}

	/**
	 * Stops and returns the clip's length in whole seconds: 0 (clip deleted) when under a second,
	 * NO_PERMISSION when no sound was written.
	 */
	public int stopRecoding() {
		if (recorder == null)
			return 0;
		release();
		// Whole seconds, truncated: 2.9 s gives 2.
		int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		if (seconds == 0) {
			file.delete();
			return 0;
		}
		if (file == null || !file.exists() || file.length() == 0) {
			if (file != null)
				file.delete();
			return NO_PERMISSION;
		}
		return seconds;
	}

	public File getFile() {
		return file;
	}
}
