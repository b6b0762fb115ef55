/*
 * Runs the app's main screen: a bottom bar of four radio buttons swaps embedded child activities
 * into one container, and a left drawer menu opens other screens and account actions. onCreate
 * creates the Handler first and then starts a background thread that registers push channels and
 * fills the application's cached factory, infrared and equipment lists, either by request or by
 * signalling that the cache is already filled. Every reply comes back through that Handler to
 * onMsg. onMsg dispatches on msg.what, treats arg1 == 1 as success and msg.obj as the JSON body,
 * and writes the results into the shared xwhApplication through its save methods. The password
 * dialog keeps the pending password in a field until the code 9 reply commits it to the config.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.Menu_left;
import com.jalvezo.cloudplatform.bean.EquipmentList;
import com.jalvezo.cloudplatform.bean.FactoryList;
import com.jalvezo.cloudplatform.bean.IrCode;
import com.jalvezo.cloudplatform.bean.IrCodeList;
import com.jalvezo.cloudplatform.bean.IrModel;
import com.jalvezo.cloudplatform.bean.IrModelList;
import com.jalvezo.cloudplatform.bean.IrType;
import com.jalvezo.cloudplatform.bean.IrTypeList;
import com.jalvezo.cloudplatform.bean.RSA;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.bean.Template;
import com.jalvezo.cloudplatform.bean.TemplateList;
import com.jalvezo.cloudplatform.bean.Update;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends ActivityGroup implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Widens the drawer's swipe-start zone by reflection: it reads the ViewDragHelper held in
     * DrawerLayout's mLeftDragger field and raises its mEdgeSize to at least widthFraction of the
     * screen width, never lowering it. For example, on a 1080 px wide screen with 0.1 the target
     * is 108 px, so an edge of 40 becomes 108 while an edge of 150 stays 150. If a field is
     * missing or cannot be accessed, the method ends and the drawer keeps its edge.
     */
    private static void setDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout, float widthFraction) {
        if (activity == null || drawerLayout == null)
            return;
        try {
            Field mDragger = drawerLayout.getClass().getDeclaredField(
                    "mLeftDragger");// mRightDragger for right obviously
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(drawerLayout);

            Field mEdgeSize = draggerObj.getClass().getDeclaredField(
                    "mEdgeSize");
            mEdgeSize.setAccessible(true);
            int edge = mEdgeSize.getInt(draggerObj);

            int screen_width = 0;
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            screen_width = outMetrics.widthPixels;

            mEdgeSize.setInt(draggerObj, Math.max(edge, (int) (screen_width * widthFraction)));
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * The bound view fields are read only after AnnotateUtil.initBindView(this) has run in
     * onCreate, so no code may use them before that call.
     */
    @BindView(click = true, id = R.id.main_footbar_scene)
    private RadioButton main_footbar_scene;
    @BindView(click = true, id = R.id.main_footbar_linkage)
    private RadioButton main_footbar_linkage;
    @BindView(click = true, id = R.id.main_footbar_config)
    private RadioButton main_footbar_config;
    @BindView(click = true, id = R.id.main_footbar_me)
    private RadioButton main_footbar_me;
    @BindView(click = true, id = R.id.main_vp)
    private LinearLayout main_vp;
    @BindView(click = true, id = R.id.uuu)
    private TextView uuu;
    /**
     * Index of the page now shown; starting at -1 means the first setPage(0) is never skipped as a
     * repeat.
     */
    int nowSelect = -1;
    /**
     * Drawer entries in the form "key,label"; onItemClick matches only the text after the comma,
     * so labels must equal its case strings exactly.
     */
    private List<String> list_left = new ArrayList<String>();

    @BindView(id = R.id.drawerlayout_left)
    private RelativeLayout drawerlayout_left;
    @BindView(id = R.id.left_list)
    private ListView left_list;
    @BindView(id = R.id.drawerlayout)
    private DrawerLayout drawerlayout;
    @BindView(click = true, id = R.id.left_back)
    private Button left_back;
    private int currIndex = 0;
    private xwhApplication application; // 全局缓存
    /**
     * Hosts the embedded page activities; it is assigned in onCreate and emptied on every page
     * switch.
     */
    private LocalActivityManager manager = null;
    /**
     * Created in onCreate on the UI thread before InitData starts, so replies from the background
     * thread are handled by onMsg on the UI thread.
     */
    private Handler handle;
    @BindView(id = R.id.lv_text)
    private LinearLayout ll_text;
    /**
     * Holds the new password between the submit in changePassword and the code 9 success reply,
     * which copies it into the stored user.
     */
    private String newPwd; // 新密码
    /**
     * Time of the last back press that showed the exit hint; until the first press it holds the
     * time the activity was constructed.
     */
    private Date oldDate = new Date();

    private View getView(String id, Intent intent) {
        return manager.startActivity(id, intent).getDecorView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("Main on Create!");
        this.setContentView(R.layout.activity_main);
        AnnotateUtil.initBindView(this); // 注解初始化
        application = (xwhApplication) this.getApplication();

        handle = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                onMsg(msg);
                return true;
            }
        });
        // Must come after the Handler is created, because the thread started here posts every
        // reply to handle.
        InitData();
        manager = this.getLocalActivityManager();
        // Drops any child activities still held so that page switching starts from an empty set.
        manager.removeAllActivities();
        main_vp = (LinearLayout) findViewById(R.id.main_vp);
        // Lets a swipe that starts in the left tenth of the screen open the drawer.
        setDrawerLeftEdgeSize(Main.this, drawerlayout, 0.1f);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // On screens under 300 px in either dimension, the ll_text block is hidden.
        if (screenWidth < 300 || screenHeight < 300)
            ll_text.setVisibility(View.GONE);
        // The order of these entries is the order of positions in onItemClick, and the label after
        // each comma is what its switch compares.
        list_left.add("left_1,联动设置");
        list_left.add("left_4,分组管理");
        list_left.add("left_2,服务支持");
        list_left.add("left_3,修改密码");
        list_left.add("left_5,清理缓存");
        list_left.add("left_6,切换账号");
        list_left.add("left_mass,批量修改");
        list_left.add("left_7,系统设置");
        Menu_left menu_left = new Menu_left(list_left, this);
        left_list.setAdapter(menu_left);
        left_list.setOnItemClickListener(this);
        // Loads page 0 (A_Equipment) and checks main_footbar_me.
        setPage(0);
        // uuu is shown only when application.isXWH() is true, with either the username or, for
        // names that match, a formatted label.
        if (application.isXWH()) {
            uuu.setVisibility(View.VISIBLE);
            String username = application.getConfig().user.getUsername();
            uuu.setText(username);
            // A name of the form "yds" plus 8 characters is split into jiaoshu (index 3-4),
            // danyuan (5-6) and hao (7-10). For example, yds01020304 gives "01", "02" and "0304",
            // which the loops below turn into 1, 2 and 304; a part made only of zeros ends up
            // empty.
            if (!TextUtils.isEmpty(username) && username.startsWith("yds") && username.length() == 11) {
                String jiaoshu = username.substring(3, 5);
                String danyuan = username.substring(5, 7);
                String hao = username.substring(7, 11);
                // strip leading zeros from building, unit and room numbers
                while (jiaoshu.startsWith("0"))
                    jiaoshu = jiaoshu.substring(1);
                while (danyuan.startsWith("0"))
                    danyuan = danyuan.substring(1);
                while (hao.startsWith("0"))
                    hao = hao.substring(1);
                String str = "青松苑   " + jiaoshu + "栋" + danyuan + "单元" + hao;
                uuu.setText(str);
            }
        } else {
            uuu.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the bottom-bar button for id and then, unless that page is already shown, embeds it.
     * The mapping is 0 to A_Equipment, 1 to xwhActivity1, 2 to xwhActivity2 and 3 to xwhActivity3;
     * any other id builds no intent and only updates nowSelect.
     */
    private void setPage(int id) {
        System.out.println("Main setPage " + String.valueOf(id));
        if (id == 0) {
            main_footbar_me.setChecked(true);
        }
        if (id == 1) {
            main_footbar_scene.setChecked(true);
        }
        if (id == 2) {
            main_footbar_linkage.setChecked(true);
        }
        if (id == 3) {
            main_footbar_config.setChecked(true);
        }
        // The button is checked before this early return, so tapping the current tab keeps it
        // checked without restarting its activity.
        if (nowSelect == id) return;
        nowSelect = id;
        Intent intent = null;
        if (nowSelect == 0) {
            intent = new Intent(this, A_Equipment.class);
        }
        if (nowSelect == 1) {
            intent = new Intent(this, xwhActivity1.class);
        }
        if (nowSelect == 2) {
            intent = new Intent(this, xwhActivity2.class);
        }
        if (nowSelect == 3) {
            intent = new Intent(this, xwhActivity3.class);
        }
        if (intent != null) showActivity(intent);
    }

    /**
     * Replaces the container's content with the decor view of a newly started child activity whose
     * id is "Page" plus nowSelect, so nowSelect must be set before the call. Removing all views
     * and activities first keeps only one page alive at a time.
     */
    private void showActivity(Intent intent) {
        main_vp.removeAllViews();
        manager.removeAllActivities();
        try {
            View page = manager.startActivity("Page" + String.valueOf(nowSelect), intent).getDecorView();
            if (page != null) {
                page.setVisibility(View.VISIBLE);
                page.setFocusableInTouchMode(true);
                ViewGroup pageGroup = ((ViewGroup) page);
                // The page root takes focus only when none of its child views wants it, so inputs
                // inside the page get key events first.
                pageGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                // A view can have only one parent, so addView is skipped when the decor view is
                // already attached.
                if (page.getParent() == null)
                    main_vp.addView(page, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                page.requestFocus();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Runs the startup steps in this order on a new thread; results reach onMsg through handle,
     * not through return values. It is called again after the cache is cleared.
     */
    private void InitData() {
        new Thread(new Runnable() {
            public void run() {
                PushReg();
                convert();
                getFactoryList();
                getIrType();
                getEquipmentList(0);
                getEquipmentListSub(0);
            }
        }).start();
    }

    /**
     * Does no push work when there is no config. Otherwise server1, server2 and server3 decide,
     * one per provider, between registering (true) and unregistering (false) that provider's
     * channel.
     */
    private void PushReg() {
        if (xwhApplication.getInstant().getConfig() == null) return;
        System.out.println(xwhApplication.getInstant().getConfig().server1);
        System.out.println(xwhApplication.getInstant().getConfig().server2);
        System.out.println(xwhApplication.getInstant().getConfig().server3);
        PushReg_xg(xwhApplication.getInstant().getConfig().server1);
        PushReg_baidu(xwhApplication.getInstant().getConfig().server2);
        PushReg_ali(xwhApplication.getInstant().getConfig().server3);
    }

    /**
     * Posts with no body and reply code 0; onMsg has no case for 0, so the reply is only logged
     * there.
     */
    private void convert() {
        xwhApi.PostJson("https://www.cloudhome.example/app/linkageoperate/convertEquipmentLinkage.do", null, null, 0, handle);
    }

    /**
     * Sends channelId1 with fixed os, app and service-type fields; registering uses reply code 10
     * and unregistering uses 11. An empty id, or one already prefixed "unreg" by case 11, sends
     * nothing.
     */
    private void PushReg_xg(boolean isReg) {
        if (TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId1))
            return;
        if (xwhApplication.getInstant().getConfig().channelId1.startsWith("unreg"))
            return;
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("os", "android");
        data.put("app", "SmartHome");
        data.put("pushServiceType", "xg");
        data.put("identifier", xwhApplication.getInstant().getConfig().channelId1);
        if (isReg) {
            System.out.println("PushReg_xg");
            xwhApi.PostJson("http://www.cloudhome.example/app/push/register.do", data, null, 10, handle);
        } else {
            System.out.println("TODO UN PushReg_xg");
            xwhApi.PostJson("http://www.cloudhome.example/app/push/logout.do", data, null, 11, handle);
        }
    }

    /**
     * Works like PushReg_xg for channelId2, with reply code 12 on unregister so that onMsg marks
     * the right channel.
     */
    private void PushReg_baidu(boolean isReg) {
        if (TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId2))
            return;
        if (xwhApplication.getInstant().getConfig().channelId2.startsWith("unreg"))
            return;
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("os", "android");
        data.put("app", "SmartHome");
        data.put("pushServiceType", "baidu");
        data.put("identifier", xwhApplication.getInstant().getConfig().channelId2);
        if (isReg) {
            System.out.println("PushReg_baidu");
            xwhApi.PostJson("http://www.cloudhome.example/app/push/register.do", data, null, 10, handle);
        } else {
            System.out.println("TODO UN PushReg_baidu");
            xwhApi.PostJson("http://www.cloudhome.example/app/push/logout.do", data, null, 12, handle);
        }

    }

    /**
     * Works like PushReg_xg for channelId3, with reply code 13 on unregister.
     */
    private void PushReg_ali(boolean isReg) {
        if (TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId3))
            return;
        if (xwhApplication.getInstant().getConfig().channelId3.startsWith("unreg"))
            return;
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("os", "android");
        data.put("app", "SmartHome");
        data.put("pushServiceType", "ali");
        data.put("identifier", xwhApplication.getInstant().getConfig().channelId3);
        if (isReg) {
            System.out.println("PushReg_ali");
            xwhApi.PostJson("http://www.cloudhome.example/app/push/register.do", data, null, 10, handle);
        } else {
            System.out.println("TODO UN PushReg_ali");
            xwhApi.PostJson("http://www.cloudhome.example/app/push/logout.do", data, null, 13, handle);
        }
    }

    /**
     * Dispatches a reply by msg.what. Codes 1, 2 and 3 replace the factory, equipment and
     * sub-equipment lists; 4, 6 and 7 append to templates, IR models and IR codes; 5 replaces the
     * IR types and then asks for models; 9 finishes a password change; 10 to 13 finish push
     * registration. Each list case runs only when arg1 is 1 and the body is not null, and saves
     * the cache right after updating it.
     */
    public void onMsg(Message msg) {
        final JSONObject jsonObject = (JSONObject) msg.obj;
        final int ok = msg.arg1;
        System.out.println("what=" + msg.what + " arg1=" + msg.arg1);
        switch (msg.what) {
            case 1:
                if (ok == 1 && jsonObject != null) {
                    application.factoryList = FactoryList.parse(jsonObject);
                    application.saveFactoryList();
                }
                break;
            case 2:
                if (ok == 1 && jsonObject != null) {
                    application.equipmentList = EquipmentList.parse(jsonObject);
                    application.saveEquipmentList();
                }
                break;
            case 3:
                if (ok == 1 && jsonObject != null) {
                    application.equipmentListSub = EquipmentList.parse(jsonObject);
                    application.saveEquipmentListSub();
                }
                break;
            case 4:
                if (ok == 1 && jsonObject != null) {
                    TemplateList templateList = TemplateList.parse(jsonObject);
                    // Appends rather than replaces, so templates from earlier replies stay;
                    // application.templateList must already be non-null here.
                    for (Template template : templateList.getTemplateList()) {
                        application.templateList.getTemplateList().add(template);
                    }
                    application.saveTemplateList();
                }
                break;
            case 5:
                // getIrModel runs whenever arg1 is 1, even without a body, so the getIrType path
                // that sends no request can still lead to the model fetch.
                if (ok == 1) {
                    if (jsonObject != null) {
                        application.irTypeList = IrTypeList.parse(jsonObject);
                        application.saveIrTypeList();
                    }
                    getIrModel();
                }
                break;
            case 6:
                if (ok == 1 && jsonObject != null) {
                    // One getModel reply arrives per IR type, and each reply adds its models to
                    // the same shared list.
                    if (application.irModelList == null)
                        application.irModelList = new IrModelList();
                    IrModelList irModelList = IrModelList.parse(jsonObject);
                    for (IrModel irModel : irModelList.getIrModelList()) {
                        application.irModelList.getIrModelList().add(irModel);
                    }
                    application.saveIrModelList();
                }
                break;
            case 7:
                if (ok == 1 && jsonObject != null) {
                    if (application.irCodeList == null)
                        application.irCodeList = new IrCodeList();
                    IrCodeList irCodeList = IrCodeList.parse(jsonObject);
                    for (IrCode irCode : irCodeList.getIrCodeList()) {
                        application.irCodeList.getIrCodeList().add(irCode);
                    }
                    application.saveIrCodeList();
                }
                break;
            case 8:
                if (ok == 1 && jsonObject != null) {
                    final Update update = Update.parse(jsonObject);
                    // When the server's versionCode is higher than the installed one, the dialog
                    // offers an update; otherwise the same dialog offers a forced update. Both
                    // confirm buttons call doUpdate with code 2.
                    if (update.getVersionCode() > application.getVerCode(this)) { // 存在更新
                        xwhShowAlert.showYesNo(this, update.getUpdateLog(),
                                "发现最新版本: " + update.getVersionName(), "更新", "取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        update.doUpdate(Main.this, 2, handle);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    } else {
                        xwhShowAlert.showYesNo(this, update.getUpdateLog(),
                                "已经是最新版本: " + update.getVersionName(), "强制更新", "取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        update.doUpdate(Main.this, 2, handle);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                }
                break;
            case 9:
                if (ok == 1) {
                    // The stored password becomes newPwd only now, after the server has accepted
                    // the change.
                    xwhApplication.getInstant().getConfig().user.setPassword(newPwd);
                    application.saveConfig();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("修改密码成功");
                    builder.setMessage("修改密码成功,请记住您的新密码!");
                    builder.setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } else {
                    // The server's statusMessage replaces the default text when it is present; a
                    // body without that field keeps the default and logs the JSONException.
                    String error = "未知错误";
                    if (jsonObject != null) {
                        try {
                            error = jsonObject.getString("statusMessage");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(error);
                    builder.setTitle("修改密码失败");

                    builder.setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();

                }
                break;
            case 10:
                if (ok == 1) {
                    System.out.println("信息推送注册成功!");
                    // All three providers share code 10 for registration, so success only persists
                    // the config.
                    application.saveConfig();
                }
                break;
            case 11:
                if (ok == 1) {
                    System.out.println("信息推送反注册成功! xg");
                    // The "unreg " prefix makes PushReg_xg skip this channel on later runs; cases
                    // 12 and 13 do the same for the other two channels.
                    xwhApplication.getInstant().getConfig().channelId1 = "unreg " + xwhApplication.getInstant().getConfig().channelId1;
                    application.saveConfig();
                }
                break;
            case 12:
                if (ok == 1) {
                    System.out.println("信息推送反注册成功! baidu");
                    xwhApplication.getInstant().getConfig().channelId2 = "unreg " + xwhApplication.getInstant().getConfig().channelId2;
                    application.saveConfig();
                }
                break;
            case 13:
                if (ok == 1) {
                    System.out.println("信息推送反注册成功! ali");
                    xwhApplication.getInstant().getConfig().channelId3 = "unreg " + xwhApplication.getInstant().getConfig().channelId3;
                    application.saveConfig();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Bottom-bar buttons map to page ids 0 to 3, with main_footbar_me as page 0; left_back
        // closes the drawer.
        if (v == main_footbar_me) setPage(0);
        if (v == main_footbar_scene) setPage(1);
        if (v == main_footbar_linkage) setPage(2);
        if (v == main_footbar_config) setPage(3);
        if (v == left_back) drawerlayout.closeDrawers();

    }

    /**
     * Requests IR types only when the cached list is null or empty; otherwise xwhHandle signals
     * code 5 on the same handler, so both branches end in a code 5 message.
     */
    private void getIrType() {
        if (application.irTypeList == null || application.irTypeList.getIrTypeList().size() == 0) {
            xwhApi.GetJson("http://www.cloudhome.example/app/ir/getType.do", 5, handle);
        } else {
            xwhHandle.sendEmpty(5, handle);
        }
    }

    /**
     * Sends one getModel request per known IR type, passing its identify value as identifyType;
     * for example, 3 types give 3 code 6 replies merged into one list. Nothing is sent when models
     * are already cached, and it reads irTypeList, so it must run after case 5.
     */
    private void getIrModel() {
        if (application.irModelList == null || application.irModelList.getIrModelList().size() == 0) {
            for (final IrType irType : application.irTypeList.getIrTypeList()) {
                String url = StringUtils.makeURL("http://www.cloudhome.example/app/ir/getModel.do",
                        new HashMap<String, Object>() {
                            {
                                put("identifyType", irType.getIdentify());
                            }
                        });
                xwhApi.GetJson(url, 6, handle);
            }
        }
    }

    /**
     * Requests factories only when nothing usable is cached; a filled cache is signalled as code 1
     * without any request.
     */
    private void getFactoryList() {
        if (application.factoryList == null || application.factoryList.getFactoryList() == null || application.factoryList.getFactoryList().size() == 0) {
            xwhApi.GetJson("http://www.cloudhome.example/app/factory/list.do", 1, handle);
        } else {
            xwhHandle.sendEmpty(1, handle);
        }
    }

    private void getEquipmentList(final long factory_id) {
        // Fetches only when the list is missing or empty, sending factory_id as factoryID
        // (InitData passes 0); a filled cache is signalled as code 2.
        if (application.equipmentList == null || (application.equipmentList != null && application.equipmentList.getEquipmentList().size() == 0)) {
            String url = StringUtils.makeURL("http://www.cloudhome.example/app/equipment/list.do",
                    new HashMap<String, Object>() {
                        {
                            put("factoryID", factory_id);
                        }
                    });
            xwhApi.GetJson(url, 2, handle);
        } else {
            xwhHandle.sendEmpty(2, handle);
        }
    }

    private void getEquipmentListSub(final long factory_id) {
        // Same as getEquipmentList for the sub-equipment list, with reply code 3.
        if (application.equipmentListSub == null || (application.equipmentListSub != null && application.equipmentListSub.getEquipmentList().size() == 0)) {
            String url = StringUtils.makeURL("http://www.cloudhome.example/app/equipment/listsub.do",
                    new HashMap<String, Object>() {
                        {
                            put("factoryID", factory_id);
                        }
                    });
            xwhApi.GetJson(url, 3, handle);
        } else {
            xwhHandle.sendEmpty(3, handle);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (drawerlayout.isDrawerVisible(Gravity.START)) {
                    drawerlayout.closeDrawers();
                    return true;
                }
                Date newDate = new Date();
                long times = newDate.getTime() - oldDate.getTime();
                // For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms
                // only show the hint again and restart the window; since oldDate starts at
                // creation, a press within 2 s of opening also exits.
                if (times < 2000) {
                    // needRun is cleared before exiting; System.exit ends the whole process, not
                    // just this activity.
                    application.needRun = false;
                    finish();
                    System.exit(0);
                } else {
                    oldDate = newDate;
                    Toast.makeText(Main.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        drawerlayout.closeDrawers();
        String tag = list_left.get(position).split(",")[1];
        switch (tag) {
            case "联动设置":
                startActivity(new Intent(Main.this, LinkageActivity.class));
                break;
            case "分组管理":
                startActivity(new Intent(Main.this, GroupActivity.class));
                break;
            case "切换账号":
                // Confirming clears the user, groupID and cookie, saves them, reinitialises the
                // application and returns to AppStart with CLEAR_TOP before finishing; the cancel
                // listener is null, so cancelling does nothing.
                xwhShowAlert.showYesNo(Main.this, "当前账号为:" + application.getConfig().user.getUsername(), "确定退出当前账号吗?", "确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        application.getConfig().user = null;
                        application.getConfig().groupID = 0;
                        application.getConfig().appCookie = "";
                        application.saveConfig();
                        application.init();
                        Intent intent = new Intent(Main.this, AppStart.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }, null);
                break;
            case "清理缓存":
                // Clears the cached data, saves the config and public key again, reinitialises,
                // reruns InitData to fetch everything again, and broadcasts UPDATE_ME and
                // UPDATE_SCENE for pages that listen for them.
                application.clearAll();
                application.saveConfig();
                application.savePublicKey();
                application.init();
                InitData();
                sendBroadcast(new Intent("UPDATE_ME"));
                sendBroadcast(new Intent("UPDATE_SCENE"));
                break;
            case "切换推送":
                xwhShowAlert.showList(Main.this, "选择推送服务",
                        new String[]{
                                "推送服务器1" + (xwhApplication.getInstant().getConfig().server1 ? "(√)" : ""),
                                "推送服务器2" + (xwhApplication.getInstant().getConfig().server2 ? "(√)" : ""),
                                "推送服务器3" + (xwhApplication.getInstant().getConfig().server3 ? "(√)" : "")},
                        "退出",
                        new xwhShowAlert.OnAlertSelectId() {
                            @Override
                            public void onClick(int whichButton) {
                                if (whichButton < 3) {
                                    xwhApplication.getInstant().getConfig().server1 = (whichButton == 0);
                                    xwhApplication.getInstant().getConfig().server2 = (1 == whichButton);
                                    xwhApplication.getInstant().getConfig().server3 = (2 == whichButton);
                                    application.saveConfig();
                                    application.RegPush();
                                    Intent launchIntent = getPackageManager()
                                            .getLaunchIntentForPackage(getPackageName());
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(launchIntent);
                                }
                            }
                        }, null);
                break;
            case "修改密码":
                changePassword();
                break;
            case "服务支持":
                Intent intent = new Intent(Main.this, ActivityWebview.class);
                intent.putExtra("url", "http://www.cloudhome.example/app/service.do");
                startActivity(intent);
                break;
            case "系统设置":
                // Opens the settings screen with request code 101.
                startActivityForResult(new Intent(Main.this, Activity_Setting.class), 101);
                break;
            case "批量修改":
                startActivity(new Intent(Main.this, A_Mass.class));
                break;
            default:
                break;
        }

    }

    private void checkVer() {
        xwhApi.GetJson(StringUtils.makeURL("https://www.cloudhome.example/app/version.do",
                new HashMap<String, Object>() {
                    {
                        put("code", "android_mobile");
                    }
                }), 8, handle);
    }

    /**
     * Shows a dialog with old, new and repeat fields. One TextWatcher on all three rechecks every
     * field after any edit and marks a wrong old password and mismatched new passwords with red
     * errors. On confirm it hides the keyboard, repeats both checks and sends the request with
     * reply code 9 only when both pass; the dialog closes either way, so a failed check just sends
     * nothing.
     */
    private void changePassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);// 定义一个alertdialog的构造器
        LayoutInflater inflater = LayoutInflater.from(this);// 获取一个用于创建从布局文件中的视图层次结构
        View view = inflater.inflate(R.layout.dialog_change_password, null);
        final EditText oldPwd = (EditText) view.findViewById(R.id.oldPwd);
        final EditText newPwd1 = (EditText) view.findViewById(R.id.newPwd1);
        final EditText newPwd2 = (EditText) view.findViewById(R.id.newPwd2);
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void afterTextChanged(Editable s) {
                String oldPwdStr = oldPwd.getText().toString();
                String newPwdStr1 = newPwd1.getText().toString();
                String newPwdStr2 = newPwd2.getText().toString();
                Drawable drawable = Main.this.getResources().getDrawable(R.drawable.icon_warning_48px);
                if (drawable != null) {
                    drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                }

                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
                SpannableStringBuilder ssb1 = new SpannableStringBuilder("原密码不正确");
                // Each span covers its whole message: 6 and 7 are the character counts of the two
                // error strings.
                ssb1.setSpan(fcs, 0, 6, 0);
                SpannableStringBuilder ssb2 = new SpannableStringBuilder("两次密码不相同");
                ssb2.setSpan(fcs, 0, 7, 0);

                // The old password is compared with the one stored in the config, not with the
                // server.
                if (oldPwdStr.equals(xwhApplication.getInstant().getConfig().user.getPassword())) {
                    oldPwd.setError(null);
                } else {
                    oldPwd.setError(ssb1, drawable);
                }
                if (newPwdStr1.equals(newPwdStr2)) {
                    newPwd1.setError(null);
                    newPwd2.setError(null);
                } else {
                    newPwd1.setError(ssb2, drawable);
                    newPwd2.setError(ssb2, drawable);
                }
            }
        };
        oldPwd.addTextChangedListener(watcher);
        newPwd1.addTextChangedListener(watcher);
        newPwd2.addTextChangedListener(watcher);

        builder.setTitle("修改用户密码")
                .setIcon(android.R.drawable.ic_dialog_info).setView(view)
                .setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    if (inputManager.isActive()) {
                        inputManager.hideSoftInputFromWindow(oldPwd.getApplicationWindowToken(), 0);
                        inputManager.hideSoftInputFromWindow(newPwd1.getApplicationWindowToken(), 0);
                        inputManager.hideSoftInputFromWindow(newPwd2.getApplicationWindowToken(), 0);
                    }
                }
                String oldPwdStr = oldPwd.getText().toString();
                String newPwdStr1 = newPwd1.getText().toString();
                String newPwdStr2 = newPwd2.getText().toString();
                boolean canChange = true;
                if (oldPwdStr.equals(xwhApplication.getInstant().getConfig().user.getPassword())) {
                } else {
                    canChange = false;
                }
                if (newPwdStr1.equals(newPwdStr2)) {
                } else {
                    canChange = false;
                }

                if (canChange) {
                    // Stored before the request so that case 9 can commit it on success.
                    newPwd = newPwdStr1;
                    Map<String, Object> requestMap = new HashMap<String, Object>();
                    requestMap.put("uid", xwhApplication.getInstant().getConfig().user.getId());
                    // The current password comes from the config; it equals the typed old password
                    // here because canChange required that. Both values are encrypted with
                    // application.publicKey, whose fn is sent alongside them.
                    requestMap.put("pass", RSA.encrypt(application.publicKey, xwhApplication.getInstant().getConfig().user.getPassword()));
                    requestMap.put("newPass", RSA.encrypt(application.publicKey, newPwd));
                    requestMap.put("fn", application.publicKey.getFn());
                    xwhApi.PostJson("http://www.cloudhome.example/app/member/editPass.do", requestMap, null, 9, handle);
                }
            }
        });
        builder.show();
    }
}
