/*
 * Shows the settings screen and keeps its checkboxes and radio buttons in step with the shared
 * config object held by xwhApplication. onCreate first loads each control's checked state from the
 * config and only then attaches the listeners. Three listeners each copy the current state of
 * their controls back into the config and call application.saveConfig(). The feedback group can
 * also trigger a vibration-style action or a spoken message, and the server group re-registers
 * push afterwards.
 */
package com.jalvezo.cloudplatform.ui;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.databinding.ActivitySettingBinding;
import com.jalvezo.cloudplatform.xwhApplication;

public class Activity_Setting extends xwhActivity {

    private ActivitySettingBinding binding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_setting);


        // The checked states are set before any listener is attached, so restoring saved values
        // here never fires saveConfig, doActionBack, speak or RegPush.
        binding.cb1.setChecked(xwhApplication.getInstant().getConfig().isVibrator);
        binding.cb2.setChecked(xwhApplication.getInstant().getConfig().isVoice);
        binding.cb3.setChecked(xwhApplication.getInstant().getConfig().isAnimation);
        binding.cb1.setOnCheckedChangeListener(cbCheck);
        binding.cb2.setOnCheckedChangeListener(cbCheck);
        binding.cb3.setOnCheckedChangeListener(cbCheck);

        binding.cbName.setChecked(xwhApplication.getInstant().getConfig().isShowName);
        binding.cbName.setOnCheckedChangeListener(cbShowName);


        // The three radio flags are restored independently, so the screen shows whatever
        // combination the config holds, even if more than one flag is true.
        binding.rb1.setChecked(xwhApplication.getInstant().getConfig().server1);
        binding.rb2.setChecked(xwhApplication.getInstant().getConfig().server2);
        binding.rb3.setChecked(xwhApplication.getInstant().getConfig().server3);
        binding.rb1.setOnCheckedChangeListener(rbCheck);
        binding.rb2.setOnCheckedChangeListener(rbCheck);
        binding.rb3.setOnCheckedChangeListener(rbCheck);
    }

    /**
     * Rewrites all three feedback flags from the current checkbox states rather than from the
     * changed button and b, so the config always mirrors the full group whichever box fired.
     */
    private CompoundButton.OnCheckedChangeListener cbCheck = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            xwhApplication.getInstant().getConfig().isVibrator = binding.cb1.isChecked();
            xwhApplication.getInstant().getConfig().isVoice = binding.cb2.isChecked();
            xwhApplication.getInstant().getConfig().isAnimation = binding.cb3.isChecked();
            application.saveConfig();
            // The side effects run only when the box that fired is now checked; turning vibration
            // or voice off just saves the config.
            if(compoundButton==binding.cb1&&binding.cb1.isChecked()) {
                application.doActionBack();
            }
            if(compoundButton==binding.cb2&&binding.cb2.isChecked()) {
                application.speak("语音反馈功能已经打开！");
            }
        }
    };

    /**
     * Reads all three radio buttons into the config, saves it, and then calls RegPush so push
     * registration follows the newly selected server flag.
     */
    private CompoundButton.OnCheckedChangeListener rbCheck = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            xwhApplication.getInstant().getConfig().server1 = binding.rb1.isChecked();
            xwhApplication.getInstant().getConfig().server2 = binding.rb2.isChecked();
            xwhApplication.getInstant().getConfig().server3= binding.rb3.isChecked();
            application.saveConfig();
            application.RegPush();
        }
    };

    /**
     * Handles the show-name checkbox on its own, so toggling it saves the config without any of
     * the feedback or push side effects.
     */
    private CompoundButton.OnCheckedChangeListener cbShowName = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            xwhApplication.getInstant().getConfig().isShowName = binding.cbName.isChecked();
            application.saveConfig();
        }
    };

    /**
     * Adds nothing to the base class handling; every control on this screen reacts through its
     * change listener instead.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);


    }
}
