/*
 * UI tests of the home tab, the task-list tab and the task screens they open, run against the
 * per-test server of AppTestBase. Each test first creates users and tasks over post(), as separate
 * clients, and only then builds the screens, since the screens load from the server when built.
 * After that it drives them by visible text, waiting with idleUntil for the asynchronous loads to
 * land. One MainActivity is built lazily per test and reused by every tab() call, so the tabs of
 * one test share one tab host. Results between activities built by hand are passed back by hand
 * through shadowOf(...).receiveResult.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnoren.tdb.activity.DefaultPageActivity;
import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.MessageActivity;
import com.galnoren.tdb.activity.MineActivity;
import com.galnoren.tdb.activity.TaskActivity;
import com.galnoren.tdb.activity.task.RecommendListActivity;
import com.galnoren.tdb.activity.task.TaskCommentActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.task.TaskMapInfoActivity;
import com.galnoren.tdb.activity.task.TaskSignActivity;
import com.galnoren.tdb.activity.task.TaskSignPreActivity;
import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.activity.util.CityActivity;
import com.galnoren.tdb.activity.util.ProvinceActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.UserLoginTask;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.SysConstant;
import com.nortavo.tdb.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Home page and task screens, from the main screen's tabs on. */
public class HomeTaskTest extends AppTestBase {
	/**
	 * Indexed in the order the tab host shows them: 0 home, 1 tasks, 2 messages, 3 me, as
	 * testSignInAndBackTwice checks against the page classes.
	 */
	private static final int[] TABS = { R.id.tabButton1, R.id.tabButton2, R.id.tabButton3, R.id.tabButton4 };
	/**
	 * Used for the app's stored preferences and to build intents aimed straight at a screen.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Null at the start of each test, because JUnit makes a new instance per test; tab() builds it
	 * once and then only clicks its buttons.
	 */
	private MainActivity main;

	/** The device is in 深圳 unless a test moves it. */
	@Before
	public void locate() {
		// The device's location and its geocoded place; the home tab takes its city label 深圳市 from
		// this Geocoder answer.
		setLocation(22.54, 113.93, "广东省", "深圳市");
	}

