package com.jalvezo.cloudplatform.common;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * WIFI管理: 保存过的网络，连接到指定网络
 */
public class xwhWifiManage {
	public WifiManager wifiManager;

	public xwhWifiManage(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static String unquote(String s) {
		return s == null ? "" : s.replaceAll("^\"|\"$", "");
	}

	/**
	 * 手机保存过的网络和密码
	 */
	public List<xwhWifiInfo> Read() {
		List<xwhWifiInfo> list = new ArrayList<xwhWifiInfo>();
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs == null) return list;
		for (WifiConfiguration c : configs) {
			xwhWifiInfo info = new xwhWifiInfo();
			info.Ssid = unquote(c.SSID);
			info.Password = unquote(c.preSharedKey);
			list.add(info);
		}
		return list;
	}

	/**
	 * 连接网络，type 3为WPA，其它为无密码；连上(10秒内)后发送what，arg1 1成功 0失败
	 */
	public void connect(final String ssid, final String pwd, final int type, final int what, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				WifiConfiguration config = new WifiConfiguration();
				config.SSID = "\"" + ssid + "\"";
				if (type == 3) {
					config.preSharedKey = "\"" + pwd + "\"";
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				} else {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				}
				int id = -1;
				List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
				if (configs != null) {
					for (WifiConfiguration c : configs) {
						if (config.SSID.equals(c.SSID)) id = c.networkId;
					}
				}
				if (id == -1) id = wifiManager.addNetwork(config);
				boolean ok = id != -1 && wifiManager.enableNetwork(id, true) && wifiManager.reconnect();
				for (int i = 0; ok && i < 100; i++) {
					WifiInfo info = wifiManager.getConnectionInfo();
					if (info != null && config.SSID.equals(info.getSSID())) break;
					if (i == 99) ok = false;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						ok = false;
					}
				}
				Message msg = handler.obtainMessage(what);
				msg.arg1 = ok ? 1 : 0;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
