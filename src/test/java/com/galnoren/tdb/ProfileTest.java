/*
 * Walks the "me" screens against the test server of AppTestBase. Helpers log users in, save tasks
 * and click views by their text, and each test follows the intents the screens fire using next.
 * Tests act as another user by swapping clientSession between post calls. The head picture test
 * chains the camera, crop and upload steps by feeding each result intent to the next screen, with
 * MediaStoreStandIn registered at the media store authority. Native graphics mode gives the drawn
 * and decoded bitmaps real pixels, which the crop check samples.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.galnoren.tdb.activity.MineActivity;
import com.galnoren.tdb.activity.msg.FriendListActivity;
import com.galnoren.tdb.activity.msg.UserComplainListActivity;
import com.galnoren.tdb.activity.msg.UserNoticeListActivity;
import com.galnoren.tdb.activity.sys.FeedBackActivity;
import com.galnoren.tdb.activity.task.TaskRelease2Activity;
import com.galnoren.tdb.activity.user.UserCommentActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.activity.user.UserInfoEditActivity;
import com.galnoren.tdb.activity.user.UserIntegralActivity;
import com.galnoren.tdb.activity.user.UserToVipActivity;
import com.galnoren.tdb.activity.util.CropImageActivity;
import com.galnoren.tdb.activity.util.UseCameraActivity;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.util.SysConstant;
import com.nortavo.tdb.app.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** More "me" screens: membership, score, comments, lists, profile, head picture, WeChat. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

	/** A new user (logged in for post()) who saves a task; the task's id. */
	private String userWithTask(String phone, String name) throws Exception {
		// Logs the user in so that the task saved next belongs to them. Other users can then act
		// on its id.
		loginAs(phone);
		return task(name);
	}

	private String task(String name) throws Exception {
		// Every field is fixed except the name. The task id is read from "data" in the server's
		// JSON reply.
		return post("task.do?method=save", "fmName", name, "fmContent", "搬运货物", "fmPayForMoney", "100", "fmZhaopinCount", "2",
				"fmStartDate", "2026-01-01", "fmEndDate", "2026-01-02", "fmStartTime", "08:00", "fmEndTime", "17:00",
				"fmPhone", "13800000000", "lat", "30.5", "lng", "114.3", "province", "湖北省", "city", "武汉市")
				.getJSONObject("data").getString("id");
	}

	private static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		// On the platform, text lookup matches views whose text contains the searched text,
		// ignoring case. The first view in tree order is clicked, and get(0) throws if none
		// matches.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	private void toast(String text) {
		// Waits up to 5 s until the latest toast shows exactly this text.
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void testBecomeVip() throws Exception {
		loginAs("13900000009");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), TaskRelease2Activity.class).putExtra("typeId", "1");
		TaskRelease2Activity release = Robolectric.buildActivity(TaskRelease2Activity.class, start).setup().get();
		CheckBox vipBox = (CheckBox) release.findViewById(R.id.ckHuiyuan);
		vipBox.setChecked(true);
		// A user who is not a member cannot tick the box. It stays unchecked, and a dialog whose
		// positive button leads to the membership screen appears instead.
		assertFalse(vipBox.isChecked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted start of the membership screen before next() looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		UserToVipActivity vip = next(release, UserToVipActivity.class);

		click(vip, "支付宝支付10元开通");
		toast("支付失败");
		// A failed payment leaves the server's isVip at "0". The refreshUser message is itself a
		// JSON string, so it is parsed a second time.
		assertEquals("0", new JSONObject(post("user.do?method=refreshUser").getString("message")).getString("isVip"));

		// The payment SDK's test flag makes the next attempt succeed. It is reset in finally so
		// that a timed-out wait does not leave later tests paying.
		PayTask.setTestPaid(true);
		try {
			click(vip, "支付宝支付10元开通");
			idleUntil(() -> vip.findViewById(R.id.contentResult).getVisibility() == View.VISIBLE, 5000);
		} finally {
			PayTask.setTestPaid(false);
		}
		assertEquals(View.GONE, vip.findViewById(R.id.content1).getVisibility());
		assertEquals("1", vip.getCurrentUser().getIsVip());
		// After the upgrade, the same release screen accepts the tick.
		vipBox.setChecked(true);
		assertTrue(vipBox.isChecked());
	}

	@Test
	public void testScore() throws Exception {
		loginAs("13900000010");
		post("msgInfo.do?method=release", "msg", "今天天气不错", "city", "武汉市");
		post("msgInfo.do?method=release", "msg", "找兼职的来", "city", "武汉市");
		MineActivity mine = openMine();
		// Each of the two releases is expected to earn 5 points, which gives the score of 10. The
		// score's parent view is what opens the score screen.
		idleUntil(() -> text(mine.getWindow().getDecorView(), R.id.txtScore).equals("10"), 5000);
		((View) mine.findViewById(R.id.txtScore).getParent()).performClick();
		UserIntegralActivity integral = next(mine, UserIntegralActivity.class);
		Adapter rows = rows(integral, 2);
		idleUntil(() -> "10".equals(text(integral.getWindow().getDecorView(), R.id.txtScore)), 5000);
		View first = row(integral, rows, 0);
		// The first row is expected to be one of those 5-point "发布动态" entries.
		assertEquals("+5", text(first, R.id.txtScore));
		assertEquals("发布动态", text(first, R.id.txtDesc));
	}

	@Test
	public void testMyComments() throws Exception {
		// The other user is registered first. Their session is kept so the test can switch back to
		// them after saving "my" task.
		String otherTask = userWithTask("13900000111", "搬家帮手");
		String other = clientSession;
		String myTask = userWithTask("13900000011", "发传单");
		// Two comments from me on the other user's task, then two from them on mine.
		post("task.do?method=saveComment", "taskId", otherTask, "content", "老板人很好");
		post("task.do?method=saveComment", "taskId", otherTask, "content", "工资按时发");
		String me = clientSession;
		clientSession = other;
		post("task.do?method=saveComment", "taskId", myTask, "content", "干活认真");
		post("task.do?method=saveComment", "taskId", myTask, "content", "准时到岗");
		clientSession = me;

		MineActivity mine = openMine();
		mine.getWindow().getDecorView().findViewWithTag("1").performClick();
		UserCommentActivity mineList = next(mine, UserCommentActivity.class);
		Adapter rows = rows(mineList, 2);
		View row = row(mineList, rows, 0);
		assertEquals("搬家帮手", text(row, R.id.txtName));
		// The order of the two comments is not fixed, so either text is accepted.
		assertTrue(text(row, R.id.txtContent).matches("老板人很好|工资按时发"));

		mine.getWindow().getDecorView().findViewWithTag("2").performClick();
		UserCommentActivity onMine = next(mine, UserCommentActivity.class);
		rows = rows(onMine, 2);
		row = row(onMine, rows, 1);
		assertEquals("发传单", text(row, R.id.txtName));
		// The expected nickname follows the pattern in every test here: "用户" plus the phone
		// number's last four digits.
		assertEquals("用户0111", text(row, R.id.txtNickName));
		row.findViewById(R.id.contentUser).performClick();
		Intent profile = shadowOf(onMine).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		// The other user, registered first in this test, is expected to carry id 1.
		assertEquals("1", profile.getStringExtra("userId"));
	}

	@Test
	public void testComplaintsNoticesFeedbackFriends() throws Exception {
		String task1 = userWithTask("13900000112", "仓库分拣");
		// Saved by the same first user, who therefore owns both tasks.
		String task2 = task("超市促销");
		loginAs("13900000212");
		post("msgInfo.do?method=release", "msg", "周末有活吗", "city", "武汉市");
		loginAs("13900000012");
		// The third user complains about both tasks, follows task1 and likes message 1. The friend
		// list is then expected to hold the task owner and the message owner, in that order.
		post("task.do?method=saveComplain", "taskId", task1, "content", "工资没给");
		post("task.do?method=saveComplain", "taskId", task2, "content", "地址不对");
		post("task.do?method=attention", "taskId", task1);
		post("msgInfo.do?method=zan", "msgId", "1");
		MineActivity mine = openMine();

		click(mine, "我的投诉");
		UserComplainListActivity complaints = next(mine, UserComplainListActivity.class);
		Adapter rows = rows(complaints, 2);
		assertTrue(text(row(complaints, rows, 0), R.id.txtContent).matches("工资没给|地址不对"));
		assertTrue(text(row(complaints, rows, 1), R.id.txtName).matches("仓库分拣|超市促销"));

		click(mine, "系统公告");
		UserNoticeListActivity notices = next(mine, UserNoticeListActivity.class);
		rows = rows(notices, 2);
		assertEquals("安全提示", text(row(notices, rows, 0), R.id.txtTitle));

		click(mine, "意见反馈");
		FeedBackActivity feedBack = next(mine, FeedBackActivity.class);
		click(feedBack, "提交");
		// Submitting with an empty content field is refused before any request is sent.
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) feedBack.findViewById(R.id.txtContent)).setText("希望增加夜班任务");
		((EditText) feedBack.findViewById(R.id.txtQQ)).setText("12345");
		click(feedBack, "提交");
		toast("感谢您的反馈");
		assertTrue(feedBack.isFinishing());

		click(mine, "我的好友");
		FriendListActivity friends = next(mine, FriendListActivity.class);
		rows = rows(friends, 2);
		assertEquals("用户0112", text(row(friends, rows, 0), R.id.txtNickName));
		assertEquals("用户0212", text(row(friends, rows, 1), R.id.txtNickName));
		row(friends, rows, 1).performClick();
		// Row 1 is the message owner, the second user registered, so id "2" is expected.
		assertEquals("2", shadowOf(friends).getNextStartedActivity().getStringExtra("userId"));
	}

	@Test
	public void testProfileAndEdit() throws Exception {
		loginAs("13900000113");
		// The first login registers the other user (id 1). The returned id of the second login is
		// kept as text.
		String myId = "" + loginAs("13900000013");
		MineActivity mine = openMine();
		mine.findViewById(R.id.txtHeadStr).performClick();
		ActivityController<UserInfoActivity> info = Robolectric.buildActivity(UserInfoActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup();
		View page = info.get().getWindow().getDecorView();
		idleUntil(() -> text(page, R.id.txtNickName).equals("用户0013"), 5000);
		assertEquals("LV1", text(page, R.id.txtLevel));

		Intent otherIntent = new Intent(mine, UserInfoActivity.class).putExtra("userId", "1");
		UserInfoActivity other = Robolectric.buildActivity(UserInfoActivity.class, otherIntent).setup().get();
		idleUntil(() -> text(other.getWindow().getDecorView(), R.id.txtNickName).equals("用户0113"), 5000);
		// The edit button's panel is hidden on another user's profile and shown on one's own.
		assertEquals(View.GONE, other.findViewById(R.id.contentButton).getVisibility());

		assertEquals(myId, info.getIntent().getStringExtra("userId"));
		info.get().findViewById(R.id.contentButton).performClick();
		UserInfoEditActivity edit = next(info.get(), UserInfoEditActivity.class);
		EditText nick = (EditText) edit.findViewById(R.id.txtNickName);
		// Text that is only a space counts as an empty nickname.
		nick.setText(" ");
		click(edit, "保存");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		nick.setText("小明");
		click(edit, "保存");
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.selectSex).performClick();
		ListView sexes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Item 1 of the sex dialog is expected to save as "女".
		shadowOf(sexes).performItemClick(1);
		((EditText) edit.findViewById(R.id.txtUserDesc)).setText("周末有空");
		// Saving finishes the edit screen once the server answers, so the test waits for that.
		click(edit, "保存");
		idleUntil(() -> edit.isFinishing(), 5000);

		UserInfo user = edit.getCurrentUser();
		assertEquals("小明", user.getNickName());
		assertEquals("女", user.getSex());
		// The "me" screen's greeting picks up the new nickname without being reopened.
		assertEquals("欢迎您，小明", text(mine.getWindow().getDecorView(), R.id.txtHeadStr));
		// Pausing and resuming the profile makes it show the edited values.
		info.pause().resume();
		idleUntil(() -> text(page, R.id.txtNickName).equals("小明"), 5000);
		assertEquals("女", text(page, R.id.txtSex));
		assertEquals("周末有空", text(page, R.id.txtUserDesc));
	}

	@Test
	public void testHeadPicture() throws Exception {
		// Mounted external storage lets the camera screen create the output file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		loginAs("13900000014");
		MineActivity mine = openMine();
		mine.findViewById(R.id.imgHead).performClick();
		// Item 0 of the head picture dialog leads to the camera screen, started for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult toCamera = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals(UseCameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
		UseCameraActivity camera = Robolectric.buildActivity(UseCameraActivity.class, toCamera.intent).setup().get();

		// The camera: a 300 x 200 picture, blue side bands around a green centre square.
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		// A 300 × 200 bitmap is painted blue, then green inside x 50 to 250. This leaves a 200 ×
		// 200 green centre with 50 px blue bands on each side. It is saved as JPEG at the Uri the
		// camera intent asked for.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(50, 0, 250, 200);
		canvas.drawColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(photo);
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The camera's result is handed back to the "me" screen, which then starts the crop with
		// request code 100.
		shadowOf(mine).receiveResult(toCamera.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

		ShadowActivity.IntentForResult toCrop = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals(100, toCrop.requestCode);
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop.intent).setup().get();
		click(crop, "确定");
		assertEquals(CropImageActivity.RESULT_CROP, shadowOf(crop).getResultCode());
		Intent cropped = shadowOf(crop).getResultIntent();
		String path = cropped.getStringExtra("path");
		assertTrue(path.startsWith(com.galnoren.tdb.util.PathUtil.getUserHeadPath()));
		Bitmap head = BitmapFactory.decodeFile(path);
		// The saved head picture is 150 × 150.
		assertEquals(150, head.getWidth());
		assertEquals(150, head.getHeight());
		// Samples the anti-diagonal at (10,139), (75,74) and (139,10). Each point must be green,
		// with slack for JPEG error, so the crop has to stay inside the green square and away from
		// the blue bands. The pixel's hex value is the failure message.
		for (int xy : new int[] { 10, 75, 139 }) {
			int c = head.getPixel(xy, 150 - 1 - xy);
			assertTrue(Integer.toHexString(c), Color.green(c) > 200 && Color.blue(c) < 60);
		}

		// Passing the crop result to the "me" screen uploads the picture. The server must then
		// store the same image URL that the app keeps.
		shadowOf(mine).receiveResult(toCrop.intent, CropImageActivity.RESULT_CROP, cropped);
		toast("头像上传成功");
		String headPath = mine.getCurrentUser().getHeadFilePath();
		assertTrue(headPath, headPath.startsWith("file.do?method=showImage&id="));
		JSONObject onServer = post("user.do?method=getById", "userId", "" + mine.getCurrentUser().getId());
		assertEquals(headPath, onServer.getJSONObject("data").getString("headFilePath"));
	}

	/** The phone's media store as a camera intent with a file output meets it: a scanned file keeps its file Uri. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Holds no rows, so every query returns null.
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void testWeChatRegister() {
		// Sends the app-refresh broadcast. The test expects the app to answer by registering
		// SysConstant.APP_ID with WXAPIFactory within 2 s.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		idleUntil(() -> SysConstant.APP_ID.equals(WXAPIFactory.getRegisteredAppId()), 2000);
	}
}
