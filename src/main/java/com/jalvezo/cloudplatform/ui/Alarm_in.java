/*
 * Shows an incoming alarm over the lock screen and plays a sound for it. The window flags are set
 * before the layout so that the screen lights up and the keyguard is dismissed. Each intent's
 * title, content and custom JSON then fill the text and pick a sound. A new intent to the running
 * activity stops any current sound and replays with the new data. Tapping the alarm image or
 * destroying the activity stops playback.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;

import org.json.JSONObject;

public class Alarm_in extends xwhActivity {
    @BindView(id = R.id.tv_info)
    private TextView tv_info;

    @BindView(id = R.id.tv_content)
    private TextView tv_content;

    @BindView(id = R.id.img_alarm)
    private ImageView img_alarm;

    /**
     * Holds the sound for the latest alarm. Every stop path checks it for null because it is only
     * set when content is present.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  //锁屏时显示
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD   //解键盘锁
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON      //点亮屏幕
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        setContentView(R.layout.alarm_in);

        AnnotateUtil.initBindView(this);

        img_alarm.setOnClickListener(this);
        PlaySound(getIntent());
    }

    private void PlaySound(Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String customContent = intent.getStringExtra("customContent");


        try {
            String soundFileName;
            if (title != null) {
                tv_info.setText(title);
            }
            // A sound plays only when content is present; a title alone just updates the heading.
            if (content != null) {
                // without custom data or its sound name the default sound plays
                JSONObject jo = new JSONObject(TextUtils.isEmpty(customContent) ? "{}" : customContent);

                tv_info.setText(title);
                tv_content.setText("\n您有报警信息:\n" + content);

                // optString yields an empty string for a missing key, which falls to the beep
                // sound like any unknown name. Names match case-insensitively, so "Alarm" picks
                // the alarm sound.
                soundFileName = jo.optString("soundFileName");
                if (soundFileName.equalsIgnoreCase("alarm")) {
                    player = MediaPlayer.create(this, R.raw.alarm);
                } else if (soundFileName.equalsIgnoreCase("bell")) {
                    player = MediaPlayer.create(this, R.raw.bell);
                } else if (soundFileName.equalsIgnoreCase("beep")) {
                    player = MediaPlayer.create(this, R.raw.beep);
                } else {
                    player = MediaPlayer.create(this, R.raw.beep);
                }
                player.start();


            }
            if (customContent != null) {
                System.out.println(customContent);

            }

        } catch (Exception e) {
            // Malformed custom JSON lands here after the title is set, so the alarm shows with
            // neither content text nor sound.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        System.out.println("onDestroy");
        if (player != null && player.isPlaying()) player.stop();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stopping first keeps two alarm sounds from overlapping.
        if (player != null && player.isPlaying()) player.stop();
        PlaySound(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Tapping the alarm image only silences the sound; the screen stays open.
        if (v == img_alarm) {
            if (player != null && player.isPlaying()) player.stop();
        }

    }
}
