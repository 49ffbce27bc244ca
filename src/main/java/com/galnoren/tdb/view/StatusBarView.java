/*
 * Shows a numbered row of step labels, each highlighted or grayed. Every constructor inflates the
 * same layout and keeps its inner container. init then fills and shows one child per label and
 * hides the rest.
 */
package com.galnoren.tdb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.nortavo.tdb.app.R;

public class StatusBarView extends LinearLayout{
	BaseActivity baseActivity;
	LinearLayout content;
	
	public StatusBarView(Context context) {
		super(context);
		pre();
	}

	public StatusBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pre();
	}

	public StatusBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pre();
	}
	
	private void pre(){	 
		View view = LayoutInflater.from(getContext()).inflate(R.layout.public_status_bar, null);
		content = (LinearLayout) view.findViewById(R.id.content);
		addView(view);
	}
	
	/**
	 * Expects content to hold at least statusText.length children, each with txtNo and txtDesc,
	 * and select to be at least as long as statusText. For labels {A,B,C} and select
	 * {true,true,false}, steps 1 and 2 get the blue point and title color, step 3 is gray, and any
	 * further children stay hidden.
	 */
	public void init(BaseActivity baseActivity,String[] statusText,boolean[] select){
		// 先隐藏所有状态项
		for(int i =0;i<content.getChildCount();i++)
			content.getChildAt(i).setVisibility(View.GONE);
		
		this.baseActivity = baseActivity;

		for(int i =0;i<statusText.length;i++){
			View child = content.getChildAt(i);
			child.setVisibility(View.VISIBLE);
			TextView txtNo = (TextView) child.findViewById(R.id.txtNo);
			TextView txtDesc = (TextView) child.findViewById(R.id.txtDesc);
			
			// The int sum runs before the string concatenation, so index 0 shows "1".
			txtNo.setText(i+1+"");
			txtDesc.setText(statusText[i]);
			
			if(select[i]){
				txtNo.setBackground(getResources().getDrawable(R.drawable.bg_status_bar_point_blue));		
				txtDesc.setTextColor(getResources().getColor(R.color.bg_title));
			}else{
				txtNo.setBackground(getResources().getDrawable(R.drawable.bg_status_bar_point_gray));
				txtDesc.setTextColor(getResources().getColor(R.color.gray_split));
			}
		}

	}
}
