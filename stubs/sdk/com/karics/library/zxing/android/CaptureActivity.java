// Stand-in for the QR scanner activity of the karics zxing library (not served here). It stands in for the camera:
// the run hands it a picture (setPicture), which it decodes with zxing core and returns as the real one does, in the
// extras codedContent and codedBitmap. Without a readable picture it returns RESULT_CANCELED.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity {
    private static Bitmap picture;

    /** The picture the next scan sees in front of the camera. */
    public static void setPicture(Bitmap bitmap) {
        picture = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = picture;
        picture = null;
        if (bitmap != null) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
                new BeepManager(this).playBeepSoundAndVibrate();
                setResult(RESULT_OK, new Intent().putExtra("codedContent", text).putExtra("codedBitmap", bitmap));
            } catch (ReaderException e) {
                setResult(RESULT_CANCELED);
            }
        }
        // Finishes at once and shows nothing, while the real scanner stays open with a live camera
        // preview until a code is read.
        finish();
    }
}
