/*
 * Shows and controls one RS-485 unit with temperature, valve, fan, mode and power registers,
 * reached through its parent device. It first runs a heartbeat (getStatus, then onMsg codes 0 to
 * 2). Once a heartbeat succeeds, it marks the link, sends a Modbus read of six registers and
 * starts a 5 s timer that repeats the read through message 4. Every command is a Modbus frame
 * wrapped by xwhCommon.makeAes256Command with the parent's index and random values and sent over
 * UDP by sendML. Replies arrive as message 10, are unwrapped with the same values, and update the
 * current* fields and icons. onStop cancels the timer and onRestart runs the heartbeat again.
 */
package com.jalvezo.cloudplatform.ui;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.modbus.CRC16M;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/*
 * 有温度 阀门 风速 模式
 * */
@SuppressLint("DefaultLocale")
public class RS485WK01 extends xwhActivity {

	@BindView(id=R.id.equipmentTV)private TextView equipmentTV;
	@BindView(id=R.id.equipment_net_s)private ImageView equipment_net_s;
	@BindView(id=R.id.equipment_net_t)private TextView equipment_net_t;

	@BindView(click = true,id = R.id.bAdd)private Button bAdd;
	@BindView(click = true,id = R.id.bSub)private Button bSub;
	@BindView(click = true,id = R.id.bOnOff)private Button bOnOff;
	@BindView(click = true,id = R.id.bMode)private Button bMode;
	@BindView(click = true,id = R.id.bFan)private Button bFan;

	@BindView(id= R.id.tvInfo)private TextView tvInfo;
	
	@BindView(id = R.id.temp_R)private TextView temp_R;
	@BindView(id = R.id.temp_T)private TextView temp_T;
	
	@BindView(id = R.id.imgOnOff)private ImageView imgOnOff;
	
	@BindView(id = R.id.imgFauto)private ImageView imgFauto;
	@BindView(id = R.id.imgFlow)private ImageView imgFlow;
	@BindView(id = R.id.imgFmid)private ImageView imgFmid;
	@BindView(id = R.id.imgFhigh)private ImageView imgFhigh;
	
	@BindView(id = R.id.tValve)private TextView tValve;

	@BindView(id = R.id.imgMauto)private ImageView imgMauto;
	@BindView(id = R.id.imgMcool)private ImageView imgMcool;
	@BindView(id = R.id.imgMhot)private ImageView imgMhot;

	@BindView(click = true,id = R.id.btnFun)private Button btn_config;
	
