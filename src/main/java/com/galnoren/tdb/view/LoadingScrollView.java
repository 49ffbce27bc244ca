/*
 * Spins a given view with the R.anim.pull_rotating animation, which the constructor loads and sets
 * to a linear interpolator so the rotation speed stays even. showAndStart starts it on the view
 * and hideAndStop clears it; the view's visibility is never changed here.
 */
package com.galnoren.tdb.view;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.nortavo.tdb.app.R;

public class LoadingScrollView {
	private BaseActivity baseActivity = null;
	private View refreshingView;
	private RotateAnimation refreshingAnimation;

	public LoadingScrollView(BaseActivity baseActivity, View loading) {
		this.baseActivity = baseActivity;
		refreshingView = loading;
		refreshingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(baseActivity, R.anim.pull_rotating);
		LinearInterpolator lir = new LinearInterpolator();
		refreshingAnimation.setInterpolator(lir);
	}

	/**
	 * 显示加载动画
	 */
	public void showAndStart() {
		refreshingView.startAnimation(refreshingAnimation);
	}

	/**
	 * 隐藏加载动画
	 */
	public void hideAndStop() {
		refreshingView.clearAnimation();
	}

}
