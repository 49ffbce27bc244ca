/*
 * Robolectric tests that use the account screens through their views and check the results on
 * screen and by posting to the server directly. Each test registers or logs in users, opens
 * MineActivity, clicks labels by their text, fills fields and waits for the toast each step shows,
 * so the order of the steps follows the order in which the screens check their input. Opening
 * screens, posting and waiting use inherited helpers. PayTask and UMServiceFactory take settings
 * from the tests that decide whether a payment succeeds and which QQ account logs in.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galnoren.tdb.activity.MineActivity;
import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.activity.user.RegisterActivity;
import com.galnoren.tdb.activity.user.UpdatePwdActivity;
import com.galnoren.tdb.activity.user.UserAccountActivity;
import com.galnoren.tdb.activity.user.UserCashActivity;
import com.galnoren.tdb.activity.user.UserCashInfoActivity;
import com.galnoren.tdb.activity.user.UserRechargeActivity;
import com.galnoren.tdb.activity.user.bank.UserBankAddActivity;
import com.galnoren.tdb.activity.user.bank.UserBankListActivity;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.SysConstant;
import com.nortavo.tdb.app.R;
import com.umeng.socialize.controller.UMServiceFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The "me" screens: login, QQ login, register, password, account, recharge, cash, bank cards. */
public class AccountTest extends AppTestBase {

	/**
	 * Runs after every test, so a paid flag or QQ account set by one test does not carry into the
	 * next.
	 */
	@After
	public void resetStandIns() {
		PayTask.setTestPaid(false);
		UMServiceFactory.clearTestAccount();
	}

	/** A paid recharge of the session user on the server: an account record. */
	private void recharge(int id, String money) throws Exception {
		// rechargeKey is id*998 + id*999, e.g. id 7 gives 13979; nanoTime in the order number
		// gives two calls different orders.
		assertTrue(post("account.do?method=recharge", "orderNo", "C" + id + "-" + System.nanoTime(), "money", money,
				"rechargeKey", "" + (id * 998 + id * 999)).getBoolean("success"));
	}

	/** Clicks the view whose text is exactly this. */
	private static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT also matches views whose text only contains the string, e.g. "注册"
		// would match "注册新用户"; the equality check keeps exact labels and clicks the first one.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views) {
			if (((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		}
		// The test fails if no view has exactly this text.
		throw new AssertionError("no view " + text);
	}

	private static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Does the action and waits for the tip it shows. */
	private void tip(String expected, Runnable action) {
		// Cleared first, so an earlier toast with the same text cannot satisfy the wait.
		ShadowToast.reset();
		action.run();
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	private static View header(Activity activity) {
		// Builds the view for position 0 of the list's adapter, which on the account and cash
		// screens holds the balance and buttons.
		ListView list = (ListView) activity.findViewById(R.id.listView);
		return list.getAdapter().getView(0, null, list);
	}

	private void logout(MineActivity mine) {
		mine.findViewById(R.id.btnLoginOut).performClick();
		// Confirms the logout dialog, then runs the main looper so the logout has finished before
		// the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SysConstant.isLogin);
		assertEquals("您还没有登录哦~", text(mine, R.id.txtHeadStr));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btnLogin).getVisibility());
	}

