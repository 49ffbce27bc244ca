/*
 * Shows a splash image, then either opens MainActivity or shows a three-page guide in a ViewPager.
 * Two seconds after onCreate, handler decides: if the installed version code is higher than the
 * stored one, or the first-start flag is not "true", the splash is hidden and the guide fades in;
 * otherwise MainActivity opens and this activity finishes. enterApp saves both the flag and the
 * current version code, then sends handler a message, which now takes the MainActivity path.
 */
package com.galnoren.tdb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.common.adapter.ViewPagerAdapter;
import com.galnoren.tdb.util.AnimationController;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.List;

public class IndexActivity extends BaseActivity{

	private ViewPagerAdapter adapter;
	private ViewPager viewPager;
	private List<View> views = new ArrayList<View>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.index);
		// 初始化滑动ViewPager
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		views.add(this.getLayoutInflater().inflate(R.layout.index_info_1, null));
		views.add(this.getLayoutInflater().inflate(R.layout.index_info_2, null));
		views.add(this.getLayoutInflater().inflate(R.layout.index_info_3, null));
		adapter = new ViewPagerAdapter(views);
		viewPager.setAdapter(adapter);
		
		animationController = new AnimationController();
		animationController.scaleIn(findViewById(R.id.indexImage), 1000, 0);
		
		// The 2000 ms delay leaves the 1000 ms scale-in animation time to finish before handler
		// decides where to go.
		handler.sendMessageDelayed(handler.obtainMessage(), 2000);
		Handler handler2 = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				IndexActivity.this.findViewById(R.id.indexText).setVisibility(View.GONE);
			}
			
		};
		// A separate handler hides indexText after 3500 ms, whichever path handler took.
		handler2.sendEmptyMessageDelayed(0, 3500);
	}
	
	public void enterApp(View view) {
		DataUtil.putString(this, "isNotFirstStartApp", "true");
		try {
			DataUtil.putInteger(this, "versionCode", ToolUtil.getVersionCode(this));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while the splash image is still visible, so the user cannot leave
		// during the splash.
		if(keyCode == KeyEvent.KEYCODE_BACK && findViewById(R.id.indexImage).getVisibility() == View.VISIBLE) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	AnimationController animationController;
	
	Handler handler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			// 如果第一次启动程序，则跳转到第一次引导页面，否则跳转到首页
			String isNotFirstStart = DataUtil.getString(IndexActivity.this, "isNotFirstStartApp");
			try {
				int nowVersionCode = ToolUtil.getVersionCode(IndexActivity.this);
				int oldVersionCode = DataUtil.getInteger(IndexActivity.this, "versionCode");
				// The version check runs before the first-start check, so after an upgrade a
				// returning user sees the guide again until enterApp stores the new version code.
				if (nowVersionCode > oldVersionCode) {
					IndexActivity.this.findViewById(R.id.indexImage).setVisibility(View.GONE);
					IndexActivity.this.findViewById(R.id.indexText).setVisibility(View.GONE);
					animationController.fadeOut(IndexActivity.this.findViewById(R.id.indexImage), 500, 0);
					animationController.fadeIn(viewPager, 1000, 500);
					return ;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}			
			if (StringUtil.stringNotNull(isNotFirstStart) && isNotFirstStart.equals("true")) {
				// 第二次或之后启动
				Intent intent = new Intent(IndexActivity.this, MainActivity.class);
				startActivity(intent);
				IndexActivity.this.finish();
			} else {
				// 第一次打开这个程序，显示引导页
				IndexActivity.this.findViewById(R.id.indexImage).setVisibility(View.GONE);
				IndexActivity.this.findViewById(R.id.indexText).setVisibility(View.GONE);
				animationController.fadeOut(IndexActivity.this.findViewById(R.id.indexImage), 500, 0);
				animationController.fadeIn(viewPager, 1000, 500);
			}
		}
	};
}
