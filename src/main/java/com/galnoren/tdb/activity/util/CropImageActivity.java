/*
 * Loads the picture named by the uri extra, reduced by a power of two, and shows it. doCrop cuts
 * the centred square, scales it to cropWidth by cropHeight, writes it as a JPEG and returns the
 * file path with RESULT_CROP. If the picture cannot be read, the screen shows a tip and closes at
 * once.
 */
package com.galnoren.tdb.activity.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.util.PathUtil;
import com.nortavo.tdb.app.R;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 裁剪图片（extras uri、cropWidth、cropHeight）：取中间的正方形并缩放到要求的大小，
 * 存为 JPEG 后以结果码 115 返回 "path"。
 */
public class CropImageActivity extends BaseActivity {

	public static final int RESULT_CROP = 115;

	Bitmap bitmap;
	int cropWidth, cropHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_crop_image);
		Uri uri = getIntent().getParcelableExtra("uri");
		cropWidth = getIntent().getIntExtra("cropWidth", 150);
		cropHeight = getIntent().getIntExtra("cropHeight", 150);
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// First pass: with inJustDecodeBounds set, decoding yields no bitmap but fills
			// outWidth and outHeight.
			decode(uri, opts);
			int min = Math.min(opts.outWidth, opts.outHeight);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Doubles the sample size while the next halving still leaves the short side at least
			// twice the larger target. For a short side of 2000 and a 150 target the threshold is
			// 300: 1000 and 500 pass, 250 fails, so inSampleSize ends at 4.
			while (min / (opts.inSampleSize * 2) >= 2 * Math.max(cropWidth, cropHeight)) {
				opts.inSampleSize *= 2;
			}
			bitmap = decode(uri, opts);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			showTip("无法读取图片");
			finish();
			return;
		}
		((ImageView) findViewById(R.id.ImageView_image)).setImageBitmap(bitmap);
	}

	/**
	 * A fresh stream is opened for each pass because decoding consumes it; finally closes the
	 * stream even when decoding throws.
	 */
	private Bitmap decode(Uri uri, BitmapFactory.Options opts) throws Exception {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	public void doCrop(View view) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// For a 500x400 bitmap, size is 400 and the offsets are 50 and 0, giving the centred
		// square.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
		Bitmap result = Bitmap.createScaledBitmap(square, cropWidth, cropHeight, true);
		// The timestamp gives each crop its own file name.
		String path = PathUtil.getUserHeadPath() + "head_" + System.currentTimeMillis() + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(path);
			result.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			showTip("保存图片失败");
			return;
		}
		setResult(RESULT_CROP, new Intent().putExtra("path", path));
		finish();
	}

	public void doCancel(View view) {
		finish();
	}
}
