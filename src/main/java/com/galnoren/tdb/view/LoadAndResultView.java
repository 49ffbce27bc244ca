/*
 * Layout that switches between a loading indicator, a result message and the caller's content view
 * (subView). One of the init overloads must run first: it inflates the themed layout into this
 * view and wraps the loading child in a LoadingView. The show and hide methods then trade
 * visibility between that layout and subView.
 */
package com.galnoren.tdb.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.nortavo.tdb.app.R;

@SuppressLint("NewApi")
public class LoadAndResultView extends LinearLayout {

	BaseActivity baseActivity;
	String loadingStr = "";

	View view = null;
	View loading = null;
	TextView txtDesc;
	LoadingView loadingView = null;

	public static final int THEM_NOMAL = 0;
	public static final int THEM_SMALL = 1;
	/**
	 * THEM_NOMAL (0) or THEM_SMALL (1); it defaults to 0, so the three-argument init inflates the
	 * normal layout.
	 */
	int them;

	View subView;

	public LoadAndResultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public LoadAndResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public LoadAndResultView(Context context) {
		super(context);
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {

	}

	/**
	 * Looks up R.id.loading, whereas the four-argument overload looks up R.id.boy_loading.
	 * LoadingView casts that child's parent to LinearLayout, so the inflated layout must nest it
	 * in one.
	 */
	public void init(BaseActivity baseActivity, String loadingText, View subView) {
		this.baseActivity = baseActivity;
		this.subView = subView;
		this.loadingStr = loadingText;
		if (them == THEM_NOMAL) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.public_load_and_result, null);
		} else if (them == THEM_SMALL) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.public_load_and_result_small, null);
		}
		loading = view.findViewById(R.id.loading);
		txtDesc = (TextView) view.findViewById(R.id.txtDesc);
		addView(view);
		txtDesc.setText(loadingStr);
		loadingView = new LoadingView(baseActivity, loading);
	}

	public void init(BaseActivity baseActivity, String loadingText, View subView, int them) {
		this.baseActivity = baseActivity;
		this.subView = subView;
		this.loadingStr = loadingText;
		// The theme is stored before inflating, so this overload chooses its layout from the
		// argument.
		this.them = them;
		if (them == THEM_NOMAL) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.public_load_and_result, null);
		} else if (them == THEM_SMALL) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.public_load_and_result_small, null);
		}
		loading = view.findViewById(R.id.boy_loading);
		txtDesc = (TextView) view.findViewById(R.id.txtDesc);
		addView(view);
		txtDesc.setText(loadingStr);
		loadingView = new LoadingView(baseActivity, loading);
	}

	/**
	 * 显示操作结果
	 * 
	 * @param result
	 */
	public void showNoneResult(String result) {
		// Only visibility and text change here; the loading animation is left in whatever state it
		// was in.
		setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);
		subView.setVisibility(View.GONE);
		txtDesc.setVisibility(View.VISIBLE);
		txtDesc.setText(result);
	}

	/**
	 * 显示加载动画
	 */
	public void showAndStart() {
		setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);
		// The animation actually begins after LoadingView's 300 ms delay; the text is reset to
		// loadingStr, replacing any result set by showNoneResult.
		loadingView.showAndStart();
		loading.setVisibility(View.VISIBLE);
		txtDesc.setVisibility(View.VISIBLE);
		subView.setVisibility(View.GONE);
		txtDesc.setText(loadingStr);
	}

	/**
	 * 隐藏加载动画
	 */
	public void hideAndStop() {
		// Hides this whole view and shows subView again; the animation is stopped through
		// LoadingView's handler.
		setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		loadingView.hideAndStop();
		loading.setVisibility(View.GONE);
		txtDesc.setVisibility(View.GONE);
		subView.setVisibility(View.VISIBLE);
	}

}
