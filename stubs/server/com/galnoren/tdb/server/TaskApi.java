// Part of the stand-in for the app's own server (see TdbServer): not the real server.
package com.galnoren.tdb.server;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * task.do (and the complaint list) of the server stand-in. Task status: 1 unpaid, 2 open for
 * sign-up, 3 running, 4 ended; unpaid tasks are seen only by their creator.
 */
final class TaskApi {
	private final Db db;

	TaskApi(Db db) {
		this.db = db;
	}

	JSONObject call(String action, Req r) throws Exception {
		switch (action) {
		case "task.save":
			return save(r);
		case "task.countPayMoney":
			return Db.ok(task(r.get("taskId")).get("payMoney"));
		case "task.updateTaskStatus":
			return pay(r);
		case "task.query":
			return Db.page(out(query(r, false), r), r);
		case "task.queryRecommend":
			return Db.page(out(query(r, true), r), r);
		case "task.queryRecommendDefault": {
			List<Row> list = query(r, true);
			return Db.rows(out(list.subList(0, Math.min(10, list.size())), r));
		}
		case "task.queryMySend":
			return Db.page(out(Db.newest(db.find("task", "createUserId", r.login().id())), r), r);
		case "task.getById":
			return Db.row("", out(task(r.get("id")), r));
		case "task.saveSign":
			return sign(r);
		case "task.querySign": {
			List<Row> list = new ArrayList<>();
			for (Row s : db.find("sign", "taskId", r.get("taskId"))) {
				if (!r.get("isStart").equals("true") || s.get("isStart").equals("1")) {
					Row o = new Row();
					o.putAll(s);
					o.put("user", db.pubJson(s.get("userId")));
					list.add(o);
				}
			}
			return Db.rows(list);
		}
		case "task.doStartTask":
			return start(r);
		case "task.doEndTask":
			return end(r);
		case "task.attention": {
			Row t = task(r.get("taskId"));
			Row f = db.one("follow", "userId", r.login().id(), "taskId", t.id());
			if (f == null) {
				db.add("follow", "userId", r.user.id(), "taskId", t.id());
				return Db.ok("关注成功");
			}
			db.all("follow").remove(f);
			return Db.ok("已取消关注");
		}
		case "task.attentionCheck":
			return Db.ok(r.user != null && db.one("follow", "userId", r.user.id(), "taskId", r.get("taskId")) != null ? "1" : "0");
		case "task.saveComment": {
			Row t = task(r.get("taskId"));
			r.login();
			r.require("content", "评论内容不能为空");
			db.add("comment", "taskId", t.id(), "userId", r.user.id(), "content", r.get("content").trim());
			return Db.ok("评论成功");
		}
		case "task.queryComment":
			return Db.rows(withTask(db.find("comment", "taskId", r.get("taskId")), "userId"));
		case "task.queryCommentCount":
			return Db.ok("" + db.find("comment", "taskId", r.get("taskId")).size());
		case "task.queryMyComment": {
			Row me = r.login();
			List<Row> list = new ArrayList<>();
			for (Row c : db.all("comment")) {
				String owner = r.get("type").equals("2") ? task(c.get("taskId")).get("createUserId") : c.get("userId");
				if (owner.equals(me.id())) {
					list.add(c);
				}
			}
			return Db.page(withTask(list, "userId"), r);
		}
		case "task.saveComplain": {
			Row t = task(r.get("taskId"));
			r.login();
			r.require("content", "投诉内容不能为空");
			Db.need(!t.get("createUserId").equals(r.user.id()), "不能投诉自己发布的任务");
			db.add("complain", "taskId", t.id(), "userId", r.user.id(), "content", r.get("content").trim(), "taskUserId",
					t.get("createUserId"));
			return Db.ok("投诉成功");
		}
		case "message.findComplainList":
			return Db.page(withTask(db.find("complain", "userId", r.login().id()), "taskUserId"), r);
		default:
			return null;
		}
	}

	private Row task(String id) {
		Row t = db.one("task", "id", id);
		Db.need(t != null, "没有找到任务");
		return t;
	}

	private Row mine(Req r, String id) {
		Row t = task(id);
		Db.need(t.get("createUserId").equals(r.login().id()), "这不是您发布的任务");
		return t;
	}

	private static JSONObject other(Row t) throws Exception {
		return new JSONObject(t.get("other"));
	}

	private static int headcount(Row t) throws Exception {
		return Integer.parseInt(other(t).getString("fmZhaopinCount"));
	}

