// Stand-in for Espressif's EspTouch SmartConfig SDK (not served here). It sends the network's name, BSSID
// and password to the LAN broadcast address (from the phone's DHCP info) on UDP 7001, as
// "ESPTOUCH&ssid&bssid&password", twice a second for up to 30 s, and listens on UDP 18266 for the devices
// that joined: each answers "mac&ip". The device stand-in (stubs/DeviceServer.java) answers for its devices
// waiting to be configured.
package com.espressif.iot.esptouch;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private final String ssid, bssid, password;
    private final Context context;
    private IEsptouchListener listener;
    private volatile boolean interrupted;

    /**
     * isSsidHidden is ignored in this stub, while the real EspTouch task uses it when it encodes
     * what it sends.
     */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        this.ssid = apSsid;
        this.bssid = apBssid;
        this.password = apPassword;
        this.context = context.getApplicationContext();
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }

    private InetAddress broadcast() throws Exception {
        DhcpInfo d = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int b = (d.ipAddress & d.netmask) | ~d.netmask;
        return InetAddress.getByAddress(new byte[]{(byte) b, (byte) (b >> 8), (byte) (b >> 16), (byte) (b >> 24)});
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        try (DatagramSocket send = new DatagramSocket(); DatagramSocket receive = new DatagramSocket(null)) {
            receive.setReuseAddress(true);
            receive.bind(new InetSocketAddress(18266));
            receive.setSoTimeout(500);
            // The credentials go out as one plain UTF-8 text packet, unlike the real EspTouch,
            // which encodes them in the lengths of many UDP packets because the device has not
            // joined the network yet.
            byte[] data = ("ESPTOUCH&" + ssid + "&" + bssid + "&" + password).getBytes("UTF-8");
            InetAddress to = broadcast();
            long end = System.currentTimeMillis() + 30000;
            while (!interrupted && System.currentTimeMillis() < end && results.size() < expectTaskResultCount) {
                send.send(new DatagramPacket(data, data.length, to, 7001));
                DatagramPacket p = new DatagramPacket(new byte[256], 256);
                try {
                    receive.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String[] answer = new String(p.getData(), 0, p.getLength(), "UTF-8").split("&");
                if (answer.length < 2 || seen.contains(answer[0])) continue;
                seen.add(answer[0]);
                Result r = new Result(true, false, answer[0], InetAddress.getByName(answer[1]));
                results.add(r);
                if (listener != null) listener.onEsptouchResultAdded(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (results.isEmpty()) results.add(new Result(false, interrupted, null, null));
        return results;
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc, cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        public boolean isSuc() { return suc; }

        public String getBssid() { return bssid; }

        public boolean isCancelled() { return cancelled; }

        public InetAddress getInetAddress() { return address; }
    }
}
