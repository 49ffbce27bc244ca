/*
 * Drives the photo picker under Robolectric, along with the pull-to-refresh header of the
 * complaint list. MediaProvider is registered at the media store authority and holds the picture
 * rows that addImage creates, each backed by a real PNG file. The post, album and photo screens
 * are then started one after another from the intent each one fires, and the chosen paths are
 * caught from the app's "image.selected" broadcast. The pull test logs in two users against the
 * test server of AppTestBase. It then drags the PullToRefreshLayout with synthetic touches, using
 * drag, and finds rows by text, using shows and find.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerel.PhotoActivity;
import com.bramerel.PhotoAlbumActivity;
import com.bramerel.entities.PhotoAibum;
import com.galnoren.tdb.activity.msg.MsgReleaseActivity;
import com.galnoren.tdb.activity.msg.UserComplainListActivity;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullToRefreshLayout;
import com.nortavo.tdb.app.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The photo picker, and the pull-down rule of PullToRefreshLayout. */
public class PhotoPickerTest extends AppTestBase {

	/** The device's picture store: rows inserted through the content resolver, queried back. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows in insertion order, and a row's _ID is its position plus one. Ids therefore start
		 * at 1, and since delete removes nothing they have no gaps.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Copies the caller's values before adding _ID, so the object passed in is left
			// unchanged.
			ContentValues row = new ContentValues(values);
			row.put(MediaStore.Images.Media._ID, rows.size() + 1);
			rows.add(row);
			// The returned Uri ends in the same id just stored, so the third insert stores _ID 3
			// and returns the content Uri plus "/3".
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Selection, arguments and sort order are all ignored. Every stored row comes back in
			// insertion order, restricted to the asked columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A column the row never received reads as null in the cursor.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports the PNG type, which matches the files addImage writes.
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is ever removed or changed, so both delete and update report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Writes a real 16 × 16 PNG and inserts its row through the content resolver, so MediaProvider
	 * must already be registered. It returns the file path, which is later compared with the paths
	 * in the broadcast.
	 */
	private String addImage(String name, String bucket, long taken) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File file = new File(app.getExternalFilesDir(null), name);
		// Creates the external files directory if needed, so that ImageIO.write has somewhere to
		// put the file.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		// The bucket id comes from the bucket name's hash, so pictures with the same bucket name
		// share one id. For example, all four "Camera" pictures end up in one album.
		values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	/** A finger put down on v and moved dy pixels down (up when negative), then lifted. */
	private static void drag(View v, int dy) {
		// Every event shares down time t, and the ten moves are spaced 10 ms apart. For dy = 80
		// the finger goes 28, 36, … 100 and is lifted at 100, 200 ms after going down.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int i = 1; i <= 10; i++) {
			// Multiplying before dividing makes the tenth move land exactly on 20 + dy, even when
			// dy is not a multiple of 10.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 20 + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 20 + dy, 0));
	}

