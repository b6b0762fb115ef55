/*
 * Holds the process-wide state: settings, the platform public key, catalogue lists of device types
 * and infrared codes, and the signed-in user's devices. Each is cached as a serialized file in the
 * private cache directory through saveObject and readObject. onCreate loads the settings and the
 * key, then init loads the lists; per-user data lives under keys ending in the user id. Device
 * lookups walk memberEquipmentDetailsList, and getPgateway picks out the smart host into the
 * static ed_p, which the heartbeat helpers read and setPHB updates. It also offers network checks,
 * a UDP listener, asset images, toasts, vibration, speech and push registration.
 */
package com.jalvezo.cloudplatform;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.EquipmentList;
import com.jalvezo.cloudplatform.bean.FactoryList;
import com.jalvezo.cloudplatform.bean.GroupList;
import com.jalvezo.cloudplatform.bean.IrCodeList;
import com.jalvezo.cloudplatform.bean.IrModelList;
import com.jalvezo.cloudplatform.bean.IrTypeList;
import com.jalvezo.cloudplatform.bean.LocalEdCaches;
import com.jalvezo.cloudplatform.bean.LocalUserList;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetailsList;
import com.jalvezo.cloudplatform.bean.MemberHistoryList;
import com.jalvezo.cloudplatform.bean.MyPublicKey;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.bean.Talk_Family;
import com.jalvezo.cloudplatform.bean.TemplateList;
import com.jalvezo.cloudplatform.bean.xwhConfig;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommandList;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkageList;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTaskList;
import com.jalvezo.cloudplatform.bean.zaEquipmentSceneList;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerConditionList;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContentList;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

/**
 * 全局: 配置、缓存数据和常用功能
 */
public class xwhApplication extends Application {
	/**
	 * Set in onCreate, so getInstant returns null until the Application has been created.
	 */
	private static xwhApplication instant;
	public static boolean isLinkToInternet = false;//是否连接到平台
	public static boolean isDebug = false;
	public static int Talk_Status = 0;//0空闲 1呼出 2通话 3来电
	/**
	 * Rebuilt by getPgateway whenever the device list is loaded or saved; null when the user has
	 * no smart host.
	 */
	public static EquipmentDetails ed_p = null;//智能主机
	public static String P_remoteIP = "";//智能主机在云端的转发地址
	public static int P_remotePort = 0;
	public static WifiInfo wifiInfo;
	public static MemberEquipmentDetailsList memberEquipmentDetailsList = new MemberEquipmentDetailsList();
	public boolean needRun = true;

	private xwhConfig config;
	private TextToSpeech tts;
	public MyPublicKey publicKey;
	public FactoryList factoryList;
	public EquipmentList equipmentList;
	public EquipmentList equipmentListSub;
	public TemplateList templateList;
	public IrTypeList irTypeList;
	public IrModelList irModelList;
	public IrCodeList irCodeList;
	public LocalUserList userList;
	public Talk_Family family;
	public GroupList groupList;
	public MemberHistoryList memberHistoryList;
	public zaEquipmentSceneList scenes;
	public zaEquipmentCommandList commandList;
	public zaEquipmentTriggerConditionList triggers;
	public zaEquipmentLinkageList linkages;
	public zaEquipmentOnTimeTaskList ontimetasks;
	public zaGatewayLinkageContentList linkageContentList;
	/**
	 * Devices found but not yet uploaded. They are persisted as a JSON string, not by serializing
	 * this object.
	 */
	public LocalEdCaches localEdCache = new LocalEdCaches();//待上传的设备
	/**
	 * listenSocket is non-null exactly while a UDP listener runs. The listener thread reads
	 * listenHandler for every packet, so swapping the handler redirects packets without reopening
	 * the socket.
	 */
	private DatagramSocket listenSocket;
	private Handler listenHandler;

