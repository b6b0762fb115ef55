/*
 * Activity offering four ways to register a gateway-type device through application.saveEdToLocal.
 * The first is a virtual gateway keyed by a timestamp. The second is a UDP "GET" sent to the
 * multicast address, whose reply arrives later in onMsg. The third and fourth are dialogs for
 * typing a hex MAC or a serial number. ShowWIFI builds a dialog that turns the account, the
 * current SSID and a saved password into JSON and renders it as a QR code through generateQRCode
 * and bitMatrix2Bitmap. Each successful path ends the activity with finish().
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhWifiInfo;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class AddGateway extends xwhActivity {
    /**
     * Filled by AnnotateUtil.initBindView in onCreate; onClick tells the buttons apart by
     * comparing the clicked view against these fields by reference.
     */
    @BindView(id= R.id.btnJalvezo,click=true)
    private Button btnJalvezo;

    @BindView(id= R.id.btnGateway,click=true)
    private Button btnGateway;

    @BindView(id= R.id.btnGatewayMac,click=true)
    private Button btnGatewayMac;

    @BindView(id= R.id.btnGowildSN,click=true)
    private Button btnGowildSN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addgateway);
        // Must come after setContentView and before any use of the button fields below.
        AnnotateUtil.initBindView(this);
        // The serial-number button is offered only when the application already knows equipment
        // under this key; INVISIBLE keeps its space in the layout.
        if(application.getEquipment("GOWILD_GZXB")==null){
            this.btnGowildSN.setVisibility(View.INVISIBLE);
        }
        else {
            this.btnGowildSN.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // what==1 is treated as the discovery result: arg1==1 means a host replied, and obj holds
        // the reply as '&'-separated fields.
        if(msg.what==1){
            if(msg.arg1==1){
                application.showMsg(this,"成功","成功搜索到智能主机",0);
                // At least four fields are required. For "A&B&C&D", C is saved as the third
                // argument, A as the fourth and D as the sixth.
                String[] ssid_ips = ((String)msg.obj).split("&");
                application.saveEdToLocal(1,"智能主机",ssid_ips[2],ssid_ips[0],"",ssid_ips[3],"");
                finish();
            }
            else {
                application.showMsg(this,"错误","没有搜索到智能主机",2);
            }
        }
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        if(v==btnJalvezo){
            // The 12-digit yyMMddHHmmss stamp serves as the identifier, so two presses within the
            // same second produce the same value.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA);
            String sDate= sdf.format(new Date());
            // Saved as type 2 with a one-entry JSON property list whose "type" value is "virtual".
            application.saveEdToLocal(2,"云网关",sDate,"KYGATEWAY","","","[{\"key\":\"type\",\"name\":\"网关类型\",\"type\":\"input\",\"value\":\"virtual\"}]");
            finish();
        }
        if(v==btnGateway){
            // An empty address means nothing is sent and no message will reach onMsg; the reply
            // otherwise arrives asynchronously via handle.
            String ip = application.getMulticastSocketIP();
            if(!ip.equals(""))
               xwhApi.UDPSend_1S(ip,50008,"GET",1,handle);
        }
        if(v==btnGatewayMac){
            final EditText ed = new EditText(this);
            // The length cap and the hex-only key listener mean the positive button only has to
            // reject input shorter than 12, a 6-byte MAC without separators.
            ed.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(12)});
            ed.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefABCDEF"));
            AlertDialog.Builder builder = new AlertDialog.Builder(AddGateway.this);
            builder.setTitle("请输入智能主机的Mac");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setView(ed);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    // The keyboard is hidden before the dialog closes so it does not stay on
                    // screen over the activity.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                    String mac = ed.getText().toString();
                    // only a complete 12-digit MAC is accepted
                    if (!TextUtils.isEmpty(mac) && mac.length()==12) {
                        // For shorter input the dialog still dismisses, but nothing is saved and
                        // no message is shown.
                        application.saveEdToLocal(1,"智能主机",ed.getText().toString(),"KYZWC3F000400","","192.168.0.10","");
                        finish();
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                }
            });
            builder.create().show();
        }
        if(v==btnGowildSN){
            final EditText ed = new EditText(this);
            // When isXWH() is true the field is prefilled, so the user can confirm without typing.
            if(application.isXWH())
                ed.setText("1121610000183");
            // Input is capped at 13 characters, restricted to hex digits; the positive button
            // accepts exactly 13.
            ed.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(13)});
            ed.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefABCDEF"));
            AlertDialog.Builder builder = new AlertDialog.Builder(AddGateway.this);
            builder.setTitle("请输入公子小白的序列号");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setView(ed);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                    String sn = ed.getText().toString();
                    // only a complete 13-character serial number is accepted
                    if (!TextUtils.isEmpty(sn) && sn.length()==13) {
                        // Saved as type 4 with the entered serial as identifier and a fixed
                        // address as sixth argument.
                        application.saveEdToLocal(4,"公子小白",ed.getText().toString(),"GOWILD_GZXB","","192.168.0.10","");
                        finish();
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                }
            });
            builder.create().show();
        }
    }

    /**
     * The account comes from the logged-in user, the SSID from the current connection, and the
     * password from the first saved entry with an equal SSID; without Wi-Fi a message is shown and
     * the activity is finished.
     */
    private void ShowWIFI() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddGateway.this);
        View view = View.inflate(AddGateway.this, R.layout.dialog_wifi_xb,null);
        final TextView tv_account = view.findViewById(R.id.tv_account);
        final TextView tv_ssid = view.findViewById(R.id.tv_ssid);
        final EditText tv_pwd = view.findViewById(R.id.tv_pwd);
        Button button = view.findViewById(R.id.btn_qrcode);
        final ImageView img_qrcode = view.findViewById(R.id.img_qrcode);
        tv_account.setText(xwhApplication.getInstant().getConfig().user.getUsername());

        if(application.isWifiConnected()){
            // A name such as "\"Home\"" becomes Home; the loops remove any number of leading and
            // trailing quote characters.
            String ssid = new xwhWifiManage(AddGateway.this).wifiManager.getConnectionInfo().getSSID();
            // strip the quotes Android puts around the SSID
            while(ssid.startsWith("\""))
                ssid = ssid.substring(1);
            while(ssid.endsWith("\""))
                ssid = ssid.substring(0,ssid.length()-1);
            tv_ssid.setText(ssid);

            // The first saved entry with an exact SSID match fills the password; with no match the
            // field stays empty for the user to type.
            for(xwhWifiInfo x:(new xwhWifiManage(this)).Read()){
                if(x.Ssid.equals(ssid)){
                    tv_pwd.setText(x.Password);
                    break;
                }
            }
        }
        else {
            application.showMsg(AddGateway.this, "请确认WIFI连接!","请确认您已经连接上WIFI\n只有在WIFI连接正常的情况下,\n才能添加公子小白智能设备.", 1);
            finish();
        }
        // The code is built only on press, from the current field contents, so edits to the SSID
        // or password are included.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result has the shape {"company":…,"ssid":…,"psw":…,"data":{"user":…}};
                // HashMap gives no key order.
                HashMap<String,Object> data = new HashMap<String, Object>();
                data.put("user",tv_account.getText().toString());
                HashMap<String,Object> data2 = new HashMap<String, Object>();
                data2.put("company","examplecompany");
                data2.put("ssid",tv_ssid.getText().toString());
                data2.put("psw",tv_pwd.getText().toString());
                data2.put("data",data);
                Gson gson = new Gson();
                String json = gson.toJson(data2);
                Bitmap qrCode = generateQRCode(json);
                img_qrcode.setImageBitmap(qrCode);
            }
        });

        builder.setTitle("设置WIFI网络连接");
        builder.setView(view);
        builder.create().show();
    }

    private Bitmap bitMatrix2Bitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // Pixels are stored row by row, so cell (x=i, y=j) goes to index i + j*w.
        int[] rawData = new int[w * h];
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int color = Color.WHITE;
                if (matrix.get(i, j)) {
                    color = Color.BLACK;
                }
                // A one-pixel black frame is drawn on all four edges regardless of the matrix
                // content.
                if (i == 0 || i == w - 1 || j == 0 || j == h - 1) {
                    color = Color.BLACK;
                }
                rawData[i + (j * w)] = color;
            }
        }

        // RGB_565 has no alpha, which is enough for pure black and white.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private Bitmap generateQRCode(String content) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            //定义二维数组存储二维码信息
            BitMatrix matrix;
            Hashtable hints = new Hashtable();
            //设置二维码纠错级别
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // Level H restores up to about 30% of damaged modules. The 600×600 request is the
            // target size; ZXing scales the modules and adds a quiet zone.
            matrix = writer.encode(content, BarcodeFormat.QR_CODE, 600, 600, hints);
            return bitMatrix2Bitmap(matrix);
        } catch (WriterException e) {
            e.printStackTrace();
            // On failure null is returned, and setImageBitmap(null) simply clears the image.
            return null;
        }
    }
}
