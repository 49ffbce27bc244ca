// Part of the stand-in for the app's own server (see TdbServer): not the real server.
package com.galnoren.tdb.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** msgInfo.do (messages with likes "zan" and comments "ping") and the notices of the server stand-in. */
final class MsgApi {
	private final Db db;

	MsgApi(Db db) {
		this.db = db;
	}

	JSONObject call(String action, Req r) {
		switch (action) {
		case "msgInfo.release": {
			Row u = r.login();
			r.require("msg", "说点什么吧~");
			String images = r.get("images").trim();
			for (String id : images.isEmpty() ? new String[0] : images.split(",")) {
				Db.need(db.files.containsKey(id.trim()), "图片不存在");
			}
			Row m = db.add("msg", "msg", r.get("msg").trim(), "images", images, "createUserId", u.id(), "lat", r.get("lat"),
					"lng", r.get("lng"), "province", r.get("province"), "city", r.get("city"), "dis", r.get("dis"), "street", r.get("street"));
			int points = db.score(u, "dongtai", "发布动态");
			return Db.row("发布成功，获得" + points + "个积分", out(m));
		}
		case "msgInfo.findList": {
			String city = TaskApi.area(r.get("city")), province = TaskApi.area(r.get("province"));
			List<Row> list = new ArrayList<>();
			for (Row m : Db.newest(db.all("msg"))) {
				if (!city.isEmpty() ? city.equals(TaskApi.area(m.get("city")))
						: province.isEmpty() || province.equals(TaskApi.area(m.get("province")))) {
					list.add(out(m));
				}
			}
			return Db.page(list, r);
		}
		case "msgInfo.refresh": {
			String me = r.user == null ? "-" : r.user.id();
			return Db.row("", new Row().set("releaseCount", "" + db.find("msg", "createUserId", me).size(),
					"pingCount", "" + db.find("ping", "createUserId", me).size(), "zanCount", "" + db.find("zan", "createUserId", me).size()));
		}
		case "msgInfo.zan": {
			Row m = msg(r);
			Db.need(db.one("zan", "msgId", m.id(), "createUserId", r.login().id()) == null, "您已经赞过了");
			db.add("zan", "msgId", m.id(), "createUserId", r.user.id());
			return Db.ok("" + db.find("zan", "msgId", m.id()).size());
		}
		case "msgInfo.ping": {
			Row m = msg(r);
			r.login();
			r.require("comment", "请输入评论内容");
			db.add("ping", "msgId", m.id(), "createUserId", r.user.id(), "comment", r.get("comment").trim());
			return Db.ok("" + db.find("ping", "msgId", m.id()).size());
		}
		case "msgInfo.findById":
			return Db.row("", out(msg(r)));
		case "msgInfo.findPing":
			return Db.rows(acts(db.find("ping", "msgId", msg(r).id())));
		case "msgInfo.findZan":
			return Db.rows(acts(db.find("zan", "msgId", msg(r).id())));
		case "msgInfo.findMyRelease": {
			List<Row> list = new ArrayList<>();
			for (Row m : Db.newest(db.find("msg", "createUserId", r.login().id()))) {
				list.add(out(m));
			}
			return Db.rows(list);
		}
		case "msgInfo.findMyPing":
			return Db.rows(acts(db.find("ping", "createUserId", r.login().id())));
		case "msgInfo.findMyZan":
			return Db.rows(acts(db.find("zan", "createUserId", r.login().id())));
		case "message.findNotice":
			return Db.rows(Db.newest(db.all("notice")));
		default:
			return null;
		}
	}

	private Row msg(Req r) {
		Row m = db.one("msg", "id", r.get("msgId"));
		Db.need(m != null, "没有找到该动态");
		return m;
	}

	private Row withUser(Row o, String userId) {
		Row u = db.user(userId);
		return o.set("createUserName", u.get("nickName"), "createUserHead", u.get("headFilePath"), "createUserLevel", Db.level(u));
	}

	/** A message row: text, images (file ids), place, author and the like and comment counts. */
	private Row out(Row m) {
		return withUser(m.pick("id", "msg", "images", "createDate", "createUserId", "lat", "lng", "province", "city", "dis", "street"),
				m.get("createUserId")).set("zanCount", "" + db.find("zan", "msgId", m.id()).size(),
				"pingCount", "" + db.find("ping", "msgId", m.id()).size());
	}

	/** Like or comment rows, newest first, with their author and the message text ("msg"). */
	private List<Row> acts(List<Row> rows) {
		List<Row> list = new ArrayList<>();
		for (Row a : Db.newest(rows)) {
			Row o = withUser(a.pick("id", "msgId", "comment", "createDate", "createUserId"), a.get("createUserId"));
			list.add(o.set("msg", db.one("msg", "id", a.get("msgId")).get("msg")));
		}
		return list;
	}
}
