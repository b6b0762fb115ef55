/*
 * Drives Main after login against the server and checks two things: what its start-up sync caches,
 * and how the device page lists devices by group and opens them. Results arrive later, so the
 * tests wait with AppRun.until instead of asserting at once. The second test changes server data
 * with xwhApi.json_post and then sends the page an UPDATE_ME broadcast so it reloads. position is
 * the shared lookup: it finds a device row by name in whatever adapter a list holds at that
 * moment.
 */
package com.jalvezo.cloudplatform;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.ui.A_Equipment;
import com.jalvezo.cloudplatform.ui.HorizontalListView;
import com.jalvezo.cloudplatform.ui.LineGridView;
import com.jalvezo.cloudplatform.ui.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's start-up sync and the device page. */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest {
    @Test
    public void startUpSyncCachesTheCatalogue() throws Exception {
        AppRun.loginToMain(ACCOUNTS[0]);
        // The wait also needs exactly two IR models per IR type, for example 6 models for 3 types,
        // besides every list being present.
        AppRun.until("the catalogue", () -> app().equipmentListSub != null && app().equipmentList != null && app().irModelList != null
                && app().irModelList.getIrModelList().size() == 2 * app().irTypeList.getIrTypeList().size() && app().factoryList != null);
        assertEquals("KyPanel", app().getEquipment("KYWLC3A0A1451").getEquipmentAdapter());
        assertEquals("IrAirPanel", app().getEquipment("IRAIR").getEquipmentAdapter());
        // The catalogue must also have been stored, readable again by name through readObject.
        assertNotNull(app().readObject("equipmentListSub"));
        assertNotNull(app().readObject("irModelList"));
    }

    @Test
    public void addedDeviceShowsInItsGroupAndOpensItsPanel() throws Exception {
        Main main = AppRun.loginToMain(ACCOUNTS[0]);
        A_Equipment page = (A_Equipment) main.getLocalActivityManager().getCurrentActivity();
        // A suffix from 0 to 999 keeps this name apart from devices added in earlier runs.
        String name = "门厅" + System.nanoTime() % 1000;
        AppRun.addDevice(AppRun.SWITCH_MAC, name);
        // Creates the group directly on the server; the id in its reply is used both to move the
        // device and to check which group ends up selected.
        org.json.JSONObject group = xwhApi.json_post("http://www.smarthome.example/app/group/add.do", java.util.Collections.singletonMap("groupName", "客厅"), null);
        page.sendBroadcast(new Intent("UPDATE_ME"));
        LineGridView list = page.findViewById(R.id.list_me);
        AppRun.until("the device", () -> position(list, name) >= 0);
        // The row's bean supplies the device id that the move request and the panel intent both
        // need.
        MemberEquipmentDetails med = (MemberEquipmentDetails) list.getItemAtPosition(position(list, name));
        xwhApi.json_post("http://www.smarthome.example/app/me/change_group.do", new java.util.HashMap<String, Object>() {{
            put("id", med.getId());
            put("groupID", group.optLong("id"));
        }}, null);
        int lists = AppRun.serverRequests("/app/me/list.do");
        page.sendBroadcast(new Intent("UPDATE_ME"));
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the page takes the broadcast and starts its refresh
        HorizontalListView groups = page.findViewById(R.id.h_list);
        // the refresh this broadcast starts, not the one before it, has ended
        AppRun.until("the group", () -> AppRun.serverRequests("/app/me/list.do") > lists && groups.getAdapter().getCount() >= 2
                && !((android.support.v4.widget.SwipeRefreshLayout) page.findViewById(R.id.srl0)).isRefreshing());
        // Chooses the last entry of the group strip, which must be the new group, or the groupID
        // assertion below fails.
        int g = groups.getAdapter().getCount() - 1;
        groups.performItemClick(null, g, groups.getAdapter().getItemId(g));
        assertEquals(group.optLong("id"), app().getConfig().groupID);
        // With the group chosen, the list holds the moved device alone, at position 0.
        assertEquals(0, position(list, name));
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the row opens the panel that the catalogue gives this device; the intent carries
        // its id and its ssid, the one the first test looks up as a KyPanel device.
        list.performItemClick(null, 0, med.getId());
        Intent panel = shadowOf(page).getNextStartedActivity();
        assertEquals("com.jalvezo.cloudplatform.ui.KyPanel", panel.getComponent().getClassName());
        assertEquals(med.getId(), panel.getLongExtra("id", 0));
        assertEquals("KYWLC3A0A1451", panel.getStringExtra("ssid"));
    }

    /**
     * Returns the index of the first row whose name equals name, or -1 when nothing matches or the
     * list has no adapter yet, so it can be polled before the first load; a three-row list with
     * the device second gives 1.
     */
    static int position(android.widget.AdapterView<?> list, String name) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (name.equals(((MemberEquipmentDetails) a.getItem(i)).getName())) return i;
        }
        return -1;
    }
}
