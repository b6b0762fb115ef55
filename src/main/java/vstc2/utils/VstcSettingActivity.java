package vstc2.utils;

import com.jalvezo.cloudplatform.ui.xwhActivity;

/**
 * 摄像机的设置画面，尚无内容。打开它的画面传extra cameraid、camera_name(登录名)、camera_pwd
 */
public class VstcSettingActivity extends xwhActivity {
}
