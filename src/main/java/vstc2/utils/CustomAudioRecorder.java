/*
 * Records the microphone as 8 kHz, 16-bit mono PCM on a thread of its own. StartRecord starts it
 * and StopRecord ends it, and each chunk read is handed to the AudioRecordResult callback on that
 * thread.
 */
package vstc2.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 录麦克风的声音(8kHz、16位、单声道PCM)，每20毫秒一段交给AudioRecordResult
 */
public class CustomAudioRecorder {
	private static final int RATE = 8000;
	private final AudioRecordResult result;
	private volatile boolean recording = false;

	public interface AudioRecordResult {
		void AudioRecordData(byte[] pcm, int size);
	}

	public CustomAudioRecorder(AudioRecordResult result) {
		this.result = result;
	}

	public void StartRecord() {
		if (recording) return;
		recording = true;
		new Thread() {
			public void run() {
				record();
			}
		}.start();
	}

	public void StopRecord() {
		recording = false;
	}

	private void record() {
		int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200));
		recorder.startRecording();
		// 8000 / 50 * 2 = 320 bytes, which is 160 samples or 20 ms; the same array is refilled on
		// every read, so the callback must copy what it keeps.
		byte[] pcm = new byte[RATE / 50 * 2];
		while (recording) {
			int n = recorder.read(pcm, 0, pcm.length);
			if (n > 0) result.AudioRecordData(pcm, n);
		}
		recorder.stop();
		recorder.release();
	}
}
