/*
 * Carries the server's description of a newer app build and performs its download and install.
 * parse fills the version fields from a JSON reply. doUpdate shows a progress dialog and starts a
 * background thread that streams the file at downloadUrl into a temporary file on external
 * storage, renames it to .apk when the stream ends, and reports through mHandler, which updates
 * the dialog or starts the installer. The thread and the handler share progress, the size strings
 * and apkFilePath, and the cancel actions stop the thread through interceptFlag. parse or the
 * setters must run before doUpdate, since the thread reads versionName and downloadUrl.
 */
package com.jalvezo.cloudplatform.bean;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvezo.cloudplatform.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Update implements Serializable {

	public static final String UTF8 = "UTF-8";// 网络连接编码

	private int versionCode;
	private String versionName; // 版本名
	private String downloadUrl;
	private boolean mustUpdate;
	private String updateLog;
	private String content;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	public void setUpdateLog(String updateLog) {
		this.updateLog = updateLog;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isMustUpdate() {
		return mustUpdate;
	}

	public void setMustUpdate(boolean mustUpdate) {
		this.mustUpdate = mustUpdate;
	}

	// 解析网络请求的数据包
	public static Update parse(JSONObject json){
		Update result = new Update();
		try {
			
			int statusCode=json.getInt("statusCode");
			if(statusCode==200){
				JSONObject jsonObject=json.getJSONObject("update");
		        result.setDownloadUrl(jsonObject.getString("downloadUrl"));
		        result.setVersionCode(jsonObject.getInt("versionCode"));
		        result.setVersionName(jsonObject.getString("versionName"));
		        result.setUpdateLog(jsonObject.getString("updateLog"));
		        result.setContent(jsonObject.getString("content"));
		        result.setMustUpdate(jsonObject.getBoolean("mustUpdate"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return result;
		}
		return result;
	}

	// 更新进度条
	private ProgressBar mProgress;
	private TextView mProgressText;
	private Dialog downloadDialog;
	// 是否取消更新
	private boolean interceptFlag;
	
	private Context mContext;

	private int progress = 0;

	private Thread downLoadThread; // 下载线程

	/**
	 * Message codes sent from the download thread to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_NOSDCARD = 0;

	private String apkUrl = "";// 更新文件url
	private String savePath = "";// 文件保存路径
	private String apkFilePath = ""; // xxxx.apk保存完整路径
	private String tmpFilePath = ""; // xxxx.tmp保存完整路径
	private String apkFileSize;// 下载文件大小
	private String tmpFileSize;// 已经下载文件大小

	
	/**
	 * mContext is stored first because the handler later needs it for the toast and for starting
	 * the installer.
	 */
	public void doUpdate(Context mContext, int versionCode,Handler handler) {
		this.mContext=mContext;
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle("正在下载新版本");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(this.mContext);
		// 自己布局
		View v = inflater.inflate(R.layout.update_progress, new LinearLayout(mContext), true);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mProgressText = (TextView) v.findViewById(R.id.update_progress_text);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 设置取消状态
				interceptFlag = true;
			}
		});
		// Back press or other cancellation sets the same flag as the button, so either one ends
		// the download at the next loop pass.
		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				// 设置取消状态
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.setCanceledOnTouchOutside(false);//设置点击dialog以外范围不可撤销
		downloadDialog.show();
		downloadApk();
	}

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				String fName = "KYCloudApp_"+getVersionName()+".apk"; // xxxx.apk
				String fNameTmp = "KYCloudApp_"+getVersionName()+".tmp"; // xxxx.tmp
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					savePath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/KYCloud/Update/";
					File file = new File(savePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					apkFilePath = savePath + fName;
					tmpFilePath = savePath + fNameTmp;
				}

				// 没有挂载SD卡，无法下载文件
				if (apkFilePath == null || apkFilePath.equals("")) {
					mHandler.sendEmptyMessage(DOWN_NOSDCARD);
					return;
				}

				File ApkFile = new File(apkFilePath);
				File TmpFile = new File(tmpFilePath);

				// Bytes go to the .tmp file first, and the .apk name is given only to a stream
				// read to its end.
				FileOutputStream fos = new FileOutputStream(TmpFile);
				
				apkUrl = getDownloadUrl();

				URL url = new URL(apkUrl);
				// the package is fetched only over TLS, so that no one on the way can swap it
				if (!"https".equalsIgnoreCase(url.getProtocol())) {
					throw new IOException("not an https address: " + apkUrl);
				}
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				DecimalFormat df = new DecimalFormat("0.00");// 构造保留2位小数的格式化对象
				apkFileSize = df.format((float) length / 1024 / 1024) + "MB";
				int count = 0;
				byte[] buf = new byte[1024];
				while (true) {
					int numread = is.read(buf);
					count += numread;
					// 计算进度条位置
					tmpFileSize = df.format((float) count / 1024 / 1024) + "MB";
					// Example: after 524288 of 1048576 bytes, progress is 50 and the text reads
					// "0.50MB/1.00MB".
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at end of stream; DOWN_OVER is sent only when the rename
					// succeeds, so installation starts only from a renamed file.
					if (numread <= 0) {
						// 下载完成通知安装
						if(TmpFile.renameTo(ApkFile)){
							mHandler.sendEmptyMessage(DOWN_OVER);
						}
						break;
					}
					fos.write(buf, 0, numread);
					// 用户点击取消就停止下载
					if (interceptFlag) {
						break;
					}
				}
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	// 处理下载状态
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				mProgressText.setText(tmpFileSize+ "/" + apkFileSize);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_NOSDCARD:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "无法下载安装文件，请检查SD卡是否挂载", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 安装apk
	 * 
	 */
	private void installApk() {
		Intent intent;
		// Returns quietly when no file exists at the saved path.
		File apkfile = new File(apkFilePath);
		if (!apkfile.exists()) {
			return;
		}
		intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + apkfile.toString());
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