	/** Whether one of the list's rows, headers or footers shows the text. */
	private static boolean shows(ListView list, String text) {
		// A null convertView makes the adapter inflate a fresh view for each position. When the
		// list has headers, its adapter's count includes them.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (find(list.getAdapter().getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean find(View v, String text) {
		// Only an exact match of the whole text counts, not a substring.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// The loop condition checks for ViewGroup on every pass, so a leaf view skips the loop.
		// The search is depth first and stops at the first match.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (find(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Pulling the list down less than the header's height does nothing; past it, page 1 is fetched again. */
	@Test
	public void testPullDownRefresh() throws Exception {
		registerUser("13900000001", "123456");
		post("user.do?method=login", "loginName", "13900000001", "loginPwd", "123456");
		String taskId = openTask("搬家", "100", "2", "深圳市", 22.54, 113.95);
		// Clears the first user's session so that the second registration and login get their own.
		clientSession = "";
		registerUser("13900000002", "123456");
		post("user.do?method=login", "loginName", "13900000002", "loginPwd", "123456");
		// Hands the second user's session to the app's own requests, so the complaint list is that
		// user's.
		SysConstant.sessionID = clientSession;

		UserComplainListActivity a = Robolectric.buildActivity(UserComplainListActivity.class).setup().get();
		final CustListView list = (CustListView) a.findViewById(R.id.listView);
		PullToRefreshLayout pull = (PullToRefreshLayout) a.findViewById(R.id.refresh_view);
		TextView state = (TextView) pull.findViewById(R.id.state_tv);
		// Waits until the first load has finished while the user still has no complaints.
		// Otherwise the complaint saved next could show up in that first load, and the refresh
		// would prove nothing.
		idleUntil(() -> !shows(list, "正在加载数据..."), 10000);
		post("task.do?method=saveComplain", "taskId", taskId, "content", "工钱没给");

		// An 80 px pull stays below the header height, so the state keeps the pull prompt. The 400
		// px pull goes past it and starts refreshing.
		drag(pull, 80);
		assertEquals("下拉刷新", state.getText().toString());
		drag(pull, 400);
		assertEquals("正在刷新...", state.getText().toString());
		// The refresh fetch returns the complaint saved after the first load; only then does the
		// state show success.
		idleUntil(() -> shows(list, "工钱没给"), 10000);
		assertEquals("刷新成功", state.getText().toString());
	}

	private static void idle() {
		// Runs every task already posted to the main looper, such as toasts and broadcast
		// delivery.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void testPhotoPicker() throws Exception {
		// Registers the provider before any addImage call, because those inserts go through the
		// resolver to this authority.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		long now = System.currentTimeMillis();
		// Four Camera pictures taken 4 to 1 days back, plus one Screenshots picture 60 days back.
		// That makes the recent album hold 4, Camera 4 and Screenshots 1.
		String a1 = addImage("a1.png", "Camera", now - 4 * DAY);
		String a2 = addImage("a2.png", "Camera", now - 3 * DAY);
		String a3 = addImage("a3.png", "Camera", now - 2 * DAY);
		String a4 = addImage("a4.png", "Camera", now - DAY);
		addImage("old.png", "Screenshots", now - 60 * DAY);

		// the post screen opens the album list for at most 3 pictures
		MsgReleaseActivity release = Robolectric.buildActivity(MsgReleaseActivity.class).setup().get();
		// Opening the picker from the post screen sets up the three-picture limit that is checked
		// on the photo grid.
		release.selectPic(null);
		Intent albumIntent = shadowOf(release).getNextStartedActivity();
		assertEquals(PhotoAlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
		PhotoAlbumActivity albums = Robolectric.buildActivity(PhotoAlbumActivity.class, albumIntent).setup().get();
		final ListView albumList = (ListView) albums.findViewById(R.id.album_gridview);
		// Albums load asynchronously, so the test waits for the list to fill.
		idleUntil(() -> albumList.getAdapter().getCount() > 0, 10000);
		// recent pictures (30 days) first, then one album per bucket
		assertEquals(3, albumList.getAdapter().getCount());
		PhotoAibum recent = (PhotoAibum) albumList.getAdapter().getItem(0);
		assertEquals("最近图片", recent.getName());
		assertEquals("4", recent.getCount());
		// The test does not fix the order of the two bucket albums, so Camera is found at index 1
		// or 2. The other album sits at 3 − camera: 1 maps to 2, and 2 maps to 1.
		int camera = "Camera".equals(((PhotoAibum) albumList.getAdapter().getItem(1)).getName()) ? 1 : 2;
		assertEquals("1", ((PhotoAibum) albumList.getAdapter().getItem(3 - camera)).getCount());
		// Choosing an album starts the photo screen and finishes the album screen.
		albumList.performItemClick(null, camera, camera);
		Intent photoIntent = shadowOf(albums).getNextStartedActivity();
		assertTrue(albums.isFinishing());

		PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
		GridView grid = (GridView) photos.findViewById(R.id.photo_gridview);
		TextView btnOk = (TextView) photos.findViewById(R.id.btnOk);
		assertEquals(4, grid.getAdapter().getCount());
		// newest first: a4, a3, a2, a1; the fourth pick is refused
		for (int p = 0; p < 4; p++) {
			// With the limit at 3, the fourth click is refused: it raises a toast and leaves a1
			// unmarked.
			grid.performItemClick(null, p, p);
		}
		// Lets the posted toast run before its text is read.
		idle();
		assertEquals("最多只能选择3张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("确定(3)", btnOk.getText().toString());
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.photo_select).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.photo_select).getVisibility());
		// unpick a2, pick a1 instead
		grid.performItemClick(null, 2, 2);
		grid.performItemClick(null, 3, 3);
		// Unpicking a2 brings the count down to 2, and picking a1 brings it back to 3.
		assertEquals("确定(3)", btnOk.getText().toString());

		final List<String> received = new ArrayList<String>();
		// Registered before OK is clicked so that the "image.selected" broadcast and its "images"
		// extra are caught.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.addAll(Arrays.asList(intent.getStringArrayExtra("images")));
			}
		}, new IntentFilter("image.selected"));
		btnOk.performClick();
		idle();
		assertTrue(photos.isFinishing());
		// Compared as sets because the order of the sent paths is not asserted.
		assertEquals(new HashSet<String>(Arrays.asList(a4, a3, a1)), new HashSet<String>(received));
		assertFalse(received.contains(a2));
		// the post screen shows the three chosen pictures
		assertEquals(3, ((LinearLayout) release.findViewById(R.id.contentImage)).getChildCount());
	}
}
