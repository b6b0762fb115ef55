/*
 * Provisions a device onto the phone's current Wi-Fi by broadcasting the SSID and password as a
 * sequence of UDP packet lengths, then registers the device locally once it answers. onCreate
 * fills in the connected SSID and any saved password, or leaves if Wi-Fi is not connected. The add
 * button validates the fields and starts an AirKissTask. The task sends encoded packets in the
 * background while a separate thread listens for the device's reply bytes. The outcome comes back
 * to onMsg as what 1, carrying a "mac&ip" string that is saved with the current network's BSSID.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.AirKissEncoder;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhWifiInfo;
import com.jalvezo.cloudplatform.common.xwhWifiManage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class AddMusic extends xwhActivity {
	@BindView(click = true, id = R.id.btnAdd) private Button btnAdd;
	@BindView(id = R.id.editName)	private EditText editName;
	@BindView(id = R.id.editWifiSSID)	private EditText editWifiSSID;
	@BindView(id = R.id.editWifiPASS)	private EditText editWifiPASS;
	@BindView(id = R.id.tvInfo)	private TextView tvInfo;

	private xwhWifiManage myWifiManage;
	/**
	 * Captured in onCreate and read again in onMsg for its BSSID when the device is saved.
	 */
	private WifiInfo homeWifiInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_music);
		AnnotateUtil.initBindView(this);
		//创建可管理类
		myWifiManage = new xwhWifiManage(AddMusic.this);
		//获取当前WIFI信息,赋值到界面
		if (application.isWifiConnected())
		{
			homeWifiInfo = myWifiManage.wifiManager.getConnectionInfo();

			//赋值WIFI SSID,PASS
			String ssid = homeWifiInfo.getSSID();
			// getSSID can return the name wrapped in double quotes; both ends are stripped so it
			// can be compared with the saved network entries.
			while (ssid.startsWith("\""))
				ssid = ssid.substring(1);
			while (ssid.endsWith("\""))
				ssid = ssid.substring(0, ssid.length() - 1);
			editWifiSSID.setText(ssid);
			// The first saved entry with the same SSID fills the password, and onCreate returns
			// right after.
			for (xwhWifiInfo nfo : (myWifiManage.Read()))
			{
				if (nfo.Ssid.equals(ssid))
				{
					editWifiPASS.setText(nfo.Password);
					return;
				}
			}

		}else {
			application.showMsg(this,"请确认WIFI连接!", "请确认您已经连接上WIFI\n只有在WIFI连接正常的情况下,\n才能添加小屋智能设备.", 1);
			AddMusic.this.finish();
		}
	};

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		if (arg0 == btnAdd) {
			if (TextUtils.isEmpty(editWifiPASS.getText().toString())) {
				editWifiPASS.setError("请输入有效的WIFI密码");
				editWifiPASS.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(editName.getText().toString())) {
				editName.setError("请输入有效的设备名称");
				editName.requestFocus();
				return;
			}
			String wifiSsid = editWifiSSID.getText().toString();
			String wifiPass =editWifiPASS.getText().toString();
			AirKissEncoder airKissEncoder=new AirKissEncoder( wifiSsid,wifiPass);
			new AirKissTask(AddMusic.this,airKissEncoder).execute();
		}
	}

	@Override
	public void onMsg(Message msg)
	{
		super.onMsg(msg);
		if (msg.what == 1) {
			if(msg.arg1 == 1){
				String str=((String)msg.obj);
				// The task sends result + "&" + ip, so the first field is the reply text and the
				// second is the sender's address.
				String mac=str.split("&")[0];
				String ip=str.split("&")[1];
				btnAdd.setText("成功: "+str);
				application.saveEdToLocal(1,editName.getText().toString(),mac,"",homeWifiInfo.getBSSID(),ip,"");
				AddMusic.this.finish();
			}else {
				btnAdd.setText("失败, 重新搜索");
			}
		}
	}
	private class AirKissTask extends AsyncTask<Void, Void, Void>
			implements DialogInterface.OnDismissListener {

		/**
		 * Packets are sent to this port, and replies are listened for on PORT + 1.
		 */
		private static final int PORT = 10000;
		// The task is done once more than this many reply bytes have been received.
		private static final int REPLY_BYTE_CONFIRM_TIMES = 5;

		/**
		 * Only the length of each packet carries data; the bytes themselves are whatever this
		 * zero-filled buffer holds.
		 */
		private final byte[] DUMMY_DATA = new byte[1500];
		private DatagramSocket mSocket;
		/**
		 * Written by the listener thread and read by doInBackground and onDismiss, so it is
		 * volatile.
		 */
		private volatile boolean mDone = false;
		private ProgressDialog mDialog;
		private Context mContext;
		// Reply byte expected from the device.
		private char mRandomChar;
		private String result;
		private String ip;
		private AirKissEncoder mAirKissEncoder;

		public AirKissTask(xwhActivity context, AirKissEncoder airKissEncoder) {
			mContext = context;
			mDialog = new ProgressDialog(mContext);
			mDialog.setOnDismissListener(this);
			mRandomChar = airKissEncoder.getRandomChar();
			mAirKissEncoder = airKissEncoder;
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage("开始搜索... :)");
			mDialog.show();
			// Starts a thread to wait for the device's reply packets.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final int MAX_COMMAND_LENGTH = 1024;

					byte[] receivedData = new byte[MAX_COMMAND_LENGTH];

					try {
						DatagramSocket socket = new DatagramSocket(null);

						socket.setReuseAddress(true);
						socket.bind(new InetSocketAddress(PORT + 1));
						DatagramPacket packet = new DatagramPacket(receivedData,
								receivedData.length);

						// With a 60-second timeout, receive returns now and then, so the loop can
						// notice that the task has finished.
						socket.setSoTimeout(60*1000);

						int replyByteCounter = 0;
						byte buf[] ;
						while (true) {
							if (getStatus() == Status.FINISHED) {
								Log.e(" receivedData[]", "receivedData----FINISHED");
								break;
							}
							try {
								socket.receive(packet);
								buf=packet.getData();
								Log.e(" receivedData[]", "receivedData---len="+String.valueOf(packet.getLength()));
								// The first byte of the reply is skipped, and the rest becomes the
								// text later split off as the MAC. Each new packet overwrites
								// result and ip.
								result = new String(packet.getData(),1,packet.getLength()-1);
								ip = packet.getAddress().getHostAddress();
								for (int i = 0; i < packet.getLength(); i++) {
									byte b = buf[i];
									Log.e(" receivedData[]", "---"+b);
									// The counter adds up across packets and counts every byte in
									// each one that equals the expected reply byte. For example,
									// two packets holding 4 matches each reach 8, which is more
									// than 5, so the listener stops.
									if (b == mRandomChar)
									{
										replyByteCounter++;
										Log.w(" receivedData[]", "packet.getData()----b == mRandomChar----" + b);
									}
								}
								Log.e(" receivedData[]", "receivedData---replyByteCounter ===="
										+ replyByteCounter);

								if (replyByteCounter > REPLY_BYTE_CONFIRM_TIMES)
								{
									mDone = true;
									break;
								}
							} catch (Exception e) {
							}
						}
						socket.close();
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		private void sendPacketAndSleep(int length) {
			try {
				DatagramPacket packet = new DatagramPacket(
						DUMMY_DATA, length, InetAddress.getByName(application.getMulticastSocketIP()), PORT);
				mSocket.send(packet);
				// Sends are paced 4 ms apart. A length beyond the 1500-byte buffer throws, and the
				// exception is printed while the loop goes on.
				Thread.sleep(4);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mSocket = new DatagramSocket();
				mSocket.setBroadcast(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int[] data = mAirKissEncoder.getEncodedData();
			for (int i = 0; i < data.length; ++i) {
				sendPacketAndSleep(data[i]);

				// Every 200 packets, stop if cancelled or the device has replied.
				if (i % 200 == 0) {
					if (isCancelled() || mDone) {
						return null;
					}
				}
			}
			return null;
		}

		@Override
		protected void onCancelled(Void v) {
			Toast.makeText(AddMusic.this, "Air Kiss Cancelled.", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(Void v) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// Success is judged only by mDone. If no reply arrived, result and ip may still be
			// null and show up as "null&null".
			Message msg= new Message();
			msg.what=1;
			msg.arg1=mDone?1:0;
			msg.obj=result+"&"+ip;
			handle.sendMessage(msg);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// When the user dismisses the dialog before the device has replied, the task is
			// cancelled, which makes doInBackground stop at its next check.
			if (mDone) {
				return;
			}
			cancel(true);
		}
	}
}
