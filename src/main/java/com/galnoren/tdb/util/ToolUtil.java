package com.galnoren.tdb.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.format.DateUtils;

import com.galnoren.tdb.model.ActionResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the screens: the server's answers, dates, sizes and the filter lists.
 */
public class ToolUtil {

	/**
	 * Reads an answer {"success", "message", "data", "total"}: an object in data becomes the map
	 * list, an array the result list.
	 */
	public static ActionResult parseResult(String json) throws Exception {
		JSONObject object = new JSONObject(json);
		ActionResult result = new ActionResult();
		result.setSuccess(object.optBoolean("success"));
		result.setMessage(object.optString("message", ""));
		result.setTotal(object.optInt("total"));
		Object data = object.opt("data");
		if (data instanceof JSONObject) {
			result.setMapList(toMap((JSONObject) data));
		} else if (data instanceof JSONArray) {
			JSONArray array = (JSONArray) data;
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toMap(array.getJSONObject(i)));
			}
			result.setResultList(list);
		}
		return result;
	}

	/**
	 * The answer of a paged list; the total comes with it.
	 */
	public static ActionResult parseResultForPage(String json) throws Exception {
		return parseResult(json);
	}

	/**
	 * A JSON object as a map of texts; an empty map for null or text that is not an object.
	 */
	public static Map<String, String> jsonToMap(String json) {
		try {
			if (StringUtil.stringNotNull(json)) {
				return toMap(new JSONObject(json));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new HashMap<String, String>();
	}

	private static Map<String, String> toMap(JSONObject object) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.isNull(key) ? null : object.opt(key).toString());
		}
		return map;
	}

	/**
	 * How long ago the time was: "刚刚", "5分钟前", "3小时前", "2天前", or the date when older than a
	 * month.
	 */
	public static String timeToStr(String time, String format) {
		if (!StringUtil.stringNotNull(time)) {
			return "";
		}
		try {
			Date date = new SimpleDateFormat(format).parse(time);
			long minutes = (System.currentTimeMillis() - date.getTime()) / DateUtils.MINUTE_IN_MILLIS;
			if (minutes < 1) {
				return "刚刚";
			} else if (minutes < 60) {
				return minutes + "分钟前";
			} else if (minutes < 60 * 24) {
				return minutes / 60 + "小时前";
			} else if (minutes < 60 * 24 * 30) {
				return minutes / 60 / 24 + "天前";
			}
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * The time in another format; the text itself when it does not parse.
	 */
	public static String convertTime(String time, String fromFormat, String toFormat) {
		if (!StringUtil.stringNotNull(time)) {
			return "";
		}
		try {
			return new SimpleDateFormat(toFormat).format(new SimpleDateFormat(fromFormat).parse(time));
		} catch (Exception e) {
			return time;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int[] listToIntArray(List<Integer> list) {
		int[] array = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * Distance filter: key is shown, value is sent as "distance" (km).
	 */
	public static List<Map<String, String>> getSearchType1() {
		return keyValues(new String[] { "全部", "1公里内", "3公里内", "5公里内", "10公里内" },
				new String[] { "", "1", "3", "5", "10" });
	}

	/**
	 * Status filter: value is sent as "status".
	 */
	public static List<Map<String, String>> getSearchType2() {
		return keyValues(new String[] { "全部", "正在报名中", "任务进行中", "已结束" },
				new String[] { "", "2", "3", "4" });
	}

	/**
	 * Order: value is sent as "order".
	 */
	public static List<Map<String, String>> getSearchType3() {
		return keyValues(new String[] { "默认排序", "最新发布", "佣金最高", "距离最近" },
				new String[] { "", "createDate", "money", "distance" });
	}

	private static List<Map<String, String>> keyValues(String[] keys, String[] values) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < keys.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("key", keys[i]);
			map.put("value", values[i]);
			list.add(map);
		}
		return list;
	}

	/**
	 * Working times from 00:00 to 23:30, every half hour, as "name" rows.
	 */
	public static List<Map<String, String>> getWorkTimeList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 48; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", String.format("%02d:%02d", i / 2, (i % 2) * 30));
			list.add(map);
		}
		return list;
	}

	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	/**
	 * The largest centred circle of the bitmap.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