	/** Saved as unpaid (status 1), with the pay amount from wage, headcount and days (or hours). */
	private JSONObject save(Req r) throws Exception {
		Row u = r.login();
		r.require("fmContent", "工作内容不能为空！", "fmName", "任务名称不能为空！", "fmPayForMoney", "工资待遇不能为空！",
				"fmZhaopinCount", "招聘人数不能为空！", "fmStartDate", "请选择有效开始时间", "fmEndDate", "请选择有效结束时间",
				"fmStartTime", "请选择工作时段", "fmEndTime", "请选择工作时段", "fmPhone", "联系电话不能为空");
		double money = r.num("fmPayForMoney", 0);
		Db.need(money > 0, "工资待遇必须是大于0的数字");
		double count = r.num("fmZhaopinCount", 0);
		Db.need(count >= 1 && count == Math.floor(count), "招聘人数必须是正整数");
		LocalDate start, end;
		try {
			start = LocalDate.parse(r.get("fmStartDate").trim().substring(0, 10));
			end = LocalDate.parse(r.get("fmEndDate").trim().substring(0, 10));
			LocalTime.parse(r.get("fmStartTime").trim());
			LocalTime.parse(r.get("fmEndTime").trim());
		} catch (Exception e) {
			throw new Fail("请选择有效的工作日期和时段");
		}
		Db.need(!end.isBefore(start), "结束时间不能早于开始时间");
		Db.need(r.num("lat", 0) != 0 && r.num("lng", 0) != 0 && !r.get("city").isEmpty(), "请选择任务地点");
		boolean vip = r.get("isVip").equals("1");
		Db.need(!vip || u.get("isVip").equals("1"), "您必须先成为会员");
		JSONObject other = new JSONObject();
		for (Map.Entry<String, String> e : r.p.entrySet()) {
			if (e.getKey().startsWith("fm")) {
				other.put(e.getKey(), e.getValue().trim());
			}
		}
		other.put("fmZhaopinCount", "" + (int) count).put("fmStartDate", start + " 00:00:00").put("fmEndDate", end + " 00:00:00")
				.put("lat", r.get("lat")).put("lng", r.get("lng")).put("typeId", r.get("typeId"));
		Row t = db.add("task", "name", r.get("fmName").trim(), "content", r.get("fmContent").trim(), "money", Db.money(money),
				"status", "1", "typeId", r.get("typeId"), "province", r.get("province"), "city", r.get("city"), "dis", r.get("dis"),
				"street", r.get("street"), "lat", r.get("lat"), "lng", r.get("lng"), "isVip", vip ? "1" : "0",
				"commendType", vip ? "1" : "0", "payType", "", "paid", "0.00", "createUserId", u.id(), "other", other.toString());
		double amount = money * count * (ChronoUnit.DAYS.between(start, end) + 1);
		if (r.get("fmPayForDesc").contains("小时")) {
			long minutes = ChronoUnit.MINUTES.between(LocalTime.parse(r.get("fmStartTime").trim()), LocalTime.parse(r.get("fmEndTime").trim()));
			amount = amount * (minutes <= 0 ? minutes + 1440 : minutes) / 60.0;
		}
		t.put("payMoney", Db.money(amount));
		return Db.row("任务发布成功", out(t, r));
	}

	/** Status 1 to 2 once paid: by account or Alipay (a payment of the amount not yet used) or offline. */
	private JSONObject pay(Req r) {
		Row t = mine(r, r.get("taskId"));
		Db.need(r.get("status").equals("2"), "任务状态无效");
		Db.need(t.get("status").equals("1"), "该任务已支付");
		String type = r.get("payType");
		double paid = 0;
		if (type.equals("zhanghu") || type.equals("alipay")) {
			Row payment = null;
			for (Row p : db.find("payment", "userId", r.user.id(), "payType", type, "used", "0")) {
				if (payment == null && p.num("money") >= t.num("payMoney") - 0.005) {
					payment = p;
				}
			}
			Db.need(payment != null, "没有找到该任务的付款");
			payment.set("used", "1", "taskId", t.id());
			paid = payment.num("money");
		} else {
			Db.need(type.equals("offline"), "支付类型错误");
		}
		t.set("status", "2", "payType", type, "paid", Db.money(paid));
		return Db.ok("任务已开放报名");
	}

	/** Public tasks (statuses 2-4; recommended: 2 and 3) of the area, filtered and ordered. */
	private List<Row> query(Req r, boolean recommend) {
		String status = r.get("status"), city = area(r.get("city")), province = area(r.get("province"));
		double max = r.num("distance", 0);
		List<Row> list = new ArrayList<>();
		for (Row t : db.all("task")) {
			String st = t.get("status");
			boolean shown = recommend ? st.equals("2") || st.equals("3") : !st.equals("1") && (status.isEmpty() || st.equals(status));
			boolean here = !city.isEmpty() ? city.equals(area(t.get("city"))) : province.isEmpty() || province.equals(area(t.get("province")));
			if (shown && here && (max <= 0 || km(t, r) >= 0 && km(t, r) <= max)) {
				list.add(t);
			}
		}
		Comparator<Row> newest = Comparator.comparingInt(t -> -Integer.parseInt(t.id()));
		String order = recommend ? "" : r.get("order");
		if (order.equals("money")) {
			list.sort(Comparator.comparingDouble((Row t) -> -t.num("money")).thenComparing(newest));
		} else if (order.equals("distance")) {
			list.sort(Comparator.comparingDouble((Row t) -> km(t, r) < 0 ? Double.MAX_VALUE : km(t, r)).thenComparing(newest));
		} else if (order.equals("createDate")) {
			list.sort(newest);
		} else {
			list.sort(Comparator.comparingDouble((Row t) -> -t.num("commendType")).thenComparing(newest));
		}
		return list;
	}

