/*
 * Lets the user create a scene or edit an existing one, made of a name, an icon and a set of
 * checked device commands, and sends it to the server when confirmed. Each resume first posts a
 * check request tagged 0, and only its success sends the command-list request tagged 1. That reply
 * builds the selectable list and, in edit mode, pre-checks the scene's commands. The command list
 * lives on the shared application object, so the adapter, the clear button and the save step all
 * read and change the same checked flags. Saving posts a request tagged 2, and its success returns
 * result code 1 and closes the screen.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.EquipmentCommandSelectAdapter;
import com.jalvezo.cloudplatform.bean.Fun_ico;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommand;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommandList;
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddScene extends xwhActivity {
    @BindView(id = R.id.tvTitle)
    private TextView tvTitle;
    @BindView(id = R.id.progressBar)
    private ProgressBar progressBar;

    @BindView(id = R.id.edName)
    private EditText edName;

    @BindView(id = R.id.lvList)
    private ListView lvList;

    @BindView(click = true,id = R.id.bYES)
    private Button bYES;
    @BindView(click = true,id = R.id.bClear)
    private Button bClear;

    @BindView(click = true, id = R.id.img_icon)
    private ImageView img_icon;

    /**
     * Base name of the icon resource. The drawable shown is this name plus "_1", and the bare name
     * is sent as the scene's ico.
     */
    private String icon;

    /**
     * Scene passed in for editing. Null means create mode, and this decides the title, the
     * preselection and which endpoint saving posts to.
     */
    private zaEquipmentScene scene;

    /**
     * Stays null until the command list has loaded, which the clear and save handlers check for.
     */
    EquipmentCommandSelectAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_scene);

        AnnotateUtil.initBindView(this);

        // Edit mode applies when the "scene" extra is present, and the name field and icon then
        // start from it.
        scene = (zaEquipmentScene) getIntent().getSerializableExtra("scene");
        if(scene != null){
            tvTitle.setText("编辑场景:" + scene.getName());

            edName.setText(scene.getName());
            icon = scene.getIco();
        }else
        {
            icon = "act_00";
        }

        //更新图标
        int resId = getResources().getIdentifier(icon + "_1", "drawable", getPackageName());
        // The drawable is looked up by name, so act_00 becomes act_00_1. getIdentifier returns 0
        // when no such drawable exists, and the layout's default image is then kept.
        if (resId != 0) img_icon.setImageResource(resId);
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);

        switch (msg.what) {
            //验证设备是否存在,或被添加
            case 0:
                // An arg1 of 1 marks a successful reply. Only then is the command list requested,
                // so a failed check means the list never loads.
                if (msg.arg1 == 1) {
                    xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/listCommandByMember.do", null, null, 1, handle);
                } else {
                    // On failure the dialog's only button closes the screen.
                    xwhShowAlert.showMsg(this, "获取信息", "从服务器获取数据失败!", "退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                }
                break;
            //获取execution指令集回调
            case 1:
                progressBar.setVisibility(View.GONE);
                if (msg.arg1 == 1) {
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    // The list is stored on the application rather than locally, and the clear
                    // button later resets flags on this same list.
                    application.commandList = zaEquipmentCommandList.parse(jsonObject);
                    if (scene != null) {
                        //选中项
                        for (zaEquipmentCommand c0 : application.commandList.getList()) {
                            for (zaEquipmentCommand c1 : scene.getEquipmentCommand()
                                    ) {
                                if(c0.getCommandId() == c1.getCommandId()){
                                    c0.setChecked(true);
                                }
                            }
                        }
                    }

                    adapter = new EquipmentCommandSelectAdapter(this, application.commandList, R.layout.listitem_add_scene);
                    lvList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                break;
            //创建或编辑Scene
            case 2:
                if (msg.arg1 == 1) {
                    // Result code 1 tells the caller that a scene was saved.
                    setResult(1);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and restarts the check-then-load chain. The progress bar is hidden
        // only when the tagged-1 reply arrives.
        xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/checkEquipmentCompleter.do", null, null, 0, handle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because the activity finishes in onStop, leaving this screen for another activity
        // discards it along with any unsaved edits.
        finish();
    }

    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View v) {
        // One handler serves all clickable views. Each branch compares the view in turn, and only
        // the icon branch can return early.
        super.onClick(v);

        if (v == img_icon) {

            Dialog_ico_select dialog_ico_select = new Dialog_ico_select(this);
            dialog_ico_select.setDialogResult(this.icon,Fun_ico.ico_scene);
            // A null or blank choice keeps the current icon and returns without redrawing it.
            String icon =  dialog_ico_select.showDialog();
            if(icon!=null && !icon.equals("")){
                this.icon = icon;
            }else {
                return;
            }
            //更新图标
            int resId = getResources().getIdentifier(this.icon + "_1", "drawable", getPackageName());
            if (resId != 0) img_icon.setImageResource(resId);
        }

        // Before the list loads, adapter is null and clearing does nothing.
        if (v == bClear && adapter != null) {
            for (zaEquipmentCommand c0 : application.commandList.getList()
                    ) {
                c0.setChecked(false);
            }
            adapter.notifyDataSetChanged();
        }

        if(v== bYES){
            // An empty name refocuses the field and stops before any request is sent.
            if(edName.getText().toString().length() < 1){
                edName.requestFocus();
                application.showMsg(this,"提示","请输入场景名称",1);
                return;
            }

            List<Long> checkedIds = new ArrayList<>();
            // A null adapter gives a count of 0, so saving before the list loads ends at the
            // at-least-one-action prompt.
            for (int i = 0, count = adapter == null ? 0 : adapter.getCount(); i < count; ++i) {
                zaEquipmentCommand c = (zaEquipmentCommand) adapter.getItem(i);
                if(c.isChecked()){
                    checkedIds.add(c.getCommandId());
                }
            }
            if(checkedIds.size() == 0){
                application.showMsg(this, "提示", "请选择最少一项执行动作", 1);
                return;
            }

            // Joins the ids into a comma list. For example, ids 3, 7 and 12 print as "[3, 7, 12]",
            // which becomes "3, 7, 12" with the spaces kept.
            String commandIds = Arrays.toString(checkedIds.toArray()).replace("[", "").replace("]", "");
            Map<String, Object> map = new HashMap<>();
            map.put("name", edName.getText());

            map.put("ico",icon);
            map.put("equipmentCommandIds", commandIds);
            // Edit mode adds the scene id and posts to the edit endpoint, and both paths use tag
            // 2.
            if(scene != null){
                map.put("id",scene.getId());
                xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/editscene.do", map, null, 2, handle);
            }else
            {
                xwhApi.PostJson("https://www.smarthome.example/app/linkageoperate/createscene.do", map, null, 2, handle);
            }

        }
    }
}
