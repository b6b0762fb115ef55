/*
 * Remote-control screen for one music device: it finds the device from the launching intent's id
 * or ssid, sends playback and volume commands as encrypted strings over UDP, and shows the status
 * the device sends back. On resume it checks connectivity through a chain of heartbeat requests
 * (server HTTP, gateway HTTP or local UDP). Each reply arrives in onMsg under its message code and
 * may start the next fallback. A repeating timer posts code 0 every 3 seconds, which onMsg turns
 * into a status query. Replies to commands (code 2) are decrypted with the device's index and
 * random values and parsed by doRet into the controls. All sending and polling needs ed, which is
 * set only when the id maps to a member device.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 音乐界面
 */
public class KyMusic extends xwhActivity {
	/**
	 * Set only in onCreate's member branch; while it is null, onResume, onClick and both seek bars
	 * return before sending anything.
	 */
	private EquipmentDetails ed;
	private MemberEquipmentDetails m;
	private Equipment e;
	/**
	 * From the "id" extra, 0 when absent; every send and heartbeat looks the member device up
	 * again by this id.
	 */
	private long id;
	private String ssid;//ssid
	private Timer timer;
	/**
	 * Song count taken from field 5 of the last status reply and passed to the music list screen.
	 */
	private int num;
	/**
	 * Set by onPause and before opening KyDevice; the timer keeps running, but its ticks post
	 * nothing while this is true.
	 */
	private boolean pause=false;

	@BindView(id = R.id.seekBar_vol)
	private SeekBar seekBar_vol;
	@BindView(id = R.id.seekBar_jd)
	private SeekBar seekBar_jd;
	@BindView(id = R.id.tvName)
	private TextView tvName;
	@BindView(id = R.id.tvMusicNow)
	private TextView tvMusicNow;
	@BindView(id = R.id.tvMusicAll)
	private TextView tvMusicAll;
	@BindView(id = R.id.tvMusicName)
	private TextView tvMusicName;
	@BindView(id = R.id.tvMusicTime)
	private TextView tvMusicTime;
	@BindView(id = R.id.imgNet)
	private ImageView imgNet;
	@BindView(id = R.id.imgRefresh, click = true)
	private ImageView imgRefresh;
	@BindView(id = R.id.btnXH, click = true)
	private ImageView btnXH;
	@BindView(id = R.id.btnSJ, click = true)
	private ImageView btnSJ;
	@BindView(id = R.id.btnAdd, click = true)
	private ImageView btnAdd;
	@BindView(id = R.id.btnSub, click = true)
	private ImageView btnSub;
	@BindView(id = R.id.imgXH)
	private ImageView imgXH;
	@BindView(id = R.id.imgSJ)
	private ImageView imgSJ;
	@BindView(id = R.id.imgStatus)
	private ImageView imgStatus;

