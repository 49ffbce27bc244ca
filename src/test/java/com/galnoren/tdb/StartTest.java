/*
 * Drives the launch and main-screen code under Robolectric with native graphics. Seeded server
 * data and a set location feed the index screen, whose guide pager leads to MainActivity and then
 * to the home tab's task list. Tab screens are built through openTab from the intent of the
 * current tab spec. show renders a window to a 480x800 PNG under target/ and prints its visible
 * texts through the recursive collectTexts. The other tests check tab highlighting and the centre
 * publish tip, that destroyed tab screens leave no receivers or carousel threads, and that the ids
 * pinned in public.xml agree with the R class.
 */
package com.galnoren.tdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnoren.tdb.activity.DefaultPageActivity;
import com.galnoren.tdb.activity.IndexActivity;
import com.galnoren.tdb.activity.MainActivity;
import com.galnoren.tdb.activity.MessageActivity;
import com.galnoren.tdb.activity.MineActivity;
import com.galnoren.tdb.activity.TaskActivity;
import com.galnoren.tdb.activity.msg.MsgReleaseActivity;
import com.galnoren.tdb.activity.task.TaskRelease1Activity;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.view.SlideShowView;
import com.nortavo.tdb.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start: also the README's start command, which prints the texts of the
 * screens and writes PNGs of them under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void testStart() throws Exception {
		registerUser("13900000001", "pwd1");
		post("user.do?method=login", "loginName", "13900000001", "loginPwd", "pwd1");
		// Two tasks lie in the city that setLocation picks below and one in another city, so the
		// home list's city filter should leave exactly two.
		openTask("发传单", "100", "3", "深圳市", 22.54, 113.93);
		openTask("超市促销", "80", "2", "深圳市", 22.55, 113.94);
		openTask("广州的任务", "90", "2", "广州市", 23.1, 113.3);
		setLocation(22.54, 113.93, "广东省", "深圳市");
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// Moves the main looper's clock on by 3 s so delayed work of the index screen runs; on a
		// first start the pager must still be shown and nothing started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ViewPager pager = (ViewPager) index.findViewById(R.id.viewpager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		assertNull(shadowOf(index).getNextStartedActivity());

		// Moving to the last page and idling lets the pager create that page's views before
		// findViewsWithText searches them.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> buttons = new ArrayList<View>();
		pager.findViewsWithText(buttons, "立即体验", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click stores the first-start flag and the version code through DataUtil; the second
		// IndexActivity below reads them to skip the guide.
		assertEquals("true", DataUtil.getString(index, "isNotFirstStartApp"));
		assertEquals(1, DataUtil.getInteger(index, "versionCode"));
		Intent main = shadowOf(index).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(index.isFinishing());

		// A later start of the same version goes straight on to the main screen.
		IndexActivity again = Robolectric.buildActivity(IndexActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// With the flag stored, the pager is GONE and MainActivity is started without any click.
		assertEquals(View.GONE, again.findViewById(R.id.viewpager).getVisibility());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// Reuses the intent the first index screen started, so MainActivity is built with the
		// extras the app itself passed.
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		Activity home = openTab(mainActivity);
		// The home list shows the two tasks of the located city, with a divider between them.
		final LinearLayout list = (LinearLayout) home.findViewById(R.id.contentList);
		// Three children are two task rows plus the divider between them; a row for the other
		// city's task would push the count past three.
		idleUntil(() -> list.getChildCount() == 3, 10000);
		assertEquals("深圳市", ((TextView) home.findViewById(R.id.txtCity)).getText().toString());
		ArrayList<View> found = new ArrayList<View>();
		list.findViewsWithText(found, "发传单", View.FIND_VIEWS_WITH_TEXT);
		list.findViewsWithText(found, "超市促销", View.FIND_VIEWS_WITH_TEXT);
		// found gathers the matches of both searches, so 2 means each name matched exactly once.
		assertEquals(2, found.size());
		// Writes target/screen-main.png and target/screen-home.png and prints each screen's texts.
		show(mainActivity, "main");
		show(home, "home");
	}

	@Test
	public void testMainTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		int[] buttons = { R.id.tabButton1, R.id.tabButton2, R.id.tabButton3, R.id.tabButton4 };
		Class<?>[] pages = { DefaultPageActivity.class, TaskActivity.class, MessageActivity.class, MineActivity.class };
		int highlight = main.getResources().getColor(R.color.bg_title);
		// Clicks run from the last button to the first; after each click only the clicked button
		// has the highlight colour on its second child and a ColorDrawable background.
		for (int i = buttons.length - 1; i >= 0; i--) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(i, tabHost.getCurrentTab());
			for (int j = 0; j < buttons.length; j++) {
				LinearLayout button = (LinearLayout) main.findViewById(buttons[j]);
				assertEquals(i == j, ((TextView) button.getChildAt(1)).getCurrentTextColor() == highlight);
				assertEquals(i == j, button.getBackground() instanceof ColorDrawable);
			}
			// openTab builds the activity of the current tab spec, so index i must open pages[i].
			assertEquals(pages[i], openTab(main).getClass());
		}

		// The centre button toggles the tip panel: a choice in it hides it and starts that
		// choice's release screen, and two clicks in a row leave it hidden.
		View tip = main.findViewById(R.id.contentTip);
		main.findViewById(R.id.tabButtonCenter).performClick();
		assertEquals(View.VISIBLE, tip.getVisibility());
		clickText(tip, "发布任务");
		assertEquals(View.GONE, tip.getVisibility());
		assertEquals(TaskRelease1Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.tabButtonCenter).performClick();
		clickText(tip, "发布动态");
		assertEquals(MsgReleaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.tabButtonCenter).performClick();
		main.findViewById(R.id.tabButtonCenter).performClick();
		assertEquals(View.GONE, tip.getVisibility());
	}

	/**
	 * A closed tab screen lets go of its receivers, and the home carousel stops its play loop.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void testTabsLetGoWhenClosed() {
		// The count is taken before the tab screens are made, so carousel threads already running
		// elsewhere do not fail the check.
		long loops = playLoops();
		for (Class<? extends Activity> tab : new Class[] { DefaultPageActivity.class, TaskActivity.class, MessageActivity.class,
				MineActivity.class }) {
			Robolectric.buildActivity(tab).setup().pause().stop().destroy();
		}
		// After destroy, no receiver may remain for the area, login and release actions.
		for (String action : new String[] { SysConstant.ACTION_AREA_CHANGE, SysConstant.ACTION_LOGIN_OVER, MessageActivity.ACTION_RELEASE_SUCCESS }) {
			assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
		}
		// Carousel threads can take a while to end, so the count is polled with the limit 2000
		// until it is back to the starting count or lower.
		idleUntil(() -> playLoops() <= loops, 2000);
	}

	/**
	 * Matches live threads whose class name begins with SlideShowView's name, which includes
	 * nested or anonymous classes such as SlideShowView$1.
	 */
	private static long playLoops() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().startsWith(SlideShowView.class.getName())).count();
	}

	/**
	 * Every resource that public.xml pins has the id that R.java gives it in the built table.
	 */
	@Test
	public void testResourceIdsAgreeWithR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The path is relative, so the test has to run from the module root.
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
		// Group 1 is the type, group 2 the name (dots allowed) and group 3 the hex id without 0x.
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\" id=\"0x(\\w+)\"").matcher(xml);
		int count = 0;
		while (m.find()) {
			// Parsing as long and narrowing accepts ids above 0x7fffffff that Integer.parseInt
			// would reject; for example "7f020001" gives 2130837505.
			int id = (int) Long.parseLong(m.group(3), 16);
			// Loads the nested R class for the type, for example R$drawable; the field name has
			// dots turned into underscores as aapt does.
			Class<?> type = Class.forName("com.nortavo.tdb.app.R$" + m.group(1));
			assertEquals(m.group(2), type.getField(m.group(2).replace('.', '_')).getInt(null), id);
			// Both sides have underscores turned into dots, so names spelled either way compare
			// equal.
			assertEquals(m.group(2), res.getResourceEntryName(id).replace('_', '.'), m.group(2).replace('_', '.'));
			assertEquals(m.group(2), m.group(1), res.getResourceTypeName(id));
			count++;
		}
		// A floor of more than 100 matches stops a pattern that matches nothing from passing.
		assertTrue(count > 100);
	}

	/**
	 * Clicks the first view under root whose text matches; get(0) throws IndexOutOfBoundsException
	 * when none does.
	 */
	private static void clickText(View root, String text) {
		ArrayList<View> views = new ArrayList<View>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	/**
	 * Plays the host's part: starts the activity of the current tab.
	 */
	static Activity openTab(MainActivity main) {
		// The content intent is read from the shadow of the current TabSpec, since TabHost gives
		// no public getter for it.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(classOf(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> classOf(Intent intent) {
		try {
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints the texts on the screen and writes a PNG of it to target/screen-NAME.png.
	 */
	static void show(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly 480x800 gives the decor view the bitmap's size
		// before draw paints into it.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png");
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		// Prints, for example, "[home] 深圳市 | 发传单 | ..." with " | " after every text.
		System.out.println("[" + name + "] " + texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not VISIBLE is skipped with its whole subtree, so hidden texts are never
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only non-empty TextViews are added; children are then visited in order, depth first.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
