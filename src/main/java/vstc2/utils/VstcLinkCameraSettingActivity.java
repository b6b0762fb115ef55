package vstc2.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Handles its own clicks. onCreate only calls the superclass.
 */
public class VstcLinkCameraSettingActivity extends Activity implements View.OnClickListener {
	private Button btn_open,btn_close,btn_getsensor;
	private String did,pwd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


	@Override
	public void onClick(View view) {
	}
}