	private MemberEquipmentDetails m;
	private long id;
	private EquipmentDetails ed,f_ed;
	private MemberEquipmentDetails f_m;
	/**
	 * Modbus slave address as two uppercase hex digits; onCreate can replace this default from the
	 * "addr" config entry, and replies are parsed only when they start with it.
	 */
	private String Addr="01";
	/**
	 * Polling timer; null means not running, which lets the heartbeat handlers start a single
	 * timer and lets onStop reset it.
	 */
	private Timer timer=null;
	/**
	 * Register values as last read, in tenths of a degree: 280 shows as 28.0; the defaults hold
	 * only until the first read reply.
	 */
	private int currentTemperature=280;
	private int targetTemperature=260;
	/**
	 * Mode register: 0 cool, 1 hot, 2 auto, going by the icons lit in onMsg; ChangeMode steps on
	 * from this value.
	 */
	private int currentMode=0;
	private int currentValve=0;
	/**
	 * Fan register: 0 auto, 1 low, 2 mid, 3 high; ChangeFan steps on from this value.
	 */
	private int currentFan=0;
	/**
	 * Power register: 1 lights the on icon, any other value the off icon.
	 */
	private int currentPower=0;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rs485_wk01);
		AnnotateUtil.initBindView(this);
		
		// The send log and the link text are shown only when application.isXWH() is true.
		tvInfo.setVisibility(application.isXWH() ? TextView.VISIBLE:TextView.INVISIBLE);
		equipment_net_t.setVisibility(application.isXWH() ? TextView.VISIBLE:TextView.INVISIBLE);
		
		Typeface temperatureFont = Typeface.createFromAsset(getAssets(),  
                "digifaw.ttf");  
		temp_R.setTypeface(temperatureFont);
		temp_T.setTypeface(temperatureFont);
		
		id=this.getIntent().getLongExtra("id", 0);
		m = application.getMemberEquipment(id);
		equipmentTV.setText(m.getName());
		
		ed=m.getEquipmentDetails();
		
		// Commands go through the parent found by ed's parent MAC; its index and random values key
		// the wrapping of every frame and the unwrapping of every reply.
		f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
		f_ed = f_m.getEquipmentDetails();
		
		EquipmentConfigJson t1 = EquipmentConfigJson.getConfig(ed.getConfigJson(), "addr");
		if(t1!=null){
			// Example: an addr value of 10 becomes "0A".
			Addr=String.format("%02X",Integer.valueOf(t1.getValue()));
		}

		getStatus();
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);

		// Codes: 0 is the getGatewayHB reply, 1 the getHB_L reply, 2 the getHB_Y reply, 4 a timer
		// tick, 10 a device reply to a frame sent by sendML.
		switch (msg.what) {
		case 0:
				// A gateway reply leads on to getHB_L; a failed one falls back to getHB_Y.
				if (msg.arg1 == 1) {
					application.getHB_L(f_ed,handle,1);
				} else {
						application.getHB_Y(f_ed,handle,2);
				}
			
			break;
		case 1:
			if (msg.arg1 == 1) {
				JSONObject json = (JSONObject)msg.obj;
				DeviceHbData r = DeviceHbData.parse(json);
				// f_m and f_ed are read again after setHB, so later frames use the stored parent
				// details as they now stand.
				if (application.setHB(r,1)) {
					f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
					f_ed = f_m.getEquipmentDetails();
					equipment_net_t.setText("设备连接正常");
					application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(1);
					equipment_net_s.setImageResource(R.drawable.ky_net_on);
					getInfo();
					// The null check keeps a repeated heartbeat from starting a second timer.
					if(timer==null){
						timer = new Timer(); 
						timer.schedule(new task(), 5000, 5000); // 延时5000ms后执行，5000ms执行一次
					}
				}
			} else {
					// A failed getHB_L reply falls back to getHB_Y.
					application.getHB_Y(f_ed,handle,2);
			}

			break;
		case 2:
			if (msg.arg1 == 1) {
				JSONObject json = (JSONObject)msg.obj;
				DeviceHbData r = DeviceHbData.parse(json);
				if (application.setHB(r,2)) {
					f_m = application.getEquipmentDetails_byMac(ed.getParentMac());
					f_ed = f_m.getEquipmentDetails();
					equipment_net_t.setText("设备连接正常");
					application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(2);
					equipment_net_s.setImageResource(R.drawable.ky_net_on);
					getInfo();
					if(timer==null){
						timer = new Timer(); 
						timer.schedule(new task(), 5000, 5000); // 延时5000ms后执行，5000ms执行一次
					}
				} else {
					// When setHB rejects the data, no read is sent and no timer starts, so the
					// screen stays offline until getStatus runs again.
					equipment_net_t.setText("设备不在线");
					equipment_net_s.setImageResource(R.drawable.ky_net_off);
				}

			}
			break;
		case 4:
			getInfo();
			break;
		case 10://设备应答
			if (msg.arg1 != 1) {
				tvInfo.append("\n失败!");
			} else {	
				String st=(String) msg.obj;
	    		st=xwhCommon.resolveAes256Command(st, f_ed.getIndex(),f_ed.getRandom());
	    		// Only replies with the "320" prefix are handled; the prefix is cut off and the
	    		// rest is logged.
	    		if(st.startsWith("320")){
	    			st=st.substring(3);
	    			tvInfo.append("\n"+st);

	        		if(st.startsWith(Addr)){
	        			st=st.substring(2);
	        			// A read reply has function 03 and byte count 0x0C (six registers), so
	        			// after the address it is 4 + 24 data + 4 CRC = 32 hex chars. The
	        			// registers follow in the order temperature, target, mode, valve, fan,
	        			// power; for example "0118" gives 280, shown as 28.0.
	        			if(st.startsWith("030C") && st.length()==32){
	        				st=st.substring(4);
	        				try {				
								currentTemperature=Integer.valueOf(st.substring(0, 4),16);
								targetTemperature=Integer.valueOf(st.substring(4, 8),16);
								currentMode=Integer.valueOf(st.substring(8, 12),16);
								currentValve=Integer.valueOf(st.substring(12, 16),16);
								currentFan=Integer.valueOf(st.substring(16, 20),16);
								currentPower=Integer.valueOf(st.substring(20, 24),16);
									temp_R.setText(String.valueOf(currentTemperature/10.0));
									temp_T.setText(String.valueOf(targetTemperature/10.0));
									
									imgMauto.setImageResource(currentMode==2?R.drawable.bm_auto:R.drawable.bm_auto_0);
									imgMcool.setImageResource(currentMode==0?R.drawable.bm_cool:R.drawable.bm_cool_0);
									imgMhot.setImageResource(currentMode==1?R.drawable.bm_hot:R.drawable.bm_hot_0);
									
									tValve.setText(currentValve==0?"阀门关":"阀门开");
									
									imgFauto.setImageResource(currentFan==0?R.drawable.bm_auto:R.drawable.bm_auto_0);
									imgFlow.setImageResource(currentFan==1?R.drawable.bf_low:R.drawable.bf_low_0);
									imgFmid.setImageResource(currentFan==2?R.drawable.bf_mid:R.drawable.bf_mid_0);
									imgFhigh.setImageResource(currentFan==3?R.drawable.bf_high:R.drawable.bf_high_0);

									imgOnOff.setImageResource(currentPower==1?R.drawable.wk_on_1:R.drawable.wk_off_1);
							} catch (Exception e) {
								break;
							}
	        			}
	        			// A write echo (function 06) is 2 + 4 register + 4 value + 4 CRC = 14 hex
	        			// chars; only the register written is updated, and this is how the screen
	        			// changes after a button press.
	        			if(st.startsWith("06") && st.length()==14){
	        				String sn=st.substring(2, 6);
	        				String sv=st.substring(6, 10);
	        				//temperature
	        				if(sn.equals("0001")){
	        					targetTemperature=Integer.valueOf(sv, 16);
	        					temp_T.setText(String.valueOf(targetTemperature/10.0));
	        				}
	        				//mode
	        				if(sn.equals("0002")){
	        					currentMode=Integer.valueOf(sv, 16);
	        					
	        					imgMauto.setImageResource(currentMode==2?R.drawable.bm_auto:R.drawable.bm_auto_0);
								imgMcool.setImageResource(currentMode==0?R.drawable.bm_cool:R.drawable.bm_cool_0);
								imgMhot.setImageResource(currentMode==1?R.drawable.bm_hot:R.drawable.bm_hot_0);
	        				}
	        				//fan AUTO,LOW,MID,HIGH
	        				if(sn.equals("0004")){
	        					currentFan=Integer.valueOf(sv);
	        					
	        					imgFauto.setImageResource(currentFan==0?R.drawable.bm_auto:R.drawable.bm_auto_0);
	        					imgFlow.setImageResource(currentFan==1?R.drawable.bf_low:R.drawable.bf_low_0);
	        					imgFmid.setImageResource(currentFan==2?R.drawable.bf_mid:R.drawable.bf_mid_0);
	        					imgFhigh.setImageResource(currentFan==3?R.drawable.bf_high:R.drawable.bf_high_0);
	        				}
	        				//power ON/OFF
	        				if(sn.equals("0005")){
	        					currentPower=Integer.valueOf(sv);
	        					imgOnOff.setImageResource(currentPower==1?R.drawable.wk_on_1:R.drawable.wk_off_1);
	        				}
	        			}
	        		}
	    		}

			}

			break;
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// Buttons only send a command; the current* fields change when the device's echo arrives
		// as message 10.
		if(v==bOnOff){
			ChangeOnOFF();
		}
		if(v==bMode){
			ChangeMode();
		}
		if(v==bFan){
			ChangeFan();
		}
		if(v==bSub){
			ChangeTemp(-1);
		}
		if(v==bAdd){
			ChangeTemp(1);
		}
		if(v==btn_config){
			ShowConfig();
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		getStatus(); // onStop stopped the polling; a new heartbeat starts it again
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Setting timer to null lets the next successful heartbeat start polling again.
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer=null;
		}
	}
	
	private void getStatus(){
		// With a known gateway, the heartbeat goes there first (reply code 0); otherwise it goes
		// straight to getHB_Y (code 2).
		if(xwhApplication.getPgateway()!=null)application.getGatewayHB(handle,0);
		else application.getHB_Y(f_ed,handle,2);
	}

	