	static String area(String name) {
		return name.trim().replaceAll("(省|市|自治区|特别行政区)$", "");
	}

	/** Kilometres from the caller's lat/lng to the task, or -1 when either is unknown. */
	private static double km(Row t, Req r) {
		double lat1 = r.num("lat", 0), lng1 = r.num("lng", 0), lat2 = t.num("lat"), lng2 = t.num("lng");
		if (lat1 == 0 && lng1 == 0 || lat2 == 0 && lng2 == 0) {
			return -1;
		}
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private List<Row> out(List<Row> tasks, Req r) throws Exception {
		List<Row> list = new ArrayList<>();
		for (Row t : tasks) {
			list.add(out(t, r));
		}
		return list;
	}

	/** A task row as the screens read it: createUser and other (fm* fields, signCount, distanceStr) as JSON text. */
	private Row out(Row t, Req r) throws Exception {
		Row o = new Row();
		o.putAll(t);
		String signs = "" + db.find("sign", "taskId", t.id()).size();
		JSONObject other = other(t).put("signCount", signs);
		double km = km(t, r);
		if (km >= 0) {
			other.put("distanceStr", km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.US, "%.1fkm", km));
		}
		o.set("other", other.toString(), "signCount", signs, "createUser", db.pubJson(t.get("createUserId")));
		return o;
	}

	/** Once per user and task, not on one's own task, not past the headcount. */
	private JSONObject sign(Req r) throws Exception {
		Row t = task(r.get("taskId"));
		Row u = r.login();
		Db.need(t.get("status").equals("2"), "该任务不在报名中");
		Db.need(!t.get("createUserId").equals(u.id()), "不能报名自己发布的任务");
		Db.need(!u.get("idNo").isEmpty(), "请先填写身份证号码");
		Db.need(db.one("sign", "taskId", t.id(), "userId", u.id()) == null, "您已经报过名了");
		Db.need(db.find("sign", "taskId", t.id()).size() < headcount(t), "报名人数已满");
		db.add("sign", "taskId", t.id(), "userId", u.id(), "isStart", "0", "fuwuStatus", "");
		return Db.ok("报名成功");
	}

	/** The chosen sign-ups become the workers (isStart 1); status 3. */
	private JSONObject start(Req r) {
		Row t = mine(r, r.get("taskId"));
		Db.need(t.get("status").equals("2"), "该任务不在报名中");
		r.require("userIds", "您还没有选择工作人员");
		List<Row> chosen = new ArrayList<>();
		for (String id : r.get("userIds").split(",")) {
			Row s = db.one("sign", "taskId", t.id(), "userId", id.trim());
			Db.need(s != null, "所选人员没有报名该任务");
			chosen.add(s);
		}
		for (Row s : chosen) {
			s.put("isStart", "1");
		}
		t.put("status", "3");
		return Db.ok("任务已开始");
	}

	/**
	 * Status 4: each worker gets the paid amount divided by the headcount, with the satisfaction
	 * (fuwuStatus 0 satisfied, 1 not) kept and a satisfied worker given the "manyi" score; what is
	 * left for unfilled places goes back to the creator.
	 */
	private JSONObject end(Req r) throws Exception {
		Row t = mine(r, r.get("taskId"));
		Db.need(t.get("status").equals("3"), "该任务不在进行中");
		String[] users = r.get("signUser").split(","), fuwu = r.get("fuwuStatus").split(",");
		List<Row> workers = db.find("sign", "taskId", t.id(), "isStart", "1");
		Set<String> given = new HashSet<>();
		for (String u : users) {
			given.add(u.trim());
		}
		Db.need(given.size() == users.length && users.length == workers.size() && fuwu.length == users.length, "工作人员与任务不符");
		for (Row w : workers) {
			Db.need(given.contains(w.get("userId")), "工作人员与任务不符");
		}
		double paid = t.num("paid"), share = Math.floor(paid * 100 / headcount(t)) / 100;
		for (int i = 0; i < users.length; i++) {
			Row w = db.user(users[i].trim());
			db.one("sign", "taskId", t.id(), "userId", w.id()).put("fuwuStatus", fuwu[i].trim());
			if (share > 0) {
				db.account(w, share, "任务佣金：" + t.get("name"));
			}
			if (fuwu[i].trim().equals("0")) {
				db.score(w, "manyi", "任务评价满意：" + t.get("name"));
			}
		}
		if (paid - share * users.length > 0.005) {
			db.account(db.user(t.get("createUserId")), paid - share * users.length, "任务结余退回：" + t.get("name"));
		}
		t.put("status", "4");
		return Db.ok("任务已结束");
	}

	/** Comment and complaint rows: content, createDate, user (JSON of the user in userKey), task ({id, name}). */
	private List<Row> withTask(List<Row> rows, String userKey) {
		List<Row> list = new ArrayList<>();
		for (Row c : Db.newest(rows)) {
			Row t = db.one("task", "id", c.get("taskId"));
			list.add(c.pick("id", "content", "createDate", "taskId").set("user", db.pubJson(c.get(userKey)), "task",
					t.pick("id", "name").json()));
		}
		return list;
	}
}
