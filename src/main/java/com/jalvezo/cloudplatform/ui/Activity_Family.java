/*
 * Lets the user pick a community, building, unit and family through four chained spinners, then
 * shows that family's verification code, password and a QR code of the two. The lists come from
 * objects cached in the application when the screen is created. Clicking btnFun reloads them from
 * a MySQL database on a worker thread. getDB stores the new lists and posts message 1, and onMsg
 * swaps them in and rebuilds the first spinner. Each selection listener filters familyList by the
 * codes chosen above it, records its own code and fills the next spinner. A long press on the QR
 * image saves the lll layout as a PNG.
 */
package com.jalvezo.cloudplatform.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.karics.library.zxing.android.BeepManager;
import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Talk_Community;
import com.jalvezo.cloudplatform.bean.Talk_Community_List;
import com.jalvezo.cloudplatform.bean.Talk_Family;
import com.jalvezo.cloudplatform.bean.Talk_Family_list;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 家庭管理页面
 */
public class Activity_Family extends xwhActivity implements View.OnLongClickListener
{

	/**
	 * Clicking this button starts a database reload through getDB on a worker thread.
	 */
	@BindView(click = true, id = R.id.btnFun)
	private ImageButton btnFun;
	@BindView(id = R.id.spinner1)
	private Spinner sp1;
	@BindView(id = R.id.spinner2)
	private Spinner sp2;
	@BindView(id = R.id.spinner3)
	private Spinner sp3;
	@BindView(id = R.id.spinner4)
	private Spinner sp4;
	@BindView(id = R.id.tv1)
	private TextView tv1;
	@BindView(id = R.id.tv2)
	private TextView tv2;
	@BindView(id = R.id.tv3)
	private TextView tv3;
	/**
	 * A long press on the QR image saves a snapshot of the lll layout.
	 */
	@BindView(id = R.id.img, longclick = true)
	private ImageView img;
	@BindView(id = R.id.lll)
	private LinearLayout lll;
	@BindView(id = R.id.fff)
	private LinearLayout fff;

