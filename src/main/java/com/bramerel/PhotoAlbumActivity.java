/*
 * Loads the device's images from MediaStore on a background task, groups them into albums by
 * bucket, and lists them; tapping an album opens PhotoActivity with it and closes this screen. The
 * pick limit and prior-pick count from the launching intent are passed through unchanged. The
 * adapter is bound to the empty aibumList in onCreate, and onPostExecute fills that same list and
 * notifies the adapter.
 */
package com.bramerel;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.bramerel.adapter.PhotoAibumAdapter;
import com.bramerel.entities.PhotoAibum;
import com.bramerel.entities.PhotoItem;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoAlbumActivity extends BaseActivity {

	private ListView aibumGV;
	private List<PhotoAibum> aibumList = new ArrayList<PhotoAibum>();
	PhotoAibumAdapter adapter = null;
	int selectedCount = 1;
	int[] selected = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_photo);
		aibumGV = (ListView) findViewById(R.id.album_gridview);
		adapter = new PhotoAibumAdapter(aibumList, this);
		aibumGV.setAdapter(adapter);
		aibumGV.setOnItemClickListener(aibumClickListener);
		selected = getIntent().getIntArrayExtra("selected");
		selectedCount = getIntent().getIntExtra("selectedCount", 1);

		DataTask task = new DataTask();
		showWaitTranslate("正在加载照片列表", task);
		task.execute();
	}

	AdapterView.OnItemClickListener aibumClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int p, long arg3) {

			Intent intent = new Intent(PhotoAlbumActivity.this, PhotoActivity.class);
			intent.putExtra("aibum", aibumList.get(p));
			intent.putExtra("selected", selected);
			intent.putExtra("selectedCount", selectedCount);
			intent.putExtra("alreadyCount", getIntent().getIntExtra("alreadyCount", 0));
			startActivity(intent);
			// Finishing here means going back from the grid does not return to this album list.
			finish();

		}
	};

	class DataTask extends AsyncTask<String, Integer, List<PhotoAibum>> {

		@Override
		protected List<PhotoAibum> doInBackground(String... params) {
			// Stays null if the scan throws, for example when DATE_TAKEN is null and parseLong
			// fails; onPostExecute then shows the load-failure tip.
			List<PhotoAibum> albums = null;
			try {
				albums = getPhotoAlbum();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return albums;
		}

		@Override
		protected void onPostExecute(List<PhotoAibum> result) {
			hideWait();
			// A scan that completes always returns at least the recent album, so the tip is
			// reached only when the scan threw.
			if (result != null && result.size() > 0) {
				aibumList.addAll(result);
				adapter.notifyDataSetChanged();
			} else {
				showTip("加载图片失败！");
			}
		}

	};

	// 获取相册列表
	private static final String[] STORE_IMAGES = { MediaStore.Images.Media.DISPLAY_NAME, // 照片文件名称
			MediaStore.Images.Media.LATITUDE, // 照片纬度
			MediaStore.Images.Media.LONGITUDE, // 照片经度
			MediaStore.Images.Media._ID, // 照片ID
			MediaStore.Images.Media.BUCKET_ID, // 相册ID
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // 相册名称
			MediaStore.Images.Media.DATE_TAKEN, // 照片拍摄时间
			MediaStore.Images.Media.DATA };// 照片绝对路径

	/**
	 * Builds one recent album plus one album per BUCKET_ID in a single pass over the cursor.
	 */
	private List<PhotoAibum> getPhotoAlbum() {
		int aibumIndex = 0;
		PhotoAibum aibum = new PhotoAibum();
		aibum.setCount(aibumIndex + "");
		aibum.setName("最近图片");
		long curTime = System.currentTimeMillis();
		// Window for the recent album: a photo taken 10 days ago gives curTime - addTime of 10
		// days, under 30, so it joins.
		long countTime = 30 * DateUtils.DAY_IN_MILLIS;// 30天

		List<PhotoAibum> aibumList_ = new ArrayList<PhotoAibum>();
		Cursor cur = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				STORE_IMAGES);
		Map<String, PhotoAibum> aibummap = new HashMap<String, PhotoAibum>();
		try {
			while (cur.moveToNext()) {

				// Indices follow STORE_IMAGES order: 3 _ID, 4 BUCKET_ID, 5 BUCKET_DISPLAY_NAME, 6
				// DATE_TAKEN, 7 DATA.
				String id = cur.getString(3);
				String dir_id = cur.getString(4);
				String dir = cur.getString(5);
				String createDate = cur.getString(6);
				Long addTime = Long.parseLong(createDate);
				String fileP = cur.getString(7);
				// Takes the first 50 rows in cursor order that fall inside the window, not
				// necessarily the newest; the cover ID is overwritten each time, so it ends as the
				// last such row.
				if (aibumIndex < 50) {
					if ((curTime - addTime) < countTime) {
						aibumIndex++;
						aibum.setBitmap(Integer.parseInt(id));
						aibum.getBitList().add(new PhotoItem(Integer.valueOf(id), addTime, fileP));
						aibum.setCount(aibumIndex + "");
					}
				}

				// A bucket's cover is its first row's ID; later rows only add to its list and
				// raise the string count by parsing and re-formatting it.
				if (!aibummap.containsKey(dir_id)) {
					PhotoAibum temp = new PhotoAibum();
					temp.setName(dir);
					temp.setBitmap(Integer.parseInt(id));
					temp.setCount("1");
					temp.getBitList().add(new PhotoItem(Integer.valueOf(id), addTime, fileP));
					aibummap.put(dir_id, temp);
				} else {
					PhotoAibum temp = aibummap.get(dir_id);
					temp.setCount(String.valueOf(Integer.parseInt(temp.getCount()) + 1));
					temp.getBitList().add(new PhotoItem(Integer.valueOf(id), addTime, fileP));
				}

			}
		} finally {
			// closed also when a bad row ends the scan
			cur.close();
		}

		Iterable<String> dirs = aibummap.keySet();

		// The recent album always goes first, even with count 0; the bucket albums follow in
		// HashMap key order, which is unspecified.
		aibumList_.add(aibum);
		for (String str : dirs) {
			aibumList_.add(aibummap.get(str));
		}

		return aibumList_;
	}
}
