/*
 * Shows an authentication code and password passed in through the Intent, and draws the code as a
 * QR image. generateQRCode encodes the text with ZXing at 600 by 600 with the highest error
 * correction, and bitMatrix2Bitmap turns the resulting matrix into a black and white bitmap with a
 * black one-pixel frame.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;

import java.util.Hashtable;

public class MyFamilyQrcode extends xwhActivity {
    @BindView(id = R.id.img_qrcode)
    private ImageView img_qrcode;
    @BindView(click = true, id = R.id.btnFun)
    private ImageButton btnFun;
    @BindView(id = R.id.tv_user)
    private TextView tv_user;
    @BindView(id = R.id.tv_pass)
    private TextView tv_pass;

    private String pass;
    private String code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfamily);
        AnnotateUtil.initBindView(this);
        Intent intent=getIntent();
        // Both extras are shown as text. Only the code is put into the QR image; the password
        // appears only in its text view.
        code=intent.getStringExtra("code");
        pass=intent.getStringExtra("pass");
        tv_user.setText("认证码:\n"+code);
        tv_pass.setText("密码: "+pass);
        Bitmap qrcode = generateQRCode(code);
        img_qrcode.setImageBitmap(qrcode);
    }



    /**
     * The matrix is read column by column (i is x, j is y), while pixels are stored in row order,
     * so each value goes to index x + y * width.
     */
    private Bitmap bitMatrix2Bitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] rawData = new int[w * h];
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int color = Color.WHITE;
                if (matrix.get(i, j)) {
                    color = Color.BLACK;
                }
                // Every pixel on the outer edge is forced to black whatever the matrix holds
                // there, which draws a one-pixel frame around the code.
                if (i == 0 || i == w - 1 || j == 0 || j == h - 1) {
                    color = Color.BLACK;
                }
                // For example, with a width of 600, the pixel at x = 5, y = 2 goes to index 5 + 2
                // * 600 = 1205.
                rawData[i + (j * w)] = color;
            }
        }
        // RGB_565 has no alpha channel, which is enough because only opaque black and white are
        // written.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private Bitmap generateQRCode(String content) {
        Bitmap bitmap = null;
        // 生成二维矩阵,编码时指定大小
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // Level H lets the code be read even when part of it is damaged or covered, at the
            // cost of a denser pattern.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 600, 600, hints);
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            bitmap = bitMatrix2Bitmap(matrix);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        // On a WriterException the result is null, and onCreate then passes null to the image
        // view, which shows no image.
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
