// Part of the stand-in for the app's own server (see TdbServer): not the real server.
package com.galnoren.tdb.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** user.do, account.do and score.do of the server stand-in. */
final class UserApi {
	private final TdbServer server;
	private final Db db;

	UserApi(TdbServer server) {
		this.server = server;
		this.db = server.db;
	}

	JSONObject call(String action, Req r) {
		switch (action) {
		case "user.getCode": {
			String phone = r.get("phone").trim();
			Db.need(!phone.isEmpty(), "请输入手机号");
			Db.need(phone.matches("1\\d{10}"), "手机号格式不正确");
			Db.need(db.one("user", "loginName", phone) == null, "该手机号已注册");
			server.sendSms(phone);
			return Db.ok("验证码已发送");
		}
		case "user.doRegister": {
			r.require("nickName", "请输入昵称", "phone", "请输入手机号", "code", "请输入验证码", "pwd", "请输入密码");
			String phone = r.get("phone").trim();
			Db.need(db.one("user", "loginName", phone) == null, "该手机号已注册");
			Db.need(r.get("code").trim().equals(server.lastSmsCode(phone)), "验证码错误");
			Row u = newUser(phone, r.get("pwd"), r.get("nickName"), "", "");
			server.forgetSms(phone);
			return Db.row("注册成功", Db.pub(u));
		}
		case "user.login":
			return login(r);
		case "user.getCurrentUserInfo":
		case "user.refreshUser":
			return Db.ok(Db.userInfo(r.login()).json());
		case "user.saveUserIDNo":
			Db.need(r.get("idNo").trim().matches("\\d{15}|\\d{17}[\\dXx]"), "身份证号码格式不正确");
			r.login().put("idNo", r.get("idNo").trim());
			return Db.ok("保存成功");
		case "user.toVip":
			r.login().put("isVip", "1");
			return Db.ok("您已成为会员");
		case "user.updatePwd":
			r.require("oldPwd", "原密码不能为空", "newPwd", "新密码不能为空");
			Db.need(r.login().get("loginPwd").equals(r.get("oldPwd")), "原密码错误");
			r.user.put("loginPwd", r.get("newPwd"));
			return Db.ok("密码修改成功");
		case "user.updateUserHead":
			Db.need(db.files.containsKey(r.get("headFileId")), "头像文件不存在");
			r.login().put("headFilePath", r.get("headFilePath").isEmpty()
					? "file.do?method=showImage&id=" + r.get("headFileId") : r.get("headFilePath"));
			return Db.ok("头像修改成功");
		case "user.updateUser":
			r.require("nickName", "昵称不能为空");
			r.login().set("nickName", r.get("nickName").trim(), "sex", r.get("sex"), "userDesc", r.get("userDesc"));
			return Db.ok(Db.userInfo(r.user).json());
		case "user.getById": {
			Row u = db.user(r.get("userId"));
			Db.need(u != null, "没有找到用户");
			return Db.row("", Db.pub(u));
		}
		case "user.findFriendList":
			return Db.rows(friends(r.login()));
		case "account.getAccountAndScore":
			return Db.row("", new Row().set("account", Db.money(r.login().num("account")), "score", "" + (int) r.user.num("score")));
		case "account.findAccountList":
			return Db.page(Db.newest(db.find("account", "userId", r.login().id())), r);
		case "account.findCashList":
			return Db.page(Db.newest(db.find("cash", "userId", r.login().id())), r);
		case "account.getBankTypeList":
			return Db.rows(db.all("bankType"));
		case "account.findUserBank":
			return Db.rows(db.find("bank", "userId", r.login().id()));
		case "account.saveUserBank": {
			Row u = r.login();
			r.require("bankNo", "请输入银行卡号", "bankType", "请选择银行类型");
			Db.need(db.one("bankType", "bankType", r.get("bankType")) != null, "银行类型不存在");
			Db.need(db.one("bank", "userId", u.id(), "bankNo", r.get("bankNo").trim()) == null, "该银行卡已添加");
			db.add("bank", "userId", u.id(), "bankNo", r.get("bankNo").trim(), "bankType", r.get("bankType"));
			return Db.ok("银行卡添加成功");
		}
		case "account.recharge": {
			double money = payCheck(r);
			order(r);
			db.account(r.user, money, "账户充值");
			return Db.ok("充值成功");
		}
		case "account.payForAccount": {
			double money = payCheck(r);
			Db.need(r.user.num("account") >= money - 0.005, "账户余额不足");
			db.account(r.user, -money, "任务付款：" + r.get("desc"));
			db.add("payment", "userId", r.user.id(), "payType", "zhanghu", "money", Db.money(money), "used", "0");
			return Db.ok("支付成功");
		}
		case "account.payForAlipay": {
			double money = payCheck(r);
			order(r);
			db.add("payment", "userId", r.user.id(), "payType", "alipay", "money", Db.money(money), "used", "0",
					"orderNo", r.get("orderNo"));
			return Db.ok("支付成功");
		}
		case "account.cash": {
			double money = payCheck(r);
			r.require("cashNo", "请选择银行卡");
			Db.need(r.user.num("account") >= money - 0.005, "账户余额不足");
			db.account(r.user, -money, "提现申请");
			db.add("cash", "userId", r.user.id(), "money", Db.money(money), "status", "1", "dealDesc", "",
					"cashNo", r.get("cashNo"), "bankType", r.get("bankType"));
			return Db.ok("提现申请已提交");
		}
		case "score.getScoreRule":
			return Db.ok("" + db.scoreRules.getOrDefault(r.get("type"), 0));
		case "score.findScoreList":
			return Db.page(Db.newest(db.find("score", "userId", r.login().id())), r);
		default:
			return null;
		}
	}

