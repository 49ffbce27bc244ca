/*
 * Walks the task screens end to end against the server that post() reaches. Each test seeds users
 * and tasks through post, logs the app in, and then builds every screen from the intent the
 * previous screen started, using start and next, so the chain follows the app's own navigation.
 * until idles the main looper in 100 ms steps until a condition holds; ok presses an alert's
 * positive button; returnResult hands a finished screen's result back to its caller by hand.
 * clientSession is cleared before acting as another user. PayTask's paid flag and the place
 * registry are static, so reset restores both after each test.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceRegistry;
import com.galnoren.tdb.activity.MineActivity;
import com.galnoren.tdb.activity.task.*;
import com.galnoren.tdb.activity.task.release.SelectAddressActivity;
import com.galnoren.tdb.activity.user.UserToVipActivity;
import com.galnoren.tdb.activity.util.PayActivity;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.view.RadioButtonView;
import com.nortavo.tdb.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Sign up, release a task, pay for a task, my published tasks. */
public class TaskFlowTest extends AppTestBase {
	/**
	 * Intent of the PayActivity that openPay opened last, kept so testPayTask can hand a result
	 * for it back to MySendTaskActivity.
	 */
	private Intent lastPay;

	@After
	public void reset() {
		// PayTask keeps its flag in a static field, so without this a paid setting would carry
		// into the next test.
		PayTask.setTestPaid(false);
		PlaceRegistry.clear();
	}

