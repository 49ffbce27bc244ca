/*
 * Robolectric tests for the messages screen behind MainActivity's third tab, run against the
 * server that SysConstant.SERVER_URL names. Each test first calls seed, which logs in as two
 * users, posts messages and uploads generated images. It then builds MessageActivity from the
 * intent the tab host holds and finds list rows by laying out the window and searching each row
 * for a TextView with exactly the given text. The results of clicks are checked through the next
 * started intent, the latest toast or dialog, and direct server queries. Asynchronous results are
 * awaited by polling idleUntil with a 10000 timeout. The tests share the fields that seed and
 * openMessages set, and some also set the static selectProvince and selectCity on SysConstant.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.bramerel.PhotoAlbumActivity;
import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.MessageActivity;
import com.galnoren.tdb.activity.msg.MsgInfoActivity;
import com.galnoren.tdb.activity.msg.MsgReleaseActivity;
import com.galnoren.tdb.activity.msg.MsgReleaseSuccessActivity;
import com.galnoren.tdb.activity.msg.MyMsgActivity;
import com.galnoren.tdb.activity.msg.MyPingMsgActivity;
import com.galnoren.tdb.activity.msg.MyZanMsgActivity;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.UploadUtil;
import com.nortavo.tdb.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Messages (动态): from MainActivity's third tab, on messages, comments and likes made here. */
@Config(qualifiers = "w400dp-h1400dp")
public class MessageTest extends AppTestBase {
	/**
	 * Ids of the seeded messages: a1 and a2 are posted by 13800000001 and b1 by 13800000002; later
	 * posts and detail checks refer to them.
	 */
	String a1, a2, b1;
	/**
	 * Set by each openMessages call; testPostMessage needs it to reach the centre tab button and
	 * its popup.
	 */
	MainActivity main;

	/** The app's user (A) gets two messages, the second with two pictures; user B one message. */
	private void seed() throws Exception {
		// B posts first so that 13800000001 is the last login, and the test's own posts after seed
		// go out as that user unless the test logs in again, as testMessageDetail does.
		loginAs("13800000002");
		b1 = post("msgInfo.do?method=release", "msg", "B的动态", "province", "浙江省", "city", "杭州市").getJSONObject("data").getString("id");
		loginAs("13800000001");
		a1 = post("msgInfo.do?method=release", "msg", "第一条动态").getJSONObject("data").getString("id");
		// The server returns an id for each upload, and the message's images field joins those ids
		// with a comma.
		String p1 = upload(picture(1)), p2 = upload(picture(2));
		a2 = post("msgInfo.do?method=release", "msg", "第二条动态", "images", p1 + "," + p2).getJSONObject("data").getString("id");
	}