//生成命令串
	private void getInfo(){
		// Read request: function 03, start register 0000, count 0006, matching the six registers
		// parsed in onMsg; address 01 gives "010300000006".
		String s=Addr+"0300000006";
		byte[] b=CRC16M.getSendBuf(s);
		tvInfo.setText("发送:"+CRC16M.getBufHexStr(b));
		// The frame's hex text is wrapped with the parent's index and random values; the reply
		// comes back as message 10.
		String ss=xwhCommon.makeAes256Command("32", "0", CRC16M.getBufHexStr(b), true,
				f_ed.getIndex(), f_ed.getRandom());
		sendML(ss);
	}
	
	private void sendML(String s) {
		WifiInfo w = null;
		String bssid = null;
		if (application.isWifiConnected()) {
			w = new xwhWifiManage(this).wifiManager.getConnectionInfo();
			if (w != null) {
				bssid = w.getBSSID();
			}
		}
		// The frame goes straight to the device on port 50007 only when the joined Wi-Fi BSSID
		// equals its bind address and it is linked.
		if (bssid != null && bssid.equals(ed.getBindAddress()) && ed.isLinked() > 0) {
			xwhApi.UDPSend(ed.getIp(), 50007, s,
					10, handle);
		} else if (ed.isLinked() == 1
				&& xwhApplication.getPgateway() != null) {
			// Through the local gateway on port 8888, as "forward&ip&port&frame" using the
			// parent's own IP; this route is used only when isLinked() is 1.
			xwhApi.UDPSend(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 8888,"forward&"+f_ed.getIp()+"&"+f_ed.getRemotePort()+"&"+ s,
					10, handle);
		} else if (ed.isLinked() > 0) {
			// Otherwise the frame goes to the configured cloud address with the parent's remote
			// IP; when isLinked() is 0, nothing is sent.
			xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888,"forward&"+f_ed.getRemoteIP()+"&"+f_ed.getRemotePort()+"&"+ s,
					10, handle);
		}
	}

	/**
	 * Posts code 4, so each periodic read is sent from onMsg rather than on the timer thread.
	 */
	private class task extends TimerTask{    
	    @Override
	    public void run() {    
	    	handle.sendEmptyMessage(4);   
	    }    
	}
	
	private void ChangeOnOFF(){
		
		String p0="0600050000";// 关
		String p1="0600050001";// 开
		byte[] b;
		String s;
		// Toggle: power 0 sends on (value 0001); any other value sends off.
		if(currentPower==0)
		{
		s=Addr+p1;
		b=CRC16M.getSendBuf(s);
		}
		else 
		{
		s=Addr+p0;
		b=CRC16M.getSendBuf(s);			
		}
		tvInfo.setText("发送:"+CRC16M.getBufHexStr(b));
		String ss=xwhCommon.makeAes256Command("32", "0", CRC16M.getBufHexStr(b), true,
				f_ed.getIndex(), f_ed.getRandom());
		sendML(ss);
	}

	private void ChangeMode(){
		String p0="0600020000";
		String p1="0600020001";
		String p2="0600020002";
		
		String s = null;
		byte[] b = null;
		
		// Mode steps cool (0), hot (1), auto (2), then back to cool, written to register 0002.
		switch (currentMode) {
		case 0:
			s=Addr+p1;
			b=CRC16M.getSendBuf(s);
			break;
		case 1:
			s=Addr+p2;
			b=CRC16M.getSendBuf(s);			
			break;
		case 2:
			s=Addr+p0;
			b=CRC16M.getSendBuf(s);			
			break;
		}
		
		tvInfo.setText("发送:"+CRC16M.getBufHexStr(b));
		String ss=xwhCommon.makeAes256Command("32", "0", CRC16M.getBufHexStr(b), true,
				f_ed.getIndex(), f_ed.getRandom());
		sendML(ss);
	}
	
	private void ChangeFan(){
		String p0="0600040001";
		String p1="0600040002";
		String p2="0600040003";
		String p3="0600040000";
		
		String s = null;
		byte[] b = null;
		
		// Fan steps auto (0), low (1), mid (2), high (3), then back to auto, written to register
		// 0004.
		switch (currentFan) {
		case 0:
			s=Addr+p0;
			b=CRC16M.getSendBuf(s);
			break;
		case 1:
			s=Addr+p1;
			b=CRC16M.getSendBuf(s);			
			break;
		case 2:
			s=Addr+p2;
			b=CRC16M.getSendBuf(s);			
			break;
		case 3:
			s=Addr+p3;
			b=CRC16M.getSendBuf(s);			
			break;
		}
		
		tvInfo.setText("发送:"+CRC16M.getBufHexStr(b));
		String ss=xwhCommon.makeAes256Command("32", "0", CRC16M.getBufHexStr(b), true,
				f_ed.getIndex(), f_ed.getRandom());
		sendML(ss);
	}

	private void ChangeTemp(int d){
		 // Works in whole degrees: 260 / 10 + 1 = 27, clamped to 16..35, then back to tenths (270)
		 // and sent as "010E" to register 0001; tenths in the old target are dropped.
		 int temp=targetTemperature/10+d;
		 if (temp<=35)temp=temp; else temp=35;
		 if (temp<16)temp=16; 
		 
		 temp=temp*10;		 
		 String s=Addr+"060001"; 
		 String p=String.format("%04X", temp);
		 s=s+p;
		 
		byte[] b=CRC16M.getSendBuf(s);
		tvInfo.setText("发送:"+CRC16M.getBufHexStr(b));
		
		String ss=xwhCommon.makeAes256Command("32", "0", CRC16M.getBufHexStr(b), true,
				f_ed.getIndex(), f_ed.getRandom());
			
		sendML(ss);		
	}
	private void ShowConfig(){
	}
}
