/*
 * Checks ToolUtil's reply parsing and time wording, and the home screen's fallbacks when the
 * server is down. It also checks that pressing back on BaseActivity's wait dialog cancels the
 * running AsyncTask.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.galnoren.tdb.activity.DefaultPageActivity;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/**
 * Rules of the common layer that every job rests on.
 */
public class RulesTest extends AppTestBase {

	@Test
	public void testServerAnswersAndTimes() throws Exception {
		// For object data, each field lands in the map, a null field is kept as a key with a null
		// value, and the row list stays empty.
		ActionResult object = ToolUtil.parseResult("{\"success\":true,\"message\":\"ok\",\"data\":{\"a\":\"1\",\"n\":null}}");
		assertTrue(object.isSuccess());
		assertEquals("1", object.getMapList().get("a"));
		assertTrue(object.getMapList().containsKey("n") && object.getMapList().get("n") == null);
		assertTrue(object.getResultList().isEmpty());
		// A failed reply still carries its message, its rows and a total taken from "total" rather
		// than from the row count.
		ActionResult page = ToolUtil.parseResultForPage("{\"success\":false,\"message\":\"请先登录\",\"data\":[{\"id\":\"1\"},{\"id\":\"2\"}],\"total\":25}");
		assertFalse(page.isSuccess());
		assertEquals("请先登录", page.getMessage());
		assertEquals(2, page.getResultList().size());
		assertEquals(25, page.getTotal());
		// A nested object comes back as its JSON text, and text that is not JSON gives an empty
		// map.
		assertEquals("{\"b\":\"2\"}", ToolUtil.jsonToMap("{\"a\":{\"b\":\"2\"}}").get("a"));
		assertTrue(ToolUtil.jsonToMap("not json").isEmpty());

		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat f = new SimpleDateFormat(format);
		long now = System.currentTimeMillis();
		// The extra second keeps each case just past its boundary. So 5 min 1 s must read as 5
		// minutes, and an old date shows only the day.
		assertEquals("刚刚", ToolUtil.timeToStr(f.format(new Date(now - 20000)), format));
		assertEquals("5分钟前", ToolUtil.timeToStr(f.format(new Date(now - 5 * 60000 - 1000)), format));
		assertEquals("3小时前", ToolUtil.timeToStr(f.format(new Date(now - 3 * 3600000 - 1000)), format));
		assertEquals("2天前", ToolUtil.timeToStr(f.format(new Date(now - 2 * 86400000L - 1000)), format));
		assertEquals("2020-01-02", ToolUtil.timeToStr("2020-01-02 10:00:00", format));
		// Text that does not parse is returned unchanged, and null gives "".
		assertEquals("昨天", ToolUtil.timeToStr("昨天", format));
		assertEquals("", ToolUtil.timeToStr(null, format));
		assertEquals("01-02", ToolUtil.convertTime("2020-01-02 10:00:00", format, "MM-dd"));
		// Input that does not match the format is returned as it is.
		assertEquals("2020/01/02", ToolUtil.convertTime("2020/01/02", format, "MM-dd"));
	}

	@Test
	public void testNoServerAndNoLocation() {
		// The server is stopped before the home screen asks for tasks, so the load fails and shows
		// its failure text.
		server.stop();
		DefaultPageActivity home = Robolectric.buildActivity(DefaultPageActivity.class).setup().get();
		final TextView result = (TextView) home.findViewById(R.id.loadAndResultView).findViewById(R.id.txtDesc);
		idleUntil(() -> "加载任务信息失败！".equals(result.getText().toString()), 15000);
		// Moves the main looper clock 11 s ahead so that delayed work runs, such as ending the
		// location attempt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("定位失败", ((TextView) home.findViewById(R.id.txtCity)).getText().toString());
		assertFalse(SysConstant.isNetWork);
		assertFalse(SysConstant.isLocationing);
	}

	@Test
	public void testBackOnWaitDialogCancelsTask() {
		BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
		AsyncTask task = new AsyncTask() {
			@Override
			public String doInBackground(String... params) {
				return "success";
			}
		};
		// The wait dialog is tied to the task. Pressing back should cancel the task and close the
		// dialog.
		screen.showWaitTranslate("正在加载...", task);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("正在加载...", ((TextView) dialog.findViewById(R.id.txtDesc)).getText().toString());
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertFalse(dialog.isShowing());
		screen.hideWait();
	}
}
