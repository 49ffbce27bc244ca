/*
 * Single-choice row built from label strings. init inflates one item per label and selects index
 * 0. Clicks and setChecked both go through setTab, which shows the selected image on exactly one
 * item and reports the index to the listener. setEnabled(false) turns setChecked into a no-op,
 * while item clicks still call setTab directly.
 */
package com.galnoren.tdb.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class RadioButtonView extends LinearLayout {

	List<ViewHolder> radioList = new ArrayList<ViewHolder>();

	private int checkIndex = 0;

	public interface OnChangeListener {
		public void onChange(int position);
	}

	private OnChangeListener onChangeListener;

	/**
	 * Cleared by setEnabled(false); while it is false, setChecked does nothing.
	 */
	boolean isChange = true;

	public RadioButtonView(Context context) {
		super(context);
	}

	public RadioButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(String... args) {
		for (int i = 0; i < args.length; i++) {
			// Copied into a final local so each click listener keeps its own position; for
			// example, the second label's item calls setTab(1).
			final int index = i;
			View view = LayoutInflater.from(getContext()).inflate(R.layout.public_radio_button_item, null);
			ViewHolder holder = new ViewHolder();
			holder.imgNormal = (ImageView) view.findViewById(R.id.imgRdoNormal);
			holder.imgSelected = (ImageView) view.findViewById(R.id.imgRdoSelect);
			holder.textView = (TextView) view.findViewById(R.id.txtDesc);
			holder.textView.setText(args[i]);
			radioList.add(holder);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setTab(index);
				}
			});
			addView(view);
		}
		// The initial selection reaches the listener only if setOnChangeListener ran before init.
		setTab(0);
	}

	/**
	 * Every item is reset to the normal image and only index is flipped. The listener fires even
	 * when index was already checked, and index must lie in 0..size-1.
	 */
	private void setTab(int index) {
		this.checkIndex = index;
		for (int i = 0; i < radioList.size(); i++) {
			ViewHolder holder = radioList.get(i);
			holder.imgSelected.setVisibility(View.GONE);
			holder.imgNormal.setVisibility(View.VISIBLE);
		}
		radioList.get(index).imgSelected.setVisibility(View.VISIBLE);
		radioList.get(index).imgNormal.setVisibility(View.GONE);
		if (onChangeListener != null) {
			onChangeListener.onChange(index);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		isChange = enabled;
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public void setChecked(int checkIndex) {
		if (isChange) {
			setTab(checkIndex);
		}
	}

	class ViewHolder {
		public ImageView imgNormal;
		public ImageView imgSelected;
		public TextView textView;
	}

	public int getCheckIndex() {
		return checkIndex;
	}

}