	@Test
	public void testSignUp() throws Exception {
		registerUser("13900000001", "123456");
		post("user.do?method=login", "loginName", "13900000001", "loginPwd", "123456");
		String t1 = openTask("发传单", "100", "2", "深圳市", 22.54, 113.93);
		String t2 = openTask("展会服务生", "150", "1", "深圳市", 22.53, 113.94);
		// With the session cleared, the following registration and login act as a second user who
		// did not publish t1 or t2.
		clientSession = "";
		registerUser("13900000002", "123456");
		loginApp("13900000002");

		TaskInfoActivity info = start(new Intent(app(), TaskInfoActivity.class).putExtra("asyId", t1));
		until(() -> "发传单".equals(text(info, R.id.txtName)));
		// Passing null as the View calls the click handler directly, as a tap would.
		info.doBaoMing(null);
		TaskSignPreActivity pre = start(next(info));
		// The first submit, with no ID number, is refused by a toast; after the number is set,
		// submit saves it into the stored user info.
		pre.submit(null);
		assertEquals("请输入身份证号码", toast());
		((EditText) pre.findViewById(R.id.txtIDNo)).setText("440301199001011234");
		pre.submit(null);
		// started only peeks at the started intent, so next(pre) can still take it.
		until(started(pre));
		assertTrue(DataUtil.getString(app(), SysConstant.USER_INFO_KEY).contains("440301199001011234"));
		TaskSignActivity sign = start(next(pre));
		assertEquals("发传单", text(sign, R.id.txtName));
		TaskSignSuccessActivity success = start(confirmSign(sign));
		assertEquals("发传单", text(success, R.id.txtName));
		assertEquals("联系电话：13800000000", text(success, R.id.txtPhone));

		// the second task: the ID number is known now, so the pre screen passes straight on
		TaskInfoActivity info2 = start(new Intent(app(), TaskInfoActivity.class).putExtra("asyId", t2));
		until(() -> "展会服务生".equals(text(info2, R.id.txtName)));
		info2.doBaoMing(null);
		TaskSignPreActivity pre2 = start(next(info2));
		// The pre screen finishes at once because the ID number is stored, yet it has still
		// started the sign screen, which next(pre2) takes.
		assertTrue(pre2.isFinishing());
		TaskSignSuccessActivity success2 = start(confirmSign(start(next(pre2))));
		assertEquals("展会服务生", text(success2, R.id.txtName));

		// a second sign-up to the same task is refused by the server
		info.doBaoMing(null);
		// Chains info to pre to sign again for t1; the server's refusal then shows only as a
		// toast, and querySign still lists one sign for each task.
		TaskSignActivity again = start(next(start(next(info))));
		again.doBaoMing(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		until(() -> "您已经报过名了".equals(toast()));
		assertEquals(1, post("task.do?method=querySign", "taskId", t1).getJSONArray("data").length());
		assertEquals(1, post("task.do?method=querySign", "taskId", t2).getJSONArray("data").length());
	}

	@Test
	public void testReleaseTask() throws Exception {
		// Registers two places in 南山区; the second is the one chosen from the search list below.
		PlaceRegistry.register("广东省", "深圳市", "南山区", "科技园路1号", "科技园大厦", 22.54, 113.95);
		PlaceRegistry.register("广东省", "深圳市", "南山区", "滨海大道2号", "深圳湾公园", 22.51, 113.96);
		// Static city selection that the release screens start from.
		SysConstant.selectProvince = "广东省";
		SysConstant.selectCity = "深圳市";
		registerUser("13900000011", "123456");
		loginApp("13900000011");

		TaskRelease1Activity step1 = start(new Intent(app(), TaskRelease1Activity.class));
		ViewGroup types = (ViewGroup) step1.findViewById(R.id.taskTypeList);
		// Waits for four type rows; the second child of the first row carries typeId "2" into the
		// step 2 intent.
		until(() -> types.getChildCount() == 4);
		((ViewGroup) types.getChildAt(0)).getChildAt(1).performClick();
		Intent toStep2 = next(step1);
		assertEquals("2", toStep2.getStringExtra("typeId"));
		TaskRelease2Activity step2 = start(toStep2);

		// each empty field is refused in order
		int[] ids = { R.id.txtContent, R.id.txtName, R.id.txtPayForMoney, R.id.txtZhaopinCount };
		String[] tips = { "工作内容不能为空！", "任务名称不能为空！", "工资待遇不能为空！", "招聘人数不能为空！" };
		String[] values = { "在商场门口发传单", "周末发传单", "100", "2" };
		// Each submit is refused with the tip for the first still-empty field, which is then
		// filled, so ids and tips must follow the screen's check order.
		for (int i = 0; i < ids.length; i++) {
			step2.submit(null);
			assertEquals(tips[i], toast());
			((EditText) step2.findViewById(ids[i])).setText(values[i]);
		}
		step2.submit(null);
		assertEquals("请选择有效开始时间", toast());
		step2.selectStartDate(null);
		// pickDate sets a day in the date dialog and confirms it; the end day is one after the
		// start day.
		pickDate(10);
		step2.submit(null);
		assertEquals("请选择有效结束时间", toast());
		step2.selectEndDate(null);
		pickDate(11);
		step2.submit(null);
		assertEquals("请选择工作时段", toast());
		step2.selectStartWorkTime(null);
		pickRow(18);
		step2.selectEndWorkTime(null);
		pickRow(34);
		assertEquals("17:00", text(step2, R.id.txtEndWorkTime));
		step2.submit(null);
		assertEquals("联系电话不能为空", toast());
		((EditText) step2.findViewById(R.id.txtPhone)).setText("13911112222");

		// the VIP box sends a non-member to UserToVipActivity
		CheckBox vip = (CheckBox) step2.findViewById(R.id.ckHuiyuan);
		// For a non-member the box does not stay checked and an alert opens; pressing ok leads to
		// UserToVipActivity.
		vip.setChecked(true);
		assertFalse(vip.isChecked());
		ok();
		assertEquals(UserToVipActivity.class.getName(), next(step2).getComponent().getClassName());

		// the place search finds both places; the second is taken
		step2.selectWorkAddrForText(null);
		Intent toSearch = next(step2);
		SelectAddressActivity search = start(toSearch);
		((EditText) search.findViewById(R.id.txtSearchText)).setText("南山");
		ListView places = (ListView) search.findViewById(R.id.listView);
		until(() -> places.getAdapter().getCount() == 3);
		// getView with no convert view builds a fresh row for position 1, the second place, and
		// its click finishes the search screen.
		places.getAdapter().getView(1, null, places).performClick();
		until(search::isFinishing);
		// The search screen was started for a result, so its result is handed to step2 by hand.
		returnResult(step2, toSearch, search);
		assertEquals("南山区滨海大道2号", text(step2, R.id.txtWorkAddress));
		step2.submit(null);
		Intent toStep3 = next(step2);
		// The latitude comes from the chosen place, 22.51.
		assertEquals("22.51", toStep3.getStringExtra("lat"));
		TaskRelease3Activity step3 = start(toStep3);

		// the place changed on the map
		step3.toMap(null);
		Intent toMap = next(step3);
		SetLocationActivity map = start(toMap);
		map.submit(null);
		assertEquals("请在地图上点击选择任务地点", toast());
		((MapView) map.findViewById(R.id.map)).getMap().performMapClick(new LatLng(22.541, 113.951));
		until(() -> "广东省深圳市南山区科技园路1号".equals(text(map, R.id.txtMapDesc)));
		map.submit(null);
		returnResult(step3, toMap, map);
		assertEquals("广东省深圳市南山区科技园路1号", text(step3, R.id.txtMapDesc));
		assertEquals(1, ((MapView) step3.findViewById(R.id.map)).getMap().getOverlays().size());

		step3.submit(null);
		until(started(step3));
		Intent toPay = next(step3);
		assertEquals(PayActivity.class.getName(), toPay.getComponent().getClassName());
		// Agrees with 100 per day × 2 workers × 2 days, start day to end day.
		assertEquals("400.00", toPay.getStringExtra("money"));
		assertEquals("周末发传单", toPay.getStringExtra("title"));
		JSONObject task = post("task.do?method=getById", "id", toPay.getStringExtra("taskId")).getJSONObject("data");
		// Status 1, the map tap's latitude, the first place's street and the typeId "2" chosen at
		// step 1.
		assertEquals("1 22.541 科技园路1号 2", task.getString("status") + " " + task.getString("lat") + " "
				+ task.getString("street") + " " + task.getString("typeId"));
	}

	@Test
	public void testPayTask() throws Exception {
		int id = registerUser("13900000021", "123456");
		loginApp("13900000021");
		String byAlipay = saveTask("传单派发", "80", "2");
		String byAccount = saveTask("超市促销", "50", "1");
		String offline = saveTask("搬家帮手", "120", "1");
		// A recharge of 100 gives the balance the account payment draws from.
		post("account.do?method=recharge", "money", "100", "rechargeKey", "" + id * 1997, "orderNo", "C1");
		MySendTaskActivity mine = start(new Intent(app(), MySendTaskActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.listView);
		until(() -> list.getAdapter().getCount() >= 3);

		// Alipay: unpaid by default; paid once PayTask.setTestPaid(true)
		PayActivity pay = openPay(mine, list, "传单派发", "160.00");
		// With the flag false, PayTask.pay answers status 6001 and the screen shows a failure
		// toast; with it true the answer is 9000 and the screen finishes with RESULT_OK.
		pay.doPay(null);
		until(() -> "支付失败".equals(toast()));
		PayTask.setTestPaid(true);
		pay.doPay(null);
		until(pay::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		PayTask.setTestPaid(false);

		// account: 50 of the balance of 100 goes; then 120 is refused and paid offline
		PayActivity pay2 = openPay(mine, list, "超市促销", "50.00");
		// The tag "zhanghu" selects account payment; the balance text loads later, hence the wait.
		tag(pay2, "zhanghu").performClick();
		until(() -> "您的账户余额是：100.00".equals(text(pay2, R.id.txtAccount)));
		pay2.doPay(null);
		ok();
		until(pay2::isFinishing);
		PayActivity pay3 = openPay(mine, list, "搬家帮手", "120.00");
		tag(pay3, "zhanghu").performClick();
		until(() -> "您的账户余额是：50.00".equals(text(pay3, R.id.txtAccount)));
		// 120 exceeds the 50 left, so the refusal toast comes at once, without a server wait.
		pay3.doPay(null);
		assertEquals("账户余额不足", toast());
		// The tag "offline" selects offline payment and shows the third select mark.
		tag(pay3, "offline").performClick();
		assertEquals(View.VISIBLE, pay3.findViewById(R.id.imgSelect3).getVisibility());
		pay3.doPay(null);
		ok();
		until(pay3::isFinishing);

		// payType also asserts status "2" for each task, so all three count as paid.
		assertEquals("alipay zhanghu offline", payType(byAlipay) + " " + payType(byAccount) + " " + payType(offline));
		// 100 − 50 from the account payment leaves 50.00.
		assertEquals("50.00", post("account.do?method=getAccountAndScore").getJSONObject("data").getString("account"));
		// Hands back the result of the last PayActivity, the offline one, so the list reloads and
		// that task shows as open for sign-up.
		shadowOf(mine).receiveResult(lastPay, Activity.RESULT_OK, null);
		until(() -> "正在报名中".equals(row(list, "搬家帮手").get("statusStr")));
	}

	@Test
	public void testMyPublishedTasks() throws Exception {
		int id = registerUser("13900000031", "123456");
		loginApp("13900000031");
		String task = saveTask("周末派单", "50", "2");
		saveTask("仓库理货", "60", "1");
		post("account.do?method=recharge", "money", "100", "rechargeKey", "" + id * 1997, "orderNo", "C2");
		// Pays the full 100 for 周末派单 from the account, so the task is paid and open for sign-up
		// before any worker signs.
		post("account.do?method=payForAccount", "money", "100", "rechargeKey", "" + id * 1997, "desc", "周末派单");
		post("task.do?method=updateTaskStatus", "taskId", task, "status", "2", "payType", "zhanghu");
		for (String phone : new String[] { "13900000032", "13900000033" }) {
			clientSession = "";
			registerUser(phone, "123456");
			post("user.do?method=login", "loginName", phone, "loginPwd", "123456");
			// charAt(10) is the phone's last digit, so each worker's 18-character ID number
			// differs.
			post("user.do?method=saveUserIDNo", "idNo", "44030119900101123" + phone.charAt(10));
			post("task.do?method=saveSign", "taskId", task);
		}

		MineActivity me = start(new Intent(app(), MineActivity.class));
		me.toMyTask(null);
		MySendTaskActivity mine = start(next(me));
		ListView list = (ListView) mine.findViewById(R.id.listView);
		until(() -> list.getAdapter().getCount() >= 2);
		// The second task was never paid, so it shows the unpaid status.
		assertEquals("待支付", row(list, "仓库理货").get("statusStr"));

		// open for sign-up: choose the workers (none chosen is refused)
		click(list, "周末派单");
		Intent toSelect = next(mine);
		assertEquals("正在报名中", toSelect.getStringExtra("statusStr"));
		TaskSelectUserActivity select = start(toSelect);
		// The description counts both signed workers.
		until(() -> "已经有2位小伙伴接单".equals(text(select, R.id.txtDesc)));
		assertEquals("周末派单", text(select, R.id.txtName));
		select.submit(null);
		assertEquals("您还没有选择工作人员", toast());
		GridView grid = (GridView) select.findViewById(R.id.gridView);
		for (int i = 0; i < 2; i++) {
			// Selects both workers through each grid row's contentSelect view.
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.contentSelect).performClick();
		}
		assertEquals("(已选择2人)", text(select, R.id.txtCount));
		select.submit(null);
		ok();
		until(select::isFinishing);
		// Even a canceled result makes the list reload, which then shows the task as running.
		shadowOf(mine).receiveResult(toSelect, Activity.RESULT_CANCELED, null);
		until(() -> "任务进行中".equals(row(list, "周末派单").get("statusStr")));

		// running: end it, the second worker not satisfied
		click(list, "周末派单");
		Intent toStop = next(mine);
		assertEquals(task, toStop.getStringExtra("taskId"));
		TaskStopActivity stop = start(toStop);
		ListView workers = (ListView) stop.findViewById(R.id.listView);
		until(() -> workers.getChildCount() == 2);
		RadioButtonView fuwu2 = (RadioButtonView) workers.getChildAt(1).findViewById(R.id.selectFuwu);
		// The second child of the second worker's RadioButtonView marks that worker not satisfied,
		// check index 1.
		fuwu2.getChildAt(1).performClick();
		assertEquals(1, fuwu2.getCheckIndex());
		stop.doEndTask(null);
		ok();
		until(stop::isFinishing);
		assertEquals("任务成功结束", toast());

		// Status "4" is the ended task; fuwuStatus follows sign order, first worker "0" and second
		// "1".
		assertEquals("4", post("task.do?method=getById", "id", task).getJSONObject("data").getString("status"));
		JSONArray signs = post("task.do?method=querySign", "taskId", task).getJSONArray("data");
		assertEquals("01", signs.getJSONObject(0).getString("fuwuStatus") + signs.getJSONObject(1).getString("fuwuStatus"));
		// post() is the second worker now: the share of the paid 100
		assertEquals("50.00", post("account.do?method=getAccountAndScore").getJSONObject("data").getString("account"));
	}

	@Test
	public void testEndWithMoreWorkersThanTheScreenShows() throws Exception {
		registerUser("13900000041", "123456");
		loginApp("13900000041");
		// Twelve workers at 10 each; the task is then marked paid offline so sign-ups are open.
		String task = saveTask("大型活动", "10", "12");
		post("task.do?method=updateTaskStatus", "taskId", task, "status", "2", "payType", "offline");
		String userIds = "";
		for (int i = 10; i < 22; i++) {
			clientSession = "";
			// Phones run from 13900000510 to 13900000521; userIds becomes a comma-separated list
			// of the ids registerUser returns.
			userIds += (userIds.isEmpty() ? "" : ",") + registerUser("139000005" + i, "123456");
			post("user.do?method=login", "loginName", "139000005" + i, "loginPwd", "123456");
			post("user.do?method=saveUserIDNo", "idNo", "4403011990010112" + i);
			post("task.do?method=saveSign", "taskId", task);
		}
		clientSession = "";
		loginApp("13900000041");
		// Back as the publisher, starts the task with all twelve workers chosen.
		post("task.do?method=doStartTask", "taskId", task, "userIds", userIds);

		TaskStopActivity stop = start(new Intent(app(), TaskStopActivity.class).putExtra("taskId", task));
		ListView workers = (ListView) stop.findViewById(R.id.listView);
		until(() -> workers.getAdapter().getCount() == 12);
		// The adapter holds twelve rows but fewer child views exist, so the last worker can only
		// be reached by scrolling.
		assertTrue(workers.getChildCount() < 12);
		// scrolled to the end, the last worker is not satisfied
		workers.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		View last = workers.getChildAt(workers.getChildCount() - 1);
		((RadioButtonView) last.findViewById(R.id.selectFuwu)).getChildAt(1).performClick();
		stop.doEndTask(null);
		ok();
		until(stop::isFinishing);
		assertEquals("任务成功结束", toast());
		JSONArray signs = post("task.do?method=querySign", "taskId", task).getJSONArray("data");
		String fuwu = "";
		for (int i = 0; i < signs.length(); i++) {
			fuwu += signs.getJSONObject(i).getString("fuwuStatus");
		}
		// Only the twelfth sign carries "1", so the choice made on a scrolled row reaches the
		// right worker.
		assertEquals("000000000001", fuwu);
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saves an unpaid one-day task as post()'s user; its id. */
	private String saveTask(String name, String money, String count) throws Exception {
		// Start and end day are the same, so the pay amount is money × count; the new task's id is
		// read from data.id.
		return post("task.do?method=save", "fmName", name, "fmContent", name + "的内容", "fmPayForMoney", money, "fmPayForDesc",
				"元/天", "fmZhaopinCount", count, "fmStartDate", "2030-03-01", "fmEndDate", "2030-03-01", "fmStartTime", "09:00",
				"fmEndTime", "12:00", "fmPhone", "13800000000", "typeId", "3", "province", "广东省", "city", "深圳市", "lat",
				"22.5", "lng", "113.9").getJSONObject("data").getString("id");
	}

	private String payType(String taskId) throws Exception {
		JSONObject task = post("task.do?method=getById", "id", taskId).getJSONObject("data");
		// Every task queried this way must already be paid, status "2".
		assertEquals("2", task.getString("status"));
		return task.getString("payType");
	}

	/** Builds the activity an intent names (the cast checks its class). */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Intent intent) {
		try {
			// The unchecked cast means a wrong expected type fails with ClassCastException at the
			// caller's assignment.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			// Idling runs work that setup posted, so the screen has loaded before it is returned.
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Intent next(Activity activity) {
		// getNextStartedActivity takes the intent off the queue; the assertion turns a missing
		// start into a clear failure instead of a NullPointerException.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue("nothing started", intent != null);
		return intent;
	}

	private static BooleanSupplier started(Activity activity) {
		// peekNextStartedActivity leaves the intent queued for a later next.
		return () -> shadowOf(activity).peekNextStartedActivity() != null;
	}

	private static String toast() {
		// Returns null if no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	private static View tag(Activity activity, String tag) {
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** Idles the main looper, moving its clock on, until the condition holds (20 s at most). */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// The 20000 ms limit is wall-clock time; each round moves the looper's clock on 100 ms and
		// sleeps 10 ms so work on other threads gets time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** Presses 确定 on the latest alert dialog. */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click runs what the button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent confirmSign(TaskSignActivity sign) throws InterruptedException {
		sign.doBaoMing(null);
		// The sign confirmation uses a custom dialog whose btnOk confirms, not an AlertDialog
		// button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		until(started(sign));
		return next(sign);
	}

	private static void pickDate(int day) {
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 0, day);
		ok();
	}

	private static void pickRow(int index) {
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, index, index);
	}

	/** Hands a finished screen's result back to the screen that started it for a result. */
	private static void returnResult(Activity caller, Intent request, Activity finished) {
		// A screen that has not finished has no final result to hand back, so this is asserted
		// first.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The row of the list with this task name (empty while not loaded). */
	@SuppressWarnings("unchecked")
	private static Map<String, String> row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only Map items are matched by their "name"; when none matches, the empty map gives
			// null for every key and until keeps waiting.
			if (item instanceof Map && name.equals(((Map<String, String>) item).get("name"))) {
				return (Map<String, String>) item;
			}
		}
		return new HashMap<String, String>();
	}

	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity with the item row() found; the empty map row() returns while
			// loading never equals an item, so nothing is clicked then.
			if (list.getAdapter().getItem(i) == row(list, name)) {
				list.getAdapter().getView(i, null, list).performClick();
			}
		}
	}

	/** Taps an unpaid row of MySendTaskActivity and opens the PayActivity it starts. */
	private PayActivity openPay(MySendTaskActivity mine, ListView list, String name, String money) throws InterruptedException {
		click(list, name);
		until(started(mine));
		// Kept in lastPay so the test can later hand this payment's result to the list screen.
		lastPay = next(mine);
		assertEquals(money, lastPay.getStringExtra("money"));
		assertEquals(name, lastPay.getStringExtra("title"));
		return start(lastPay);
	}
}