	public static xwhApplication getInstant() {
		return instant;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instant = this;
		// Settings must load first, because init builds its cache keys from config.user through
		// userKey.
		config = (xwhConfig) readObject("config");
		if (config == null) config = new xwhConfig();
		publicKey = (MyPublicKey) readObject("publicKey");
		init();
	}

	public xwhConfig getConfig() {
		return config;
	}

	public void saveConfig() {
		saveObject(config, "config");
	}

	/**
	 * 安装调试版本(XWH): 清单中 meta-data XWH=true
	 */
	public boolean isXWH() {
		Bundle metaData = getApplicationInfo().metaData;
		return metaData != null && metaData.getBoolean("XWH");
	}

	/**
	 * Suffix for per-user cache keys: the user id, or empty when nobody is signed in, so all
	 * signed-out data shares one set of files.
	 */
	private String userKey() {
		return config.user == null ? "" : String.valueOf(config.user.getId());
	}

	/**
	 * 从本地缓存读取数据
	 */
	public void init() {
		factoryList = (FactoryList) readObject("factoryList");
		equipmentList = (EquipmentList) readObject("equipmentList");
		equipmentListSub = (EquipmentList) readObject("equipmentListSub");
		irTypeList = (IrTypeList) readObject("irTypeList");
		irModelList = (IrModelList) readObject("irModelList");
		irCodeList = (IrCodeList) readObject("irCodeList");
		templateList = (TemplateList) readObject("templateList");
		// Unlike the other catalogue lists, templateList is never left null.
		if (templateList == null) templateList = new TemplateList();
		getLocalUserList();
		readLocalEdCache();
		// Per-user data. init must run again after config.user changes so that these come from
		// that user's files.
		family = (Talk_Family) readObject("family" + userKey());
		groupList = (GroupList) readObject("groupList" + userKey());
		MemberEquipmentDetailsList mes = (MemberEquipmentDetailsList) readObject("mes" + userKey());
		memberEquipmentDetailsList = mes == null ? new MemberEquipmentDetailsList() : mes;
		// Sets ed_p from the device list just loaded.
		getPgateway();
		memberHistoryList = new MemberHistoryList();
		// These lists are reset on every init; nothing here reads back the files that saveScenes,
		// saveLinkage and saveOntimeTask write.
		scenes = null;
		commandList = null;
		triggers = null;
		linkages = null;
		ontimetasks = null;
		linkageContentList = null;
	}

