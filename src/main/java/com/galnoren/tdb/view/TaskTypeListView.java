/*
 * Shows a grid of task types, four per row, and reports taps to a listener. init stores the
 * activity and listener and starts a DataTask. Its doInBackground fills the shared list with maps
 * keyed image, text and typeId. When onPostExecute gets "success" it calls initView, which
 * inflates one row per four entries; any other result is shown through the activity. Each filled
 * cell carries its map as its tag, and a click hands that map to the listener.
 */
package com.galnoren.tdb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.common.IResultCode;
import com.galnoren.tdb.task.AsyncTask;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskTypeListView extends LinearLayout implements IResultCode {
	BaseActivity baseActivity;
	LinearLayout content;
	/**
	 * Replaced by DataTask.doInBackground and read by initView; it stays empty until the task
	 * reports success.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	OnSelectListener onSelectListener;

	public TaskTypeListView(Context context) {
		super(context);
	}

	public TaskTypeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TaskTypeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Each call starts a new task whose initView adds rows beside any already added, without
	 * replacing them.
	 */
	public void init(BaseActivity baseActivity, OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
		this.baseActivity = baseActivity;
		new DataTask().execute();
	}

	private void initView() {
		// With 14 entries the loop runs at i = 0, 4, 8 and 12. The last row gets entries 12 and
		// 13, and its other two cells stay empty.
		for (int i = 0; i < list.size(); i += 4) { // 每排4个
			Map<String, String> map1 = null;
			Map<String, String> map2 = null;
			Map<String, String> map3 = null;
			Map<String, String> map4 = null;

			// An index past the end throws and the exception is swallowed. That leaves the map
			// null, which marks the cell as empty below.
			try {
				map1 = list.get(i);
			} catch (Exception e) {
			}
			try {
				map2 = list.get(i + 1);
			} catch (Exception e) {
			}
			try {
				map3 = list.get(i + 2);
			} catch (Exception e) {
			}
			try {
				map4 = list.get(i + 3);
			} catch (Exception e) {
			}

			// The row layout must have four LinearLayout children, since the casts and
			// getChildAt(0) to getChildAt(3) below depend on it.
			LinearLayout item = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.public_type_list_item, null);
			addView(item);

			for (int j = 0; j < item.getChildCount(); j++) {
				setChildVisbilty((LinearLayout) item.getChildAt(j), View.GONE);
				// Setting a listener makes the cell clickable. The setClickable(false) calls for
				// empty cells must therefore come after this loop to turn them off again.
				item.getChildAt(j).setOnClickListener(new OnClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onClick(View v) {
						// Reads back the map that setItem stored as the cell's tag.
						if (onSelectListener != null)
							onSelectListener.select((Map<String, String>) v.getTag());
					}
				});
			}

			if (map1 != null) {
				setChildVisbilty((LinearLayout) item.getChildAt(0), View.VISIBLE);
				setItem(item.getChildAt(0), map1);
			} else {
				item.getChildAt(0).setClickable(false);
			}
			if (map2 != null) {
				setChildVisbilty((LinearLayout) item.getChildAt(1), View.VISIBLE);
				setItem(item.getChildAt(1), map2);
			} else {
				item.getChildAt(1).setClickable(false);
			}
			if (map3 != null) {
				setChildVisbilty((LinearLayout) item.getChildAt(2), View.VISIBLE);
				setItem(item.getChildAt(2), map3);
			} else {
				item.getChildAt(2).setClickable(false);
			}
			if (map4 != null) {
				setChildVisbilty((LinearLayout) item.getChildAt(3), View.VISIBLE);
				setItem(item.getChildAt(3), map4);
			} else {				
				item.getChildAt(3).setClickable(false);
			}
		}

	}

	/**
	 * Looks up the drawable by the map's image name in the app's own package. A name with no match
	 * gives id 0, which getDrawable rejects by throwing.
	 */
	private void setItem(View view, Map<String, String> map) {
		ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);

		int id = this.getResources().getIdentifier(map.get("image"), "drawable", baseActivity.getApplicationInfo().packageName);

		imgIcon.setImageDrawable(this.getResources().getDrawable(id));
		txtDesc.setText(map.get("text"));
		// The click listener in initView reads this tag to pass the entry to OnSelectListener.
		view.setTag(map);
	}

	private void setChildVisbilty(LinearLayout item, int visbilty) {
		for (int i = 0; i < item.getChildCount(); i++) {
			item.getChildAt(i).setVisibility(visbilty);
		}
	}

	/**
	 * Receives the map of the tapped cell, with the keys image, text and typeId.
	 */
	public interface OnSelectListener{
		   void select(Map<String, String> map);
	}


	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {
			String result;
			try {
				// A fresh list is assigned before the entries are added, so each run starts from
				// empty.
				list = new ArrayList<Map<String, String>>();
				Map<String, String> map1= new HashMap<String, String>();map1.put("image", "f1");map1.put("text", "派单");map1.put("typeId", "1");
				Map<String, String> map2= new HashMap<String, String>();map2.put("image", "f2");map2.put("text", "服务生");map2.put("typeId", "2");
				Map<String, String> map3= new HashMap<String, String>();map3.put("image", "f3");map3.put("text", "推广");map3.put("typeId", "3");
				Map<String, String> map4= new HashMap<String, String>();map4.put("image", "f4");map4.put("text", "派单");map4.put("typeId", "4");
				Map<String, String> map5= new HashMap<String, String>();map5.put("image", "f5");map5.put("text", "跑腿");map5.put("typeId", "5");
				Map<String, String> map6= new HashMap<String, String>();map6.put("image", "f6");map6.put("text", "派单");map6.put("typeId", "6");
				Map<String, String> map7= new HashMap<String, String>();map7.put("image", "f7");map7.put("text", "派单");map7.put("typeId", "7");
				Map<String, String> map8= new HashMap<String, String>();map8.put("image", "f8");map8.put("text", "派单");map8.put("typeId", "8");
				Map<String, String> map9= new HashMap<String, String>();map9.put("image", "f9");map9.put("text", "派单");map9.put("typeId", "9");
				Map<String, String> map10= new HashMap<String, String>();map10.put("image", "f10");map10.put("text", "派单");map10.put("typeId", "10");
				Map<String, String> map11= new HashMap<String, String>();map11.put("image", "f11");map11.put("text", "派单");map11.put("typeId", "11");
				Map<String, String> map12= new HashMap<String, String>();map12.put("image", "f12");map12.put("text", "派单");map12.put("typeId", "12");
				
				
				
				list.add(map1);list.add(map2);list.add(map3);list.add(map4);
				list.add(map5);list.add(map6);list.add(map7);list.add(map8);
				list.add(map9);list.add(map10);list.add(map11);list.add(map12);
				list.add(map11);list.add(map12);
				
				
				result = "success";
			} catch (Exception e) {
				e.printStackTrace();
				result = "获取任务类型失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any other string is the failure message from doInBackground and is shown as a tip.
			if (result.equals("success")) {
				initView();
			} else {
				baseActivity.showTip(result);
			}
		}

	}

}
