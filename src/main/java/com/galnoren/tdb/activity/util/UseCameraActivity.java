/*
 * Starts the system camera with a chosen output file and reports whether a photo was written
 * there. The path is saved in the instance state. If this activity is recreated while the camera
 * is open, it restores the path and waits for the result instead of launching the camera again.
 */
package com.galnoren.tdb.activity.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galnoren.tdb.util.PathUtil;

import java.io.File;

/**
 * 调用系统相机拍照，照片存入文件；拍照成功时以 RESULT_OK 返回 "image_path"。
 */
public class UseCameraActivity extends Activity {

	String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("image_path");
			return;
		}
		imagePath = PathUtil.getUserHeadPath() + "camera_" + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("image_path", imagePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both an OK result and an existing file are needed; otherwise RESULT_CANCELED is
		// returned.
		if (resultCode == RESULT_OK && new File(imagePath).exists()) {
			setResult(RESULT_OK, new Intent().putExtra("image_path", imagePath));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