	/**
	 * Two users show that the login screen checks name, then password, and refuses one user's name
	 * with the other's password.
	 */
	@Test
	public void testLogin() throws Exception {
		registerUser("13900000101", "pwdA");
		registerUser("13900000102", "pwdB");
		MineActivity mine = openMine();
		assertEquals("您还没有登录哦~", text(mine, R.id.txtHeadStr));
		mine.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = next(mine, LoginActivity.class);
		tip("请输入登录名", () -> click(login, "登录"));
		setText(login, R.id.txtLoginName, "13900000102");
		tip("请输入登录密码", () -> click(login, "登录"));
		setText(login, R.id.txtLoginPwd, "pwdA");
		// pwdA belongs to 13900000101, so the right name with it is refused.
		tip("密码错误", () -> click(login, "登录"));
		assertFalse(SysConstant.isLogin);
		setText(login, R.id.txtLoginPwd, "pwdB");
		tip("登录成功", () -> click(login, "登录"));
		assertTrue(login.isFinishing());
		// Score "0" shows that MineActivity has reloaded after login.
		idleUntil(() -> "0".equals(text(mine, R.id.txtScore)), 5000);
		assertEquals("欢迎您，用户0102", text(mine, R.id.txtHeadStr));
		assertEquals("0.00", text(mine, R.id.txtAccount));
		assertEquals(View.GONE, mine.findViewById(R.id.btnLogin).getVisibility());
		// A successful login remembers the name under rememberLoginNameKey.
		assertEquals("13900000102", DataUtil.getString(mine, SysConstant.rememberLoginNameKey));
		logout(mine);
	}

	/**
	 * Without a QQ account set, QQ login is cancelled; each of two QQ accounts then logs in as its
	 * own user.
	 */
	@Test
	public void testQqLogin() throws Exception {
		MineActivity mine = openMine();
		mine.findViewById(R.id.btnLogin).performClick();
		LoginActivity cancelled = next(mine, LoginActivity.class);
		tip("授权取消", () -> click(cancelled, "QQ登录"));
		assertFalse(SysConstant.isLogin);
		String[][] accounts = { { "qq-uid-1", "QQ小明" }, { "qq-uid-2", "QQ小红" } };
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (String[] account : accounts) {
			UMServiceFactory.setTestAccount(account[0], "token-" + account[0], account[1], "", "男");
			// The first round reuses the login screen where QQ login was cancelled, which is still
			// open; later rounds take the one opened by the click at the end of the loop.
			LoginActivity login = ids.isEmpty() ? cancelled : next(mine, LoginActivity.class);
			tip("登录成功", () -> click(login, "QQ登录"));
			assertTrue(login.isFinishing());
			idleUntil(() -> ("欢迎您，" + account[1]).equals(text(mine, R.id.txtHeadStr)), 5000);
			// The QQ uid becomes the user's login name.
			assertEquals(account[0], mine.getCurrentUser().getLoginName());
			ids.add(mine.getCurrentUser().getId());
			logout(mine);
			mine.findViewById(R.id.btnLogin).performClick();
		}
		assertNotEquals(ids.get(0), ids.get(1));
	}

	/**
	 * Checks the register screen's order: phone, nickname, code, password, confirmation, equal
	 * passwords, then the code's value.
	 */
	@Test
	public void testRegister() throws Exception {
		MineActivity mine = openMine();
		mine.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = next(mine, LoginActivity.class);
		click(login, "注册新用户");
		RegisterActivity reg = next(login, RegisterActivity.class);
		Button codeButton = (Button) reg.findViewById(R.id.button);
		tip("请输入手机号", () -> codeButton.performClick());
		setText(reg, R.id.txtPhone, "13900000301");
		tip("已向您的手机发送验证码，注意查收", () -> codeButton.performClick());
		String code = server.lastSmsCode("13900000301");
		// Once the code is sent the button is disabled and counts down.
		assertFalse(codeButton.isClickable());
		idleUntil(() -> codeButton.getText().toString().equals("60秒后可重发"), 3000);
		tip("请输入昵称", () -> click(reg, "注册"));
		setText(reg, R.id.txtNickName, "新用户");
		tip("请输入验证码", () -> click(reg, "注册"));
		// A wrong code passes the field checks and is refused only when everything else is filled
		// in.
		setText(reg, R.id.txtCode, code + "9");
		tip("请输入密码", () -> click(reg, "注册"));
		setText(reg, R.id.txtPwd1, "abc123");
		tip("请输入确认密码", () -> click(reg, "注册"));
		setText(reg, R.id.txtPwd2, "abc124");
		tip("两次输入的密码不一致", () -> click(reg, "注册"));
		setText(reg, R.id.txtPwd2, "abc123");
		tip("验证码错误", () -> click(reg, "注册"));
		setText(reg, R.id.txtCode, code);
		tip("注册成功，请使用新账号登录", () -> click(reg, "注册"));
		assertTrue(reg.isFinishing());

		click(login, "注册新用户");
		RegisterActivity second = next(login, RegisterActivity.class);
		setText(second, R.id.txtPhone, "13900000301");
		// A phone already registered is refused at the code request.
		tip("该手机号已注册", () -> second.findViewById(R.id.button).performClick());
		setText(second, R.id.txtPhone, "13900000302");
		tip("已向您的手机发送验证码，注意查收", () -> second.findViewById(R.id.button).performClick());
		setText(second, R.id.txtNickName, "第二个用户");
		setText(second, R.id.txtCode, server.lastSmsCode("13900000302"));
		setText(second, R.id.txtPwd1, "xyz789");
		setText(second, R.id.txtPwd2, "xyz789");
		tip("注册成功，请使用新账号登录", () -> click(second, "注册"));

		setText(login, R.id.txtLoginName, "13900000301");
		setText(login, R.id.txtLoginPwd, "abc123");
		tip("登录成功", () -> click(login, "登录"));
		idleUntil(() -> "欢迎您，新用户".equals(text(mine, R.id.txtHeadStr)), 5000);
		// The second user is checked with a direct post instead of the screen.
		assertTrue(post("user.do?method=login", "loginName", "13900000302", "loginPwd", "xyz789").getBoolean("success"));
	}

