// Stand-in for the karics zxing library's BeepManager (not served here): a short tone and vibration after a scan.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

public class BeepManager {
    private final Activity activity;
    private ToneGenerator tone;

    public BeepManager(Activity activity) {
        this.activity = activity;
        updatePrefs();
    }

    /**
     * No settings are read here, so the tone and vibration always run; the zxing BeepManager reads
     * the beep and vibrate preferences at this point.
     */
    public synchronized void updatePrefs() {
        if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(200);
    }

    public synchronized void close() {
        if (tone != null) tone.release();
        tone = null;
    }
}
