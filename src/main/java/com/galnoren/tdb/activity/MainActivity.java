/*
 * Hosts four tab pages, each an activity launched through an Intent in the TabHost, and replaces
 * the stock tab strip with five LinearLayout buttons. Four of the buttons go through setTabSelect.
 * It closes the pop panel, resets every button to its plain icon and gray text, then highlights
 * the clicked one and switches the TabHost to the matching index. The center button toggles the
 * pop panel instead. toRelease and toMsgRelease open a release screen and close that panel.
 */
package com.galnoren.tdb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseTabActivity;
import com.galnoren.tdb.activity.common.IResultCode;
import com.galnoren.tdb.activity.msg.MsgReleaseActivity;
import com.galnoren.tdb.activity.task.TaskRelease1Activity;
import com.nortavo.tdb.app.R;

@SuppressLint("NewApi")
public class MainActivity extends BaseTabActivity implements IResultCode {
	TabHost tabHost;
	TabWidget tabWidget;
	/**
	 * Each button is expected to hold an ImageView as child 0 and a TextView as child 1;
	 * setTabSelect and resetTab cast the children in that order.
	 */
	private LinearLayout tabButton1, tabButton2, tabButton3, tabButton4;
	private LinearLayout tabButtonCenter;
	/**
	 * Set by setTabSelect to the index last selected; it starts at 1, but onCreate moves it to 0.
	 */
	private int currIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this call comes ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		tabHost = this.getTabHost();
		tabWidget = this.getTabWidget();
		tabWidget.setStripEnabled(false);
		// Tabs are added in this order, so their indices 0 to 3 are the ones setTabSelect passes
		// to setCurrentTab.
		Intent intent_one = new Intent();
		intent_one.setClass(this, DefaultPageActivity.class);
		tabHost.addTab(tabHost.newTabSpec("app_default").setIndicator("首页")
				.setContent(intent_one));
		Intent intent_two = new Intent();
		intent_two.setClass(this, TaskActivity.class);
		tabHost.addTab(tabHost.newTabSpec("app_msg").setIndicator("发现")
				.setContent(intent_two));
		Intent intent_three = new Intent();
		intent_three.setClass(this, MessageActivity.class);
		tabHost.addTab(tabHost.newTabSpec("app_find").setIndicator("消息")
				.setContent(intent_three));
		Intent intent_four = new Intent();
		intent_four.setClass(this, MineActivity.class);
		tabHost.addTab(tabHost.newTabSpec("app_setting").setIndicator("我")
				.setContent(intent_four));

		tabButton1 = (LinearLayout) findViewById(R.id.tabButton1);
		tabButton2 = (LinearLayout) findViewById(R.id.tabButton2);
		tabButton3 = (LinearLayout) findViewById(R.id.tabButton3);
		tabButton4 = (LinearLayout) findViewById(R.id.tabButton4);
		tabButtonCenter = (LinearLayout) findViewById(R.id.tabButtonCenter);
		// One listener class serves all five buttons and tells them apart by view id.
		tabButton1.setOnClickListener(new OnTabChangeListener());
		tabButton2.setOnClickListener(new OnTabChangeListener());
		tabButton3.setOnClickListener(new OnTabChangeListener());
		tabButton4.setOnClickListener(new OnTabChangeListener());
		tabButtonCenter.setOnClickListener(new OnTabChangeListener());
		// Gives the first button its selected look and shows the first page at start-up.
		setTabSelect(tabButton1, 0);
	}

	public void toRelease(View v) {
		Intent intent = new Intent(this, TaskRelease1Activity.class);
		startActivity(intent);
		// The panel is closed so it is not still open when the user comes back to this screen.
		hidePop(v);
	}

	public void toMsgRelease(View v) {
		Intent intent = new Intent(this, MsgReleaseActivity.class);
		startActivity(intent);
		hidePop(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Toggles on the current visibility of contentTip. When it is gone, the release icon switches
	 * to its pressed drawable and both contentTip and contentTouming appear; otherwise all three
	 * go back.
	 */
	public void showPop(View v) {
		if (findViewById(R.id.contentTip).getVisibility() == View.GONE) {
			((ImageView) findViewById(R.id.imgRelease)).setImageDrawable(getResources().getDrawable(
					R.drawable.tab_icon_release_pressed));
			findViewById(R.id.contentTip).setVisibility(View.VISIBLE);
			findViewById(R.id.contentTouming).setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.imgRelease)).setImageDrawable(getResources().getDrawable(
					R.drawable.tab_icon_release));
			findViewById(R.id.contentTip).setVisibility(View.GONE);
			findViewById(R.id.contentTouming).setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the panel whatever its state; the View argument is never read, so setTabSelect can
	 * pass null.
	 */
	public void hidePop(View v) {
		((ImageView) findViewById(R.id.imgRelease)).setImageDrawable(getResources().getDrawable(
				R.drawable.tab_icon_release));
		findViewById(R.id.contentTip).setVisibility(View.GONE);
		findViewById(R.id.contentTouming).setVisibility(View.GONE);
	}

	class OnTabChangeListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.tabButton1) {
				setTabSelect(v, 0);
			} else if (v.getId() == R.id.tabButton2) {
				setTabSelect(v, 1);
			} else if (v.getId() == R.id.tabButton3) {
				setTabSelect(v, 2);
			} else if (v.getId() == R.id.tabButton4) {
				setTabSelect(v, 3);
			} else if (v.getId() == R.id.tabButtonCenter) {
				showPop(v);
			}
		}
	}

	private void setTabSelect(View v, int index) {
		// Any open panel is closed first, so switching tabs never leaves it showing.
		hidePop(null);
		// Resetting all four buttons before highlighting one means only the chosen button keeps
		// the selected look.
		resetTab(tabButton1, R.drawable.tab_icon_1);
		resetTab(tabButton2, R.drawable.tab_icon_2);
		resetTab(tabButton3, R.drawable.tab_icon_3);
		resetTab(tabButton4, R.drawable.tab_icon_4);
		LinearLayout btn = (LinearLayout) v;
		btn.setBackgroundColor(getResources().getColor(R.color.white));
		((TextView) btn.getChildAt(1)).setTextColor(getResources().getColor(R.color.bg_title));

		// An index outside 0 to 3 keeps this default, the first tab's pressed icon. For example,
		// index 2 picks tab_icon_3_pressed and shows the third page.
		int press = R.drawable.tab_icon_1_pressed;
		if (index == 0) {
			press = R.drawable.tab_icon_1_pressed;
		} else if (index == 1) {
			press = R.drawable.tab_icon_2_pressed;
		} else if (index == 2) {
			press = R.drawable.tab_icon_3_pressed;
		} else if (index == 3) {
			press = R.drawable.tab_icon_4_pressed;
		}
		((ImageView) btn.getChildAt(0)).setImageDrawable(getResources().getDrawable(press));
		tabHost.setCurrentTab(index);
		currIndex = index;
	}

	private void resetTab(View v, int drawable) {
		LinearLayout btn = (LinearLayout) v;
		((ImageView) btn.getChildAt(0)).setImageDrawable(getResources().getDrawable(drawable));
		((TextView) btn.getChildAt(1)).setTextColor(getResources().getColor(R.color.gray_split));
		// An empty BitmapDrawable clears the white background set on a previously selected button.
		btn.setBackground(new BitmapDrawable());
	}

}