	@Test
	public void testUpdatePwd() throws Exception {
		registerUser("13900000401", "123456");
		loginAs("13900000402");
		MineActivity mine = openMine();
		click(mine, "修改密码");
		UpdatePwdActivity pwd = next(mine, UpdatePwdActivity.class);
		// Checks old, new and confirmation fields in that order, then their match, then the old
		// password itself.
		tip("原密码不能为空", () -> click(pwd, "修改密码"));
		setText(pwd, R.id.txtOldPwd, "654321");
		tip("新密码不能为空", () -> click(pwd, "修改密码"));
		setText(pwd, R.id.txtNewPwd1, "new402");
		tip("确认密码不能为空", () -> click(pwd, "修改密码"));
		setText(pwd, R.id.txtNewPwd2, "new403");
		tip("两次输入的密码不一致", () -> click(pwd, "修改密码"));
		setText(pwd, R.id.txtNewPwd2, "new402");
		tip("原密码错误", () -> click(pwd, "修改密码"));
		// That 123456 works for 13900000402 means that is its password going in.
		setText(pwd, R.id.txtOldPwd, "123456");
		tip("密码修改成功，下次请使用新密码登录", () -> click(pwd, "修改密码"));
		assertTrue(pwd.isFinishing());
		clientSession = "";
		// The old password is refused and the new one works, while the other user's identical
		// password is unaffected.
		assertFalse(post("user.do?method=login", "loginName", "13900000402", "loginPwd", "123456").getBoolean("success"));
		assertTrue(post("user.do?method=login", "loginName", "13900000402", "loginPwd", "new402").getBoolean("success"));
		assertTrue(post("user.do?method=login", "loginName", "13900000401", "loginPwd", "123456").getBoolean("success"));
	}

