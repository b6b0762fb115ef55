/*
 * Robolectric tests of the device add screens, run logged in as ACCOUNTS[2] on the device page
 * inside Main. Each add screen puts entries into the application's localEdCache queue and
 * AddDevice uploads that queue. A test then reloads the device page and reads the server's device
 * list to check what arrived. Wi-Fi is simulated on the shadow WifiManager: join reports a
 * connection, and followEnabledNetwork moves the phone to whatever network the app enabled last.
 * For a device's access point, it uses that device's address from AppRun.deviceState.
 */
package com.jalvezo.cloudplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvezo.cloudplatform.adapter.EquipmentConfigListAdapter;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.LocalEdCaches;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetailsList;
import com.jalvezo.cloudplatform.ui.A_Equipment;
import com.jalvezo.cloudplatform.ui.AddDevice;
import com.jalvezo.cloudplatform.ui.AddGateway;
import com.jalvezo.cloudplatform.ui.AddIPC;
import com.jalvezo.cloudplatform.ui.AddIrPanel;
import com.jalvezo.cloudplatform.ui.AddKyDevice;
import com.jalvezo.cloudplatform.ui.AddMusic;
import com.jalvezo.cloudplatform.ui.AddOther;
import com.jalvezo.cloudplatform.ui.AddOtherPanel;
import com.jalvezo.cloudplatform.ui.Main;
import com.lorreno.ui.LeChengAddActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vstc2.utils.VstcAddActivity;

