/*
 * Lists the JPEG files in KYCloud/takepic on external storage whose names end in "_" plus the
 * cameraid extra and ".jpg", largest name first, and shows the tapped one in the ImageView. The
 * folder is read once in onCreate, so pictures saved later appear only when the screen is opened
 * again.
 */
package vstc2.utils;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.ui.xwhActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 摄像机的本地图片: IP_Bell拍照存在KYCloud/takepic下的"时间_UID.jpg"，列出打开它的画面传来的cameraid的，新的在前，
 * 点一张显示它
 */
public class LocalPictureAndVideoActivity extends xwhActivity {
	private final List<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_picture);
		String did = getIntent().getStringExtra("cameraid");
		((TextView) findViewById(R.id.tvTitle)).setText("本地图片: " + getIntent().getStringExtra("camera_name"));
		final File dir = new File(Environment.getExternalStorageDirectory(), "KYCloud/takepic");
		String[] files = dir.list();
		// dir.list() gives null when the folder is missing or unreadable, which leaves the list
		// empty; with no cameraid extra the suffix becomes "_null.jpg".
		if (files != null) for (String f : files) if (f.endsWith("_" + did + ".jpg")) names.add(f);
		Collections.sort(names, Collections.<String>reverseOrder());
		ListView list = (ListView) findViewById(R.id.lvList);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		final ImageView img = (ImageView) findViewById(R.id.img);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// names is the adapter's own list, so position indexes the shown row; the file is
				// decoded at full size on the main thread.
				img.setImageBitmap(BitmapFactory.decodeFile(new File(dir, names.get(position)).getPath()));
			}
		});
	}
}