	/**
	 * 清除全部本地缓存
	 */
	public void clearAll() {
		// Deletes only the files directly in the cache directory; fields already loaded stay in
		// memory until init runs.
		File[] files = getDir("cache", MODE_PRIVATE).listFiles();
		if (files != null) {
			for (File f : files) f.delete();
		}
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void savePublicKey() {
		saveObject(publicKey, "publicKey");
	}

	/**
	 * 取平台公钥: 先读本地缓存，没有时向平台获取(阻塞)
	 */
	public MyPublicKey getPublicKey() {
		// Looks in memory first, then in the cached file, then asks the platform. The request runs
		// on its own thread and join blocks the caller until it ends, so the result stays null
		// unless the reply has statusCode 200. An interrupt restores the thread's flag and returns
		// whatever publicKey holds.
		if (publicKey == null) publicKey = (MyPublicKey) readObject("publicKey");
		if (publicKey == null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject jo = xwhApi.json_post("https://www.smarthome.example/app/commons/public_key.do", null, null);
					if (jo.optInt("statusCode") == 200) {
						publicKey = MyPublicKey.parse(jo);
						savePublicKey();
					}
				}
			});
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return publicKey;
	}

	public void saveFactoryList() {
		saveObject(factoryList, "factoryList");
	}

	public void saveEquipmentList() {
		saveObject(equipmentList, "equipmentList");
	}

	public void saveEquipmentListSub() {
		saveObject(equipmentListSub, "equipmentListSub");
	}

	public void saveTemplateList() {
		saveObject(templateList, "templateList");
	}

	public void saveIrTypeList() {
		saveObject(irTypeList, "irTypeList");
	}

	public void saveIrModelList() {
		saveObject(irModelList, "irModelList");
	}

	public void saveIrCodeList() {
		saveObject(irCodeList, "irCodeList");
	}

	public LocalUserList getLocalUserList() {
		userList = (LocalUserList) readObject("userList");
		if (userList == null) userList = new LocalUserList();
		return userList;
	}

	public void saveLocalUserList() {
		saveObject(userList, "userList");
	}

	public void saveFamily() {
		saveObject(family, "family" + userKey());
	}

	public GroupList getGroupList() {
		return groupList;
	}

	public void saveGroupList() {
		saveObject(groupList, "groupList" + userKey());
	}

	public void saveMemberEquipmentDetailsList() {
		// Refreshes ed_p so that it matches the list being stored.
		getPgateway();
		saveObject(memberEquipmentDetailsList, "mes" + userKey());
	}

	public void saveScenes() {
		saveObject(scenes, "scenes" + userKey());
	}

	public void saveLinkage() {
		saveObject(linkages, "linkages" + userKey());
	}

	public void saveOntimeTask() {
		saveObject(ontimetasks, "ontimetasks" + userKey());
	}

	/**
	 * 按设备详情id找用户的设备
	 */
	public MemberEquipmentDetails getEquipmentDetails(long edId) {
		// Matches the id of the nested EquipmentDetails, not the member record's own id, which
		// getMemberEquipment uses.
		for (MemberEquipmentDetails med : memberEquipmentDetailsList.getMes()) {
			if (med.getEquipmentDetails() != null && med.getEquipmentDetails().getId() == edId) return med;
		}
		return null;
	}

	/**
	 * 把找到的设备放入待上传队列并保存
	 */
	public void saveEdToLocal(int type, String deviceName, String deviceMAC, String SSID, String bSSID, String localIP, String edJSON) {
		// Appends the device and rewrites the whole queue; duplicates are not checked.
		localEdCache.edList.add(localEdCache.newEd(type, deviceName, deviceMAC, SSID, bSSID, localIP, edJSON));
		saveLocalEdCache();
	}

	public void saveLocalEdCache() {
		JSONArray list = new JSONArray();
		for (LocalEdCaches.Ed ed : localEdCache.edList) {
			// Each entry becomes a positional array: type, name, MAC, SSID, home BSSID, local IP,
			// config JSON. readLocalEdCache reads the same indexes, so the order must stay in
			// step.
			list.put(new JSONArray().put(ed.getType()).put(ed.getDeviceName()).put(ed.getDeviceMAC()).put(ed.getSSID())
					.put(ed.getHomeBSSID()).put(ed.getLocalIP()).put(ed.getEdJSON()));
		}
		saveObject(list.toString(), "localEdCache");
	}

	private void readLocalEdCache() {
		localEdCache = new LocalEdCaches();
		// Starts from an empty queue. A missing file leaves it empty, and a malformed entry stops
		// reading there while keeping the entries before it.
		String saved = (String) readObject("localEdCache");
		if (saved == null) return;
		try {
			JSONArray list = new JSONArray(saved);
			for (int i = 0; i < list.length(); i++) {
				JSONArray e = list.getJSONArray(i);
				localEdCache.edList.add(localEdCache.newEd(e.getInt(0), e.optString(1), e.optString(2), e.optString(3), e.optString(4), e.optString(5), e.optString(6)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 监听局域网UDP端口，收到的数据以what 101(obj为字符串)发给handler；handler为null时停止监听
	 */
	public synchronized void UDP_Listen(final int port, Handler handler) {
		listenHandler = handler;
		// A null handler is the stop request: closing the socket makes the blocked receive throw,
		// which ends the listener thread.
		if (handler == null) {
			if (listenSocket != null) listenSocket.close();
			listenSocket = null;
			return;
		}
		// While already listening, only the handler is replaced; a different port is ignored until
		// the listener is stopped.
		if (listenSocket != null) return;
		try {
			final DatagramSocket socket = new DatagramSocket(null);
			// Address reuse has to be set before bind, so the socket is created unbound.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
			listenSocket = socket;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// One 1024-byte buffer serves every packet. Each packet is turned into a
					// String before the next receive overwrites the buffer, and longer datagrams
					// are cut to 1024 bytes.
					byte[] buffer = new byte[1024];
					while (!socket.isClosed()) {
						DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
						try {
							socket.receive(dp);
						} catch (IOException e) {
							break;
						}
						Handler h = listenHandler;
						// Sent as what 101, arg1 1, with obj holding the packet text decoded in
						// the platform default charset.
						if (h != null) h.sendMessage(h.obtainMessage(101, 1, 0, new String(dp.getData(), 0, dp.getLength())));
					}
				}
			}).start();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按型号(ssid)找设备类型
	 */
	public Equipment getBySsid(String ssid) {
		return getEquipment(ssid);
	}

	/**
	 * 设备热点名("型号&mac")的型号在设备目录中的位置，没有时为-1
	 */
	public int indexOfDevice(String apSsid) {
		// Only the part before the first '&' is compared, so "ABC&0011" looks for ssid "ABC"; a
		// name without '&' is compared whole. Returns -1 while equipmentList is null.
		String model = apSsid.split("&")[0];
		for (int i = 0; equipmentList != null && i < equipmentList.getEquipmentList().size(); i++) {
			if (model.equals(equipmentList.getEquipmentList().get(i).getSsid())) return i;
		}
		return -1;
	}

	/**
	 * 按用户设备id找设备
	 */
	public MemberEquipmentDetails getMemberEquipment(long id) {
		for (MemberEquipmentDetails med : memberEquipmentDetailsList.getMes()) {
			if (med.getId() == id) return med;
		}
		return null;
	}

	/**
	 * 按型号(ssid)在设备和子设备目录中找设备类型
	 */
	public Equipment getEquipment(String ssid) {
		// The main catalogue is searched before the sub-device catalogue, so a ssid found in both
		// resolves to the main entry.
		for (EquipmentList list : new EquipmentList[]{equipmentList, equipmentListSub}) {
			if (list == null) continue;
			for (Equipment e : list.getEquipmentList()) {
				if (e.getSsid() != null && e.getSsid().equals(ssid)) return e;
			}
		}
		return null;
	}

	/**
	 * The panel and socket checks match a substring of the device-type name, so a name that
	 * contains two of the words passes both checks.
	 */
	private static boolean nameHas(Equipment equipment, String word) {
		return equipment != null && equipment.getName() != null && equipment.getName().contains(word);
	}

	/** 窗帘 */
	public static boolean ED_isCL(Equipment equipment) {
		return equipment != null && equipment.getProp() != null && equipment.getProp().isCurtain();
	}

	/** 插座 */
	public static boolean ED_isCZ(Equipment equipment) {
		return nameHas(equipment, "插座");
	}

	/** 客厅面板 */
	public static boolean ED_is_KT(Equipment equipment) {
		return nameHas(equipment, "客厅");
	}

	/** 卧室面板 */
	public static boolean ED_is_WS(Equipment equipment) {
		return nameHas(equipment, "卧室");
	}

	/** 门厅面板 */
	public static boolean ED_is_MT(Equipment equipment) {
		return nameHas(equipment, "门厅");
	}

	/** 摄像机、门铃 */
	public static boolean ED_isSXJ(Equipment equipment) {
		return equipment != null && ("IPCAM".equals(equipment.getSsid()) || "IPBELL".equals(equipment.getSsid()));
	}

	/**
	 * 按心跳更新设备的连接信息: 心跳正常(90秒内)时记下地址和密钥编号，linkType 1局域网 2云端转发。
	 * 子设备(红外、485、门锁)经父设备通讯，随父设备的心跳更新
	 */
	public boolean setHB(DeviceHbData data, int linkType) {
		// Rejects failed results and stale beats: with serverDate 200000 and hbDate 100000 the gap
		// of 100000 ms exceeds 90000, so nothing is updated.
		if (data == null || data.getResult() == null || data.getResult().getStatusCode() != 200) return false;
		if (data.getServerDate() - data.getHbDate() > 90000) return false;
		boolean found = false;
		for (MemberEquipmentDetails med : memberEquipmentDetailsList.getMes()) {
			EquipmentDetails ed = med.getEquipmentDetails();
			// Skips records without details, and records whose own MAC and parent MAC both differ
			// from the beat's MAC, ignoring case. Every match is updated, so a parent's beat also
			// refreshes each child device under it.
			if (ed == null || !data.getMac().equalsIgnoreCase(ed.getMac()) && !data.getMac().equalsIgnoreCase(ed.getParentMac())) continue;
			ed.setIp(data.getLocalIP());
			ed.setIndex(data.getIndex());
			ed.setRemoteIP(data.getRemoteIP());
			ed.setRemotePort(data.getRemotePort());
			ed.setLastHBDate(data.getHbDate());
			ed.setServerDate(data.getServerDate());
			ed.setIsLinked(linkType);
			found = true;
		}
		return found;
	}

	/**
	 * 智能主机的局域网心跳回复"型号&版本&mac&ip": 是本用户的主机时记下它的ip，设为局域网连接
	 */
	public boolean setPHB(String reply) {
		if (reply == null || ed_p == null) return false;
		String[] f = reply.trim().split("&");
		if (f.length < 4 || !f[2].equalsIgnoreCase(ed_p.getMac())) return false;
		ed_p.setIp(f[3]);
		ed_p.setIsLinked(1);
		return true;
	}

	/**
	 * 按mac找用户的设备
	 */
	public MemberEquipmentDetails getEquipmentDetails_byMac(String mac) {
		for (MemberEquipmentDetails med : memberEquipmentDetailsList.getMes()) {
			if (med.getEquipmentDetails() != null && mac != null && mac.equalsIgnoreCase(med.getEquipmentDetails().getMac())) return med;
		}
		return null;
	}

	private static String hbMac(EquipmentDetails ed) {
		String mac = ed.getMac();
		// A device whose MAC is empty or the text "null" is looked up by its parent MAC.
		return TextUtils.isEmpty(mac) || mac.equals("null") ? ed.getParentMac() : mac;
	}

	/**
	 * 从平台取设备心跳，结果(JSON)以what发给handler
	 */
	public void getHB_Y(EquipmentDetails ed, Handler handler, int what) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mac", hbMac(ed));
		xwhApi.GetJson(StringUtils.makeURL("http://www.cloudhome.example/app/ed/hb.do", params), what, handler);
	}

	/**
	 * 从局域网的智能主机取设备心跳，结果(JSON)以what发给handler
	 */
	public void getHB_L(EquipmentDetails ed, Handler handler, int what) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mac", hbMac(ed));
		// With no smart host the URL gets an empty host part.
		xwhApi.GetJson(StringUtils.makeURL("http://" + (ed_p == null ? "" : ed_p.getIp()) + ":50010/app/ed/hb.do", params), what, handler);
	}

	/**
	 * 局域网内询问智能主机(UDP 50008 "GET")，arg1 1表示主机在局域网
	 */
	public void getGatewayHB(final Handler handler, final int what) {
		// With no smart host, reports arg1 0 at once without sending anything.
		if (getPgateway() == null) {
			handler.sendMessage(handler.obtainMessage(what, 0, 0));
			return;
		}
		xwhApi.UDPSend_1S(ed_p.getIp(), 50008, "GET", what, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the main looper, so setPHB changes ed_p there. arg1 is 1 only when the
				// reply message has arg1 1 and setPHB accepts it; the reply text goes along as
				// obj.
				handler.sendMessage(handler.obtainMessage(what, msg.arg1 == 1 && setPHB((String) msg.obj) ? 1 : 0, 0, msg.obj));
			}
		});
	}

	private int activeNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Returns -1 when offline, so both the wifi and the mobile checks are false then.
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	public boolean isWifiConnected() {
		return activeNetworkType() == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isMobileConnected() {
		return activeNetworkType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 局域网的广播地址(设置中的broadcastIP)
	 */
	public String getMulticastSocketIP() {
		return config.broadcastIP;
	}

	public boolean isNumeric(String s) {
		// Digits only: an empty string, a sign or a decimal point fails.
		return s != null && s.matches("\\d+");
	}

	/**
	 * 本机的IP地址
	 */
	public String getLocalIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	/**
	 * 找智能主机(KYZWC3F000400)，同时设置ed_p
	 */
	public static MemberEquipmentDetails getPgateway() {
		// Takes the first device whose type ssid equals the host model and keeps its details in
		// ed_p; ed_p is cleared when nothing matches.
		for (MemberEquipmentDetails med : memberEquipmentDetailsList.getMes()) {
			EquipmentDetails ed = med.getEquipmentDetails();
			if (ed != null && ed.getEquipment() != null && "KYZWC3F000400".equals(ed.getEquipment().getSsid())) {
				ed_p = ed;
				return med;
			}
		}
		ed_p = null;
		return null;
	}

	/**
	 * 设备图标的文件名(assets中)
	 */
	public static String getIcon(Equipment equipment) {
		return equipment == null ? null : equipment.getIcon();
	}

	public static Bitmap getBitmap(Context context, String name) {
		if (name == null) return null;
		// A missing or unreadable asset gives null, as does a null name.
		try (InputStream in = context.getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static Drawable xgetDrawable(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return Drawable.createFromStream(in, name);
		} catch (IOException e) {
			return null;
		}
	}

	private File cacheFile(String key) {
		return new File(getDir("cache", MODE_PRIVATE), key);
	}

	public void saveObject(Object object, String key) {
		File file = cacheFile(key);
		// Saving null deletes the file, so a later readObject gives null for that key. A failed
		// write also deletes the partial file.
		if (object == null) {
			file.delete();
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
	}

	public Object readObject(String key) {
		File file = cacheFile(key);
		if (!file.exists()) return null;
		// Any read or class error is logged and reported as null, the same as a missing file; the
		// cast is left to the caller.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void saveObjects(String key, Object object) {
		// The prefix keeps these keys apart from the named caches above.
		saveObject(object, "objects_" + key);
	}

	@SuppressWarnings("unchecked")
	public <T> T getObjects(String key) {
		// The caller picks T. A type that does not match fails with ClassCastException where the
		// result is assigned.
		return (T) readObject("objects_" + key);
	}

	/**
	 * 弹出提示，type: 0成功 1提示 2错误
	 */
	public void showMsg(Context context, String title, String msg, int type) {
		// Only the error type 2 is shown long; types 0 and 1 look the same.
		Toast.makeText(context, title + ": " + msg, type == 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * 操作反馈: 震动
	 */
	public void doActionBack() {
		if (!config.isVibrator) return;
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) vibrator.vibrate(50);
	}

	/**
	 * 语音播报
	 */
	public void speak(final String text) {
		if (!config.isVoice) return;
		// The engine is created on first use, and the first text is spoken from its init callback
		// once the language is set. Later calls speak directly, and each one cuts off whatever is
		// playing.
		if (tts == null) {
			tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						tts.setLanguage(Locale.CHINA);
						tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
					}
				}
			});
		} else {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
		}
	}

	/**
	 * 按设置注册推送服务: 服务器1为信鸽
	 */
	public void RegPush() {
		// Registration follows the server1 setting each time this runs.
		if (config.server1) {
			XGPushManager.registerPush(this);
		} else {
			XGPushManager.unregisterPush(this);
		}
	}
}