	/**
	 * These hold the code chosen at each level. Each listener filters by the codes above it, so
	 * they are filled in order: community, building, unit, family.
	 */
	private long code_community;
	private long code_building;
	private long code_unit;
	private long code_family;
	/**
	 * Each name list backs one spinner's adapter. Each code list runs parallel to its name list:
	 * buildingNames.get(i) belongs to buildingCodes.get(i). Listeners look up a code by spinner
	 * position, so the two lists must always grow and clear together.
	 */
	private List<String> communityNames = new ArrayList<String>();
	private List<String> buildingNames = new ArrayList<String>();
	private List<Long> buildingCodes = new ArrayList<Long>();
	private List<String> unitNames = new ArrayList<String>();
	private List<Long> unitCodes = new ArrayList<Long>();
	private List<String> familyNames = new ArrayList<String>();
	private List<Long> familyCodes = new ArrayList<Long>();
	private Talk_Community_List communityList;
	private Talk_Family_list familyList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family);
		AnnotateUtil.initBindView(this);

		// These may be null when nothing has been cached yet. onResume builds the view only when
		// familyList is present.
		communityList = (Talk_Community_List) application.readObject("allCommunity");
		familyList = (Talk_Family_list) application.readObject("allFamily");

		sp1.setOnItemSelectedListener(new s_community());
		sp2.setOnItemSelectedListener(new s_building());
		sp3.setOnItemSelectedListener(new s_unit());
		sp4.setOnItemSelectedListener(new s_room());
		// Created here and released in onPause. savePic uses it to signal a finished save.
		beepManager = new BeepManager(this);
	}

	private BeepManager beepManager;
	@Override
	protected void onResume()
	{
		beepManager.updatePrefs();
		super.onResume();
		if (familyList != null)
			initView();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		beepManager.close();
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if (v == btnFun)
		{
			// JDBC and network work must stay off the UI thread. Results come back through handle
			// as message 1.
			new Thread(new Runnable()
			{//启动线程
				@Override
				public void run()
				{
					getDB();
				}
			}).start();
		}
	}

	/**
	 * Reads into new lists and hands them to the UI thread (message 1), which alone reads and
	 * replaces the screen's lists.
	 */
	private void getDB()
	{

		Connection con = null;
		try
		{
			Class.forName("org.gjt.mm.mysql.Driver");
			// The host comes from the application config. Port 3306 and the database name are
			// fixed in the URL.
			String url = "jdbc:mysql://" + application.getConfig().cloud_IP + ":3306/shopxx?useUnicode=true&characterEncoding=UTF-8";

			con = DriverManager
					.getConnection(url, application.getConfig().dbUser, application.getConfig().dbPassword);
			if (!con.isClosed())
			{
				Statement statement = con.createStatement();

				ResultSet rs = statement
						.executeQuery("select * from control_community");

				Talk_Community_List communityList = new Talk_Community_List();
				while (rs.next())
				{
					Talk_Community community = new Talk_Community();
					community.setId(rs.getLong("id"));
					community.setCityCode(rs.getString("city_code"));
					community.setCityName(rs.getString("city_name"));
					community.setCommunityCode(rs.getString("community_code"));
					community.setCommunityName(rs.getString("community_name"));
					community.setCountryCode(rs.getString("country_code"));
					community.setCountryName(rs.getString("country_name"));
					community.setVoiceServerIp(rs.getString("voice_server_ip"));
					community.setVoiceServerPort(rs.getInt("voice_server_port"));
					communityList.getList().add(community);
				}
				// Saved under the same key that onCreate reads, so the next start begins with
				// these lists.
				application.saveObject(communityList, "allCommunity");

				rs = statement.executeQuery("select * from control_community_family");

				Talk_Family_list familyList = new Talk_Family_list();
				while (rs.next())
				{
					Talk_Family family = new Talk_Family();
					family.setId(rs.getLong("id"));
					family.setBuildingCode(rs.getLong("building_code"));
					family.setBuildingName(rs.getString("building_name"));
					family.setUnitCode(rs.getLong("unit_code"));
					family.setUnitName(rs.getString("unit_name"));
					family.setFamilyCode(rs.getLong("family_code"));
					family.setFamilyName(rs.getString("family_name"));
					family.setVerificationCode(rs.getString("verification_code"));
					family.setVerificationPassWord(rs.getString("verification_pass_word"));
					// The family's community is resolved by id against the communities just read,
					// which is why communities are read first. It is null when no community has
					// that id.
					family.setCommunity(findCommunity(communityList, rs.getLong("community")));
					familyList.getList().add(family);
				}
				application.saveObject(familyList, "allFamily");

				// The order matters: onMsg reads index 0 as the community list and index 1 as the
				// family list.
				handle.obtainMessage(1, new Object[]{communityList, familyList}).sendToTarget();
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// closing the connection also closes its statement and result sets
			try
			{
				if (con != null)
					con.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMsg(Message msg)
	{
		super.onMsg(msg);
		if (msg.what == 1)
		{
			communityList = (Talk_Community_List) ((Object[]) msg.obj)[0];
			familyList = (Talk_Family_list) ((Object[]) msg.obj)[1];
			initView();
		}
	}

	/**
	 * Scans the list in order and returns the first community with the given id, or null when none
	 * matches.
	 */
	private Talk_Community findCommunity(Talk_Community_List communityList, Long id)
	{
		for (Talk_Community community : communityList.getList())
		{
			if (community.getId() == id)
			{
				return community;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the community names in communityList order. This keeps spinner position i equal to
	 * communityList index i, which s_community relies on.
	 */
	private void initView()
	{
		communityNames.clear();

		for (Talk_Community community : communityList.getList())
		{
			communityNames.add(community.getCommunityName());
			System.out.println(community.getCommunityName());
		}

		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item,
				communityNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp1.setAdapter(adapter);
	}

	/**
	 * Collects the distinct buildings of the chosen community in first-seen order. For example,
	 * families with building codes 3, 3, 5 give two entries, for buildings 3 and 5.
	 */
	private class s_community implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			familyNames.clear();
			unitNames.clear();
			buildingNames.clear();
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id)
		{
			buildingNames.clear();
			buildingCodes.clear();
			// Position indexes communityList directly, because initView built the names in the
			// same order.
			Talk_Community community = communityList.getList().get(position);
			code_community = community.getId();

			for (Talk_Family family : familyList.getList())
			{
				if (family.getCommunity().getId() == code_community)
				{
					// Buildings are deduplicated by code, not by name, so two buildings that share
					// a name still appear twice.
					if (!buildingCodes.contains(family.getBuildingCode()))
					{
						buildingNames.add(family.getBuildingName());
						buildingCodes.add(family.getBuildingCode());
					}
				}
			}

			ArrayAdapter adapter = new ArrayAdapter(Activity_Family.this,
					android.R.layout.simple_spinner_item,
					buildingNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp2.setAdapter(adapter);
		}
	}

	private class s_building implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			unitNames.clear();
			familyNames.clear();
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id)
		{
			unitNames.clear();
			unitCodes.clear();
			// Position is valid for buildingCodes because it grew in step with the names that the
			// spinner shows.
			code_building = buildingCodes.get(position);


			for (Talk_Family family : familyList.getList())
			{
				// The community must still match, because building codes are compared only within
				// the selected community.
				if (family.getCommunity().getId() == code_community &&
						family.getBuildingCode().equals(code_building))
				{
					if (!unitCodes.contains(family.getUnitCode()))
					{
						unitNames.add(family.getUnitName());
						unitCodes.add(family.getUnitCode());
					}
				}
			}

			ArrayAdapter adapter = new ArrayAdapter(Activity_Family.this,
					android.R.layout.simple_spinner_item,
					unitNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp3.setAdapter(adapter);
		}
	}

	private class s_unit implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			familyNames.clear();
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id)
		{
			familyNames.clear();
			familyCodes.clear();
			code_unit = unitCodes.get(position);

			for (Talk_Family family : familyList.getList())
			{
				// All three upstream codes must match, so the same unit code in another building
				// or community is excluded.
				if (family.getCommunity().getId() == code_community &&
						family.getBuildingCode().equals(code_building) &&
						family.getUnitCode().equals(code_unit))
				{
					if (!familyCodes.contains(family.getFamilyCode()))
					{
						familyNames.add(family.getFamilyName());
						familyCodes.add(family.getFamilyCode());
					}
				}
			}

			ArrayAdapter adapter = new ArrayAdapter(Activity_Family.this,
					android.R.layout.simple_spinner_item,
					familyNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp4.setAdapter(adapter);
		}
	}

	/**
	 * Finds the first family that matches all four selected codes and shows its details and QR
	 * code.
	 */
	private class s_room implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			tv1.setText("");
			tv2.setText("");
			tv3.setText("");
			img.setImageBitmap(null);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id)
		{
			// familyCodes runs parallel to the family names that the spinner shows.
			code_family = familyCodes.get(position);
			Talk_Family found = null;

			for (Talk_Family family : familyList.getList())
			{
				if (family.getCommunity().getId() == code_community &&
						family.getBuildingCode().equals(code_building) &&
						family.getUnitCode().equals(code_unit)&&
						family.getFamilyCode().equals(code_family))
				{
					found = family;
					break;
				}
			}

			if (found != null)
			{
				// The label joins the community spinner's text with the family name.
				tv1.setText(sp1.getSelectedItem().toString() + " " + found.getFamilyName());
				tv2.setText(found.getVerificationCode());
				tv3.setText(found.getVerificationPassWord());
				// The code and the password are joined with no separator, so "A1" and "99" encode
				// as "A199".
				Bitmap bmp = generateQRCode(found.getVerificationCode() + found.getVerificationPassWord());
				img.setImageBitmap(bmp);
			}
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (v == img)
		{
			// With no family selected there is no title for the file, so the long press is not
			// consumed.
			if (sp4.getSelectedItem() == null)
			{
				return false;
			}

			// The drawing cache is turned on only for this capture. Destroying and disabling it
			// afterwards keeps the bitmap from being held.
			lll.setDrawingCacheEnabled(true);
			lll.buildDrawingCache();
			Bitmap b = lll.getDrawingCache();
			if (b != null)
			{
				savePic(b, sp4.getSelectedItem().toString());
			}
			lll.destroyDrawingCache();
			lll.setDrawingCacheEnabled(false);

			return true;
		}

		return false;
	}

	/**
	 * Writes the bitmap to <external storage>/KYCloud/<community name>/<title>.png and creates the
	 * folders first. Nothing is written when external storage is not mounted.
	 */
	private void savePic(Bitmap bitmap, String title)
	{
		String sdUrl = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			sdUrl = Environment.getExternalStorageDirectory().getAbsolutePath();
			sdUrl += "/KYCloud/" + sp1.getSelectedItem().toString() + "/";
			File sdFile = new File(sdUrl);
			if (!sdFile.exists())
			{
				sdFile.mkdirs();
			}
			String fileName = sdUrl + title + ".png";

			try
			{
				FileOutputStream fos = new FileOutputStream(fileName);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();

				// The beep comes only after the stream has been written and closed, so it signals
				// a completed save.
				beepManager.playBeepSoundAndVibrate();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Converts the matrix to pixels: set modules become black, all others white. Here i is the
	 * column and j the row, and pixels are stored row by row, so in a 600-wide matrix pixel (2, 1)
	 * lands at index 602. The outer one-pixel edge is forced black, which draws a frame.
	 */
	private Bitmap bitMatrix2Bitmap(BitMatrix matrix)
	{
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] rawData = new int[w * h];
		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < h; j++)
			{
				int color = Color.WHITE;
				if (matrix.get(i, j))
				{
					color = Color.BLACK;
				}
				if (i == 0 || i == w - 1 || j == 0 || j == h - 1)
				{
					color = Color.BLACK;
				}
				rawData[i + (j * w)] = color;
			}
		}

		// RGB_565 has no alpha channel, which is enough for black and white.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Encodes the content as a 600x600 QR code with the highest error-correction level (H). It
	 * returns null on a WriterException, and img then shows no image.
	 */
	private Bitmap generateQRCode(String content)
	{
		try
		{
			QRCodeWriter writer = new QRCodeWriter();
			Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			BitMatrix bm = writer.encode(content, BarcodeFormat.QR_CODE, 600, 600, hst);
			return bitMatrix2Bitmap(bm);
		}
		catch (WriterException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
