/*
 * Exercises Activity_Family on XWH builds against a MySQL database. The screen fills four chained
 * spinners (community, building, unit, room), shows the chosen room's name, code and password with
 * a QR code, and keeps what it loaded for later visits. open reaches the screen from Main, pick
 * selects one spinner level at a time, and text and qr read back what is shown. The first test
 * opens its own database connection only to count server sessions, so it can see the screen's
 * connection close.
 */
package com.jalvezo.cloudplatform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalvezo.cloudplatform.ui.Activity_Family;
import com.jalvezo.cloudplatform.ui.Main;
import com.jalvezo.cloudplatform.ui.xwhActivity3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;

/** The community admin screen of XWH builds: families from the database (src/main/sql/community.sql, loaded by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class FamilyAdminTest {
    /**
     * Goes to the config footer tab, then long-presses its icon; follow returns the
     * Activity_Family that the long press started.
     */
    private static Activity_Family open(Main main) {
        main.findViewById(R.id.main_footbar_config).performClick();
        xwhActivity3 tab = (xwhActivity3) main.getLocalActivityManager().getCurrentActivity();
        tab.findViewById(R.id.img_icon).performLongClick();
        return AppRun.follow(tab, Activity_Family.class);
    }

    /** Picks an item as a user does; the spinner tells the screen on its next layout. */
    private static void pick(Activity_Family screen, int spinner, String item) {
        Spinner sp = screen.findViewById(spinner);
        // Matches the item's text exactly and takes the first equal item; a missing item fails the
        // test, with the adapter in the message.
        for (int i = 0; i < sp.getCount(); i++) {
            if (item.equals(sp.getItemAtPosition(i))) {
                sp.setSelection(i);
                // The condition is already true, so this is one pass of AppRun.until rather than a
                // wait for some state.
                AppRun.until(item, () -> true);
                return;
            }
        }
        throw new AssertionError("no " + item + " in " + sp.getAdapter());
    }

    private static int connections(java.sql.Connection db) {
        // Counts every session the server lists, including this test's own; comparing two counts
        // taken with the same connection open cancels that out.
        try (java.sql.ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST")) {
            rs.next();
            return rs.getInt(1);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity_Family screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Copies the bitmap's ARGB pixels into one row-major array for ZXing; decode throws when it
     * finds no QR code, which fails the test.
     */
    private static String qr(Bitmap bmp) throws Exception {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
    }

    @Test
    public void loadShowsARoomsCodeAndQrAndLongPressSavesItAsPng() throws Exception {
        AppRun.xwhBuild();
        Activity_Family screen = open(AppRun.loginToMain(ACCOUNTS[0]));
        java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/shopxx", app().getConfig().dbUser, app().getConfig().dbPassword);
        // Taken before the screen loads, so getting back to this number means the screen closed
        // what it opened.
        int before = connections(db);
        screen.findViewById(R.id.btnFun).performClick();
        // The test data has one community, so a count of 1 means the first spinner is filled.
        AppRun.until("the communities", () -> ((Spinner) screen.findViewById(R.id.spinner1)).getCount() == 1);
        AppRun.until("the screen's connection closed", () -> connections(db) == before);
        db.close();
        pick(screen, R.id.spinner1, "青松苑");
        pick(screen, R.id.spinner2, "1栋");
        // Building 1 must offer two units, which shows the unit list follows the building picked.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner3)).getCount());
        pick(screen, R.id.spinner3, "1单元");
        pick(screen, R.id.spinner4, "102室");
        assertEquals("青松苑 102室", text(screen, R.id.tv1));
        // tv2 holds the verification code and tv3 the password; the QR text below is the two
        // joined, tv2 then tv3, with no separator.
        assertEquals("QSY01010102000000000000000000000000000", text(screen, R.id.tv2));
        assertEquals("1020", text(screen, R.id.tv3));
        ImageView img = screen.findViewById(R.id.img);
        assertEquals("QSY010101020000000000000000000000000001020", qr(((BitmapDrawable) img.getDrawable()).getBitmap()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The long press saves the card with external storage reported as mounted; the file is
        // named after the community and the room.
        img.performLongClick();
        // the picture is the card (lll); Robolectric's default graphics keep sizes, not the drawn pixels
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "KYCloud/青松苑/102室.png")));
        View card = screen.findViewById(R.id.lll);
        // Only the size is compared, because the drawn pixels are not kept.
        assertEquals(card.getWidth() + "x" + card.getHeight(), png.getWidth() + "x" + png.getHeight());
    }

    @Test
    public void withoutTheDatabaseTheScreenShowsTheFamiliesLoadedBefore() throws Exception {
        AppRun.xwhBuild();
        Main main = AppRun.loginToMain(ACCOUNTS[0]);
        Activity_Family first = open(main);
        first.findViewById(R.id.btnFun).performClick();
        AppRun.until("the communities", () -> ((Spinner) first.findViewById(R.id.spinner1)).getCount() == 1);
        // Points the screen at a host with no database, so the second screen can only show what
        // the first one loaded.
        app().getConfig().cloud_IP = "127.0.0.2"; // no database there
        // A new screen instance, opened the same way as the first.
        Activity_Family screen = open(main);
        screen.findViewById(R.id.btnFun).performClick();
        // spinner1 is not picked: with one community, Android's default selection at position 0
        // already is that community.
        pick(screen, R.id.spinner2, "1栋");
        pick(screen, R.id.spinner3, "2单元");
        pick(screen, R.id.spinner4, "201室");
        // Unit 2 and room 201 were never picked before, so the kept data covers the whole tree,
        // not just earlier choices.
        assertEquals("QSY01020201000000000000000000000000000", text(screen, R.id.tv2));
        assertEquals("2010", text(screen, R.id.tv3));
    }
}
