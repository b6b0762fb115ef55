/*
 * Plays camera audio: AudioPlayStart spawns a thread that moves chunks from the shared
 * CustomBuffer into a streaming AudioTrack until AudioPlayStop clears the flag.
 */
package vstc2.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 播放摄像机送来的声音(8kHz、16位、单声道PCM): 播放线程从CustomBuffer逐段取出写进AudioTrack
 */
public class AudioPlayer {
	private static final int RATE = 8000;
	private final CustomBuffer buffer;
	private volatile boolean playing = false;

	public AudioPlayer(CustomBuffer buffer) {
		this.buffer = buffer;
	}

	public boolean isAudioPlaying() {
		return playing;
	}

	public void AudioPlayStart() {
		if (playing) return;
		playing = true;
		new Thread() {
			public void run() {
				play();
			}
		}.start();
	}

	public void AudioPlayStop() {
		playing = false;
	}

	private void play() {
		int size = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// At 8000 samples of 2 bytes each per second, the 3200-byte floor holds 0.2 s of sound.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200), AudioTrack.MODE_STREAM);
		track.play();
		while (playing) {
			CustomBufferData data = buffer.RemoveData();
			// When the buffer is empty, waits 10 ms and polls again; an interrupt ends playback.
			if (data == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			track.write(data.data, 0, data.head.length);
		}
		// Reached once playing turns false, so the playing thread itself always stops and releases
		// the track.
		track.stop();
		track.release();
	}
}
