/*
 * Adds a camera or a doorbell. After checking that a UID was typed, it builds a config list of
 * UID, user name and password, queues it with a display name through application.saveEdToLocal,
 * and closes the screen.
 */
package vstc2.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.ui.xwhActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加摄像机或门铃(extra type为IPCAM或IPBELL): UID、用户名、密码和名称放入待上传队列
 */
public class VstcAddActivity extends xwhActivity implements View.OnClickListener {
	private @BindView(id = R.id.tvTitle) TextView tvTitle;
	private @BindView(id = R.id.editDID) EditText editDID;
	private @BindView(id = R.id.editUser) EditText editUser;
	private @BindView(id = R.id.editPwd) EditText editPwd;
	private @BindView(id = R.id.editName) EditText editName;
	private @BindView(click = true, id = R.id.btnAdd) Button btnAdd;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_vstc);
		AnnotateUtil.initBindView(this);
		type = getIntent().getStringExtra("type");
		// With no extra the type is IPCAM. Any extra other than IPBELL gets the camera title, but
		// it is queued exactly as given.
		if (type == null) type = "IPCAM";
		tvTitle.setText(type.equals("IPBELL") ? "添加门铃" : "添加摄像机");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Clicks on other views reach only the base handler.
		if (v != btnAdd) return;
		String uid = editDID.getText().toString().trim();
		// Only the UID is required; the user name and password may be empty and are queued
		// untrimmed.
		if (TextUtils.isEmpty(uid)) {
			editDID.setError("请输入UID");
			return;
		}
		List<EquipmentConfigJson> config = new ArrayList<EquipmentConfigJson>();
		config.add(new EquipmentConfigJson("UID", "sn", "1", uid, "input", ""));
		config.add(new EquipmentConfigJson("用户名", "loginname", "1", editUser.getText().toString(), "input", ""));
		config.add(new EquipmentConfigJson("密码", "loginpwd", "1", editPwd.getText().toString(), "input", ""));
		String name = editName.getText().toString().trim();
		// An empty name falls back to the title without its first two characters, so "添加门铃" gives
		// "门铃".
		application.saveEdToLocal(2, TextUtils.isEmpty(name) ? tvTitle.getText().toString().substring(2) : name, uid, type, "", "", EquipmentConfigJson.toJsonArray(config));
		finish();
	}
}