	private Row newUser(String loginName, String pwd, String nickName, String head, String sex) {
		return db.add("user", "loginName", loginName, "loginPwd", pwd, "nickName", nickName.trim(), "headFilePath", head,
				"sex", sex, "userDesc", "", "isVip", "0", "idNo", "", "qq", "0", "account", "0.00", "score", "0", "companyName", "");
	}

	/** By password, or for QQ (qq=1) by uid and token, creating the user on the first QQ login. */
	private JSONObject login(Req r) {
		r.require("loginName", "请输入登录名", "loginPwd", "请输入登录密码");
		Row u = db.one("user", "loginName", r.get("loginName"));
		if (r.get("qq").equals("1")) {
			if (u == null) {
				u = newUser(r.get("loginName"), r.get("loginPwd"), r.get("nickName"), r.get("headFilePath"), r.get("sex"));
				u.put("qq", "1");
			}
			Db.need(u.get("qq").equals("1"), "该账号不是QQ账号");
			u.set("loginPwd", r.get("loginPwd"));
		} else {
			Db.need(u != null, "用户不存在");
			Db.need(u.get("loginPwd").equals(r.get("loginPwd")), "密码错误");
		}
		server.login(r, u);
		r.user = u;
		return Db.ok(Db.userInfo(u).json());
	}

	/** A positive amount and the rechargeKey of the session user. */
	private double payCheck(Req r) {
		r.checkKey();
		double money = r.num("money", 0);
		Db.need(money > 0, "请输入有效金额");
		return money;
	}

	/** Each Alipay order number is accepted once. */
	private void order(Req r) {
		r.require("orderNo", "订单号不能为空");
		Db.need(db.one("order", "orderNo", r.get("orderNo")) == null, "订单已处理");
		db.add("order", "orderNo", r.get("orderNo"), "userId", r.user.id(), "money", r.get("money"));
	}

	/** Creators of the tasks the user follows and of the messages the user liked or commented. */
	private List<Row> friends(Row me) {
		Map<String, Row> users = new LinkedHashMap<>();
		List<String> ids = new ArrayList<>();
		for (Row f : db.find("follow", "userId", me.id())) {
			ids.add(db.one("task", "id", f.get("taskId")).get("createUserId"));
		}
		for (String table : new String[] { "zan", "ping" }) {
			for (Row z : db.find(table, "createUserId", me.id())) {
				ids.add(db.one("msg", "id", z.get("msgId")).get("createUserId"));
			}
		}
		for (String id : ids) {
			if (!id.equals(me.id()) && !users.containsKey(id)) {
				users.put(id, Db.pub(db.user(id)));
			}
		}
		return new ArrayList<>(users.values());
	}
}