	private File picture(int n) throws Exception {
		// A fresh temp file per call, so images for different n never share a file.
		File f = File.createTempFile("pic" + n, ".png");
		// The width is 8*n, so each n gives a distinct image: n=3 is 24x8 and n=4 is 32x8.
		// testPostMessage relies on this to tell the uploaded files apart by their bytes.
		ImageIO.write(new BufferedImage(8 * n, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	private String upload(File f) throws Exception {
		return ToolUtil.parseResult(UploadUtil.uploadFile(f, SysConstant.SERVER_URL + "file.do?method=uploadImage")).getMapList().get("id");
	}

	/** MainActivity's third tab, started as the tab host would, with its first page shown. */
	private MessageActivity openMessages(String rowText) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tabButton3).performClick();
		// The tab content is an intent rather than a started activity, so the test reads it from
		// the shadow of the current tab spec, checks its target and builds MessageActivity from
		// it.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
		final MessageActivity a = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		// Rows appear only after idling, so the row's text is awaited before the activity is
		// returned.
		waitRow(a, rowText);
		return a;
	}

	/** Lays out the activity's list and waits for the row that shows the text. */
	private View waitRow(final Activity a, final String text) {
		final View[] row = new View[1];
		// A one-slot array lets the lambda hand the found row back out, because the lambda can
		// only capture effectively final variables.
		idleUntil(() -> (row[0] = row(a, text)) != null, 10000);
		return row[0];
	}

	private View row(Activity a, String text) {
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		View root = a.getWindow().getDecorView();
		// ListView creates child views only during layout, so without this measure and layout at
		// window size getChildCount could stay 0; only rows that fit on screen exist, which is why
		// the class asks for a 1400dp tall screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// Header views are children too, so a text shown in the header can match here as well as a
		// message row.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (find(lv.getChildAt(i), text) != null) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	/** The view whose text is the text, inside root (or null). */
	private static View find(View root, String text) {
		// Only a match of the whole text counts; "动态" would not match a row showing "第一条动态".
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	private static int rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// The adapter's count includes headers and footers, so they are subtracted: a count of 5
		// with one header and one footer gives 3 rows.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The list's header (app_message_head). */
	private static View head(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// Position 0 of the list's adapter is the first header, so this returns the header view
		// rather than a message row.
		return lv.getAdapter().getView(0, null, lv);
	}

	/** The screen that from started last: checked, and built unless it is a message detail (then its msgId is checked). */
	private <T extends Activity> T next(Activity from, Class<T> cls, String msgId) {
		// getNextStartedActivity removes the intent from the queue, so each call checks the
		// following start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// When a msgId is given, only the intent is checked and null is returned; when msgId is
		// null, the detail screen is built like any other.
		if (cls == MsgInfoActivity.class && msgId != null) {
			assertEquals(msgId, intent.getStringExtra("msgId"));
			return null;
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void testMessageList() throws Exception {
		seed();
		MessageActivity a = openMessages("B的动态");
		// Two messages from A plus one from B, with no region selected.
		assertEquals(3, rows(a));
		View head = head(a);
		// A posted two messages and has commented on none, so the comment label shows no count.
		assertEquals("已发(2)", text(head, R.id.txtReleaseCount));
		assertEquals("已评", text(head, R.id.txtPingCount));
		View withPics = waitRow(a, "第二条动态");
		assertEquals(2, ((ViewGroup) withPics.findViewById(R.id.contentImage)).getChildCount());
		assertEquals("赞(0)", text(withPics, R.id.txtZanCount));
		assertEquals("评论(0)", text(withPics, R.id.txtPingCount));
		assertEquals(View.GONE, waitRow(a, "第一条动态").findViewById(R.id.contentImage).getVisibility());

		SysConstant.selectProvince = "浙江省";
		SysConstant.selectCity = "杭州市";
		// Only b1 was posted with a province and city, so with 浙江省 and 杭州市 selected the list shows
		// that message alone.
		assertEquals(1, rows(openMessages("B的动态")));
	}

	@Test
	public void testLikeAndComment() throws Exception {
		seed();
		MessageActivity a = openMessages("B的动态");
		final View first = waitRow(a, "第一条动态"), other = waitRow(a, "B的动态");
		first.findViewById(R.id.contentZan).performClick();
		// A likes both its own message and B's.
		other.findViewById(R.id.contentZan).performClick();
		idleUntil(() -> text(first, R.id.txtZanCount).equals("赞(1)") && text(other, R.id.txtZanCount).equals("赞(1)"), 10000);
		// A second like on the same message is refused with a toast, and the test waits for it.
		first.findViewById(R.id.contentZan).performClick();
		idleUntil(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()), 10000);

		// The empty comment goes first: it raises a toast, keeps the dialog open and is cancelled,
		// so only the two real comments are sent.
		for (String comment : new String[] { "", "沙发", "板凳" }) {
			first.findViewById(R.id.contentPing).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.txtContent)).setText(comment);
			find(dialog.getWindow().getDecorView(), "评论").performClick();
			if (comment.isEmpty()) {
				assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
				assertTrue(dialog.isShowing());
				find(dialog.getWindow().getDecorView(), "取消").performClick();
			}
			// The dialog closes both after a cancel and after a sent comment.
			idleUntil(() -> !dialog.isShowing(), 10000);
		}
		idleUntil(() -> text(first, R.id.txtPingCount).equals("评论(2)"), 10000);
		// The new counts stay when the list binds its rows again.
		ListView lv = (ListView) a.findViewById(R.id.listView);
		((BaseAdapter) ((WrapperListAdapter) lv.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		// Rebinding can give the row a different view, so the row is looked up again.
		View again = waitRow(a, "第一条动态");
		assertEquals("赞(1)", text(again, R.id.txtZanCount));
		assertEquals("评论(2)", text(again, R.id.txtPingCount));
		// The server stores both counts and returns them as strings.
		JSONObject msg = post("msgInfo.do?method=findById", "msgId", a1).getJSONObject("data");
		assertEquals("2", msg.getString("pingCount"));
		assertEquals("1", msg.getString("zanCount"));
	}

	@Test
	public void testMessageDetail() throws Exception {
		seed();
		// A and user 13800000003 each comment on and like a2 before the screen opens, so the
		// detail shows two entries of each.
		post("msgInfo.do?method=ping", "msgId", a2, "comment", "A的评论");
		post("msgInfo.do?method=zan", "msgId", a2);
		loginAs("13800000003");
		post("msgInfo.do?method=ping", "msgId", a2, "comment", "C的评论");
		post("msgInfo.do?method=zan", "msgId", a2);
		MessageActivity a = openMessages("第二条动态");
		waitRow(a, "第二条动态").performClick();
		// The intent is peeked so that it stays queued for next to take.
		assertEquals(a2, shadowOf(a).peekNextStartedActivity().getStringExtra("msgId"));
		final MsgInfoActivity info = next(a, MsgInfoActivity.class, null);
		idleUntil(() -> "第二条动态".equals(text(info.getWindow().getDecorView(), R.id.txtContent)), 10000);
		ViewGroup ping = (ViewGroup) info.findViewById(R.id.contentPing), zan = (ViewGroup) info.findViewById(R.id.contentZan);
		assertEquals(2, ping.getChildCount());
		assertNotNull(find(ping, "A的评论"));
		assertNotNull(find(ping, "C的评论"));
		assertEquals(2, ((ViewGroup) info.findViewById(R.id.contentImage)).getChildCount());
		// The detail opens on the comments tab, with the likes grid hidden.
		assertEquals(View.GONE, zan.getVisibility());

		info.findViewById(R.id.contentTab2).performClick();
		assertEquals(View.GONE, ping.getVisibility());
		assertEquals(View.VISIBLE, zan.getVisibility());
		// Switching tabs shows the second child of the chosen tab and hides that of the other.
		assertEquals(View.VISIBLE, ((ViewGroup) info.findViewById(R.id.contentTab2)).getChildAt(1).getVisibility());
		assertEquals(View.GONE, ((ViewGroup) info.findViewById(R.id.contentTab1)).getChildAt(1).getVisibility());
		ViewGroup cells = (ViewGroup) zan.getChildAt(0);
		assertNotNull(find(cells, "用户0001"));
		assertNotNull(find(cells, "用户0003"));
		// The third cell of the grid, after the two likers, has its first child hidden.
		assertEquals(View.GONE, ((ViewGroup) cells.getChildAt(2)).getChildAt(0).getVisibility());
		info.findViewById(R.id.contentTab1).performClick();
		assertEquals(View.VISIBLE, ping.getVisibility());
	}

	@Test
	public void testPostMessage() throws Exception {
		seed();
		// The location is set before posting; the saved message's city comes out as 深圳市 below.
		setLocation(22.54, 113.93, "广东省", "深圳市");
		MessageActivity a = openMessages("第一条动态");
		// Posted from the centre button's popup: the list still reloads.
		main.findViewById(R.id.tabButtonCenter).performClick();
		find(main.findViewById(R.id.contentTip), "发布动态").performClick();
		final MsgReleaseActivity release = next(main, MsgReleaseActivity.class, null);
		idleUntil(() -> "此次发布动态可获赠5个积分".equals(text(release.getWindow().getDecorView(), R.id.txtDesc)), 10000);
		find(release.getWindow().getDecorView(), "发布").performClick();
		// Posting with no text shows the toast right after the click, with no wait.
		assertEquals("说点什么吧~", ShadowToast.getTextOfLatestToast());

		find(release.getWindow().getDecorView(), "添加图片").performClick();
		Intent pick = shadowOf(release).getNextStartedActivity();
		assertEquals(PhotoAlbumActivity.class.getName(), pick.getComponent().getClassName());
		// selectedCount is 3 while no image has been chosen; after two images are chosen,
		// alreadyCount reads 2.
		assertEquals(3, pick.getIntExtra("selectedCount", 0));
		File f1 = picture(3), f2 = picture(4);
		// Sends the broadcast that the release screen receives with the chosen image paths.
		release.sendBroadcast(new Intent("image.selected").putExtra("images", new String[] { f1.getPath(), f2.getPath() })
				.putExtra("bitmaps", new int[] { 31, 32 }));
		idleUntil(() -> ((ViewGroup) release.findViewById(R.id.contentImage)).getChildCount() == 2, 10000);
		assertEquals(View.VISIBLE, ((View) release.findViewById(R.id.contentImage).getParent()).getVisibility());
		find(release.getWindow().getDecorView(), "添加图片").performClick();
		assertEquals(2, shadowOf(release).getNextStartedActivity().getIntExtra("alreadyCount", 0));

		((EditText) release.findViewById(R.id.txtMsg)).setText("新的动态");
		find(release.getWindow().getDecorView(), "发布").performClick();
		// The release screen finishes once the post succeeds, and then starts the success screen.
		idleUntil(() -> release.isFinishing(), 10000);
		MsgReleaseSuccessActivity success = next(release, MsgReleaseSuccessActivity.class, null);
		// Index 0 is expected to hold the newest message.
		JSONObject mine = post("msgInfo.do?method=findMyRelease").getJSONArray("data").getJSONObject(0);
		assertEquals("新的动态", mine.getString("msg"));
		assertEquals("深圳市", mine.getString("city"));
		String[] ids = mine.getString("images").split(",");
		assertEquals(2, ids.length);
		byte[] got = new URL(SysConstant.SERVER_URL + "file.do?method=showImage&id=" + ids[1]).openStream().readAllBytes();
		// Either file may have been stored second, so a match with either one passes.
		assertTrue(Arrays.equals(Files.readAllBytes(f1.toPath()), got) || Arrays.equals(Files.readAllBytes(f2.toPath()), got));

		waitRow(a, "新的动态");
		// The three seeded messages plus the new one show that the list reloaded.
		assertEquals(4, rows(a));
		find(success.getWindow().getDecorView(), "查看我的动态").performClick();
		next(success, MyMsgActivity.class, null);
		// The header's button also starts the release screen.
		find(head(a), "发布动态").performClick();
		assertEquals(MsgReleaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void testMyMessages() throws Exception {
		seed();
		// A comments on b1 and on a1 and likes b1 and a2, which gives the header 已评(2) and 已赞(2).
		post("msgInfo.do?method=ping", "msgId", b1, "comment", "评B");
		post("msgInfo.do?method=ping", "msgId", a1, "comment", "评自己");
		post("msgInfo.do?method=zan", "msgId", b1);
		post("msgInfo.do?method=zan", "msgId", a2);
		MessageActivity a = openMessages("B的动态");

		head(a).findViewById(R.id.txtReleaseCount).performClick();
		MyMsgActivity my = next(a, MyMsgActivity.class, null);
		waitRow(my, "第一条动态");
		assertEquals(2, rows(my));
		waitRow(my, "第二条动态").performClick();
		next(my, MsgInfoActivity.class, a2);

		assertEquals("已评(2)", text(head(a), R.id.txtPingCount));
		head(a).findViewById(R.id.txtPingCount).performClick();
		MyPingMsgActivity ping = next(a, MyPingMsgActivity.class, null);
		waitRow(ping, "评自己");
		assertEquals(2, rows(ping));
		// In the comment and like lists, the row's contentBar opens the detail of the message the
		// row refers to.
		waitRow(ping, "评B").findViewById(R.id.contentBar).performClick();
		next(ping, MsgInfoActivity.class, b1);

		assertEquals("已赞(2)", text(head(a), R.id.txtZanCount));
		head(a).findViewById(R.id.txtZanCount).performClick();
		MyZanMsgActivity zan = next(a, MyZanMsgActivity.class, null);
		View row = waitRow(zan, "第二条动态");
		assertEquals(2, rows(zan));
		assertEquals(View.VISIBLE, row.findViewById(R.id.txtTip).getVisibility());
		row.findViewById(R.id.contentBar).performClick();
		next(zan, MsgInfoActivity.class, a2);
	}
}