	@Test
	public void testHomeList() throws Exception {
		// User 0101 posts three open tasks, two in 深圳市 and one in 广州市; user 0102 then signs up for
		// the first.
		user("13900000101");
		String t1 = task("发传单", "100", "深圳市", 22.54, 113.93, "13800000101", true);
		task("超市促销", "80.5", "深圳市", 22.55, 113.94, "13800000102", true);
		task("广州的任务", "90", "广州市", 23.1, 113.3, "13800000103", true);
		user("13900000102");
		// The ID number is saved before the sign-up, the same order every sign-up in this class
		// uses.
		post("user.do?method=saveUserIDNo", "idNo", "440300199001011234");
		post("task.do?method=saveSign", "taskId", t1);
		DefaultPageActivity home = home();
		assertEquals("深圳市", text(home, R.id.txtCity));
		LinearLayout list = (LinearLayout) home.findViewById(R.id.contentList);
		assertEquals(3, list.getChildCount());
		View row = row(home, "发传单");
		// The money "100" sent to the server is shown with two decimals, and "80.5" as "80.50".
		assertEquals("100.00元/天", text(row, R.id.txtMoneyStr));
		// 3 places minus the one sign-up from user 0102 leaves 2.
		assertEquals("招聘3人/剩余 2人", text(row, R.id.txtZhaopinCount));
		assertEquals("正在报名中", text(row, R.id.txtTaskStatus));
		assertEquals(View.GONE, row.findViewById(R.id.imgJian).getVisibility());
		assertEquals("80.50元/天", text(row(home, "超市促销"), R.id.txtMoneyStr));
		row.performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(TaskInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(t1, detail.getStringExtra("id"));
		// registerUser makes the nickname from the last four digits of the phone, so 13900000101
		// gives 用户0101.
		assertTrue(detail.getStringExtra("createUser").contains("用户0101"));
		// A city without tasks.
		setLocation(30.66, 104.06, "四川省", "成都市");
		home = home();
		assertEquals("没有找到任务~", text(home, R.id.txtDesc));
		assertEquals(0, ((LinearLayout) home.findViewById(R.id.contentList)).getChildCount());
	}

	@Test
	public void testAutoLogin() throws Exception {
		registerUser("13900000201", "pwd");
		registerUser("13900000202", "pwd");
		// A remembered login name with an empty remembered password must not log the app in.
		DataUtil.putString(app, SysConstant.rememberLoginNameKey, "13900000201");
		DataUtil.putString(app, SysConstant.rememberLoginPwdKey, "");
		home();
		assertFalse(SysConstant.isLogin);
		// With the password stored, building home starts an asynchronous login, so the test waits
		// for isLogin instead of asserting it at once.
		DataUtil.putString(app, SysConstant.rememberLoginPwdKey, "pwd");
		final DefaultPageActivity home = home();
		idleUntil(() -> SysConstant.isLogin, 10000);
		assertEquals("用户0201", home.getCurrentUser().getNickName());
		// The test waits on the nickname here, not on isLogin, because isLogin is already true
		// from the first login.
		DataUtil.putString(app, SysConstant.rememberLoginNameKey, "13900000202");
		final DefaultPageActivity again = home();
		idleUntil(() -> "用户0202".equals(again.getCurrentUser().getNickName()), 10000);
	}

	@Test
	public void testChangeCity() throws Exception {
		user("13900000301");
		task("深圳的任务", "100", "深圳市", 22.54, 113.93, "13800000301", true);
		task("广州的任务一", "90", "广州市", 23.1, 113.3, "13800000302", true);
		task("广州的任务二", "95", "广州市", 23.12, 113.31, "13800000303", true);
		DefaultPageActivity home = home();
		// The task tab is opened before the city changes, so the test can check that it follows a
		// change made on the home tab.
		TaskActivity tasks = (TaskActivity) tab(1);
		final Adapter taskRows = rows((ListView) tasks.findViewById(R.id.listView));
		idleUntil(() -> taskRows.getCount() == 1, 10000);
		click(home, "深圳市");
		Intent toProvince = shadowOf(home).getNextStartedActivityForResult().intent;
		// A cancelled province pick must leave the city label as it was.
		shadowOf(home).receiveResult(toProvince, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("深圳市", text(home, R.id.txtCity));

		pickCity(home, toProvince, "广州市");
		idleUntil(() -> has(home, "广州的任务一") && has(home, "广州的任务二") && !has(home, "深圳的任务"), 10000);
		assertEquals("广州市", text(home, R.id.txtCity));
		// Waiting for both two rows and a 广州 name avoids passing on a list that still holds the
		// old rows.
		idleUntil(() -> taskRows.getCount() == 2 && name(taskRows, 1).startsWith("广州的任务"), 10000);
		assertEquals("广州市", text(tasks, R.id.txtCity));
		// back to Shenzhen from the task tab: the home list follows
		click(tasks, "广州市");
		pickCity(tasks, shadowOf(tasks).getNextStartedActivityForResult().intent, "深圳市");
		idleUntil(() -> has(home, "深圳的任务") && !has(home, "广州的任务一") && taskRows.getCount() == 1, 10000);
		assertEquals("深圳市", text(home, R.id.txtCity));
	}

	/** Picks a city of 广东省 in the screens that from's toSelectCity opened, and hands the result back. */
	private void pickCity(Activity from, Intent toProvince, String name) {
		// The province and city screens are built from the recorded intents, because Robolectric
		// does not start them itself.
		ProvinceActivity province = Robolectric.buildActivity(ProvinceActivity.class, toProvince).setup().get();
		final ListView provinces = (ListView) province.findViewById(R.id.listView);
		// The province list loads from the server; the test waits until its six rows are there
		// before searching them.
		idleUntil(() -> provinces.getCount() == 6, 10000);
		clickRow(provinces, "广东省");
		Intent toCity = shadowOf(province).getNextStartedActivityForResult().intent;
		// The city screen gets the chosen province through the parentId extra.
		assertEquals("3", toCity.getStringExtra("parentId"));
		CityActivity city = Robolectric.buildActivity(CityActivity.class, toCity).setup().get();
		final ListView cities = (ListView) city.findViewById(R.id.listView);
		idleUntil(() -> cities.getCount() == 3, 10000);
		assertEquals("广东省", text(city, R.id.txtTitle));
		clickRow(cities, name);
		// Picking a city finishes the city screen at once; its result code and intent are read
		// from its shadow below.
		assertTrue(city.isFinishing());
		// The results go back innermost first: city to province, which then finishes, and province
		// to the screen that asked.
		shadowOf(province).receiveResult(toCity, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		assertTrue(province.isFinishing());
		shadowOf(from).receiveResult(toProvince, shadowOf(province).getResultCode(), shadowOf(province).getResultIntent());
	}

	@Test
	public void testRecommendedTasks() throws Exception {
		user("13900000401");
		String a = task("推荐任务甲", "100", "深圳市", 22.54, 113.93, "13800000401", true);
		task("推荐任务乙", "120", "深圳市", 22.55, 113.94, "13800000402", true);
		// The unpaid task and the 广州 task both stay out of the recommended list, so only the two
		// open 深圳 tasks are counted.
		task("未支付任务", "120", "深圳市", 22.55, 113.94, "13800000403", false);
		task("广州的任务", "90", "广州市", 23.1, 113.3, "13800000404", true);
		DefaultPageActivity home = home();
		click(home, "推荐任务");
		RecommendListActivity list = build(shadowOf(home).getNextStartedActivity(), RecommendListActivity.class);
		ListView listView = (ListView) list.findViewById(R.id.listView);
		final Adapter rows = rows(listView);
		idleUntil(() -> rows.getCount() == 2, 10000);
		assertEquals("推荐任务乙", name(rows, 0));
		View row = rows.getView(1, null, listView);
		assertEquals("推荐任务甲", text(row, R.id.txtName));
		// 推荐任务甲 sits at the device's own coordinates, so its distance reads 0m.
		assertEquals("0m", text(row, R.id.txtDistance));
		assertEquals("100.00元/天", text(row, R.id.txtMoneyStr));
		row.performClick();
		Intent toInfo = shadowOf(list).getNextStartedActivity();
		assertEquals(a, toInfo.getStringExtra("id"));
		TaskInfoActivity info = build(toInfo, TaskInfoActivity.class);
		// The detail screen has its own 推荐 button, which leads back to the recommended list.
		click(info, "推荐");
		assertEquals(RecommendListActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void testOwnProfile() throws Exception {
		DefaultPageActivity home = home();
		// Without a login, 我的 on the home tab opens the login screen instead of a profile.
		click(home, "我的");
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		int id = registerUser("13900000501", "pwd");
		registerUser("13900000502", "pwd");
		// After the app logs in, the profile opens with the userId extra set to the id that
		// registerUser returned.
		appLogin(home, "13900000501");
		click(home, "我的");
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("" + id, profile.getStringExtra("userId"));
	}

	@Test
	public void testBanner() throws Exception {
		// The two files named lunhuan_N.jpg are written to the server's upload directory before
		// home is built; the banner shows one page and one dot per image.
		Files.write(new File(server.getUploadDir(), "lunhuan_1.jpg").toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1 });
		Files.write(new File(server.getUploadDir(), "lunhuan_2.jpg").toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 2 });
		DefaultPageActivity home = home();
		final View banner = home.findViewById(R.id.slideshowView);
		idleUntil(() -> banner.findViewById(R.id.dotLayout) != null, 10000);
		assertEquals(2, ((ViewGroup) banner.findViewById(R.id.dotLayout)).getChildCount());
		final ViewPager pager = (ViewPager) banner.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		final ViewGroup dots = (ViewGroup) banner.findViewById(R.id.dotLayout);
		final int first = pager.getCurrentItem();
		assertEquals(R.drawable.dot_focus, shadowOf(dots.getChildAt(first).getBackground()).getCreatedFromResId());
		// The pager turns the page by itself; with two pages, 1 - first swaps 0 and 1.
		idleUntil(() -> pager.getCurrentItem() == 1 - first, 9000);
		assertEquals(R.drawable.dot_focus, shadowOf(dots.getChildAt(1 - first).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot_blur, shadowOf(dots.getChildAt(first).getBackground()).getCreatedFromResId());
	}

	@Test
	public void testSignInAndBackTwice() throws Exception {
		DefaultPageActivity home = home();
		click(home, "签到");
		// 签到 only shows a toast and opens no screen.
		assertEquals("功能开发中", ShadowToast.getTextOfLatestToast());
		Class<?>[] pages = { DefaultPageActivity.class, TaskActivity.class, MessageActivity.class, MineActivity.class };
		for (int i = 0; i < 4; i++) {
			final Activity page = tab(i);
			assertEquals(pages[i], page.getClass());
			ShadowToast.reset();
			// The first back press on any tab is consumed and only warns, leaving the page open.
			assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertFalse(page.isFinishing());
			SecurityManager old = System.getSecurityManager();
			// The second back press calls System.exit. This SecurityManager turns that call into a
			// SecurityException, so the test JVM keeps running. checkPermission is left empty so
			// every other check passes, including the later restore in finally.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(java.security.Permission perm) {
				}

				@Override
				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}
			});
			try {
				page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				fail("the second back press did not leave");
			} catch (SecurityException e) {
				// The exit status must be 0.
				assertEquals("exit 0", e.getMessage());
			} finally {
				System.setSecurityManager(old);
			}
			// The page is already finishing when exit is reached, so finish is called before the
			// exit.
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void testUpdateCheck() throws Exception {
		DefaultPageActivity home = home();
		// Building home hands the activity to the Umeng update check, and nothing else comes of
		// it: no dialog, no started screen, no finish.
		assertSame(home, com.umeng.update.UmengUpdateAgent.getLastChecked());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	@Test
	public void testTaskList() throws Exception {
		user("13900001101");
		// 21 tasks at the device's coordinates, paid 99 down to 79 (100 - i), plus one task 0.06°
		// of latitude to the north.
		for (int i = 1; i <= 21; i++) {
			openTask("附近的任务" + i, "" + (100 - i), "3", "深圳市", 22.54, 113.93);
		}
		openTask("远处的任务", "500", "3", "深圳市", 22.60, 113.93);
		TaskActivity page = (TaskActivity) tab(1);
		ListView listView = (ListView) page.findViewById(R.id.listView);
		final Adapter rows = rows(listView);
		// The first page holds 20 rows, and the footer counts the 22 - 20 = 2 rows left.
		idleUntil(() -> rows.getCount() == 20, 10000);
		View refresh = page.findViewById(R.id.refresh_view);
		assertEquals("上拉加载剩余2条数据", text(refresh, R.id.loadstate_tv));
		assertEquals("远处的任务", name(rows, 0));
		// 0.06° of latitude is about 6.67 km, shown as 6.7km.
		assertEquals("6.7km", text(rows.getView(0, null, listView), R.id.txtDistance));
		assertEquals("0m", text(rows.getView(1, null, listView), R.id.txtDistance));
		// pull up after page one's first 500 ms: the last two
		pullUp(page, listView);
		idleUntil(() -> rows.getCount() == 22, 10000);
		assertEquals("附近的任务1", name(rows, 21));
		// Advancing the clock 2 s runs the delayed work that the pull left on the main looper
		// before the next gesture starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// pull down: page one again
		listView.setSelection(0);
		// A layout is needed after setSelection so the list and the refresh view have real
		// positions for the drag.
		layout(page);
		pull(refresh, 400);
		idleUntil(() -> rows.getCount() == 20, 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// filters from the order popup: within 1 km, then highest pay first, then all statuses (empty value)
		click(page, "筛选");
		View order = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Tag "1", row 1 keeps tasks within 1 km. That drops the far task and leaves 21 rows: 20
		// shown and 1 left.
		choose(order, "1", 1);
		idleUntil(() -> rows.getCount() == 20 && name(rows, 0).equals("附近的任务21"), 10000);
		assertEquals("1公里内", text(page, R.id.txtDistance));
		assertEquals("上拉加载剩余1条数据", text(refresh, R.id.loadstate_tv));
		pullUp(page, listView);
		idleUntil(() -> rows.getCount() == 21, 10000);
		assertEquals("没有更多数据了~", text(refresh, R.id.loadstate_tv));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Highest pay first puts 附近的任务1 (99) ahead of 附近的任务2 (98).
		choose(order, "3", 2);
		idleUntil(() -> rows.getCount() == 20 && name(rows, 0).equals("附近的任务1") && name(rows, 1).equals("附近的任务2"), 10000);
		assertEquals("佣金最高", text(page, R.id.txtOrder));
		// Row 0 of each menu is the empty choice, which hides that filter's label.
		choose(order, "2", 0);
		assertEquals(View.GONE, page.findViewById(R.id.txtStatus).getVisibility());
		choose(order, "3", 0);
		assertEquals(View.GONE, page.findViewById(R.id.txtOrder).getVisibility());
		// Back in the default order but still within 1 km, so again 20 of the 21 rows, with
		// 附近的任务21 first.
		idleUntil(() -> rows.getCount() == 20 && name(rows, 0).equals("附近的任务21"), 10000);
	}

	@Test
	public void testRefreshFindsNoneOfTheShownTasks() throws Exception {
		user("13900001111");
		String t = openTask("报名中的任务", "100", "3", "深圳市", 22.54, 113.93);
		// The owner's session is kept so the task can be started as the owner later; clearing it
		// lets the worker register as a new client.
		String owner = clientSession;
		clientSession = "";
		int worker = registerUser("13900001112", "pwd");
		post("user.do?method=login", "loginName", "13900001112", "loginPwd", "pwd");
		post("user.do?method=saveUserIDNo", "idNo", "440301199001011112");
		post("task.do?method=saveSign", "taskId", t);
		TaskActivity page = (TaskActivity) tab(1);
		ListView listView = (ListView) page.findViewById(R.id.listView);
		final Adapter rows = rows(listView);
		click(page, "筛选");
		// Tag "2", row 1 picks the status filter that the comment below calls open for sign-up.
		choose(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "2", 1);
		idleUntil(() -> rows.getCount() == 1, 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// the task starts, so pulled down, the list of tasks open for sign-up finds none
		clientSession = owner;
		// Starting the task with the worker moves it out of that status before the pull-down
		// refresh.
		post("task.do?method=doStartTask", "taskId", t, "userIds", "" + worker);
		layout(page);
		pull(page.findViewById(R.id.refresh_view), 400);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		layout(page);
		// The footer count is checked after the refresh that finds no task.
		assertEquals(1, listView.getFooterViewsCount());
	}

	@Test
	public void testTaskDetail() throws Exception {
		user("13900001201");
		String open = task("发传单", "100", "深圳市", 22.54, 113.93, "13800001201", true);
		String unpaid = task("未支付的任务", "60", "深圳市", 22.55, 113.94, "13800001202", false);
		user("13900001202");
		post("user.do?method=saveUserIDNo", "idNo", "440300199001011234");
		post("task.do?method=saveSign", "taskId", open);
		post("task.do?method=saveComment", "taskId", open, "content", "工作不错");
		TaskInfoActivity info = detail(home(), "发传单");
		assertEquals("发传单", text(info, R.id.txtName));
		// The detail screen shows the money as it was sent, "100", where the home list shows
		// "100.00".
		assertEquals("100元/天", text(info, R.id.txtMoneyStr));
		// fmPayForJie "1", sent by task(), is shown as 工资周结.
		assertEquals("工资周结", text(info, R.id.txtJiesuan));
		assertEquals("3人", text(info, R.id.txtZhaopinCount));
		assertEquals("深圳市南山区", text(info, R.id.txtWorkAddress));
		assertEquals("正在报名中", text(info, R.id.txtTaskStatus));
		assertEquals("用户1201", text(info, R.id.txtNickName));
		assertTrue(text(info, R.id.txtSafeTip).contains("线下支付"));
		// One sign-up out of three places.
		assertEquals("报名人数：1    剩余人数：2", text(info, R.id.txtZhaopinDesc));
		assertEquals("1人评论", text(info, R.id.txtPingCount));
		// by id, from a comment's task
		click(info, "1人评论");
		TaskCommentActivity comments = build(shadowOf(info).getNextStartedActivity(), TaskCommentActivity.class);
		ListView commentList = (ListView) comments.findViewById(R.id.listView);
		final Adapter commentRows = commentList.getAdapter();
		idleUntil(() -> commentRows.getCount() == 1, 10000);
		// The task part of a comment row opens the detail screen through the asyId extra instead
		// of id.
		commentRows.getView(0, null, commentList).findViewById(R.id.contentTask).performClick();
		Intent byId = shadowOf(comments).getNextStartedActivity();
		assertEquals(open, byId.getStringExtra("asyId"));
		TaskInfoActivity again = loaded(build(byId, TaskInfoActivity.class));
		assertEquals("发传单", text(again, R.id.txtName));
		assertEquals(text(info, R.id.txtLevel), text(again, R.id.txtLevel));
		assertEquals("报名人数：1    剩余人数：2", text(again, R.id.txtZhaopinDesc));
		// an unpaid task: no payment kind yet
		TaskInfoActivity toPay = loaded(build(new Intent(app, TaskInfoActivity.class).putExtra("asyId", unpaid), TaskInfoActivity.class));
		assertEquals("待支付", text(toPay, R.id.txtTaskStatus));
		assertTrue(text(toPay, R.id.txtSafeTip).contains("第三方担保"));
		assertEquals("0人评论", text(toPay, R.id.txtPingCount));
		// a task the server does not have: sign-up, call and comments say so
		TaskInfoActivity gone = build(new Intent(app, TaskInfoActivity.class).putExtra("asyId", "999"), TaskInfoActivity.class);
		idleUntil(() -> "没有找到任务".equals(ShadowToast.getTextOfLatestToast()), 10000);
		ShadowToast.reset();
		// The click handlers are called directly with a null View; each of the three shows the
		// same toast and none starts a screen.
		gone.doBaoMing(null);
		gone.toTel(null);
		gone.moreComment(null);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("没有找到任务", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gone).getNextStartedActivity());
	}

	@Test
	public void testFollowTask() throws Exception {
		user("13900001301");
		task("任务一", "100", "深圳市", 22.54, 113.93, "13800001301", true);
		task("任务二", "110", "深圳市", 22.54, 113.93, "13800001302", true);
		registerUser("13900001302", "pwd");
		DefaultPageActivity home = home();
		TaskInfoActivity info = detail(home, "任务一");
		// Following before the app logs in only asks for a login.
		follow(info, "请先登录");
		appLogin(home, "13900001302");
		follow(detail(home, "任务一"), "关注成功");
		follow(detail(home, "任务二"), "关注成功");
		TaskInfoActivity again = detail(home, "任务一");
		// The clock moves 1.1 s before the icon is read, so the delayed state of the follow button
		// has been applied.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(R.drawable.icon_guanzhu_pressed, icon(again));
		follow(again, "已取消关注");
		assertEquals(R.drawable.tab_icon_3, icon(again));
		// A fresh detail screen must still show the task as not followed after the unfollow.
		TaskInfoActivity third = detail(home, "任务一");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(R.drawable.tab_icon_3, icon(third));
	}

	@Test
	public void testComplain() throws Exception {
		user("13900001401");
		task("任务一", "100", "深圳市", 22.54, 113.93, "13800001401", true);
		task("任务二", "110", "深圳市", 22.54, 113.93, "13800001402", true);
		registerUser("13900001402", "pwd");
		DefaultPageActivity home = home();
		appLogin(home, "13900001402");
		TaskInfoActivity info = detail(home, "任务一");
		click(info, "投诉");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An empty complaint shows a toast and keeps the dialog open.
		click(dialog.getWindow().getDecorView(), "提交");
		assertEquals("投诉内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.txtContent)).setText("虚假任务");
		click(dialog.getWindow().getDecorView(), "提交");
		assertFalse(dialog.isShowing());
		idleUntil(() -> "投诉成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		info = detail(home, "任务二");
		click(info, "投诉");
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtContent)).setText("不给工资");
		// The toast is reset so that the wait below cannot pass on the 投诉成功 left by the first
		// complaint.
		ShadowToast.reset();
		click(dialog.getWindow().getDecorView(), "提交");
		idleUntil(() -> "投诉成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		clientSession = "";
		// A new client session logged in as the complainer reads back the complaints: 2 in total,
		// the newest first.
		post("user.do?method=login", "loginName", "13900001402", "loginPwd", "pwd");
		JSONObject mine = post("message.do?method=findComplainList", "page", "1", "rows", "20");
		assertEquals(2, mine.getInt("total"));
		assertEquals("不给工资", mine.getJSONArray("data").getJSONObject(0).getString("content"));
	}

	@Test
	public void testTaskComments() throws Exception {
		user("13900001501");
		String t = task("任务一", "100", "深圳市", 22.54, 113.93, "13800001501", true);
		user("13900001502");
		post("task.do?method=saveComment", "taskId", t, "content", "第一条");
		user("13900001503");
		post("task.do?method=saveComment", "taskId", t, "content", "第二条");
		// Two users each leave one comment, and a fourth user views them, so the list starts at 2.
		registerUser("13900001504", "pwd");
		DefaultPageActivity home = home();
		appLogin(home, "13900001504");
		TaskInfoActivity info = detail(home, "任务一");
		click(info, "2人评论");
		Intent toComments = shadowOf(info).getNextStartedActivity();
		assertEquals(t, toComments.getStringExtra("taskId"));
		final TaskCommentActivity page = build(toComments, TaskCommentActivity.class);
		idleUntil(() -> "共2条".equals(text(page, R.id.txtCount)), 10000);
		assertEquals("任务一", text(page, R.id.txtName));
		click(page, "评论");
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.txtMsg)).setText("我也想去");
		click(page, "评论");
		idleUntil(() -> "共3条".equals(text(page, R.id.txtCount)), 10000);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// After a comment is sent, the input is cleared and the newest comment is shown at row 0.
		assertEquals("", text(page, R.id.txtMsg));
		ListView list = (ListView) page.findViewById(R.id.listView);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("我也想去", text(newest, R.id.txtContent));
		assertEquals("用户1504", text(newest, R.id.txtNickName));
	}

	@Test
	public void testTaskOnMap() throws Exception {
		user("13900001601");
		task("南山的任务", "100", "深圳市", 22.54, 113.93, "13800001601", true);
		// openTask sends no district or street, so its map text stops at the city.
		openTask("没有区的任务", "90", "3", "深圳市", 22.61, 114.05);
		DefaultPageActivity home = home();
		TaskMapInfoActivity map = map(detail(home, "南山的任务"));
		assertEquals("X:22.54", text(map, R.id.txtLat));
		assertEquals("Y:113.93", text(map, R.id.txtLng));
		assertEquals("广东省深圳市南山区科技路", text(map, R.id.txtDesc));
		map = map(detail(home, "没有区的任务"));
		assertEquals("X:22.61", text(map, R.id.txtLat));
		assertEquals("Y:114.05", text(map, R.id.txtLng));
		assertEquals("广东省深圳市", text(map, R.id.txtDesc));
		// without coordinates: the address alone
		map = build(new Intent(RuntimeEnvironment.getApplication(), TaskMapInfoActivity.class).putExtra("province", "广东省")
				.putExtra("city", "深圳市").putExtra("dis", "南山区").putExtra("street", ""), TaskMapInfoActivity.class);
		assertEquals("广东省深圳市南山区", text(map, R.id.txtDesc));
		assertEquals("", text(map, R.id.txtLat));
	}

	@Test
	public void testCall() throws Exception {
		user("13900001701");
		task("任务一", "100", "深圳市", 22.54, 113.93, "13800001701", true);
		task("任务二", "110", "深圳市", 22.54, 113.93, "13800001702", true);
		registerUser("13900001702", "pwd");
		post("user.do?method=login", "loginName", "13900001702", "loginPwd", "pwd");
		post("user.do?method=saveUserIDNo", "idNo", "440300199001011234");
		DefaultPageActivity home = home();
		TaskInfoActivity info = detail(home, "任务一");
		// Calling works while the app is not logged in; the post() login above logs in only the
		// test's client.
		assertEquals("tel:13800001701", dial(info, "电话"));
		info = detail(home, "任务二");
		assertEquals("tel:13800001702", dial(info, "电话"));
		appLogin(home, "13900001702");
		click(info, "报名");
		TaskSignPreActivity pre = build(shadowOf(info).getNextStartedActivity(), TaskSignPreActivity.class);
		// The pre-sign-up screen starts the sign-up screen as soon as it is set up, so the
		// recorded intent is there without a click.
		TaskSignActivity sign = build(shadowOf(pre).getNextStartedActivity(), TaskSignActivity.class);
		assertEquals("tel:13800001702", dial(sign, "13800001702"));
	}

	// ---- helpers ----

	/** Registers the user and logs in as it through post(). */
	private void user(String phone) throws Exception {
		// Only post()'s client logs in; the app's SysConstant login is left untouched.
		registerUser(phone, "pwd");
		post("user.do?method=login", "loginName", phone, "loginPwd", "pwd");
	}

	/** A task of the post() user in 广东省 / city / 南山区 / 科技路, weekly pay, 3 places; open (paid offline) or unpaid. */
	private String task(String name, String money, String city, double lat, double lng, String phone, boolean open) throws Exception {
		// Unlike openTask, this task also sends pay type 1, district 南山区 and street 科技路, and
		// always has 3 places.
		JSONObject saved = post("task.do?method=save", "fmName", name, "fmContent", name + "的工作内容", "fmPayForMoney", money,
				"fmPayForDesc", "元/天", "fmPayForJie", "1", "fmZhaopinCount", "3", "fmStartDate", "2030-01-01", "fmEndDate",
				"2030-01-02", "fmStartTime", "09:00", "fmEndTime", "17:00", "fmPhone", phone, "typeId", "1", "province", "广东省",
				"city", city, "dis", "南山区", "street", "科技路", "lat", "" + lat, "lng", "" + lng);
		String id = saved.getJSONObject("data").getString("id");
		if (open) {
			// Status "2" paid offline opens the task for sign-up; without this call it stays at
			// 待支付.
			post("task.do?method=updateTaskStatus", "taskId", id, "status", "2", "payType", "offline");
		}
		return id;
	}

	/** Logs the app in through UserLoginTask (password "pwd"). */
	private void appLogin(Activity activity, String phone) {
		// A one-element array, so the callback lambda can hand its result back to this method.
		final ActionResult[] result = new ActionResult[1];
		new UserLoginTask(activity, r -> result[0] = r).execute(phone, "pwd");
		idleUntil(() -> result[0] != null, 10000);
		// The result's message becomes the failure text if the login fails.
		assertTrue(result[0].getMessage(), result[0].isSuccess());
	}

	/** Plays the tab host: the activity of the tab that the bottom button selects. */
	private Activity tab(int index) {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		main.findViewById(TABS[index]).performClick();
		// Clicking the bottom button, then asking StartTest.openTab for the tab host's current tab
		// activity.
		return StartTest.openTab(main);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T build(Intent intent, Class<T> type) {
		try {
			// The activity is built from the class named in the intent's component; type only
			// fixes the return type through an unchecked cast.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The home tab, once its list has loaded. */
	private DefaultPageActivity home() {
		final DefaultPageActivity home = (DefaultPageActivity) tab(0);
		final View wait = home.findViewById(R.id.loadAndResultView);
		// Loading has ended once the wait view is hidden or no longer shows the loading text; an
		// empty result also ends it.
		idleUntil(() -> wait.getVisibility() != View.VISIBLE || !"正在加载任务信息...".equals(text(home, R.id.txtDesc)), 10000);
		return home;
	}

	private View row(DefaultPageActivity home, String name) {
		LinearLayout list = (LinearLayout) home.findViewById(R.id.contentList);
		// Children without a txtName view are skipped, and null is returned when no row has that
		// name.
		for (int i = 0; i < list.getChildCount(); i++) {
			View nameView = list.getChildAt(i).findViewById(R.id.txtName);
			if (nameView != null && ((TextView) nameView).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private boolean has(DefaultPageActivity home, String name) {
		return row(home, name) != null;
	}

	/** The detail screen that the home row of the task opens, once its counts have loaded. */
	private TaskInfoActivity detail(DefaultPageActivity home, String name) {
		row(home, name).performClick();
		return loaded(build(shadowOf(home).getNextStartedActivity(), TaskInfoActivity.class));
	}

	private TaskInfoActivity loaded(final TaskInfoActivity info) {
		// The detail screen counts as loaded once the comment count reads digits plus 人评论 and the
		// recruit description is not empty.
		idleUntil(() -> text(info, R.id.txtPingCount).matches("\\d+人评论") && text(info, R.id.txtZhaopinDesc).length() > 0, 10000);
		return info;
	}

	private void follow(TaskInfoActivity info, String tip) {
		// Resetting first means the wait below only matches a toast raised by this click.
		ShadowToast.reset();
		info.findViewById(R.id.imgAttention).performClick();
		idleUntil(() -> tip.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private static int icon(TaskInfoActivity info) {
		// The resource id that the follow icon's drawable was created from.
		return shadowOf(((ImageView) info.findViewById(R.id.imgAttention)).getDrawable()).getCreatedFromResId();
	}

	private TaskMapInfoActivity map(TaskInfoActivity info) {
		click(info, "地图");
		return build(shadowOf(info).getNextStartedActivity(), TaskMapInfoActivity.class);
	}

	private static String dial(Activity activity, String button) {
		click(activity, button);
		Intent call = shadowOf(activity).getNextStartedActivity();
		// Dialing uses ACTION_DIAL with a tel: data URI.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		return call.getDataString();
	}

	/** The list's own adapter (without header and footer). */
	private static Adapter rows(ListView list) {
		Adapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	@SuppressWarnings("unchecked")
	private static String name(Adapter rows, int i) {
		// Each row item is a map, and its "name" value is read; a missing name gives the string
		// "null".
		return String.valueOf(((java.util.Map<String, String>) rows.getItem(i)).get("name"));
	}

	private static void clickRow(ListView list, String text) {
		// Each row is a view newly made by the adapter, matched on its txtDesc text; the test
		// fails if no row matches.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(text(row, R.id.txtDesc))) {
				row.performClick();
				return;
			}
		}
		fail("no row " + text);
	}

	/** In the order popup, the entry with the tag, then the filter row at index. */
	private static void choose(View orderPop, String tag, int index) {
		// Clicking the tagged entry opens a second popup, so getLatestPopupWindow returns that
		// list and not the order popup.
		orderPop.findViewWithTag(tag).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) pop.getContentView().findViewById(R.id.listView);
		list.getAdapter().getView(index, null, list).performClick();
		// Picking a row must close its popup.
		assertFalse(pop.isShowing());
	}

	private static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// A fixed 480 by 800 layout gives the list and the refresh view real sizes for touch
		// handling.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	private static void pullUp(Activity page, ListView listView) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		layout(page);
		// Selecting the last row puts the list at its end, so the upward drag counts as a pull-up.
		listView.setSelection(listView.getCount() - 1);
		layout(page);
		pull(page.findViewById(R.id.refresh_view), -400);
	}

	/** A finger drag of dy pixels over the view, in ten moves. */
	private static void pull(View view, int dy) {
		// All events share one timestamp t.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int i = 1; i <= 10; i++) {
			// The move points step dy/10 at a time from y=300; for dy=400 they run 340, 380, … up
			// to 700, and for -400 down to -100.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300 + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
	}

	private static void click(Activity activity, String text) {
		click(activity.getWindow().getDecorView(), text);
	}

	private static void click(View root, String text) {
		java.util.ArrayList<View> views = new java.util.ArrayList<View>();
		// findViewsWithText matches text that contains the string, ignoring case, so the exact
		// comparison below selects the intended view.
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views) {
			if (((TextView) v).getText().toString().equals(text)) {
				// Labels are often inside a clickable parent, so the loop climbs to the first
				// clickable ancestor.
				while (!v.isClickable()) {
					v = (View) v.getParent();
				}
				v.performClick();
				return;
			}
		}
		fail("nothing shows " + text);
	}

}