import static com.jalvezo.cloudplatform.AppRun.ACCOUNTS;
import static com.jalvezo.cloudplatform.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add screens: each queues devices, AddDevice uploads the queue, and the device page lists them. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /** Devices the device stand-in starts unconfigured: one in AP mode, one waiting for SmartConfig, one for AirKiss. */
    static final String AP_DEVICE = "02C0FFEE0009", SMARTCONFIG_DEVICE = "02C0FFEE000A", AIRKISS_DEVICE = "02C0FFEE000B";
    /**
     * The SSID the AP-mode device broadcasts; the queue keeps the part before "&" as the entry's
     * SSID.
     */
    static final String AP_NAME = "KYWLC3A0A1113&" + AP_DEVICE;

    private A_Equipment page;
    private WifiManager wifi;
    /**
     * The network id last passed to join; it is -1 until the first join, so any enabled network
     * counts as a move.
     */
    private int joined = -1;

    @Before
    public void setUp() throws Exception {
        Main main = AppRun.loginToMain(ACCOUNTS[2]);
        page = (A_Equipment) main.getLocalActivityManager().getCurrentActivity();
        // The add screens fill their lists from these four catalogues, so every test waits until
        // all of them are loaded.
        AppRun.until("the catalogue", () -> app().equipmentList != null && app().equipmentListSub != null && app().irModelList != null && app().irTypeList != null);
        wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private AddDevice addScreen() {
        // Each call opens a new AddDevice from the page's add button.
        page.findViewById(R.id.main_add).performClick();
        return AppRun.follow(page, AddDevice.class);
    }

    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return AppRun.follow(from, screen);
    }

    private static List<String> queued() {
        // One line per entry: type, name, MAC, SSID and local IP joined by spaces, so an empty
        // field leaves two spaces, as in "1 三路 <mac>  <ip>".
        List<String> list = new ArrayList<>();
        for (LocalEdCaches.Ed ed : app().localEdCache.edList) list.add(ed.getType() + " " + ed.getDeviceName() + " " + ed.getDeviceMAC() + " " + ed.getSSID() + " " + ed.getLocalIP());
        return list;
    }

    /** Uploads the queue from a new AddDevice and waits until the device page lists each name. */
    private void uploadAndList(String... names) {
        AddDevice add = addScreen();
        add.findViewById(R.id.btnUpdata).performClick();
        // The upload button is disabled while the upload runs, so the test takes its return to
        // enabled as the end.
        AppRun.until("the upload", () -> add.findViewById(R.id.btnUpdata).isEnabled());
        // The broadcast makes the page reload its list before the list is searched for each name.
        page.sendBroadcast(new Intent("UPDATE_ME"));
        android.widget.AdapterView<?> list = page.findViewById(R.id.list_me);
        for (String name : names) AppRun.until(name + " on the device page", () -> DevicePageTest.position(list, name) >= 0);
    }

    private static MemberEquipmentDetails mine(String name) {
        // Reads the server's device list for the logged-in account and returns the entry with that
        // exact name, failing the test when none has it.
        for (MemberEquipmentDetails m : MemberEquipmentDetailsList.parse(xwhApi.json_post("http://www.smarthome.example/app/me/list.do", null, null)).getMes()) {
            if (name.equals(m.getName())) return m;
        }
        throw new AssertionError("no device " + name);
    }

    private static String unique(String name) {
        // Appends up to five digits of the clock, so "电视" and 48213 give "电视48213" and devices
        // from earlier runs don't match.
        return name + System.nanoTime() % 100000;
    }

    private static int ip(String address) throws Exception {
        byte[] b = InetAddress.getByName(address).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /** Puts the phone on a Wi-Fi network, as Android reports it: connection info and DHCP lease on 127/8. */
    private void join(int networkId, String ssid, String gateway) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Two fixed BSSIDs tell the home network apart from any other.
        shadowOf(info).setBSSID(ssid.equals("home") ? "02:00:00:00:00:01" : "02:00:00:00:00:02");
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip("127.0.0.1");
        dhcp.netmask = ip("255.0.0.0");
        dhcp.gateway = ip(gateway);
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Recorded so that followEnabledNetwork can skip a network the phone is already on.
        joined = networkId;
    }

    /** The phone on its home network "home", whose password it has saved. */
    private int homeWifi() throws Exception {
        // Reports an active Wi-Fi connection, which the Wi-Fi add screens need in order to stay
        // open.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps the SSID and key in double quotes; the saved key is what
        // AddKyDevice fills in as the Wi-Fi password.
        home.SSID = "\"home\"";
        home.preSharedKey = "\"homepass\"";
        int id = wifi.addNetwork(home);
        join(id, "home", "127.0.0.1");
        return id;
    }

    /** Joins the network the app enabled last, as Android does; a device's own access point is served by the device. */
    private boolean followEnabledNetwork() {
        Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        // Nothing enabled, or already joined, means no move. The method returns true in every
        // case, so it can lead an && in an until condition and make the move as a side effect.
        if (last == null || last.first == joined) return true;
        String ssid = shadowOf(wifi).getWifiConfiguration(last.first).SSID.replace("\"", "");
        try {
            // On the device's access point the gateway is the device's own address from
            // AppRun.deviceState; other networks use 127.0.0.1.
            join(last.first, ssid, ssid.equals(AP_NAME) ? AppRun.deviceState(AP_DEVICE).getString("ip") : "127.0.0.1");
        } catch (Exception e) {
            // join throws checked exceptions, which a condition lambda can't pass on.
            throw new AssertionError(e);
        }
        return true;
    }

    @Test
    public void wifiDeviceJoinsHomeThroughItsAccessPointThenUploadsAndIsListed() throws Exception {
        int home = homeWifi();
        ScanResult ap = new ScanResult();
        ap.SSID = AP_NAME;
        // The scan results show only the device's access point, which the setup can then find by
        // its name.
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        AddKyDevice ky = open(addScreen(), R.id.btnKY, AddKyDevice.class);
        // Android hands each caller a copy of the connection info; Robolectric hands out one object and rewrites it
        // when the app reconnects, so joining again gives the screen's copy back to it alone.
        join(home, "home", "127.0.0.1");
        assertEquals("homepass", ((TextView) ky.findViewById(R.id.editWifiPASS)).getText().toString());
        String name = unique("卫生间");
        ((TextView) ky.findViewById(R.id.editName)).setText(name);
        // The button opens a choice dialog. With item 0, the app moves the phone to the device's
        // network, gives the device the home SSID and password, and moves back home, as the checks
        // below show.
        ky.findViewById(R.id.btnAddBM09).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppRun.until("the device to be set up and the phone back home", () -> followEnabledNetwork() && ky.isFinishing());
        assertEquals(home, wifi.getConnectionInfo().getNetworkId());
        JSONObject joined = AppRun.deviceState(AP_DEVICE).getJSONObject("joined");
        assertEquals("home", joined.getString("ssid"));
        assertEquals("homepass", joined.getString("password"));
        assertEquals(Collections.singletonList("1 " + name + " " + AP_DEVICE + " KYWLC3A0A1113 127.0.0.1"), queued());
        uploadAndList(name);
        // An entry leaves the queue once it is uploaded.
        assertTrue(queued().isEmpty());
        assertEquals("KYWLC3A0A1113", mine(name).getEquipmentDetails().getEquipment().getSsid());
    }

    @Test
    public void smartConfigHandsTheHomeNetworkToTheWaitingDevice() throws Exception {
        homeWifi();
        AddKyDevice ky = open(addScreen(), R.id.btnKY, AddKyDevice.class);
        // Without a name, nothing is queued.
        ky.findViewById(R.id.btnAdd8266).performClick();
        assertTrue(queued().isEmpty());
        ((TextView) ky.findViewById(R.id.editName)).setText("三路");
        ky.findViewById(R.id.btnAdd8266).performClick();
        AppRun.until("the device to answer", ky::isFinishing);
        assertEquals("home", AppRun.deviceState(SMARTCONFIG_DEVICE).getJSONObject("joined").getString("ssid"));
        // This route keeps no SSID and takes the device's own address as the local IP.
        assertEquals(Collections.singletonList("1 三路 " + SMARTCONFIG_DEVICE + "  " + AppRun.deviceState(SMARTCONFIG_DEVICE).getString("ip")), queued());
    }

    @Test
    public void musicDeviceLearnsTheNetworkByAirKissAndAnswersWithItsMac() throws Exception {
        homeWifi();
        AddMusic music = open(addScreen(), R.id.btnMusic, AddMusic.class);
        ((EditText) music.findViewById(R.id.editName)).setText("客厅音乐");
        music.findViewById(R.id.btnAdd).performClick();
        AppRun.until("the device to answer", music::isFinishing);
        JSONObject joined = AppRun.deviceState(AIRKISS_DEVICE).getJSONObject("joined");
        assertEquals("home", joined.getString("ssid"));
        assertEquals("homepass", joined.getString("password"));
        assertEquals(Collections.singletonList("1 客厅音乐 " + AIRKISS_DEVICE + "  " + AppRun.deviceState(AIRKISS_DEVICE).getString("ip")), queued());
    }

    @Test
    public void withoutWifiTheWifiAddScreensClose() {
        // With no Wi-Fi set up, both screens finish as soon as they open.
        assertTrue(open(addScreen(), R.id.btnKY, AddKyDevice.class).isFinishing());
        assertTrue(open(addScreen(), R.id.btnMusic, AddMusic.class).isFinishing());
    }

    @Test
    public void lanScanQueuesEachKnownSwitchOnceThenUploads() {
        AppRun.xwhBuild();
        AddDevice add = addScreen();
        add.findViewById(R.id.btnGet).performClick();
        // The string ends with a space because the entry carries no local IP, and contains needs
        // an exact match.
        String hall = "1 门厅开关 " + AppRun.SWITCH_MAC + " KYWLC3A0A1451 ";
        AppRun.until("the hall switch to answer", () -> queued().contains(hall));
        add.findViewById(R.id.btnGet).performClick();
        // A second scan, given 3 s of wall time to collect answers, must not queue the hall switch
        // again.
        long answered = System.currentTimeMillis() + 3000;
        AppRun.until("the second scan's answers", () -> System.currentTimeMillis() > answered);
        assertEquals(1, Collections.frequency(queued(), hall));
        // Every queued entry names one of five known switches.
        for (String q : queued()) assertTrue(q, q.matches("1 (门厅开关|厕所单路|三路开关|厨房单路|两路开关) .*"));
        uploadAndList("门厅开关");
    }

    @Test
    public void gatewaysQueueByCloudSearchMacAndSerialAndFailedUploadsStay() {
        AddGateway gateways = open(addScreen(), R.id.btnGateway, AddGateway.class);
        gateways.findViewById(R.id.btnGateway).performClick();
        // The cloud search finishes the screen once the smart host answers, and the host is queued
        // first.
        AppRun.until("the smart host to answer", gateways::isFinishing);
        assertEquals("1 智能主机 " + AppRun.HOST_MAC + " KYZWC3F000400 " + AppRun.deviceState(AppRun.HOST_MAC).optString("ip"), queued().get(0));

        gateways = open(addScreen(), R.id.btnGateway, AddGateway.class);
        gateways.findViewById(R.id.btnGatewayMac).performClick();
        // Ten characters are refused and queue nothing; twelve are accepted and close the screen.
        answer("0123456789");
        assertEquals(1, queued().size());
        gateways.findViewById(R.id.btnGatewayMac).performClick();
        answer("0123456789AB");
        assertTrue(gateways.isFinishing());

        String robot = "公子小白";
        gateways = open(addScreen(), R.id.btnGateway, AddGateway.class);
        gateways.findViewById(R.id.btnGowildSN).performClick();
        // A 13-digit serial queues the robot entry, and the last button queues a cloud gateway
        // without any input, which makes four entries.
        answer("1121610000183");
        open(addScreen(), R.id.btnGateway, AddGateway.class).findViewById(R.id.btnJalvezo).performClick();
        assertEquals(4, queued().size());

        uploadAndList("智能主机", robot, "云网关");
        assertEquals(Collections.singletonList("1 智能主机 0123456789AB KYZWC3F000400 192.168.0.10"), queued());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("设备不在线"));
        // The server stores a fixed SSID value for the robot and keeps the typed serial as its sn.
        assertEquals("GOWILD_GZXB", mine(robot).getEquipmentDetails().getEquipment().getSsid());
        assertEquals("1121610000183", mine(robot).getEquipmentDetails().getSn());
    }

    /** Types into the input dialog on show and presses its OK button. */
    static void answer(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The field is found by walking the window's views, so any dialog with one text field
        // works.
        EditText input = editText(dialog.getWindow().getDecorView());
        input.setText(text);
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Idling the main looper runs what the click posted before the caller checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first EditText, returning null when the tree has none; the loop
     * stops at once for a view that is not a ViewGroup.
     */
    private static EditText editText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void select(Spinner spinner, String prefix) {
        // Picks the first item whose text starts with prefix; callers pass an id or code followed
        // by a space, so "1 " can't match "12 ". The listener is called directly, with a null view
        // and the position as id, so the screen reacts before the test goes on. Throws when no
        // item matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(prefix)) {
                spinner.setSelection(i);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + prefix + " in the list");
    }

    @Test
    public void subDevicesAndIrAppliancesUploadUnderTheirParent() throws Exception {
        // The parent devices, a bus and an IR sender, are fetched through PanelsTest.device.
        MemberEquipmentDetails bus = PanelsTest.device(PanelsTest.BUS, "总线"), sender = PanelsTest.device(PanelsTest.IR, "红外");
        AddOther other = open(addScreen(), R.id.btnOther, AddOther.class);
        AddOtherPanel sub = open(other, R.id.btnKK, AddOtherPanel.class);
        select(sub.findViewById(R.id.spinner3), bus.getId() + " ");
        select(sub.findViewById(R.id.spinner2), "RS485KK01 ");
        // Choosing a model loads its config rows; the first row holds the address, "01" by
        // default, which the test sets to "07".
        AppRun.until("the config list", () -> ((ListView) sub.findViewById(R.id.listView)).getAdapter() != null);
        EquipmentConfigListAdapter config = (EquipmentConfigListAdapter) ((ListView) sub.findViewById(R.id.listView)).getAdapter();
        EditText addr = ((EditText) config.getView(0, null, null).findViewById(R.id.ed_value));
        assertEquals("01", addr.getText().toString());
        addr.setText("07");
        sub.findViewById(R.id.btnOK).performClick();
        // Without a name, the screen refuses with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("必须输入设备名称"));
        String breaker = unique("断路器");
        ((EditText) sub.findViewById(R.id.ed_Name)).setText(breaker);
        sub.findViewById(R.id.btnOK).performClick();
        assertTrue(sub.isFinishing());

        AddIrPanel ir = open(other, R.id.btnHW, AddIrPanel.class);
        select(ir.findViewById(R.id.spinner1), sender.getId() + " ");
        select(ir.findViewById(R.id.spinner2), "IRTV ");
        Spinner models = ir.findViewById(R.id.spinner3);
        // Selects the last model in the list by its own text.
        select(models, String.valueOf(models.getItemAtPosition(models.getCount() - 1)));
        String tv = unique("电视");
        ((EditText) ir.findViewById(R.id.ed_Name)).setText(tv);
        ir.findViewById(R.id.btnOK).performClick();
        assertTrue(ir.isFinishing());

        uploadAndList(breaker, tv);
        MemberEquipmentDetails b = mine(breaker), t = mine(tv);
        // The server keeps the edited address, links each child to its parent's MAC, and gives the
        // TV a non-empty IR code.
        assertEquals("07", EquipmentConfigJson.getConfig(b.getEquipmentDetails().getConfigJson(), "addr").getValue());
        assertEquals(bus.getEquipmentDetails().getMac(), b.getEquipmentDetails().getParentMac());
        assertEquals(sender.getEquipmentDetails().getMac(), t.getEquipmentDetails().getParentMac());
        assertTrue(EquipmentConfigJson.getConfig(t.getEquipmentDetails().getConfigJson(), "irCode").getValue().length() > 0);

        // Queued directly with model "99999", which the catalogue lacks, so its upload fails and
        // it alone stays queued.
        app().saveEdToLocal(3, unique("无型号"), "", "IRTV", String.valueOf(sender.getEquipmentDetails().getId()), "99999", "");
        AddDevice add = addScreen();
        add.findViewById(R.id.btnUpdata).performClick();
        AppRun.until("the upload to end", () -> add.findViewById(R.id.btnUpdata).isEnabled());
        assertEquals("a model the catalogue lacks fails and stays queued", 1, queued().size());
    }

    @Test
    public void macTypedOnTheWifiScreenIsQueuedAndEntriesAreDeletedOneByOneOrAllAtOnce() throws Exception {
        AppRun.xwhBuild();
        homeWifi();
        for (String name : new String[]{"一", "二", "三"}) {
            AddKyDevice ky = open(addScreen(), R.id.btnKY, AddKyDevice.class);
            ((TextView) ky.findViewById(R.id.editName)).setText(name);
            // An empty MAC keeps the screen open, while a MAC queues the entry and closes it, so
            // all three entries share one MAC.
            for (String mac : new String[]{"", "02C0FFEE0003"}) {
                ky.findViewById(R.id.btnAddXWH).performClick();
                answer(mac);
                assertEquals(mac.isEmpty(), !ky.isFinishing());
            }
        }
        AddDevice add = addScreen();
        ListView list = add.findViewById(R.id.lvList);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0's view is reused for row 1, so the delete button must act on the row bound last,
        // here "二".
        android.view.View recycled = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, recycled, list).findViewById(R.id.btnDel).performClick();
        assertEquals(java.util.Arrays.asList("1 一 02C0FFEE0003  ", "1 三 02C0FFEE0003  "), queued());
        // Clear empties both the queue and the shown list.
        add.findViewById(R.id.btnClear).performClick();
        assertTrue(queued().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void cameraButtonsReachTheCameraAddScreens() {
        AddDevice add = addScreen();
        // By default the camera buttons go straight to VstcAddActivity, with type IPCAM or IPBELL.
        assertEquals("IPCAM", open(add, R.id.btnIPC, VstcAddActivity.class).getIntent().getStringExtra("type"));
        assertEquals("IPBELL", open(add, R.id.btnBell, VstcAddActivity.class).getIntent().getStringExtra("type"));
        AppRun.xwhBuild();
        // Under AppRun.xwhBuild the camera button opens AddIPC, which leads both to
        // VstcAddActivity and to a second camera add screen.
        AddIPC ipc = open(addScreen(), R.id.btnIPC, AddIPC.class);
        assertEquals("IPCAM", open(ipc, R.id.btnVSTC, VstcAddActivity.class).getIntent().getStringExtra("type"));
        open(ipc, R.id.btnDH, LeChengAddActivity.class);
    }
}
