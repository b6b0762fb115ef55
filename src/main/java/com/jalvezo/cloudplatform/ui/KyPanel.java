/*
 * Builds and drives a device control panel: a square grid of key buttons, each with a label, and
 * with a timer badge for switch keys, derived from the device's relay and virtual key counts.
 * Names and icons come from the device's config JSON, and changes to them are posted back.
 * onCreate waits for the first layout so the panel has a size, then initView lays out the keys and
 * getStatus starts a poll. The poll re-arms itself through handler message 0 every five seconds.
 * Every reply is parsed in doRet, which updates the shared two-characters-per-slot state string in
 * equipmentDetails and asks onMsg to redraw.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.Fun_ico;
import com.jalvezo.cloudplatform.bean.KyProperty;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.Template;
import com.jalvezo.cloudplatform.bean.TemplateComponent;
import com.jalvezo.cloudplatform.bean.TemplateComponent.C_Type;
import com.jalvezo.cloudplatform.bean.xwhBase64;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCallback;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.widget.xwhApi_new;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

public class KyPanel extends xwhActivity {

	@BindView(click = true, id = R.id.btnFun)
	private Button btnFun;

	@BindView(id = R.id.panel)
	private RelativeLayout panel;

	@BindView(id = R.id.equipment_net_s)
	private ImageView imgNet;

	@BindView(id = R.id.tvNetinfo)
	private TextView tvNetinfo;

	@BindView(id = R.id.tvName)
	private TextView tvName;

	@BindView(id = R.id.img1)
	private ImageView img1;

	@BindView(id = R.id.tv1)
	private TextView tv1;

	@BindView(id = R.id.img2)
	private ImageView img2;

	@BindView(id = R.id.tv2)
	private TextView tv2;

	@BindView(id = R.id.img3)
	private ImageView img3;

	@BindView(id = R.id.tv3)
	private TextView tv3;

	@BindView(id = R.id.img4)
	private ImageView img4;

	@BindView(id = R.id.tv4)
	private TextView tv4;

	@BindView(id = R.id.xxx)
	private LinearLayout snVersionRow;

	@BindView(id = R.id.tv_sn)
	private TextView tv_sn;

	@BindView(id = R.id.tv_ver)
	private TextView tv_ver;

	/**
	 * The one progress dialog; null means none is showing. ShowProgressDialog creates it only when
	 * null, so repeated calls never stack dialogs, and onMsg uses non-null as "a request is in
	 * progress" before it shows an error alert.
	 */
	ProgressDialog MyDialog;
	private Equipment equipment;
	private EquipmentDetails equipmentDetails;
	/**
	 * Member record for the intent's id. When it is null the device was opened by ssid only:
	 * equipmentDetails then stays null, no status is requested and the progress dialog is never
	 * shown.
	 */
	private MemberEquipmentDetails m;
	private long id;
	private Template my_template;
	/**
	 * Saved name per key slot, sixteen slots in all, filled from config keys btnname_1 to
	 * btnname_16 by setIconAndName. Null means the default from setTemplate applies, so every slot
	 * index used must stay below 16.
	 */
	private String[] btnname 	 = {null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};
	/**
	 * Saved icon base name per key slot, parallel to btnname and read from keys btnico_1 to
	 * btnico_16.
	 */
	private String[] btnico 	 = {null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};

	/**
	 * Copied from the device properties in setTemplate and adjusted for the CL type there; setPos
	 * reads both counts to choose the grid, so they must be set before any setPos call.
	 */
	int SwitchCount;
	int VirtualCount;

	/**
	 * Each button initView creates, in creation order; setButton and updateView walk this list and
	 * read each button's slot from its tag.
	 */
	private ArrayList<Button> bs = new ArrayList<>();

	/**
	 * True while the activity is not in the foreground; getStatus skips sending while it is set
	 * but still re-arms its five-second timer.
	 */
	private boolean pause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kypanel);
		AnnotateUtil.initBindView(this);

		tvNetinfo.setVisibility(application.isXWH() ? VISIBLE : INVISIBLE);
		snVersionRow.setVisibility(application.isXWH() ? VISIBLE : INVISIBLE);

		Intent i = getIntent();
		// Falls back to 0 when the intent carries no id, which then finds no member record.
		id = i.getLongExtra("id", 0);
		String ssid = i.getStringExtra("ssid");
		m = application.getMemberEquipment(id);
		if (m != null) {
			tvName.setText(m.getName());
			equipmentDetails = m.getEquipmentDetails();
			// The equipment comes from the member's details here; in the else branch it comes from
			// the ssid lookup and equipmentDetails is left null.
			equipment = equipmentDetails.getEquipment();
			tv_sn.setText(String.format("sn:%s", equipmentDetails.getSn()));
			tv_ver.setText("ver:" + equipmentDetails.getFirmwareVersion());
		} else {
			equipment = application.getEquipment(ssid);
		}


		// The temperature row shows only when the properties report a temperature sensor, and row
		// 3 only for a brightness sensor; rows 2 and 4 start hidden, and initView may show row 4.
		img1.setVisibility(equipment.getProp() != null && equipment.getProp().isTemp() ? VISIBLE : GONE);
		tv1.setVisibility(equipment.getProp() != null && equipment.getProp().isTemp() ? VISIBLE : GONE);
		img2.setVisibility(GONE);
		tv2.setVisibility(GONE);
		img3.setVisibility(equipment.getProp() != null && equipment.getProp().isBrightness() ? VISIBLE : GONE);
		tv3.setVisibility(equipment.getProp() != null && equipment.getProp().isBrightness() ? VISIBLE : GONE);
		img4.setVisibility(GONE);
		tv4.setVisibility(GONE);

		// The panel has no width or height until it is laid out, and setImage sizes every key from
		// them, so building waits for the first global layout. The listener removes itself so the
		// keys are built only once by this path.
		panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				initView();
				if (m != null) {
					getStatus();
				}
			}
		});
		if (application.isXWH()) {
			tv_sn.setVisibility(VISIBLE);
			tv_ver.setVisibility(VISIBLE);
		} else {
			tv_sn.setVisibility(INVISIBLE);
			tv_ver.setVisibility(INVISIBLE);
		}
		// Only a member device is asked for its status, which hides the dialog again.
		if (m != null) {
			ShowProgressDialog();
		}

	}
	private void ShowProgressDialog() {
		if (MyDialog == null)
			MyDialog = ProgressDialog.show(KyPanel.this, null, " 通讯中，请稍候 ... ", true);
	}
	private void HideProgressDialog() {
		if (MyDialog != null) {
			MyDialog.dismiss();
			MyDialog = null;
		}
	}

	/**
	 * Rebuilds every key view from scratch: removes the panel's children, applies saved names and
	 * icons, makes sure the template exists, then adds a button, a label and, for switch keys, a
	 * timer badge per component. Each new button is also appended to bs.
	 */
	private void initView() {

		panel.removeAllViews();

		if (equipmentDetails != null) {
			// A config stored as the literal text "null" is treated the same as a missing or empty
			// one.
			if (equipmentDetails.getConfigJson() != null && !equipmentDetails.getConfigJson().equals("") && !equipmentDetails.getConfigJson().equals("null") ) {
				setIconAndName();
			}
		}
		setTemplate();
		for (TemplateComponent t : my_template.getTemplateComponentList()) {
			C_Type type = t.getCType();
			// Only the two key types are drawn; any other component type gets no view.
			if (!(type.equals(C_Type.Button) || type.equals(C_Type.Btn))) {
				continue;
			}
			// Row 4 is shown once any switch key exists on firmware 1602 or later, the same
			// threshold that enables the timer features.
			if (type.equals(C_Type.Button) && equipmentDetails != null && equipmentDetails.getFirmwareVersion() >= 1602) {
				img4.setVisibility(VISIBLE);
				tv4.setVisibility(VISIBLE);
			}

			Button b = new Button(this);
			bs.add(b);
			b.setText(" ");
			// Keys stay disabled until a reply succeeds and setButton enables them.
			b.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Drops the Material press-elevation animation on Lollipop and later.
				b.setStateListAnimator(null);
			}

			TextView tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			tv.setText(t.getLabel());
			tv.setTextColor(Color.BLACK);

			TextView timerInfo = null;

			if (type.equals(C_Type.Button)) {
				timerInfo = new TextView(this);
				timerInfo.setGravity(Gravity.CENTER);
				timerInfo.setTextColor(Color.WHITE);
				timerInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				timerInfo.setBackgroundResource(R.drawable.customtimerinfo);

				Drawable dl= getResources().getDrawable(R.drawable.ico_timer);
				// setCompoundDrawables draws nothing without bounds, so the timer icon is given a
				// fixed 32 by 32 pixel box.
				dl.setBounds(0, 0, 32, 32);
				timerInfo.setCompoundDrawables(dl, null, null, null);

			}

			// Order matters: the button, the label and the timer badge all carry the slot as tag,
			// and a Button is itself a TextView. updateView_YS keeps the last TextView child with
			// a matching tag, so the badge must be added after the other two.
			panel.addView(b);
			panel.addView(tv);
			setImage(t,b,t.getBtnico(),tv,timerInfo);
			if (timerInfo != null) {
				panel.addView(timerInfo);
			}
		}
	}

	/**
	 * Builds the template only once; later initView calls reuse it, so labels and icons set on its
	 * components survive a rebuild. With no properties the template stays empty. When a device has
	 * both kinds of key, the slots interleave: switches take even slots (j * 2) and virtual keys
	 * take odd ones (1 + j * 2). For example, 2 switches and 3 virtual keys give switches in slots
	 * 0 and 2 and virtual keys in 1, 3 and 5.
	 */
	private void setTemplate() {
		if (my_template == null) {
			KyProperty prop = equipment.getProp();

			my_template = new Template();

			if (prop != null) {
				SwitchCount = prop.getSwitchRelayCount();
				VirtualCount = prop.getSwitchVirtualCount();

				// The CL type has three keys per group (open, stop, close), so 2 relays become 3
				// keys and 4 become 6.
				if (xwhApplication.ED_isCL(equipment)) {

					if (SwitchCount == 2) {
						SwitchCount = 3;
					}
					if (SwitchCount == 4) {
						SwitchCount = 6;
					}

				}

				int switch_index;

				int ag = Math.max(SwitchCount, VirtualCount);

				for (int j = 0; j < ag; j++) {

					if (j < SwitchCount) {
						int k = (VirtualCount > 0 ? 1 : 0) + 1;
						switch_index = j * k;
						TemplateComponent t = new TemplateComponent();
						t.setCType(C_Type.Button);

						if (btnico[switch_index] != null) {
							t.setBtnico(btnico[switch_index]);
						} else {
							t.setBtnico("fun_14");
						}

						if (xwhApplication.ED_isCL(equipment)) {
							// For CL the paired command is replaced: the key becomes a
							// single-command Btn sending only "NN01", where NN is the slot plus
							// one in two digits.
							t.setCommand(String.format("%s01,%s00", String.format(Locale.CHINA, "%02d", switch_index + 1), String.format(Locale.CHINA, "%02d", switch_index + 1)));
							t.setCType(C_Type.Btn);
							t.setCommand(String.format("%s01", String.format(Locale.CHINA, "%02d", switch_index + 1)));
						} else {
							// Pair of on and off commands picked by state at click time. Slot 0
							// gives "0101,0100".
							t.setCommand(String.format("%s01,%s00", String.format(Locale.CHINA, "%02d", switch_index + 1), String.format(Locale.CHINA, "%02d", switch_index + 1)));
						}

						if (btnname[switch_index] != null) {
							t.setLabel(btnname[switch_index]);
						} else {
							t.setLabel("开关" + (j + 1));

							if (xwhApplication.ED_isCZ(equipment)) {
								t.setBtnico("fun_18");
								t.setLabel("插座" + (j + 1));
							}

							if (xwhApplication.ED_isCL(equipment)) {
								t.setCType(C_Type.Btn);
								// j % 3 picks the role within a three-key group: 0 open, 1 stop, 2
								// close, so slots 3, 4 and 5 repeat the pattern of 0, 1 and 2.
								if (j % 3 == 0) {
									t.setBtnico("fun_15");
									t.setLabel("开启");
								}
								if (j % 3 == 1) {
									t.setBtnico("fun_17");
									t.setLabel("停止");
								}
								if (j % 3 == 2) {
									t.setBtnico("fun_16");
									t.setLabel("关闭");
								}
							}
						}

						setPos(t, switch_index);

						my_template.getTemplateComponentList().add(t);
					}
					if (j < VirtualCount) {

						int k = (SwitchCount > 0 ? 1 : 0) + 1;

						switch_index = (SwitchCount > 0 ? 1 : 0) + j * k;

						TemplateComponent t = new TemplateComponent();
						t.setCType(C_Type.Btn);
						t.setBtnico("fun_01");
						t.setLabel("功能" + (j + 1));

						// Preset icons and labels for the first six virtual keys of the KT type;
						// keys past the sixth keep the generic fun_01 and "功能" label.
						if (xwhApplication.ED_is_KT(equipment)) {
							if (j == 0) {
								t.setBtnico("fun_03");
								t.setLabel("就餐");
							}
							if (j == 1) {
								t.setBtnico("fun_13");
								t.setLabel("会客");
							}
							if (j == 2) {
								t.setBtnico("fun_09");
								t.setLabel("运动");
							}
							if (j == 3) {
								t.setBtnico("fun_11");
								t.setLabel("阅读");
							}
							if (j == 4) {
								t.setBtnico("fun_08");
								t.setLabel("娱乐");
							}
							if (j == 5) {
								t.setBtnico("fun_01");
								t.setLabel("自定义");
							}
						}

						if (xwhApplication.ED_is_WS(equipment)) {
							if (j == 0) {
								t.setBtnico("fun_12");
								t.setLabel("晨起");
							}
							if (j == 1) {
								t.setBtnico("fun_05");
								t.setLabel("客厅");
							}
							if (j == 2) {
								t.setBtnico("fun_04");
								t.setLabel("就寝");
							}
							if (j == 3) {
								t.setBtnico("fun_10");
								t.setLabel("走廊");
							}
							if (j == 4) {
								t.setBtnico("fun_07");
								t.setLabel("起夜");
							}
							if (j == 5) {
								t.setBtnico("fun_01");
								t.setLabel("自定义");
							}
						}
						if (xwhApplication.ED_is_MT(equipment)) {
							if (j == 0) {
								t.setBtnico("fun_02");
								t.setLabel("回家");
							}
							if (j == 1) {
								t.setBtnico("fun_06");
								t.setLabel("离家");
							}
						}

						// Unlike switch keys, saved names and icons are applied after the type
						// presets, so a saved value always wins here.
						if (btnname[switch_index] != null) {
							t.setLabel(btnname[switch_index]);
						}

						if (btnico[switch_index] != null) {
							t.setBtnico(btnico[switch_index]);
						}

						setPos(t, switch_index);

						// Virtual keys carry an on and off pair too, but as Btn the click handler
						// always sends the first one.
						t.setCommand(String.format(Locale.CHINA, "%02d", switch_index + 1) + "01," + String.format(Locale.CHINA, "%02d", switch_index + 1) + "00");

						my_template.getTemplateComponentList().add(t);
					}
				}
			}
		}
	}


	/**
	 * Reads names and icons for all sixteen slots; a key missing from the config leaves that
	 * slot's earlier value in place rather than clearing it.
	 */
	private void setIconAndName() {
		for (int i = 0; i < btnname.length; i++) {
			EquipmentConfigJson name = EquipmentConfigJson.getConfig(equipmentDetails.getConfigJson(), "btnname_" + (i + 1));
			if (name != null) {
				btnname[i] = name.getValue();
			}
			EquipmentConfigJson ico = EquipmentConfigJson.getConfig(equipmentDetails.getConfigJson(), "btnico_" + (i + 1));
			if (ico != null) {
				btnico[i] = ico.getValue();
			}
		}
	}

	/**
	 * Places a key as fractions of the square panel side: w_h is the key size, hang the number of
	 * columns and zong the number of rows. The gaps between keys and the edges are equal. For 2
	 * switches and 2 virtual keys, hang is 2, zong is 2 and each margin is (1 - 0.5) / 3 ≈ 0.167.
	 * Slot 1 then sits at x ≈ 0.583, y ≈ 0.167, so switches fill the left column and virtual keys
	 * the right one.
	 */
	private void setPos(TemplateComponent t, int switch_index) {
		t.setIndex(switch_index);

		int hang = 2;//格子横的个数
		int zong = 4;//格子竖的个数
		double w_h = 0.25;//按键CK的比例


		// A lone key is drawn larger (0.35) and centred, since both margins become (1 - 0.35) / 2
		// = 0.325.
		if ((SwitchCount == 1 && VirtualCount == 0) || (SwitchCount == 0 && VirtualCount == 1)) {// 一行

			w_h = 0.35;
			hang = 1;
			zong = 1;


		} else if (VirtualCount == 0) {

			// Up to three keys stand in one column; more use two columns with count / 2 rows,
			// rounded down by integer division.
			if (SwitchCount <= 3) {
				hang = 1;
				zong = SwitchCount;
			} else {
				hang = 2;
				zong = SwitchCount / 2;
			}

		} else if (SwitchCount == 0) {

			if (VirtualCount <= 3) {
				hang = 1;
				zong = VirtualCount;
			} else {
				hang = 2;
				zong = VirtualCount / 2;
			}
		} else {
			// Mixed panels keep two columns, one per key kind, with as many rows as the larger
			// count.
			zong = Math.max(SwitchCount , VirtualCount);
		}

		double x_margin = (1 - hang * w_h) / (hang + 1);
		double y_margin = (1 - zong * w_h) / (zong + 1);
		double layout_x  = x_margin + (w_h + x_margin) * (switch_index % hang);
		double layout_y  = y_margin + (w_h + y_margin) * (switch_index / hang);

		// For the one device whose ssid is compared here, slots 1 and 3 drop one row, since (index
		// + 2) / 2 is one more than index / 2.
		if (equipment.getSsid().equals("KYWLC3A0A1451") && (switch_index == 1 || switch_index == 3)) {
			layout_y = y_margin + (w_h + y_margin) * ((switch_index + 2) / hang);
		}

		// CL keys are filled column by column, so each open/stop/close group stacks vertically.
		// With 6 keys, zong is 3 and slot 4 lands in column 1, row 1.
		if (xwhApplication.ED_isCL(equipment)) {
			layout_x = x_margin + (w_h + x_margin) * (switch_index / zong);
			layout_y = y_margin + (w_h + y_margin) * (switch_index % zong);
		}

		t.setWidthScale(w_h);
		t.setHeightScale(w_h);

		t.setLayoutX(layout_x);
		t.setLayoutY(layout_y);
	}

	/**
	 * Turns the fractional layout into pixels and wires the key's listeners. The square side is
	 * the smaller panel dimension, centred along the longer one. For a 1080 by 1500 panel, yy is
	 * 210 and the side is 1080, so a key at 0.167 and 0.167 sits at about 180, 390 with a size of
	 * 270.
	 */
	private void setImage(TemplateComponent t, Button b, String ico, TextView tv, TextView timerInfo) {
		if (ico != null && !ico.equals("") && !ico.equals("null")) {
			// The initial background is the off image, the icon name plus "_0"; when no such
			// drawable exists the identifier is 0 and the default background stays.
			int ii = getResources().getIdentifier(t.getBtnico() + "_0", "drawable", getPackageName());
			if (ii != 0) {
				b.setBackgroundResource(ii);
			}
		}

		int pw = panel.getWidth();
		int ph = panel.getHeight();

		int xx = 0;
		int yy = 0;

		if (ph > pw) {
			yy = (ph - pw) / 2;
			ph = pw;
		} else {
			xx = (pw - ph) / 2;
		}

        b.setX((float)(xx + t.getLayoutX() * ph));
        b.setY((float)(yy + t.getLayoutY() * ph));


		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams((int)(t.getWidthScale() * ph), (int)(t.getHeightScale() * ph));
		b.setLayoutParams(params);

		if (timerInfo != null) {
			// The badge is inset 12 pixels on each side, centred vertically on the key, 32 pixels
			// tall, and hidden until a timer reply shows it.
			timerInfo.setX((float)(xx + t.getLayoutX() * ph) + 12);
			timerInfo.setY((float)(yy + t.getLayoutY() * ph) + (float)(t.getHeightScale() * ph / 2) - 12);
			android.widget.RelativeLayout.LayoutParams params1 = new android.widget.RelativeLayout.LayoutParams((int)(t.getWidthScale() * ph) - 24, 32);
			timerInfo.setLayoutParams(params1);
			timerInfo.setTag(t.getIndex());
			timerInfo.setVisibility(INVISIBLE);
		}

        tv.setX((float)(xx + t.getLayoutX() * ph));
        tv.setY((float)(yy + t.getLayoutY() * ph + (t.getHeightScale() * ph)));

		// The label sits just below the key, as wide as the key and as tall as the network info
		// text.
		params = new android.widget.RelativeLayout.LayoutParams((int)(t.getWidthScale() * ph), tvNetinfo.getHeight());
		tv.setLayoutParams(params);

		tv.setVisibility(xwhApplication.getInstant().getConfig().isShowName ? VISIBLE : INVISIBLE);

		b.setTag(t.getIndex());

		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowProgressDialog();
				setButton(false);

				int index = (int) v.getTag();
				// The slot's current state is the two characters at index * 2 of the state string,
				// "00" for off and "01" for on.
				String st = equipmentDetails.getOnOffStr().substring(index * 2, index * 2 + 2);
				TemplateComponent tc = component(index);
				String command = tc.getCommand();

				// A switch key sends the command opposite to its state: off sends the first (on)
				// command and on sends the second. Slot 0 while off therefore sends "101" +
				// "0101". Any other state sends the whole pair unchanged.
				if (tc.getCType() == C_Type.Button) {
					if (st.equals("00")) {
						String[] commands = command.split(",");
						command = commands[0];
					}
					if (st.equals("01")) {
						String[] commands = command.split(",");
						command = commands[1];
					}
				}
				if (tc.getCType() == C_Type.Btn) {
					String[] commands = command.split(",");
					command = commands[0];
				}

				if (equipmentDetails != null) {
					xwhApi_new.sendML_new(equipmentDetails, "101" + command, new xwhApi_new.myBackStr() {
						@Override
						public void doBack(boolean bo, String ret) {
							if (bo) {
								doRet(ret);
							} else {
								// A failed send raises the communication-failure message; in both
								// cases the dialog closes and every key is enabled or disabled by
								// the result.
								handle.sendEmptyMessage(1);
							}

							HideProgressDialog();
							setButton(bo);
						}
					});
				}

				// A one-second full turn of the key, started as soon as the command has been sent.
				RotateAnimation mRotateAnimation = new RotateAnimation(0, 360, RotateAnimation.ABSOLUTE, v.getX() + v.getWidth() / 2, RotateAnimation.ABSOLUTE, v.getY() + v.getHeight() / 2);
				mRotateAnimation.setDuration(1000);
				v.startAnimation(mRotateAnimation);

			}
		});
		b.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				int index = (int) v.getTag();
				String st = equipmentDetails.getOnOffStr().substring(index * 2, index * 2 + 2);
				TemplateComponent tc = component(index);

				// Long press on a switch key opens the delay dialog, but only on firmware 1602 or
				// later; switch keys on older firmware ignore the long press.
				if (tc.getCType() == C_Type.Button && equipmentDetails.getFirmwareVersion() >= 1602) {
					Dialog_Delay_Time d = new Dialog_Delay_Time(KyPanel.this);
					d.setDialogResult(60, st.equals("01"));
					int delay_time = d.showDialog();
					// A result below -1 means nothing was chosen; -1 means cancel the timer.
					if (delay_time < -1) { // 未选择，不执行
						return true;
					}

					ShowProgressDialog();
					// The channel is the slot number, counted from 1.
					String substring = String.valueOf(tc.getIndex() + 1);
					String dd = "";
					if (delay_time == -1) { // 取消定时
						dd = substring + "&" + "2";
					} else {
						// The request is "channel&action&value". Action 2 cancels, 0 schedules off
						// for a key that is on, and 1 schedules on for a key that is off. For slot
						// 0 while on and a value of 300, the request is "1&0&300", sent after the
						// prefix "191".
						dd = st.equals("01") ? substring + "&" + "0" : substring + "&" + "1";
					}
					dd = dd + "&" + String.valueOf(delay_time);

					if (equipmentDetails != null) {
						xwhApi_new.sendML_new(equipmentDetails, "191" + dd, new xwhApi_new.myBackStr() {
							@Override
							public void doBack(boolean bo, String ret) {
								if (bo) {
									application.speak("操作成功！");
									doRet(ret);
								} else {
									handle.sendEmptyMessage(1);
								}

								HideProgressDialog();
							}
						});
					}

                    return true;
                }

				// Long press on a single-command key lets the user pick another icon, which is
				// stored in both btnico and the component, then saved.
				if (tc.getCType() == C_Type.Btn) {
                    Dialog_ico_select d = new Dialog_ico_select(KyPanel.this);
                    d.setDialogResult(btnico[index], Fun_ico.ico_fun);
                    String ico = d.showDialog();
                    if (ico != null && !ico.equals("")) {
                        btnico[index] = ico;
                        tc.setBtnico(ico);
                        postConfig();
                    }
                }

				return true;
			}
		});
		b.setClickable(false);

		tv.setTag(t.getIndex());
		tv.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Long press on a label renames the component of the tagged slot and saves the
				// whole config.
				xwhShowAlert.showInput(KyPanel.this, "请输入标签名", t.getLabel(), new xwhCallback() {

					@Override
					public void inputString(String string) {

						int index = (int) v.getTag();
						TemplateComponent tc = component(index);
						tc.setLabel(string);

						postConfig();
					}
				});

				return true;
			}
		});

	}

	/**
	 * The component of a key slot (slots and list positions differ when a panel has both
	 * switch and virtual keys).
	 */
	private TemplateComponent component(int index) {
		for (TemplateComponent tc : my_template.getTemplateComponentList()) {
			if (tc.getIndex() == index) return tc;
		}
		return null;
	}

	/**
	 * Posts the full key configuration: two entries per component, each keyed by slot plus one,
	 * set locally first and sent Base64-encoded. The result arrives as handler message 11.
	 */
	private void postConfig() {
		List<EquipmentConfigJson> ecjs = new ArrayList<>();
		// Saves the name and icon of every slot under keys numbered index + 1, the same keys
		// setIconAndName reads.
		for (TemplateComponent tc : my_template.getTemplateComponentList()) {
			EquipmentConfigJson ecj = new EquipmentConfigJson("按键名称", "btnname_" + String.valueOf(tc.getIndex() + 1), "1", tc.getLabel(), "input", "");
			ecjs.add(ecj);
			ecj = new EquipmentConfigJson("按键图标", "btnico_" + String.valueOf(tc.getIndex() + 1), "1", tc.getBtnico(), "input", "");
			ecjs.add(ecj);

		}
		equipmentDetails.setConfigJson(EquipmentConfigJson.toJsonArray(ecjs));
		String ms = xwhBase64.encode(EquipmentConfigJson.toJsonArray(ecjs).getBytes());
		Map<String, Object> params = new HashMap<>();
		params.put("id", equipmentDetails.getId());
		params.put("config", ms);
		xwhApi.PostJson("http://www.devicecloud.example/app/ed/updateDeviceConfigJson.do", params, null, 11, handle);
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		// Message codes: 0 polls status, 1 shows a communication failure, 2 shows the device
		// offline, 3 redraws key states, 4 shows one timer reply, 5 enables or disables one button
		// from arg1, and 11 is the config post result.
		switch (msg.what) {
			case 0:
				getStatus();
				break;
			case 1:
				tvNetinfo.setText("通讯失败！");
				imgNet.setImageResource(R.drawable.ky_net_off);
				// The alert appears only while a progress dialog is open, so failures from
				// background polling update just the status line and icon.
				if (MyDialog != null) {
					HideProgressDialog();

					builder = new AlertDialog.Builder(this);
					builder.setTitle("提示：");
					builder.setMessage("通讯失败！");
					builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog = builder.create();
					dialog.show();
				}

				break;
			case 2:
				tvNetinfo.setText("设备不在线！");
				imgNet.setImageResource(R.drawable.ky_net_off);
				if (MyDialog != null) {
					HideProgressDialog();

					builder = new AlertDialog.Builder(this);
					builder.setTitle("提示：");
					builder.setMessage("设备不在线！");
					builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog = builder.create();
					dialog.show();
				}

				break;
			case 3:
				updateView();
				break;
			case 4:
				updateView_YS((String) msg.obj);
				break;
			case 5:
				Button b = (Button) msg.obj;
				if (b != null) b.setEnabled(msg.arg1 == 1);
				break;
			case 11:
				if (msg.arg1 == 1) {
					application.saveMemberEquipmentDetailsList();
					// After a successful save the stored list is written and the keys are rebuilt,
					// keeping the edited template.
					initView();
				}
				break;
		}
	}

	private void updateView() {
		tvNetinfo.setText("设备命令正常");
		// Link state 1 shows the local network icon, 2 the cloud icon, and anything else offline.
		switch (equipmentDetails.isLinked()) {
			case 1:
				imgNet.setImageResource(R.drawable.ky_net_on);
				break;
			case 2:
				imgNet.setImageResource(R.drawable.cloud);
				break;
			default:
				imgNet.setImageResource(R.drawable.ky_net_off);
				break;
		}

		for (Button b : bs) {
			int index = (int) b.getTag();
			String ico = "0";
			String st = "00";
			// Stops at the first button whose slot lies beyond the state string, leaving that
			// button and any later ones as they were.
			if (equipmentDetails.getOnOffStr().length() >= index * 2 + 2) {
				st = equipmentDetails.getOnOffStr().substring(index * 2, index * 2 + 2);
			} else {
				break;
			}


			// Only "00" and "01" pick the _0 or _1 image; any other value leaves the suffix "0",
			// and a missing drawable keeps the current background.
			if (st.equals("00")) {
				ico = "_0";
			}
			if (st.equals("01")) {
				ico =  "_1";
			}

			int i = getResources().getIdentifier(component(index).getBtnico()+ ico, "drawable", getPackageName());
			if (i != 0) {
				b.setBackgroundResource(i);
			}

		}

		// -1 means no reading has arrived yet, so the sensor text keeps its layout default until
		// then.
		if (temperature != -1) {
			tv1.setText(String.format("温度:%s℃", String.valueOf(temperature)));
		}
		if (illumination != -1) {
			tv3.setText(String.format("光照:%s", String.valueOf(illumination)));
		}
	}

	/**
	 * Shows one timer reply in the form "190channel&switch&seconds". For "1901&1&3725", slot 0
	 * shows 01:02:05 followed by "后开"; a seconds value of "0" hides the badge.
	 */
	private void updateView_YS(String ret) {
		String[] string = ret.substring(3).split("&");
		//[通道,开关,秒数]

		if (my_template != null) {
			for (int i = 0 ; i < my_template.getTemplateComponentList().size(); i++) {
				TemplateComponent tc = my_template.getTemplateComponentList().get(i);
				if (String.valueOf(tc.getIndex() + 1).equals(string[0])) {
					int childCount = panel.getChildCount();
					TextView tv = null;
					for (int j=0; j < childCount; j++) {
						View view = panel.getChildAt(j);
						if (view instanceof TextView) {
							if ((int) view.getTag() == tc.getIndex()) {
								tv = (TextView) view;
							}
						}
					}
					if (string[2].equals("0")) {
						//没有定时
						if (tv != null) {
							tv.setVisibility(INVISIBLE);
						}
					} else {
						int c = Integer.valueOf(string[2]);
						String c1 = String.format("%s:%s:%s", String.format(Locale.CHINA, "%02d", c / 3600), String.format(Locale.CHINA, "%02d",(c % 3600) / 60), String.format(Locale.CHINA, "%02d",c % 60));
						String tt = c1 + "后" + (string[1].equals("1") ? "开" : "关");
						if (tv != null) {
							tv.setVisibility(VISIBLE);
							tv.setText(tt);
						}
					}
				}
			}
		}

	}

	/**
	 * Routes each change through handler message 5, so the enabled state is applied in onMsg
	 * rather than here.
	 */
	private void setButton(boolean enabled) {
		for (Button b : bs) {
			handle.sendMessage(handle.obtainMessage(5, enabled ? 1 : 0, 0, b));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == btnFun) {
			// Marks the panel paused so polling stops sending while the device screen is open.
			pause = true;
			Intent i = new Intent(this, KyDevice.class);
			i.putExtra("id", id);
			startActivity(i);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the gateway and the current Wi-Fi connection info each time the panel comes
		// back.
		xwhApplication.getPgateway();

		xwhApplication.wifiInfo = new xwhWifiManage(KyPanel.this).wifiManager.getConnectionInfo();

		pause = false;

	}

	@Override
	protected void onStop() {
		super.onStop();
		HideProgressDialog();
		pause = true;
		// Clearing the handler ends the five-second poll loop, and the activity then finishes, so
		// leaving it always closes the panel.
		handle.removeCallbacksAndMessages(null);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Result code 1 tells the caller the panel was closed with Back.
			setResult(1);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	AlertDialog dialog;
	AlertDialog.Builder builder;

	/**
	 * Dispatches a reply by its three-character prefix; several prefixes never match together, and
	 * every non-empty reply ends with a redraw (message 3). Any open alert is dismissed first.
	 */
	private void doRet(String ret) {
		if (TextUtils.isEmpty(ret)) {
			return;
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		if (ret.startsWith("100")) {
			equipmentDetails.setOnOffStr(ret.substring(3));
		}

		// A single-key reply holds a two-digit key number and two state characters, which are
		// spliced into the state string. For "1010301" with "000000", key 3 gives "000001".
		if (ret.startsWith("101")) {

			int ident = Integer.valueOf(ret.substring(3, 5));
			String ms0 = ret.substring(5, 7);
			String ms = equipmentDetails.getOnOffStr();

			ms = ms.substring(0, (ident - 1) * 2) + ms0 + ms.substring(ident * 2, ms.length());

			TemplateComponent tc = component(ident - 1);

			if (tc.getCType() == C_Type.Btn) {
				if (xwhApplication.ED_isCL(equipment)) {
					// For CL, the other single-command keys in the same group of three are reset
					// to "00", so only the pressed role stays active. Key 5 (slot 4) clears slots
					// 3 and 5, and 5 % 3 = 2 announces stop.
					int i = (ident - 1) / 3 * 3;
					for (int j = i; j < i + 3; j++) {
						TemplateComponent t = component(j);
						if (t == null || t.getCType() != C_Type.Btn) {
							continue;
						}
						if (j != (ident - 1)) {
							ms = ms.substring(0, j * 2) + "00" + ms.substring((j + 1) * 2, ms.length());
						} else {

							if (ident % 3 == 1) {
								application.speak("打开成功！");
							}
							if (ident % 3 == 2) {
								application.speak("停止成功！");
							}
							if (ident % 3 == 0) {
								application.speak("关闭成功！");
							}

						}
					}
				} else {
					// For other devices every other single-command key is reset, so one scene key
					// is marked at a time.
					for (int i = 0; i < my_template.getTemplateComponentList().size(); i++) {
						TemplateComponent t = my_template.getTemplateComponentList().get(i);
						if (t.getCType() != C_Type.Btn) {
							continue;
						}
						if (t.getIndex() != (ident - 1)) {
							ms = ms.substring(0, t.getIndex() * 2) + "00" + ms.substring((t.getIndex() + 1) * 2, ms.length());
						} else {

							application.speak("设置成功！");

						}
					}
				}
			} else {
				application.speak((ms0.equals("01") ? "打开" : "关闭") + "成功！");
			}


			application.doActionBack();

			equipmentDetails.setOnOffStr(ms);
			application.doActionBack();
		}

		// Timer replies are shown through message 4; a reply to setting a timer triggers a fresh
		// query of all timers instead.
		if (ret.startsWith("190")) {
			handle.sendMessage(handle.obtainMessage(4, ret));
		}

		if (ret.startsWith("191")) {
			getYS();
		}
		if (ret.startsWith("130")) {
			temperature = Double.valueOf(ret.substring(3));
		}
		if (ret.startsWith("200")) {
			illumination = Integer.valueOf(ret.substring(3));
		}

		handle.sendEmptyMessage(3);
	}

	/**
	 * Heartbeat used when the device is not linked. The variant depends on whether the gateway
	 * record exists and is linked with state 1. Success resumes polling with getStatus; failure
	 * shows offline and retries through message 0 after five seconds.
	 */
	private void getHB() {

		if (xwhApplication.ed_p == null || xwhApplication.ed_p.isLinked() != 1) {
			xwhApi_new.getHB_Y(equipmentDetails, new xwhApi_new.myBackStr() {
				@Override
				public void doBack(boolean bo, String ret) {

					setButton(bo);
					if (bo) {
						getStatus();
					} else {
						handle.sendEmptyMessage(2);
						handle.sendEmptyMessageDelayed(0, 5000);
					}
				}
			});
		} else {
			xwhApi_new.getHB(equipmentDetails, new xwhApi_new.myBackStr() {
				@Override
				public void doBack(boolean bo, String ret) {
					setButton(bo);
					if (bo) {
						getStatus();
					} else {
						handle.sendEmptyMessage(2);
						handle.sendEmptyMessageDelayed(0, 5000);
					}
				}
			});
		}

	}

	/**
	 * One poll round: when linked and not paused, it asks for the full state ("100"), and on
	 * success also queries timers, temperature and brightness, then hides the dialog. The next
	 * round is always scheduled for linked devices, paused or not; unlinked ones go through the
	 * heartbeat.
	 */
	private void getStatus() {
		if (equipmentDetails.isLinked() > 0) {
			if (!pause) {
				xwhApi_new.sendML_new(equipmentDetails, "100", new xwhApi_new.myBackStr() {
					@Override
					public void doBack(boolean bo, String ret) {
						setButton(bo);
						if (bo) {
							doRet(ret);
							getYS();
							getWD();
							getGZ();
							HideProgressDialog();
						} else {
							handle.sendEmptyMessage(1);
						}
					}
				});
			}
			handle.sendEmptyMessageDelayed(0, 5000);
		} else {
			getHB();
		}

	}

	/**
	 * Sends one "190" query per switch key on firmware 1602 or later, channel being slot plus one,
	 * so slot 2 sends "1903".
	 */
	private void getYS() {
		if (equipmentDetails.getFirmwareVersion() >= 1602 && my_template != null) {
			for (int i = 0; i < my_template.getTemplateComponentList().size(); i++) {
				if (my_template.getTemplateComponentList().get(i).getCType().equals(C_Type.Button)) {
					xwhApi_new.sendML_new(equipmentDetails, "190" + String.valueOf(my_template.getTemplateComponentList().get(i).getIndex() + 1), new xwhApi_new.myBackStr() {
						@Override
						public void doBack(boolean bo, String ret) {
							if (bo) {
								doRet(ret);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Temperature ("130") is queried only when the properties report a sensor, and brightness
	 * ("200") below likewise.
	 */
	private void getWD() {
		if (equipmentDetails.getEquipment().getProp() != null && equipmentDetails.getEquipment().getProp().isTemp()) {
			xwhApi_new.sendML_new(equipmentDetails, "130", new xwhApi_new.myBackStr() {
				@Override
				public void doBack(boolean bo, String ret) {
					if (bo) {
						doRet(ret);
					}
				}
			});
		}
	}

	private void getGZ() {
		if (equipmentDetails.getEquipment().getProp() != null && equipmentDetails.getEquipment().getProp().isBrightness()) {
			xwhApi_new.sendML_new(equipmentDetails, "200", new xwhApi_new.myBackStr() {
				@Override
				public void doBack(boolean bo, String ret) {
					if (bo) {
						doRet(ret);
					}
				}
			});
		}
	}

	/**
	 * Both readings use -1 as "not yet received"; doRet overwrites them from "130" and "200"
	 * replies.
	 */
	private double temperature = -1;
	private int illumination = -1;

}
