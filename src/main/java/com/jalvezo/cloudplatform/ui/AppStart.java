/*
 * Startup screen that gates entry to the app. It requests missing runtime permissions, checks the
 * network, fetches the server's public key, offers an app update and then logs in with the saved
 * account. Network replies arrive on a Handler and are dispatched by what-code in onMsg: 0 for the
 * public key and 99 for the login check. The update step races a 15-second timer against the
 * update library's callbacks, and the checkVerRet flag decides whether the timer still triggers
 * login. Most paths end by opening the main or login screen and finishing this one, while an
 * offline or failed start with no saved user leaves the status text showing.
 */
package com.jalvezo.cloudplatform.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Member;
import com.jalvezo.cloudplatform.bean.MyPublicKey;
import com.jalvezo.cloudplatform.bean.RSA;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;
import com.pgyersdk.update.DownloadFileListener;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppStart extends AppCompatActivity {
    TextView tvInfo;
    TextView tvVer;

    xwhApplication application;
    Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appstart);
        tvInfo = findViewById(R.id.tvInfo);
        tvVer = findViewById(R.id.tvVer);

        application = xwhApplication.getInstant();

        String ver = "版本:V" + application.getVerName(this);
        tvVer.setText(ver);

        // Reset on every start and set true only after the public key arrives, so entering the
        // main screen offline leaves it false.
        xwhApplication.isLinkToInternet = false;
        // Created in onCreate, so it runs on the main thread and routes every network reply to
        // onMsg, where views may be updated.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onMsg(msg);
            }
        };
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Starts the startup chain, and every later step is driven by callbacks.
        checkPermissions();
    }


    /**
     * 检查权限
     */
    private void checkPermissions() {
        // Below Android 6, permissions are granted at install, so the check goes straight to the
        // network step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            addPermission(permissionList, Manifest.permission.MODIFY_AUDIO_SETTINGS);   //修改声音设置的权限  申请的必要的权限
            addPermission(permissionList, Manifest.permission.ACCESS_NETWORK_STATE);    //访问网络状态的权限
            addPermission(permissionList, Manifest.permission.ACCESS_WIFI_STATE);   //访问wifi状态的权限
            addPermission(permissionList, Manifest.permission.CHANGE_NETWORK_STATE);    ///改变网络状态的权限
            addPermission(permissionList, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE); //改变wifi的用多播模式方式的权限
            addPermission(permissionList, Manifest.permission.CHANGE_WIFI_STATE);   //改变WIFI状态的权限
            addPermission(permissionList, Manifest.permission.INTERNET);    //网络权限
            addPermission(permissionList, Manifest.permission.RESTART_PACKAGES);
            addPermission(permissionList, Manifest.permission.VIBRATE);     //调用手机震动权限
            addPermission(permissionList, Manifest.permission.BROADCAST_STICKY); //发送持久性的广播消息，这样广播结束后消息仍保留，有关广播还有一个权限是BROADCAST_PACKAGE_REMOVED
            addPermission(permissionList, Manifest.permission.DISABLE_KEYGUARD); //屏蔽系统的解锁界面
            addPermission(permissionList, Manifest.permission.WAKE_LOCK); //保持CPU 运转，屏幕和键盘灯有关的电源管理权限
            addPermission(permissionList, Manifest.permission.RECEIVE_BOOT_COMPLETED); //接收系统启动完毕的广播
            addPermission(permissionList, Manifest.permission.KILL_BACKGROUND_PROCESSES); //杀死后台进程
            addPermission(permissionList, Manifest.permission.GET_TASKS); //应用程序可以管理全局的活动任务

            addPermission(permissionList, Manifest.permission.BLUETOOTH);
            addPermission(permissionList, Manifest.permission.READ_CONTACTS);    //访问GMAIL等账户列表的权限
            addPermission(permissionList, Manifest.permission.READ_PHONE_STATE); //读取手机信息的权限
            addPermission(permissionList, Manifest.permission.READ_SMS);
            addPermission(permissionList, Manifest.permission.RECEIVE_SMS);
            addPermission(permissionList, Manifest.permission.READ_EXTERNAL_STORAGE);   //SD卡读取权限
            addPermission(permissionList, Manifest.permission.WRITE_EXTERNAL_STORAGE);  //SD卡写入权限
            addPermission(permissionList, Manifest.permission.CAMERA);
            addPermission(permissionList, Manifest.permission.ACCESS_FINE_LOCATION);
            addPermission(permissionList, Manifest.permission.ACCESS_COARSE_LOCATION);
            addPermission(permissionList, Manifest.permission.RECORD_AUDIO);

            // Only ungranted permissions are requested, and code 101 routes the answer to
            // checkNet. When nothing is missing, the flow continues directly.
            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 101);
            } else {
                checkNet();
            }

        } else {
            checkNet();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void addPermission(List<String> permissionsList, String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            //Activity中如果设置了不再提示, 那么会返回false,此时就需要提示用户给你开权限
        }

        // A permission is queued only when not yet granted, so a later pass asks only for what is
        // still missing.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Proceeds to the network step whether or not anything was granted.
            case 101: {
                checkNet();
            }
            break;

            case 102: {
                // Code 102 reruns the whole permission check.
                checkPermissions();
            }
            break;
        }
    }

    /**
     * 检查网络
     */
    private void checkNet() {
        // Offline with a saved user opens the main screen without validation. Offline without a
        // saved user stays here showing the no-network text.
        if (!application.isNetworkConnected()) {
            tvInfo.setText("世界最远的距离就是没有网");
            if (xwhApplication.getInstant().getConfig().user != null) {
                enterMain();
            }
        } else {
            getPublic();
        }
    }

    private void onMsg(Message msg) {
        System.out.println("........................................");
        System.out.println(msg.what);
        System.out.println(msg.arg1);
        // The cast happens before the switch, so every message is expected to carry a JSONObject
        // or null.
        JSONObject jo = (JSONObject) msg.obj;
        switch (msg.what) {
            case 0:
                // Success caches and stores the new public key, marks the app online and moves on
                // to the update check.
                if (msg.arg1 == 1) {
                    application.publicKey = MyPublicKey.parse(jo);
                    application.savePublicKey();
                    xwhApplication.isLinkToInternet = true;
                    showMsg("检查程序更新", -1);
                    System.out.println("检查程序更新");
                    checkVer();
                } else if (application.publicKey == null || xwhApplication.getInstant().getConfig().user == null) {
                    System.out.println("获取配置异常");
                    showMsg("获取配置异常", -1);
                } else {
                    System.out.println("enterMain");
                    enterMain();
                }
                break;
            case 99:
                // arg1 chooses the status suffix, so 1 adds the success suffix. Then 1 enters the
                // main screen and any other value opens the login screen.
                showMsg("开始登录:", msg.arg1);
                if (msg.arg1 == 1) enterMain();
                else enterLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Both enter methods finish this screen, so going back does not return to it.
     */
    private void enterLogin() {
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        finish();
    }

    private void enterMain() {
        Intent intent = new Intent(this, Main.class);
        startActivity(intent);
        finish();
    }

    private void getPublic() {
        System.out.println("验证...");
        tvInfo.setText("验证...");
        // GET request tagged 0, whose reply is handled in case 0 of onMsg.
        xwhApi.GetJson("https://www.smarthome.example/app/commons/public_key.do", 0, handler);
    }

    private void showMsg(String msg, int ret) {
        // Suffix table: -1 appends an ellipsis, 0 the failure text and 1 the success text, while
        // any other value leaves the message unchanged.
        switch (ret) {
            case -1:
                msg += " ...";
                break;
            case 0:
                msg += " 失败!";
                break;
            case 1:
                msg += " 成功!";
                break;
            default:
                break;
        }
        tvInfo.setText(msg);
    }

    /**
     * 检查APP版本更新
     */
    boolean checkVerRet = false;

    /**
     * checkVerRet starts false, and each update callback sets it true first. If none has arrived
     * after 15000 ms, the delayed runnable unregisters the update listener and proceeds to login
     * itself.
     */
    private void checkVer() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!checkVerRet) {
                    PgyUpdateManager.unRegister();
                    doLogin();
                }
            }
        }, 15000);

        // Configures a non-forced update with no user retry. The check and download listeners are
        // wired before register starts the check.
        PgyUpdateManager.Builder builder = new PgyUpdateManager.Builder()
                //设置是否强制更新,非自定义回调更新接口此方法有用
                .setForced(false)
                //设置用户是否可以重试
                .setUserCanRetry(false)
                //设置是否删除历史安装包
                .setDeleteHistroyApk(false)
                .setUpdateManagerListener(new UpdateManagerListener() {
                    @Override
                    public void onNoUpdateAvailable() {
                        // With no update available, the listener is unregistered and login
                        // continues.
                        checkVerRet = true;
                        //没有更新是回调此方法
                        Log.d("pgyer", "there is no new version");
                        PgyUpdateManager.unRegister();
                        doLogin();
                    }

                    @Override
                    public void onUpdateAvailable(final AppBean appBean) {
                        Log.d("pgyer", "there is new version can update" + "new versionCode is " + appBean.getVersionCode());
                        checkVerRet = true;
                        try {
                            // On Android 6 and later, missing storage read or write permission
                            // replaces the download offer with one that leads to this app's
                            // settings page.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                                int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
                                    tvInfo.setText("发现新的版本:" + appBean.getVersionName());
                                    //弹出提示框
                                    new AlertDialog.Builder(AppStart.this)
                                            .setTitle("发现新的版本:但没有SD卡读写权限" + appBean.getVersionName())
                                            .setMessage(appBean.getReleaseNote())
                                            .setNegativeButton("去设置", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Opens this app's settings page and finishes this
                                                    // screen, so the startup chain does not continue
                                                    // from here.
                                                    Intent intent = getAppDetailSettingIntent(AppStart.this);
                                                    startActivityForResult(intent, 102);
                                                    finish();
                                                }
                                            })
                                            .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Declining continues with login on the current
                                                    // version.
                                                    doLogin();
                                                }
                                            })
                                            .show();
                                    // Returns so the normal download dialog is not shown as well.
                                    return;
                                }

                            }
                            tvInfo.setText("发现新的版本:" + appBean.getVersionName());
                            //弹出提示框
                            new AlertDialog.Builder(AppStart.this)
                                    .setTitle("发现新的版本:" + appBean.getVersionName())
                                    .setMessage(appBean.getReleaseNote())
                                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Starts the download, whose outcome reaches the
                                            // download listener below.
                                            PgyUpdateManager.downLoadApk(appBean.getDownloadURL());
                                        }
                                    })
                                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doLogin();
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void checkUpdateFailed(Exception e) {
                        // A failed check still counts as an answer, so login proceeds.
                        checkVerRet = true;
                        //更新检测失败回调
                        Log.e("pgyer", "check update failed ", e);
                        PgyUpdateManager.unRegister();
                        doLogin();
                    }
                })
                .setDownloadFileListener(new DownloadFileListener() {
                    @Override
                    public void downloadFailed() {
                        //下载失败
                        tvVer.setText("下载失败！");
                        Log.e("pgyer", "download apk failed");
                    }

                    @Override
                    public void downloadSuccessful(Uri uri) {
                        tvVer.setText("下载成功！");
                        Log.e("pgyer", "download apk failed");
                        // Hands the downloaded package to the installer.
                        PgyUpdateManager.installApk(uri);
                    }

                    @Override
                    public void onProgressUpdate(Integer... integers) {
                        Log.e("pgyer", "update download apk progress : " + integers[0]);
                        // Shows progress as a percentage, so 42 becomes the downloading text
                        // followed by 42%.
                        tvVer.setText(String.format("%s%%", String.format("下载中:%s", String.valueOf(integers[0]))));
                    }
                });

        builder.register();
    }

    //完成登录
    private void doLogin() {
        // Logs in only when a config, a saved user and its username all exist; otherwise the login
        // screen opens.
        if (xwhApplication.getInstant().getConfig() != null && xwhApplication.getInstant().getConfig().user != null && xwhApplication.getInstant().getConfig().user.getUsername() != null) {
            Member member = xwhApplication.getInstant().getConfig().user;
            showMsg("开始登录", -1);
            // The stored password is RSA-encrypted with the public key fetched in case 0 before it
            // is sent.
            this.checkLogin(member.getUsername(), RSA.encrypt(application.publicKey, member.getPassword()));
        } else {
            enterLogin();
        }
    }

    //验证登录信息
    private void checkLogin(String loginName, String loginPass) {
        Map<String, Object> map = new HashMap<>();
        map.put("username", loginName);
        map.put("password", loginPass);
        // POST request tagged 99, whose reply is handled in case 99 of onMsg.
        xwhApi.PostJson("http://www.smarthome.example/app/login_validate.do", map, null, 99, handler);
    }


    /**
     * Builds an intent for the system app-details settings page of the given context's package.
     * The NEW_TASK flag lets any context start it, not only an activity.
     */
    public static Intent getAppDetailSettingIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }
}
