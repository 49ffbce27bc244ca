/*
 * Toggles a full-screen popup below an anchor view. The popup can be dismissed by a tap on its own
 * content or by the activity's back handler. showAsDropDown and hide share the popupwindow field,
 * and a null there means nothing is showing.
 */
package com.galnoren.tdb.util;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.galnoren.tdb.activity.common.BaseActivity;

public class PopUtil {

	private PopupWindow popupwindow;
	View popView;
	BaseActivity baseActivity;

	public PopUtil(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	public void showAsDropDown(View popView, View toView) {
		this.popView = popView;
		// A call while the popup is showing closes it instead of opening another, so the same call
		// acts as a toggle.
		if (popupwindow != null && popupwindow.isShowing()) {
			popupwindow.dismiss();
			popupwindow = null;
		} else {
			popupwindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			popView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (popupwindow != null && popupwindow.isShowing()) {
						popupwindow.dismiss();
						popupwindow = null;
					}
				}
			});
			popView.setClickable(true);
			popupwindow.showAsDropDown(toView);
			// Back closes an open popup first; the activity finishes only when no popup is
			// showing.
			baseActivity.setBackListener(new BaseActivity.OnBackListener() {
				@Override
				public void back() {
					if (popupwindow != null && popupwindow.isShowing()) {
						hide();
					} else {
						baseActivity.finish();
					}
				}
			});
		}
	}

	public void hide() {
		try {
			popupwindow.dismiss();
			popupwindow = null;
		} catch (Exception e) {

		}
	}

}
