/*
 * Login screen that checks the user name and password length and encrypts the password with the
 * application's RSA public key. It posts the credentials and, on status 200, stores the member and
 * credentials in the shared config and moves on to Main. The server reply comes back through the
 * handle as code 0 and is handled in onMsg. The logo gives access to a locally saved list of
 * accounts: a tap picks an account and a long press saves, deletes or clears entries. Screens for
 * registering, finding a password or choosing a YDS return credentials through onActivityResult.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.YDS.selectYds;
import com.jalvezo.cloudplatform.bean.EquipmentList;
import com.jalvezo.cloudplatform.bean.FactoryList;
import com.jalvezo.cloudplatform.bean.LocalUser;
import com.jalvezo.cloudplatform.bean.Member;
import com.jalvezo.cloudplatform.bean.RSA;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCallback;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends xwhActivity implements View.OnClickListener, View.OnLongClickListener {
    @BindView(id = R.id.edtUser)
    private EditText edtUser;
    @BindView(id = R.id.edtPass)
    private EditText edtPass;
    @BindView(click = true, id = R.id.btnLogin)
    private Button btnLogin;
    @BindView(click = true, id = R.id.btnReg)
    private Button btnReg;
    @BindView(click = true, id = R.id.btnPassFind)
    private Button btnPassFind;
    @BindView(click = true, longclick = true, id = R.id.imgLogo)
    private ImageView imgLogo;
    @BindView(id = R.id.progressBar)
    private ProgressBar progressBar;
    @BindView(id = R.id.imageView11)
    private ImageView imageView11;
    /**
     * Set when the login button is pressed and kept until the reply arrives. username and password
     * hold the typed text, pwd holds the RSA-encrypted password that is actually sent, and all
     * three are written into the config user on success.
     */
    private String username;
    private String password;
    private String pwd;
    /**
     * Indexes into the four-element array returned by getCompoundDrawables, in the order left,
     * top, right, bottom.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;
    /**
     * True while the password is shown as plain text. Each tap on the right-hand eye icon flips
     * it.
     */
    boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AnnotateUtil.initBindView(this);
        // Fills in the user name from the saved config so a returning user only has to type the
        // password.
        if(xwhApplication.getInstant().getConfig()!=null&&xwhApplication.getInstant().getConfig().user!=null) {
            edtUser.setText(xwhApplication.getInstant().getConfig().user.getUsername());
        }
        edtPass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable drawable_left = edtPass.getCompoundDrawables()[DRAWABLE_LEFT];//左边
                    Drawable drawable = edtPass.getCompoundDrawables()[DRAWABLE_RIGHT];//右边

                    if (drawable != null) {
                        // A tap counts as hitting the right icon when it falls inside the icon's
                        // width at the right edge. For example, with a width of 600, right padding
                        // 20 and a 48 px icon, any x of 532 or more toggles visibility.
                        if (event.getX() >= (edtPass.getWidth() - edtPass.getPaddingRight() - drawable.getIntrinsicWidth())) {
                            // Focus is turned off for a tap on the icon so it only toggles
                            // visibility; a tap anywhere else in the field makes it focusable
                            // again.
                            edtPass.setFocusableInTouchMode(false);
                            edtPass.setFocusable(false);
                            if (isShow) {
                                isShow = false;
                                Drawable drawable_conceal =
                                        getResources().getDrawable(
                                                R.drawable.ic_eye_strike);
                                // The new icon takes the bounds of the current one, because
                                // setCompoundDrawables draws only within bounds that were set and
                                // the icon keeps its size when swapped.
                                drawable_conceal.setBounds(0, 0, drawable.getIntrinsicWidth(),
                                        drawable.getIntrinsicHeight());
                                edtPass.setCompoundDrawables(drawable_left, null, drawable_conceal, null);

                                // The password transformation masks the text again, and
                                // HideReturnsTransformationMethod in the other branch shows it
                                // plainly.
                                edtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                edtPass.postInvalidate();
                            } else {
                                isShow = true;


                                Drawable drawable_show =
                                        getResources().getDrawable(
                                                R.drawable.ic_eye);
                                drawable_show.setBounds(0, 0, drawable.getIntrinsicWidth(),
                                        drawable.getIntrinsicHeight());
                                edtPass.setCompoundDrawables(drawable_left, null, drawable_show, null);

                                edtPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                edtPass.postInvalidate();
                            }
                        }else {
                            edtPass.setFocusableInTouchMode(true);
                            edtPass.setFocusable(true);

                        }

                    }
                }
                // The listener returns whatever the activity's own onTouchEvent returns, so it
                // only consumes the touch when the activity does.
                return onTouchEvent(event);

            }
        });
        // Only when isXWH is true does a long press on this image open the YDS selector. Its
        // result fills the fields in onActivityResult under request code 200 without logging in.
        if(application.isXWH()){
            imageView11.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(Login.this, selectYds.class);
                    startActivityForResult(intent, 200);

                    return false;
                }
            });

        }
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // statusCode stays 0 and statusMessage empty when there is no body or the JSON lacks those
        // keys, which sends a login reply down the failure branch.
        JSONObject obj = null;
        int statusCode = 0;
        String statusMessage = "";
        if (msg.obj != null) {
            obj = (JSONObject) msg.obj;
            try {
                statusCode = obj.getInt("statusCode");
                statusMessage = obj.getString("statusMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch (msg.what) {
            case 0:
                // The button is enabled again before the result is checked, so a failed login can
                // be retried right away.
                btnLogin.setEnabled(true);
                if (statusCode == 200) {
                    try {
                        if (xwhApplication.getInstant().getConfig() == null) {
                            xwhApplication.getInstant().getConfig();
                        }
                        // The member parsed from the reply replaces the config user. The typed
                        // user name, the plain password and the encrypted pwd are added before
                        // saveConfig persists them.
                        xwhApplication.getInstant().getConfig().user = Member.parse(obj);
                        xwhApplication.getInstant().getConfig().user.setUsername(username);
                        xwhApplication.getInstant().getConfig().user.setPassword(password);
                        xwhApplication.getInstant().getConfig().user.setPwd(pwd);
                        application.saveConfig();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(this, Main.class);
                    // CLEAR_TOP together with finish() removes the login screen, so Back from Main
                    // does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Long server messages are cut to their first 100 characters. For example, a
                    // 250-character message shows only characters 0 to 99 after the status code.
                    showToast(Login.this, "登录失败 Code=" + String.valueOf(statusCode) + "\n" + (statusMessage.length() > 100 ? statusMessage.substring(0, 100) : statusMessage));
                }
                progressBar.setVisibility(View.INVISIBLE);
                break;

            case 1:
                // Codes 1 to 3 store the factory list, equipment list and sub-equipment list on
                // the application and save them, but only when arg1 is 1 and a body came back.
                if (msg.arg1 == 1&&obj!=null) {
                    application.factoryList = FactoryList.parse(obj);
                    application.saveFactoryList();
                }
                break;
            case 2:
                if (msg.arg1 == 1&&obj!=null) {
                    application.equipmentList = EquipmentList.parse(obj);
                    application.equipmentList = EquipmentList.parse(obj);
                    application.saveEquipmentList();
                }
                break;
            case 3:
                if (msg.arg1 == 1&&obj!=null) {
                    application.equipmentListSub = EquipmentList.parse(obj);
                    application.saveEquipmentListSub();
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnLogin) {
            username = edtUser.getText().toString().trim();
            password = edtPass.getText().toString().trim();
            // Both values are trimmed before the length check. For example, " abc12 " becomes
            // "abc12", and with 5 characters it is rejected before any request is made.
            if (username.length() < 6) {
                application.showMsg(Login.this, "错误", "用户名最少6位", 2);
                return;
            }
            if (password.length() < 6) {
                application.showMsg(Login.this, "错误", "密码最少6位", 2);
                return;
            }
            // The public key is requested only when none is held yet, and encryption below uses
            // whatever publicKey holds afterwards.
            if (application.publicKey == null) {
                application.getPublicKey();
            }
            // Only the encrypted form is sent to the server; the plain text stays in password for
            // saving to the config.
            pwd = com.jalvezo.cloudplatform.bean.RSA.encrypt(application.publicKey, password);
            checkLogin(username, pwd);
        }
        if (v == btnReg) {
            // Registration uses request code 102 and password recovery 101. On RESULT_OK,
            // onActivityResult fills in the returned phone and password and logs in at once.
            startActivityForResult(new Intent(Login.this, xwhRegister.class), 102);

        }
        if (v == btnPassFind) {

            startActivityForResult(new Intent(Login.this, FindPassword.class), 101);
        }
        if (v == imgLogo) {
            // The saved accounts are reloaded from storage before each pick, so changes made
            // through the long-press menu show up here.
            application.getLocalUserList();
            if (application.userList.getLocalUserList().size() > 0) {
                // The logo stays disabled while the picker is open so repeated taps cannot open
                // several dialogs. Choosing an entry and cancelling both enable it again.
                imgLogo.setEnabled(false);
                String[] names = new String[application.userList.getLocalUserList().size()];
                int i=0;
                for (LocalUser localUser : application.userList.getLocalUserList()) {
                    names[i] = application.userList.getLocalUserList().get(i).getNicename();
                    i++;
                }
                xwhShowAlert.OnAlertSelectId listener = new xwhShowAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int which) {
                        // An index outside the current list fills nothing in but still enables the
                        // logo again.
                        if(which<application.userList.getLocalUserList().size()) {
                            edtUser.setText(application.userList.getLocalUserList().get(which).getUsername());
                            edtPass.setText(application.userList.getLocalUserList().get(which).getPassword());
                        }
                        imgLogo.setEnabled(true);
                    }
                };
                xwhShowAlert.showList(this, "选择用户进行登录", names, null,listener,new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        imgLogo.setEnabled(true);
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Disables the button and shows progress until onMsg handles reply code 0, which enables the
     * button again and hides the bar. The password argument is already encrypted.
     */
    private void checkLogin(String username, String password) {
        btnLogin.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("username", username);
        map.put("password", password);
        xwhApi.PostJson("http://www.smarthome.example/app/login_validate.do", map, null, 0, handle);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onLongClick(View v) {
        if (v == imgLogo) {
            String[] btnLable = {"保存当前用户", "删除当前用户", "清空本地用户"};
            xwhShowAlert.showList(this, "操作", btnLable, null, new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int which) {
                    if (which == 0) {
                        final String user = edtUser.getText().toString();
                        final String pwd = edtPass.getText().toString();
                        // If an account with this user name already exists, only its password is
                        // updated and no nickname is asked for. The return ends the menu handler.
                        for (LocalUser localUser : application.userList.getLocalUserList()) {
                            if (localUser.getUsername().equals(user)) {
                                localUser.setPassword(pwd);
                                application.saveLocalUserList();
                                return;
                            }
                        }
                        // A new account is added only after the nickname prompt calls back with a
                        // value, and it is stored with the field values read when the menu option
                        // was chosen.
                        xwhShowAlert.showInput(Login.this, "请输入用户昵称", "", new xwhCallback() {
                            @Override
                            public void inputString(String nickname) {
                                LocalUser localUser = new LocalUser(user, pwd, nickname);
                                application.userList.getLocalUserList().add(localUser);
                                application.saveLocalUserList();
                            }
                        });
                    }
                    if (which == 1) {
                        String user = edtUser.getText().toString();
                        for (LocalUser localUser : application.userList.getLocalUserList()) {
                            if (localUser.getUsername().equals(user)) {
                                // The return right after the removal stops the loop, so the list
                                // is not iterated further after it was changed; only the first
                                // matching entry is removed.
                                application.userList.getLocalUserList().remove(localUser);
                                application.saveLocalUserList();
                                return;
                            }
                        }
                    }
                    if (which == 2) {
                        application.userList.getLocalUserList().clear();
                        application.saveLocalUserList();
                    }
                }
            }, null);
            // Returning true consumes the long press, so the normal click handler for the logo
            // does not also open the account picker.
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recovery (101) and registration (102) hand back a phone and password and log in straight
        // away through the same path as the button, including its length checks and encryption.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            edtUser.setText(data.getStringExtra("phone"));
            edtPass.setText(data.getStringExtra("pass"));
            onClick(btnLogin);
        }
        if (requestCode == 102 && resultCode == RESULT_OK) {
            edtUser.setText(data.getStringExtra("phone"));
            edtPass.setText(data.getStringExtra("pass"));
            onClick(btnLogin);
        }
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // The YDS selector only fills in the fields; the user still has to press login.
            edtUser.setText(data.getStringExtra("phone"));
            edtPass.setText(data.getStringExtra("pass"));
        }
    }
}