	/**
	 * Two recharges give a balance of 150.00 and two account rows, newest first.
	 */
	@Test
	public void testAccount() throws Exception {
		int id = loginAs("13900000501");
		recharge(id, "100");
		recharge(id, "50");
		MineActivity mine = openMine();
		idleUntil(() -> "150.00".equals(text(mine, R.id.txtAccount)), 5000);
		((View) mine.findViewById(R.id.txtAccount).getParent()).performClick();
		UserAccountActivity account = next(mine, UserAccountActivity.class);
		Adapter rows = rows(account, 2);
		View first = row(account, rows, 0);
		assertEquals("存入", text(first, R.id.txtType));
		assertEquals("￥50.00", text(first, R.id.txtAccount));
		assertEquals("账户充值", text(first, R.id.txtDesc));
		assertTrue(text(first, R.id.txtCreateDateStr).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("￥100.00", text(row(account, rows, 1), R.id.txtAccount));
		View head = header(account);
		idleUntil(() -> "150.00".equals(text(head, R.id.txtAccount)), 5000);
		head.findViewById(R.id.btnChongZhi).performClick();
		// Each getNextStartedActivity takes its intent off the queue, so each check sees only its
		// own click.
		assertEquals(UserRechargeActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		head.findViewById(R.id.btnTiXian).performClick();
		assertEquals(UserCashActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Covers no amount chosen, an unpaid payment, a paid fixed amount and a paid custom amount.
	 */
	@Test
	public void testRecharge() throws Exception {
		loginAs("13900000601");
		MineActivity mine = openMine();
		idleUntil(() -> "0.00".equals(text(mine, R.id.txtAccount)), 5000);
		click(mine, "充值");
		UserRechargeActivity pay = next(mine, UserRechargeActivity.class);
		tip("请选择充值金额", () -> click(pay, "支付宝支付"));
		ArrayList<View> box = new ArrayList<View>();
		pay.getWindow().getDecorView().findViewsWithText(box, "100元", View.FIND_VIEWS_WITH_TEXT);
		((View) box.get(0).getParent()).performClick();
		tip("支付失败", () -> click(pay, "支付宝支付"));
		// A failed payment leaves the server's balance at 0.00.
		assertEquals("0.00", post("account.do?method=getAccountAndScore").getJSONObject("data").getString("account"));

		PayTask.setTestPaid(true);
		tip("充值成功", () -> click(pay, "支付宝支付"));
		assertTrue(pay.isFinishing());
		idleUntil(() -> "100.00".equals(text(mine, R.id.txtAccount)), 5000);

		click(mine, "充值");
		UserRechargeActivity custom = next(mine, UserRechargeActivity.class);
		custom.findViewById(R.id.contentMoney2).performClick();
		// Choosing contentMoney2 enables the custom amount field.
		assertTrue(custom.findViewById(R.id.txtCustMoney).isEnabled());
		setText(custom, R.id.txtCustMoney, "30.5");
		tip("充值成功", () -> click(custom, "支付宝支付"));
		idleUntil(() -> "130.50".equals(text(mine, R.id.txtAccount)), 5000);
		// Only the two paid recharges are recorded.
		assertEquals(2, post("account.do?method=findAccountList", "page", "1", "rows", "20").getInt("total"));
	}

	/**
	 * Covers withdrawing with no card, choosing among two cards, the amount checks and the pending
	 * record.
	 */
	@Test
	public void testCash() throws Exception {
		int id = loginAs("13900000701");
		recharge(id, "200");
		MineActivity mine = openMine();
		click(mine, "余额提现");
		UserCashActivity cash = next(mine, UserCashActivity.class);
		assertEquals("余额提现", text(cash, R.id.txtTitle));
		View head = header(cash);
		idleUntil(() -> "200.00".equals(text(head, R.id.txtAccount)), 5000);
		tip("请输入提现金额", () -> head.findViewById(R.id.btnChongZhi).performClick());
		((TextView) head.findViewById(R.id.txtMoney)).setText("50");
		head.findViewById(R.id.btnChongZhi).performClick();
		UserCashInfoActivity noCard = next(cash, UserCashInfoActivity.class);
		// With no bank card the info screen closes itself and opens the add-card screen.
		idleUntil(() -> noCard.isFinishing(), 5000);
		assertEquals(UserBankAddActivity.class.getName(), shadowOf(noCard).getNextStartedActivity().getComponent().getClassName());

		post("account.do?method=saveUserBank", "bankNo", "6222000011112222", "bankType", "中国工商银行");
		post("account.do?method=saveUserBank", "bankNo", "6222000033334444", "bankType", "中国建设银行");
		head.findViewById(R.id.btnChongZhi).performClick();
		UserCashInfoActivity info = next(cash, UserCashInfoActivity.class);
		// The amount typed on the cash screen is carried over.
		assertEquals("50", text(info, R.id.txtMoney));
		Adapter cards = rows(info, 2);
		// The first card starts selected; tapping the second moves the mark.
		assertEquals(View.VISIBLE, row(info, cards, 0).findViewById(R.id.imgSelect1).getVisibility());
		row(info, cards, 1).performClick();
		assertEquals(View.GONE, row(info, cards, 0).findViewById(R.id.imgSelect1).getVisibility());
		assertEquals(View.VISIBLE, row(info, cards, 1).findViewById(R.id.imgSelect1).getVisibility());
		setText(info, R.id.txtMoney, "");
		tip("请输入提现金额", () -> click(info, "提交申请"));
		setText(info, R.id.txtMoney, "500");
		// 500 is above the 200 balance.
		tip("账户余额不足", () -> click(info, "提交申请"));
		setText(info, R.id.txtMoney, "50");
		tip("提现申请成功，等待后台人工处理", () -> click(info, "提交申请"));
		assertTrue(info.isFinishing());

		click(mine, "余额提现");
		UserCashActivity again = next(mine, UserCashActivity.class);
		View record = row(again, rows(again, 1), 0);
		assertEquals("￥50.00", text(record, R.id.txtAccount));
		assertEquals("正在处理", text(record, R.id.txtStatus));
		assertEquals("申请已提交，等待后台人工处理", text(record, R.id.txtDesc));
		// The pending 50 has already left the balance.
		idleUntil(() -> "150.00".equals(text(header(again), R.id.txtAccount)), 5000);
		JSONObject saved = post("account.do?method=findCashList", "page", "1", "rows", "20").getJSONArray("data").getJSONObject(0);
		// The request saved the card chosen on screen, the second one.
		assertEquals("6222000033334444", saved.getString("cashNo"));
	}

	/**
	 * The card list starts empty; each add checks number, then type, and both cards then show in
	 * the order added.
	 */
	@Test
	public void testBankCards() throws Exception {
		loginAs("13900000801");
		MineActivity mine = openMine();
		click(mine, "我的银行卡");
		// Built from the started intent as a controller, so pause and resume can be driven.
		ActivityController<UserBankListActivity> banks = Robolectric.buildActivity(UserBankListActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup();
		View loadView = banks.get().findViewById(R.id.loadAndResultView);
		idleUntil(() -> "没有找到银行卡信息~".equals(text(loadView, R.id.txtDesc)), 5000);
		String[][] cards = { { "6222000011112222", "1", "中国建设银行" }, { "6222000033334444", "4", "招商银行" } };
		for (String[] card : cards) {
			click(banks.get(), "添加银行卡");
			UserBankAddActivity add = next(banks.get(), UserBankAddActivity.class);
			tip("请输入银行卡号", () -> click(add, "添加"));
			setText(add, R.id.txtBankNo, card[0]);
			tip("请选择银行类型", () -> click(add, "添加"));
			add.findViewById(R.id.txtBankType).performClick();
			ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
			// The bank type dialog lists six banks once loaded.
			idleUntil(() -> types.getAdapter().getCount() == 6, 5000);
			// Positions 1 and 4 pick 中国建设银行 and 招商银行.
			types.performItemClick(types, Integer.parseInt(card[1]), 0);
			assertEquals(card[2], text(add, R.id.txtBankType));
			tip("银行卡添加成功", () -> click(add, "添加"));
			assertTrue(add.isFinishing());
		}
		// Pausing and resuming reloads the list with the new cards.
		banks.pause().resume();
		Adapter rows = rows(banks.get(), 2);
		for (int i = 0; i < 2; i++) {
			assertEquals(cards[i][0], text(row(banks.get(), rows, i), R.id.txtBankNo));
			assertEquals(cards[i][2], text(row(banks.get(), rows, i), R.id.txtBankType));
		}
	}
}
