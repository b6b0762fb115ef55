package vstc2.utils;

import com.jalvezo.cloudplatform.ui.xwhActivity;

/**
 * 摄像机的播放画面，尚无内容。打开它的画面传extra UID、Name(登录名)、Pass
 */
public class VstcPlayActivity extends xwhActivity {
}
