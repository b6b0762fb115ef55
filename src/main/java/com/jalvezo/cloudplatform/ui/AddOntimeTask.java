/*
 * Lets the user create or edit a timed task that runs chosen scenes within a daily time window on
 * chosen weekdays. onCreate fills the form from an optional "ontimetasks" extra and requests the
 * scene list with message code 11. When that reply arrives, onMsg turns it into a checkable list
 * and ticks the scenes the edited task already uses. The confirm button validates the form and
 * posts either a create request (code 1) or an edit request (code 2); a reply to either with arg1
 * of 1 sets result 1 and closes the screen. The window is held as seconds since midnight and the
 * weekdays as a seven-character "0"/"1" string.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.SceneSelectAdapter;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTask;
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.bean.zaEquipmentSceneList;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddOntimeTask extends xwhActivity {
    SceneSelectAdapter sceneSelectAdapter;
    @BindView(id = R.id.lvList2)
    private ListView lvList2;
    @BindView(id = R.id.edName)
    private EditText edName;
    @BindView(id = R.id.cb_week0)
    private CheckBox weekCheckBox0;
    @BindView(id = R.id.cb_week1)
    private CheckBox weekCheckBox1;
    @BindView(id = R.id.cb_week2)
    private CheckBox weekCheckBox2;
    @BindView(id = R.id.cb_week3)
    private CheckBox weekCheckBox3;
    @BindView(id = R.id.cb_week4)
    private CheckBox weekCheckBox4;
    @BindView(id = R.id.cb_week5)
    private CheckBox weekCheckBox5;
    @BindView(id = R.id.cb_week6)
    private CheckBox weekCheckBox6;
    @BindView(id = R.id.checkBox)
    private CheckBox checkBox;
    @BindView(id = R.id.tvTitle)
    private TextView tvTitle;
    @BindView(id = R.id.tvTime, click = true)
    private TextView tvTime;
    @BindView(id = R.id.bClear, click = true)
    private Button bClear;
    @BindView(id = R.id.bYES, click = true)
    private Button bYES;
    /**
     * Null means the screen creates a new task; otherwise it edits this one, and the task's id and
     * run interval are sent back unchanged.
     */
    zaEquipmentOnTimeTask onTimeTask;
    /**
     * Window start in seconds since midnight, e.g. 08:30 is 30600; only this start is shown in
     * tvTime.
     */
    int beginTime;
    int endTime;
    /**
     * Assigned only when the scene list reply arrives; the scene objects' checked flags hold the
     * user's selection.
     */
    private zaEquipmentSceneList scenes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        setContentView(R.layout.activity_add_ontimetask);
        AnnotateUtil.initBindView(this);
        // A new task's window ends at 23:59, which is 86340 seconds; an edited one keeps its end.
        endTime = 23 * 3600 + 59 * 60;
        onTimeTask = (zaEquipmentOnTimeTask) getIntent().getSerializableExtra("ontimetasks");
        if (onTimeTask != null) {
            tvTitle.setText("编辑定时任务:" + onTimeTask.getName());
            edName.setText(onTimeTask.getName());
            checkBox.setChecked(onTimeTask.isEnable());
            beginTime = onTimeTask.getBeginTime();
            endTime = onTimeTask.getEndTime();
            // Splits the start seconds into hours and minutes, e.g. 30600 gives 8 and 30, shown as
            // "08:30".
            int hour = onTimeTask.getBeginTime() / 3600;
            int min = (onTimeTask.getBeginTime() % 3600) / 60;
            tvTime.setText(String.format("%02d", hour) + ":" + String.format("%02d", min));
            setWeek(onTimeTask.getEnableWeek());
        } else {
            beginTime = 0;
            tvTime.setText("00:00");
            checkBox.setChecked(true);
        }
        // The reply comes back through handle to onMsg with what 11; a reply whose arg1 is not 1
        // leaves the list empty and scenes null.
        xwhApi.PostJson("https://www.cloudplatform.example/app/linkageoperate/listScene.do", null, null,
                11, handle);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        switch (msg.what) {
            // Codes 1 and 2 are the create and edit replies; the screen closes with result 1 only
            // when arg1 is 1, otherwise the form stays open for another try.
            case 1:
                if (msg.arg1 == 1) {
                    setResult(1);
                    finish();
                }
                break;
            case 2:
                if (msg.arg1 == 1) {
                    setResult(1);
                    finish();
                }
                break;
            case 11:
                if (msg.arg1 == 1) {
                    scenes = zaEquipmentSceneList.parse((JSONObject) msg.obj);
                    // Ticks each scene whose id appears in the edited task's scene ids, so the
                    // list opens with the task's current selection; ids with no matching scene are
                    // ignored.
                    if (onTimeTask != null) {
                        for (zaEquipmentScene es : scenes.getList()) {
                            for (long id : onTimeTask.getEquipmentSceneIds()) {
                                if (es.getId() == id) {
                                    es.setChecked(true);
                                }
                            }
                        }
                    }
                    sceneSelectAdapter = new SceneSelectAdapter(this, scenes, R.layout.listitem_add_linkage_scene);
                    lvList2.setAdapter(sceneSelectAdapter);
                    sceneSelectAdapter.notifyDataSetChanged();
                    // Runs after setAdapter so the height is measured from the new rows.
                    setListViewHeight(lvList2);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == bYES) {
            if (edName.getText().length() < 1) {
                edName.requestFocus();
                application.showMsg(this, "提示", "必须输入联动名称", 1);
                return;
            }
            List<Long> ids = new ArrayList<>();
            // Before the scene list reply has arrived (scenes is assigned only in case 11) no
            // scene is chosen.
            for (zaEquipmentScene es : scenes == null ? new ArrayList<zaEquipmentScene>() : scenes.getList()) {
                if (es.isChecked()) {
                    ids.add(es.getId());
                }
            }
            if (ids.size() < 1) {
                application.showMsg(this, "提示", "必须选择最少一项联动执行场景", 1);
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("name", edName.getText());
            params.put("beginTime", beginTime);
            params.put("endTime", endTime);
            params.put("enableWeek", getWeek());
            params.put("enable", checkBox.isChecked());
            // Joins the ids without brackets, e.g. ids 3 and 7 give "[3, 7]" and then "3, 7",
            // keeping the comma and space.
            params.put("equipmentSceneIds", Arrays.toString(ids.toArray()).replace("[", "").replace("]", ""));
            if (onTimeTask != null) {
                params.put("id", onTimeTask.getId());
                // runInterval is copied from the task when editing and fixed at 100 for a new
                // task.
                params.put("runInterval", onTimeTask.getRunInterval());
                xwhApi.PostJson("https://www.cloudplatform.example/app/linkageoperate/editOnTimeTask.do", params, null, 2, handle);
            } else {
                params.put("runInterval", 100);
                xwhApi.PostJson("https://www.cloudplatform.example/app/linkageoperate/createOnTimeTask.do", params, null, 1, handle);
            }
        }
        // The adapter exists only after the scene list arrived, so this guard also keeps scenes
        // non-null; after clearing, the next confirm fails the at-least-one-scene check until a
        // scene is ticked again.
        if (v == bClear && sceneSelectAdapter != null) {
            for (zaEquipmentScene es : scenes.getList()) {
                es.setChecked(false);
            }
            sceneSelectAdapter.notifyDataSetChanged();
        }
        if (v == tvTime) {
            Dialog_Select_2Time dialog = new Dialog_Select_2Time(this, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.setTitle("请选择开始和结束时间");
            dialog.setTime(beginTime, endTime);
            dialog.setNeedShow(1);
            // The result is read as soon as showDialog returns and packs both times as HHMM
            // digits, e.g. 8301745 gives start 830 (08:30) and end 1745 (17:45).
            int times = dialog.showDialog();
            int start = times / 10000;
            int end = times % 10000;
            int bhour = start / 100;
            int bmin = start % 100;
            int ehour = end / 100;
            int emin = end % 100;
            // Converts back to seconds since midnight, e.g. 830 becomes 8*3600 + 30*60 = 30600 and
            // 1745 becomes 63900.
            beginTime = bhour * 3600 + bmin * 60;
            endTime = ehour * 3600 + emin * 60;
            tvTime.setText(String.format("%02d", bhour) + ":" + String.format("%02d", bmin));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing whenever the screen stops being visible means the form is not kept; coming
        // back requires starting the screen again.
        finish();
    }

    /**
     * Reads the first seven characters and ticks box i when character i is "1", e.g. "1000001"
     * ticks boxes 0 and 6; a string shorter than seven characters throws
     * StringIndexOutOfBoundsException.
     */
    public void setWeek(String week) {
        weekCheckBox0.setChecked(week.substring(0, 1).equals("1"));
        weekCheckBox1.setChecked(week.substring(1, 2).equals("1"));
        weekCheckBox2.setChecked(week.substring(2, 3).equals("1"));
        weekCheckBox3.setChecked(week.substring(3, 4).equals("1"));
        weekCheckBox4.setChecked(week.substring(4, 5).equals("1"));
        weekCheckBox5.setChecked(week.substring(5, 6).equals("1"));
        weekCheckBox6.setChecked(week.substring(6, 7).equals("1"));
    }

    /**
     * Inverse of setWeek: builds the seven characters from boxes 0 to 6 in order, so the value
     * sent matches the layout setWeek reads.
     */
    public String getWeek() {
        String week = "";
        week += weekCheckBox0.isChecked() ? "1" : "0";
        week += weekCheckBox1.isChecked() ? "1" : "0";
        week += weekCheckBox2.isChecked() ? "1" : "0";
        week += weekCheckBox3.isChecked() ? "1" : "0";
        week += weekCheckBox4.isChecked() ? "1" : "0";
        week += weekCheckBox5.isChecked() ? "1" : "0";
        week += weekCheckBox6.isChecked() ? "1" : "0";
        return week;
    }

    /**
     * Sets the list's height to the sum of all row heights so every row is laid out at full size
     * instead of the list scrolling inside a fixed height.
     */
    private void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem != null) {
                LinearLayout child = (LinearLayout) listItem.findViewById(R.id.llll);// 查找子项布局中的根LinearLayout
                child.measure(0, 0); // 计算子项View 的宽高
                totalHeight += child.getMeasuredHeight(); // 统计所有子项的总高度
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows, e.g. three 120-pixel rows with a 2-pixel
        // divider give 360 + 2*2 = 364.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
