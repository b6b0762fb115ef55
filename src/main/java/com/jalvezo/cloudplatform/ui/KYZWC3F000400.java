/*
 * Shows one gateway device's connection state and drives three multi-step jobs against it:
 * clearing, reading or saving its stored tables, and uploading linkage rules, timed tasks and
 * serial/key pairs one item at a time. Every command goes out through sendML as an encrypted UDP
 * packet, tagged with a message code. The reply comes back into onMsg under that same code, and
 * each case there fires the next step. The tick counters, the retry counter cf and the two cached
 * lists are shared between the button handlers, the send helpers and onMsg, so their values carry
 * a job from one reply to the next.
 */
package com.jalvezo.cloudplatform.ui;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContent;
import com.jalvezo.cloudplatform.bean.zaGatewayLinkageContentList;
import com.jalvezo.cloudplatform.bean.zaGatewayOnTimeTask;
import com.jalvezo.cloudplatform.bean.zaGatewayOnTimeTaskList;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.widget.xwhApi_new;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KYZWC3F000400 extends xwhActivity {
    //---------------- 控件注解 ------------------//
    @BindView(id = R.id.tvTitle)
    private TextView tvTitle;
    @BindView(id = R.id.scrollView3)
    private ScrollView scrollView3;
    @BindView(id = R.id.equipment_net_s)
    private ImageView imgNet;
    @BindView(id = R.id.tvNetinfo)
    private TextView tvNetinfo;

    @BindView(id = R.id.bClear, click = true)
    private Button bClear;
    @BindView(id = R.id.bSave, click = true)
    private Button bSave;
    @BindView(id = R.id.bUp, click = true)
    private Button bUp;

    @BindView(id = R.id.bRead, click = true)
    private Button bRead;
    @BindView(id = R.id.bConfig, click = true)
    private Button bConfig;
    @BindView(id = R.id.bGet, click = true)
    private Button bGet;

    @BindView(id = R.id.tvInfo, click = true)
    private TextView tvInfo;

    //------------------------------- 变量 ---------------------------------//
    private long id;
    /**
     * me is the member record found by the intent id, and ed is its details. ed supplies the link
     * mode, the device IP, the remote address and the index/random pair used to encrypt and
     * decrypt commands.
     */
    private EquipmentDetails ed;
    private MemberEquipmentDetails me;
    /**
     * Both lists stay null until getMyList loads them from the local cache or a server reply fills
     * them in cases 21/22. sendLinkage and sendOntime refuse to run while their list is null.
     */
    private zaGatewayLinkageContentList linkageContentList = null;
    private zaGatewayOnTimeTaskList onTimeTaskList = null;

    /**
     * Holds one entry per distinct usable serial number across all member equipment, built in
     * onCreate and sent in order by sendAes.
     */
    private List<cAES> list_aes = new ArrayList<>();

    /**
     * Counts consecutive failed replies. Any successful reply resets it to 0, and a failed upload
     * step is resent only while it stays below 5.
     */
    int cf = 0;
    /**
     * Index of the item currently being uploaded. The 621, 651 and 681 cases advance it on each
     * successful reply, and the error branch reuses it to resend the same item.
     */
    private int tick_linkage = 0;
    private int tick_ontime = 0;
    private int tick_aes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kyzwc3f000400);
        AnnotateUtil.initBindView(this);
        tvNetinfo.setVisibility(application.isXWH() ? View.VISIBLE : View.INVISIBLE);
        // A missing extra gives id 0, and the member looked up is dereferenced at once.
        id = getIntent().getLongExtra("id", 0L);
        me = application.getMemberEquipment(id);
        ed = me.getEquipmentDetails();
        tvTitle.setText(me.getName());
        // 检测网络
        xwhApi_new.getHB_P(new xwhApi_new.myBackStr() {

            @Override
            public void doBack(boolean result, String data) {
                // A successful heartbeat posts code 0 (wifi) or 1 (cloud) with arg1 1, chosen by
                // isLinked being 1 or 2. Any other link value posts nothing. A failed heartbeat
                // posts code 0 with arg1 0, which sends onMsg's error branch to try the cloud.
                if (result) {
                    if (ed.isLinked() == 1) {
                        handle.sendMessage(handle.obtainMessage(0, 1, 0));
                    }
                    if (ed.isLinked() == 2) {
                        handle.sendMessage(handle.obtainMessage(1, 1, 0));
                    }
                } else {
                    handle.sendMessage(handle.obtainMessage(0, 0, 0));
                }
            }
        });

        //------------ 本地AES获取 -----------//
        for (MemberEquipmentDetails memb : xwhApplication.memberEquipmentDetailsList.getMes()) {
            // Skips members with no details or with a null serial, an empty serial, or the literal
            // text "null".
            if (memb.getEquipmentDetails() != null && memb.getEquipmentDetails().getSn() != null && !memb.getEquipmentDetails().getSn().equals("") && !memb.getEquipmentDetails().getSn().equals("null")) {
                // 检查是否存在
                boolean is_contain = false;
                // Linear duplicate check, so the first member seen with a serial keeps its random
                // value. Example: members A and B both have serial S, with randoms R1 and R2; only
                // S/R1 is stored.
                for (cAES l : list_aes) {
                    if (l.sn.equals(memb.getEquipmentDetails().getSn())) {
                        is_contain = true;
                        break;
                    }
                }
                if (is_contain == false) {
                    cAES a = new cAES();
                    a.sn = memb.getEquipmentDetails().getSn();
                    a.aes = memb.getEquipmentDetails().getRandom();
                    list_aes.add(a);
                }
            }
        }
    }

    @Override
    public void onMsg(Message msg) {
        super.onMsg(msg);
        // ( 0:wifi连接模式,1:云连接模式,what:信息定义,arg1:1为成功,obj:json内容 )
        String res = "";
        if (msg.arg1 == 1) {
            tvInfo.append("OK!");
            cf = 0;
            // Only codes above 60 carry an encrypted payload; it is decrypted with the device's
            // index and random. For other codes res stays "", so none of the prefix checks below
            // can match.
            if (msg.what > 60 && msg.obj != null)// 解析aes
                res = xwhCommon.resolveAes256Command((String) msg.obj, ed.getIndex(), ed.getRandom());
            switch (msg.what) {
                case 0:
                    tvNetinfo.setText("设备连接正常(wifi)");
                    imgNet.setImageResource(R.drawable.ky_net_on);
                    // The lists are fetched only once the link is confirmed, through either path.
                    getMyList();
                    break;
                case 1:
                    // A cloud heartbeat reply brings the host's relay address.
                    if (msg.obj instanceof JSONObject) application.setHB(DeviceHbData.parse((JSONObject) msg.obj), 2);
                    tvNetinfo.setText("设备连接正常(cloud)");
                    imgNet.setImageResource(R.drawable.cloud);
                    getMyList();
                    break;
                case 21:
                    if (msg.obj != null) {
                        // A cache hit in getMyList posts 21 with no object, so the list loaded
                        // from the cache is kept and only its size is printed.
                        linkageContentList = zaGatewayLinkageContentList.parse((JSONObject) msg.obj);
                        application.saveObject(linkageContentList, "zaGatewayLinkageContentList");
                    }
                    tvInfo.append("\n联动数据：" + String.valueOf(linkageContentList.getList().size()));
                    break;
                case 22:
                    if (msg.obj != null) {
                        onTimeTaskList = zaGatewayOnTimeTaskList.parse((JSONObject) msg.obj);
                        application.saveObject(onTimeTaskList, "zaGatewayOnTimeTaskList");
                    }
                    tvInfo.append("\n定时数据：" + String.valueOf(onTimeTaskList.getList().size()));
                    break;
                // -------------------------- 清空 --------------------//
                case 60:
                    tvInfo.append("\n清空联动成功.");
                    tvInfo.append("\n2/3开始清空定时...");
                    sendML("63", "1", "", 63);
                    break;
                case 63:
                    tvInfo.append("\n清空定时成功.");
                    tvInfo.append("\n3/3开始清空AES...");
                    sendML("66", "1", "", 66);
                    break;
                case 66:
                    tvInfo.append("\n清空AES成功.");
                    tvInfo.append("\n清空完毕！");
                    break;
                // -------------------------- 读取 --------------------//
                case 61:
                    // Code 61 is shared by Read (mode "0") and Save (mode "1"), so the fourth
                    // character of the reply tells them apart. Example: "6103" is read as a count
                    // of 3 and moves on to the 64 read, while "611" acknowledges a save. A
                    // non-numeric tail makes Integer.valueOf throw NumberFormatException.
                    if (res.startsWith("610")) {
                        tvInfo.append("\n联动数量:" + res.substring(3));
                        int count_linkage = Integer.valueOf(res.substring(3));
                        // 单条数据不显示
                        for (int i = 0; i < count_linkage; i++) {}
                        tvInfo.append("\n2/3开始读取定时数量...");
                        sendML("64", "0", "", 64);
                    }
                    if (res.startsWith("611")) {
                        tvInfo.append("\n联动保存成功.");
                        tvInfo.append("\n2/3开始保存定时信息...");
                        sendML("64", "1", "", 64);
                    }
                    break;
                case 64:
                    if (res.startsWith("640")) {
                        int count_ontime = Integer.valueOf(res.substring(3));
                        // 单条数据不显示
                        for (int i = 0; i < count_ontime; i++) {}
                        tvInfo.append("\n定时数量:" + res.substring(3));
                        tvInfo.append("\n3/3开始读取AES秘钥数量...");
                        sendML("67", "0", "", 67);
                    }
                    if (res.startsWith("641")) {
                        tvInfo.append("\n定时保存成功.");
                        tvInfo.append("\n3/3开始AES信息...");
                        sendML("67", "1", "", 67);
                    }
                    break;
                case 67:
                    if (res.startsWith("670")) {
                        int aes_count = Integer.valueOf(res.substring(3));
                        // 单条数据不显示
                        for (int i = 0; i < aes_count; i++) {}
                        tvInfo.append("\nAES数量:" + res.substring(3));
                        tvInfo.append("\n读取完毕！");
                    }
                    if (res.startsWith("671")) {
                        tvInfo.append("\nAES保存成功.");
                        tvInfo.append("\n保存完毕！");
                    }
                    break;
                // Upload loop. With 3 linkages, Up sends item 0 and each success advances the tick
                // to 1, then 2, then 3. At 3 the job switches to timed tasks starting from item 0,
                // and after those come the keys at 681.
                case 621:
                    tick_linkage++;
                    if (tick_linkage < linkageContentList.getList().size()) {
                        // 发送新的
                        sendLinkage(tick_linkage);
                    } else {
                        // 开始定时 tick_linkage>=linkageContentList.getList().size()
                        tvInfo.append("\n2/3开始上传定时...");
                        tick_ontime = 0;
                        sendOntime(tick_ontime);
                    }
                    break;
                case 651:
                    tick_ontime++;
                    if (tick_ontime < onTimeTaskList.getList().size()) {
                        // 发送新的
                        sendOntime(tick_ontime);
                    } else {
                        // 开始aes tick_ontime>=onTimeTaskList.getList().size()
                        tvInfo.append("\n3/3开始上传Ａｅｓ...");
                        tick_aes = 0;
                        sendAes(tick_aes);
                    }
                    break;
                case 681:
                    tick_aes++;
                    if (tick_aes < list_aes.size()) {
                        // 发送新的
                        sendAes(tick_aes);
                    } else {
                        // 完成
                        tvInfo.append("\n数据上传完毕!");
                    }
                    break;
            }
            // Scrolls to the bottom of the log. The offset is content height minus viewport
            // height, clamped at 0; for example 900 − 600 gives 300.
            int off = tvInfo.getMeasuredHeight() - scrollView3.getMeasuredHeight();
            if (off < 0) off = 0;
            scrollView3.scrollTo(0, off);
        } else {
            tvInfo.append("错误!");
            // A failed wifi heartbeat falls back to a cloud heartbeat whose reply arrives as code
            // 1.
            if (msg.what == 0) {
                application.getHB_Y(me.getEquipmentDetails(), handle, 1);// 连接云，以探测是否在线。
            }
            // Only upload steps are retried, each resending the same tick. Because cf climbs 1..4
            // across back-to-back failures, one item is resent at most four times before the job
            // stops.
            cf++;
            if (cf < 5) {
                if (msg.what == 621)
                    sendLinkage(tick_linkage);
                if (msg.what == 651)
                    sendOntime(tick_ontime);
                if (msg.what == 681)
                    sendAes(tick_aes);
            }
        }
    }

    /**
     * Reads the cached lists first. Each one that is missing is requested from the server, with
     * the reply landing under code 21 or 22.
     */
    private void getMyList() {
        linkageContentList = (zaGatewayLinkageContentList) application.readObject("zaGatewayLinkageContentList");
        onTimeTaskList = (zaGatewayOnTimeTaskList) application.readObject("zaGatewayOnTimeTaskList");
        // 本地缓存为空时从服务器获取
        if (linkageContentList == null)
            xwhApi.PostJson("https://www.cloudhome.example/app/linkageoperate/listGatewayByLinkageContent.do", null, null, 21, handle);
        else
            xwhHandle.sendEmpty(21, handle);
        if (onTimeTaskList == null)
            xwhApi.PostJson("https://www.cloudhome.example/app/linkageoperate/listGatewayByOnTimeTask.do", null, null, 22, handle);
        else
            xwhHandle.sendEmpty(22, handle);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Get refreshes both lists from the server whether or not a cache exists.
        if (v == bGet) {
            xwhApi.PostJson("https://www.cloudhome.example/app/linkageoperate/listGatewayByLinkageContent.do", null, null, 21, handle);
            xwhApi.PostJson("https://www.cloudhome.example/app/linkageoperate/listGatewayByOnTimeTask.do", null, null, 22, handle);
        }

        if (v == bRead) {
            tvInfo.append("\n1/3开始读取联动数量...");
            sendML("61", "0", "", 61);
        }
        if (v == bClear) {
            tvInfo.append("\n1/3开始清空联动...");
            sendML("60", "1", "", 60);
        }
        if (v == bSave) {
            tvInfo.append("\n1/3开始保存联动信息...");
            sendML("61", "1", "", 61);
        }
        if (v == bUp) {
            tvInfo.append("\n1/3开始上传联动...");
            // Restarts the upload from the first linkage.
            tick_linkage = 0;
            sendLinkage(tick_linkage);
        }
        if (v == bConfig) {
            // Lists both gateway modes and marks the current GW_Mode with a tick. Choosing one
            // stores it and saves the config.
            xwhShowAlert.showList(this, "选择网关工作模式", new String[]{"正常模式" + (xwhApplication.getInstant().getConfig().GW_Mode == 0 ? "(√)" : ""), "转发模式" + (xwhApplication.getInstant().getConfig().GW_Mode == 1 ? "(√)" : "")}, "取消", new xwhShowAlert.OnAlertSelectId() {
                @Override
                public void onClick(int whichButton) {
                    if (whichButton == 0) xwhApplication.getInstant().getConfig().GW_Mode = 0;
                    if (whichButton == 1) xwhApplication.getInstant().getConfig().GW_Mode = 1;
                    application.saveConfig();
                }
            }, null);
        }
    }

    /**
     * Builds the content as "&"-joined fields that begin with the item index, e.g. tick 2 gives
     * "2&serial&target&…&count", and sends it under reply code 621.
     */
    private void sendLinkage(int tick) {
        if (linkageContentList == null) {  // 提示
            application.showMsg(this, "提示", "请连接英特网，读取相关信息", 1);
            return;
        }
        // Running past the end posts 621 directly, so the 621 case in onMsg decides what comes
        // next.
        if (tick >= linkageContentList.getList().size()) {
            xwhHandle.sendEmpty(621, handle);
            return;
        }
        // 获取当前联动
        zaGatewayLinkageContent linkage = linkageContentList.getList().get(tick);
        String content = String.valueOf(tick);
        content += "&" + linkage.getSerialNumber();
        content += "&" + linkage.getTargetSerialNumber();
        content += "&" + linkage.getFilterCondition();
        content += "&" + linkage.getSendCommand();
        content += "&" + linkage.getCheckCommand();
        content += "&" + linkage.getWeekEnable();
        content += "&" + linkage.getTodayStartSec();
        content += "&" + linkage.getTodayEndSec();
        content += "&" + linkage.getTodayLinkageCount();
        tvInfo.append("联动" + String.valueOf(tick) + "-");
        sendML("62", "1", content, 621);
    }

    /**
     * Same format as sendLinkage, without the source serial number field; replies come back under
     * code 651.
     */
    private void sendOntime(int tick) {
        if (onTimeTaskList == null) {  // 提示
            application.showMsg(this, "提示", "请连接英特网，读取相关信息", 1);
            return;
        }
        if (tick >= onTimeTaskList.getList().size()) {
            xwhHandle.sendEmpty(651, handle);
            return;
        }
        // 获取当前定时
        zaGatewayOnTimeTask ontime = onTimeTaskList.getList().get(tick);
        String content = String.valueOf(tick);
        content += "&" + ontime.getTargetSerialNumber();
        content += "&" + ontime.getSendCommand();
        content += "&" + ontime.getCheckCommand();
        content += "&" + ontime.getWeekEnable();
        content += "&" + ontime.getTodayStartSec();
        content += "&" + ontime.getTodayEndSec();
        content += "&" + ontime.getTodayLinkageCount();
        sendML("65", "1", content, 651);
    }

    /**
     * Content is "serial&key". Past the last entry it posts 681 so onMsg can finish the job.
     */
    private void sendAes(int tick) {
        if (tick >= list_aes.size()) {
            xwhHandle.sendEmpty(681, handle);
            return;
        }
        cAES aes = list_aes.get(tick);
        String content = aes.sn + "&" + aes.aes;
        sendML("68", "1", content, 681);
    }

    /**
     * Encrypts the command with the device's index and random, then routes by isLinked. A value of
     * 1 goes straight to the device IP on port 50008. A value of 2 goes to the configured cloud IP
     * on port 8888, prefixed with a forward header naming the device's remote IP and port. Any
     * other value sends nothing, so no reply arrives.
     */
    private void sendML(String cmdno, String mode, String content, int what) {
        // Pauses the calling thread 10 ms before every send.
        SystemClock.sleep(10);
        // what is the code the reply will carry, which ties each send to its case in onMsg.
        String cmd = xwhCommon.makeAes256Command(cmdno, mode, content, true, me.getEquipmentDetails().getIndex(), me.getEquipmentDetails().getRandom());
        if (ed.isLinked() == 1) {
            xwhApi.UDPSend(ed.getIp(), 50008, cmd, what, handle);
        }
        if (ed.isLinked() == 2) {
            xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + ed.getRemoteIP() + "&" + ed.getRemotePort() + "&" + cmd, what, handle);
        }
    }

    /**
     * One serial number with the random value taken from the same equipment details.
     */
    private class cAES {
        String sn;
        String aes;
    }
}