	@BindView(id = R.id.btnMenu, click = true)
	private ImageView btnMenu;
	@BindView(id = R.id.btnPrev, click = true)
	private ImageView btnPrev;
	@BindView(id = R.id.btnPause, click = true)
	private ImageView btnPause;
	@BindView(id = R.id.btnPlay, click = true)
	private ImageView btnPlay;
	@BindView(id = R.id.btnStop, click = true)
	private ImageView btnStop;
	@BindView(id = R.id.btnNext, click = true)
	private ImageView btnNext;
	@BindView(id = R.id.btnFun, click = true)
	private Button btnFun;
	@BindView(id = R.id.tvInfo)
	private TextView tvInfo;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kymusic);
		AnnotateUtil.initBindView(this);
		tvInfo.setVisibility(application.isXWH()?View.VISIBLE:View.INVISIBLE);
		Intent i=getIntent();
		// ssid is used for the lookup only when no member device matches the id.
		id=i.getLongExtra("id", 0);
		ssid=i.getStringExtra("ssid");
		m=application.getMemberEquipment(id);
		if(m!=null){
			tvName.setText(m.getName());
			ed=m.getEquipmentDetails();
			// In the else branch only e is found, by ssid, so ed stays null and the screen stays
			// passive.
			e=ed.getEquipment();
			tvName.setText(m.getName());
		}else{
			e=application.getEquipment(ssid);
		}



		seekBar_vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (ed == null) {
					return; // not one of the member's devices: nothing to send to
				}
				// Sent once when the drag ends, not on every progress change; the payload is "10&"
				// plus the level, e.g. level 7 gives "10&7".
				String aes256=xwhCommon.makeAes256Command("60", "1", "10&"+seekBar.getProgress(), true, ed.getIndex(), ed.getRandom());
				sendML(aes256);				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			
			}
		});

		seekBar_jd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (ed == null) {
					return; // not one of the member's devices: nothing to send to
				}
				// The seek position uses prefix "12&"; its unit is whatever doRet set as the bar's
				// max from field 9.
				String aes256=xwhCommon.makeAes256Command("60", "1", "12&"+seekBar.getProgress(), true, ed.getIndex(), ed.getRandom());
				sendML(aes256);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {

			}
		});




		if(application.isXWH()){
			tvInfo.setVisibility(View.VISIBLE);
		}else{
			tvInfo.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (ed == null) {
			return; // not one of the member's devices: nothing to ask or poll
		}
		// The heartbeat check runs on every resume, before polling restarts.
		getGatewayHB();
		pause=false;
		// The timer is created once and reused across resumes, with the pause flag toggled instead
		// of rescheduling; first tick after 3000 ms, then every 3000 ms.
		if(timer==null){
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer's thread, so it posts message 0 to handle and leaves
					// getStatus to onMsg.
					if(!pause)
						KyMusic.this.handle.sendEmptyMessage(0);
				}
			}, 3000, 3000);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pause=true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the background timer thread; without this the ticks would outlive the screen.
		if(timer!=null)
			timer.cancel();
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (ed == null) {
			return; // not one of the member's devices: nothing to send to
		}
		String ml=null;

		// Handled first and returns, so no command string is built for this button.
		if(v==btnFun) {
			MemberEquipmentDetails med = application.getMemberEquipment(id);
			// A link state of 0 or less means offline; 1 and 2 are set by the TCP and server
			// heartbeat handlers.
			if (med.getEquipmentDetails().isLinked()<=0) {
				application.showMsg(this, "设备不在线", "无法进行参数配置", 1);
			} else {
				// Stops polling while KyDevice is open; onResume clears the flag on return.
				pause = true;
				Intent i = new Intent(this, KyDevice.class);
				i.putExtra("id", id);
				startActivity(i);
			}
			return;
		}

		if(v==btnAdd){
			// The step is applied to the current bar value, e.g. 7 sends "10&8"; the bar itself
			// moves only when the next status reply reaches doRet.
			ml=xwhCommon.makeAes256Command("60", "1", "10&"+(seekBar_vol.getProgress()+1), true, ed.getIndex(), ed.getRandom());
		}

		if(v==btnSub){
			ml=xwhCommon.makeAes256Command("60", "1", "10&"+(seekBar_vol.getProgress()-1), true, ed.getIndex(), ed.getRandom());
		}





		// Each transport button sends one fixed code: play 1, stop 2, next 3, prev 4, pause 5,
		// loop 7, shuffle 8; refresh sends 13.
		if(v==btnPrev){
			ml=xwhCommon.makeAes256Command("60", "1", "4", true, ed.getIndex(), ed.getRandom());
		}
		if(v==btnPause){
			ml=xwhCommon.makeAes256Command("60", "1", "5", true, ed.getIndex(), ed.getRandom());
		}
		if(v==btnPlay){
			ml=xwhCommon.makeAes256Command("60", "1", "1", true, ed.getIndex(), ed.getRandom());
		}
		if(v==btnStop){
			ml=xwhCommon.makeAes256Command("60", "1", "2", true, ed.getIndex(), ed.getRandom());
		}
		if(v==btnNext){
			ml=xwhCommon.makeAes256Command("60", "1", "3", true, ed.getIndex(), ed.getRandom());
		}
		if(v==btnXH){
			ml=xwhCommon.makeAes256Command("60", "1", "7", true, ed.getIndex(), ed.getRandom());
		}
		if(v==btnSJ){
			ml=xwhCommon.makeAes256Command("60", "1", "8", true, ed.getIndex(), ed.getRandom());
		}
		// Opens the song list with the member id, the gateway id when a gateway is known, and the
		// song count; ml stays null, so nothing is sent.
		if(v==btnMenu){
			Intent i=new Intent(this,Activity_MusicList.class);
			i.putExtra("ed", m.getId());
			i.putExtra("ed_p", xwhApplication.getPgateway()!=null ? xwhApplication.getPgateway().getId() : null);
			i.putExtra("num", num);
			startActivity(i);
		}
		if(v==imgRefresh){
			ml=xwhCommon.makeAes256Command("60", "1", "13", true, ed.getIndex(), ed.getRandom());			
		}
		
		if(v==btnFun){
			MemberEquipmentDetails med=application.getMemberEquipment(id);
			if (med.getEquipmentDetails().isLinked()<=0){				
				application.showMsg(this,"设备不在线","无法进行参数配置",1);
			}else{
				pause=true;
				Intent i=new Intent(this,KyDevice.class);
				i.putExtra("id", id);
				startActivity(i);
			}
		}

		
		// ml is still null for the menu button or any other view, and then nothing goes out.
		if(ml!=null)
			sendML(ml);		
	}
	/**
	 * Chooses the first probe from the last known link state: 2 asks the server (reply 105), 1
	 * asks the gateway over HTTP (reply 103). Otherwise it sends a UDP probe on the local network
	 * (reply 101) when a gateway is known, mobile data is not connected and the gateway was
	 * locally linked. Failing all that it asks the server.
	 */
	private void getGatewayHB(){
		if(ed.isLinked()==2){//server heart
			getHB(application.getMemberEquipment(id).getEquipmentDetails(), 1);
		}else
			if(ed.isLinked()==1){//tcp heart
				getHB(application.getMemberEquipment(id).getEquipmentDetails(), 0);
			}else
				if(xwhApplication.getPgateway()!=null && !application.isMobileConnected() && xwhApplication.getPgateway().getEquipmentDetails().isLinked()==1)
 {//gw heart in local
		    //UDP心跳获取PID
	        xwhApi.UDPSend_1S(application.getMulticastSocketIP(), 50008, "GET", 101, handle);
				}else{//server heart
					getHB(application.getMemberEquipment(id).getEquipmentDetails(), 1);
				}
	}
	
	/**
	 * 获取设备心跳包
	 * @param netType 1:服务器 0:网关
	 */
	private void getHB(EquipmentDetails ed,int netType){
		// Falls back to the parent's MAC when the device's own is empty or the literal text
		// "null".
		String mac=ed.getMac();
		if(mac==null || mac.equals("") || mac.equals("null")){
			mac=ed.getParentMac();
		}
		Map<String,String> params=new HashMap<String,String>();
		params.put("mac", mac);

		// netType 1 queries the server, tagged 105; 0 queries the gateway's IP on port 50010,
		// tagged 103; any other value sends nothing.
		if(netType==1){//server	
			xwhApi.GetJson(StringUtils.makeURL("http://www.cloudhost.example/app/ed/hb.do", params),105, handle);
		}
		if(netType==0){//tcp			
			xwhApi.GetJson(StringUtils.makeURL("http://"+xwhApplication.getPgateway().getEquipmentDetails().getIp()+":50010/app/ed/hb.do", params), 103, handle);
		}	
	}
	
	private void getStatus(){
		// Same builder as the commands but with "0" as second argument; the reply comes back as
		// code 2 and goes through doRet.
		String ml=xwhCommon.makeAes256Command("60", "0", "1", true, ed.getIndex(), ed.getRandom());
		sendML(ml);
	}
	private void sendML(String ml){
		// Routes the command through the gateway's port 8888 using the device's local IP when a
		// gateway is known and the device is linked locally (1). Otherwise, if it is linked at
		// all, it goes through the cloud IP using the device's remote IP. If the device is offline
		// nothing is sent. The payload is "forward&ip&port&command", and the reply is tagged 2.
		EquipmentDetails childED = application.getMemberEquipment(id).getEquipmentDetails();
		
		if(xwhApplication.getPgateway()!=null && childED.isLinked() == 1){//转发
			xwhApi.UDPSend(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 8888, "forward"+ "&"+childED.getIp()+"&"+childED.getRemotePort() +"&"+ ml, 2, handle);
		}else
			if(childED.isLinked()>0){//远程转发
				xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward"+ "&"+childED.getRemoteIP()+"&"+childED.getRemotePort() +"&"+ ml, 2, handle);
			}		
	}	
	
	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		// Stays empty unless obj is a String; cases 103 and 105 read obj as a JSONObject instead.
		String data="";
		if(msg.obj!=null && msg.obj instanceof String){
			data=(String)msg.obj;
		}

		switch (msg.what) {
		case 0:
			getStatus();
			break;
			
		case 2://命令回执
			if(msg.arg1==1){
				
				// Decrypted with the same index and random pair used to build the commands.
				String ret=xwhCommon.resolveAes256Command1(data, ed.getIndex(), ed.getRandom());
				tvInfo.setText("接收"+ret);
				imgNet.setImageResource(R.drawable.ky_net_on);				
				doRet(ret);				
			}else{
				tvInfo.setText("发送命令失败");
				imgNet.setImageResource(R.drawable.ky_net_off);				
			}				
			break;

		case 103://获取设备tcp心跳		
			if(msg.arg1==1){
				// TCP heartbeat accepted: mark the device locally linked and ask for status;
				// otherwise fall back to the server probe.
				DeviceHbData hb=DeviceHbData.parse((JSONObject)msg.obj);
				if(application.setHB(hb, 1)){
					tvInfo.setText("设备心跳正常");
					application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(1);
					getStatus();					
				}else{//tcp心跳失败-server
					getHB(application.getMemberEquipment(id).getEquipmentDetails(),1);
				}
			}else{
				getHB(application.getMemberEquipment(id).getEquipmentDetails(),1);
			}
			break;
			
		case 105://获取设备远程心跳			
			if(msg.arg1==1){
				DeviceHbData dh=DeviceHbData.parse((JSONObject)msg.obj);	
				// Last step of every fallback chain: a failure here only shows the offline state.
				if(application.setHB(dh, 2)){
					tvInfo.setText("设备心跳正常");
					application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(2);
					getStatus();
				}else{
					tvInfo.setText("设备不在线");
					imgNet.setImageResource(R.drawable.ky_net_off);					
				}
			}else{
				tvInfo.setText("设备不在线");
				imgNet.setImageResource(R.drawable.ky_net_off);					
			}			
			break;
			
		case 101://获取udp心跳
			if(msg.arg1==1){
				// If the gateway's UDP heartbeat is accepted, ask the gateway over HTTP; otherwise
				// retry UDP straight to the gateway's IP instead of the multicast address, tagged
				// 102.
				if(application.setPHB(data)){//获取网关心跳正常
					getHB(application.getMemberEquipment(id).getEquipmentDetails(),0);
				}else{//获取网关心跳失败--UDP
					xwhApi.UDPSend_1S(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 50008, "GET", 102, handle);
				}
			}else{//获取网关心跳失败--UDP
				xwhApi.UDPSend_1S(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 50008, "GET", 102, handle);				
			}			
			break;
							
		case 102://获取udp心跳
			if(msg.arg1==1){
				if(application.setPHB(data)){//获取网关心跳正常
					getHB(application.getMemberEquipment(id).getEquipmentDetails(),0);
				}else{//获取网关心跳失败--远程
					// After the second UDP failure both the gateway and the device are asked of
					// the server, and both replies return as 105.
					getHB(xwhApplication.getPgateway().getEquipmentDetails(),1);
					getHB(application.getMemberEquipment(id).getEquipmentDetails(),1);
				}
			}else{//获取网关心跳失败--远程
				getHB(xwhApplication.getPgateway().getEquipmentDetails(),1);
				getHB(application.getMemberEquipment(id).getEquipmentDetails(),1);
			}		
			break;			
			
		default:
			break;
		}
	}
	
	/**
	 * 解析设备状态回执（10或11段，以&分隔）：
	 * 0 音量, 1 循环, 2 随机, 5 歌曲数量, 6 播放状态, 7 当前歌曲, 8 进度, 9 总长, 10 歌曲名
	 */
	private void doRet(String ret){
		String[] rets=ret.split("&");
		// Replies with any other field count are ignored; 11 fields include a song name, while 10
		// clear the name and time and hide the progress bar.
		if(rets.length==11 || rets.length==10){
			
			//音量
			seekBar_vol.setProgress(Integer.valueOf(rets[0]));
			
			//循环随机			
			imgXH.setImageResource(rets[1].equals("1")?R.drawable.kymusic_status_xh_1:R.drawable.kymusic_status_xh_0);
			imgSJ.setImageResource(rets[2].equals("1")?R.drawable.kymusic_status_sj_1:R.drawable.kymusic_status_sj_0);
			
			//歌曲数量
			num = Integer.valueOf(rets[5]);
			tvMusicAll.setText(rets[5]);
			
			//播放状态
			if(rets[6].equals("1"))
				imgStatus.setImageResource(R.drawable.kymusic_status_play);
			
			if(rets[6].equals("2"))
				imgStatus.setImageResource(R.drawable.kymusic_status_pause);
			
			if(rets[6].equals("3"))
				imgStatus.setImageResource(R.drawable.kymusic_status_stop);
			
			//当前歌曲
			tvMusicNow.setText(rets[7]);
			
			//进度
			tvMusicTime.setText(rets[8]+"/"+rets[9]);
			// The max is set before the progress because SeekBar clamps progress to the current
			// max, e.g. position 200 against an old max of 100 would show 100.
			seekBar_jd.setMax(Integer.valueOf(rets[9]));
			seekBar_jd.setProgress(Integer.valueOf(rets[8]));
			
			if(rets.length==11){
				tvMusicName.setText(rets[10]);
				seekBar_jd.setVisibility(View.VISIBLE);
			}else{
				tvMusicName.setText("");
				tvMusicTime.setText("");
				seekBar_jd.setVisibility(View.INVISIBLE);
			}
		}
	}
}
