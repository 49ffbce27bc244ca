// Part of the stand-in for the app's own server (see TdbServer): not the real server.
package com.galnoren.tdb.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A record of the server stand-in: every value is a string, as the app receives it. */
final class Row extends LinkedHashMap<String, String> {
	Row set(String... kv) {
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return this;
	}

	double num(String key) {
		try {
			return Double.parseDouble(get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	String id() {
		return get("id");
	}

	Row pick(String... keys) {
		Row r = new Row();
		for (String k : keys) {
			r.put(k, get(k) == null ? "" : get(k));
		}
		return r;
	}

	String json() {
		return new JSONObject(this).toString();
	}
}

/** A refusal: its text becomes the answer's message with success false. */
final class Fail extends RuntimeException {
	Fail(String message) {
		super(message);
	}
}

/** Tables of rows kept in memory, with the answers of the wire format. */
final class Db {
	private final Map<String, List<Row>> tables = new HashMap<>();
	private final Map<String, Integer> ids = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, Integer> scoreRules = new HashMap<>();

	List<Row> all(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	Row add(String table, String... kv) {
		int id = ids.merge(table, 1, Integer::sum);
		Row r = new Row().set("id", "" + id, "createDate", now()).set(kv);
		all(table).add(r);
		return r;
	}

	List<Row> find(String table, String... kv) {
		List<Row> list = new ArrayList<>();
		for (Row r : all(table)) {
			boolean ok = true;
			for (int i = 0; i + 1 < kv.length; i += 2) {
				ok &= kv[i + 1].equals(r.get(kv[i]));
			}
			if (ok) {
				list.add(r);
			}
		}
		return list;
	}

	Row one(String table, String... kv) {
		List<Row> list = find(table, kv);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Newest first. */
	static List<Row> newest(List<Row> list) {
		List<Row> l = new ArrayList<>(list);
		l.sort((a, b) -> Integer.parseInt(b.id()) - Integer.parseInt(a.id()));
		return l;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	static void need(boolean ok, String message) {
		if (!ok) {
			throw new Fail(message);
		}
	}

	// ---- users ----

	Row user(String id) {
		return one("user", "id", id);
	}

	static String level(Row u) {
		return "LV" + (1 + (int) u.num("score") / 100);
	}

	/** The user JSON of login, getCurrentUserInfo and refreshUser. */
	static Row userInfo(Row u) {
		Row r = u.pick("id", "loginName", "loginPwd", "nickName", "headFilePath", "sex", "userDesc", "isVip", "idNo");
		r.put("level", level(u));
		return r;
	}

	/** What others see of a user (task creators, commenters, friends, profiles). */
	static Row pub(Row u) {
		Row r = u.pick("id", "nickName", "headFilePath", "sex", "userDesc", "isVip", "companyName");
		r.put("level", level(u));
		return r;
	}

	String pubJson(String userId) {
		Row u = user(userId);
		return u == null ? "{}" : pub(u).json();
	}

	/** Moves money in or out of the user's balance and writes the account record (jia/jian). */
	void account(Row u, double money, String desc) {
		u.put("account", money(u.num("account") + money));
		add("account", "userId", u.id(), "type", money >= 0 ? "jia" : "jian", "money", money(Math.abs(money)), "desc", desc);
	}

	/** Adds the points of a score rule to the user with a score record. */
	int score(Row u, String rule, String desc) {
		Integer points = scoreRules.get(rule);
		if (points != null && points != 0) {
			u.put("score", "" + ((int) u.num("score") + points));
			add("score", "userId", u.id(), "score", "" + points, "desc", desc);
		}
		return points == null ? 0 : points;
	}

	// ---- answers {"success","message","data","total"} ----

	static JSONObject ok(String message) {
		return answer(true, message, new JSONObject(), 0);
	}

	static JSONObject fail(String message) {
		return answer(false, message, new JSONObject(), 0);
	}

	static JSONObject row(String message, Row r) {
		return answer(true, message, new JSONObject(r), 0);
	}

	static JSONObject rows(List<Row> list) {
		return answer(true, "", array(list), list.size());
	}

	/** One page (params page 1-based, rows) of the list; total counts all rows. */
	static JSONObject page(List<Row> list, Req r) {
		int rows = Math.max(1, (int) r.num("rows", 20));
		int from = (Math.max(1, (int) r.num("page", 1)) - 1) * rows;
		List<Row> page = from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + rows));
		return answer(true, "", array(page), list.size());
	}

	private static JSONArray array(List<Row> list) {
		JSONArray a = new JSONArray();
		for (Row r : list) {
			a.put(new JSONObject(r));
		}
		return a;
	}

	private static JSONObject answer(boolean success, String message, Object data, int total) {
		try {
			return new JSONObject().put("success", success).put("message", message).put("data", data).put("total", total);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
