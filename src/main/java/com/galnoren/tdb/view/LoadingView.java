/*
 * Shows and runs a frame-animation loading indicator, toggling the visibility of the indicator's
 * parent LinearLayout. Starting is posted 300 ms late through waitHandler, which then reads the
 * indicator's background as an AnimationDrawable. Stopping cancels a pending start and posts the
 * stop through stopHandler.
 */
package com.galnoren.tdb.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.galnoren.tdb.activity.common.BaseActivity;

public class LoadingView {
	BaseActivity baseActivity = null;

	View loading = null;
	LinearLayout loadingView = null;
    private AnimationDrawable loadingAnimation;

	public LoadingView(BaseActivity baseActivity, View loading) {
		this.baseActivity = baseActivity;
		this.loading = loading;
		loadingView = (LinearLayout) loading.getParent();
	}

	/**
	 * 显示加载动画
	 */
	public void showAndStart() {
		loadingView.setVisibility(View.VISIBLE);
		start();
	}

	Handler waitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A background that is not an AnimationDrawable throws before the assignment; the
			// exception is swallowed and loadingAnimation keeps its old value.
			try {
			    loadingAnimation = (AnimationDrawable) loading.getBackground();
			    loadingAnimation.start();
			} catch (Exception e) {

			}
		}
	};

	Handler stopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If no start has run yet, loadingAnimation is null; the exception is swallowed, so
			// the stop does nothing.
			try {
			    loadingAnimation.stop();
			} catch (Exception e) {

			}
		}
	};

	public void start() {
		waitHandler.sendEmptyMessageDelayed(0, 300);
	}

	public void stop() {
	    // A start still waiting out its 300 ms is dropped, so it cannot run after this stop.
	    waitHandler.removeMessages(0);
	    stopHandler.sendEmptyMessage(0);
	}

	/**
	 * 隐藏加载动画
	 */
	public void hideAndStop() {
		loadingView.setVisibility(View.GONE);
		stop();
	}

}
