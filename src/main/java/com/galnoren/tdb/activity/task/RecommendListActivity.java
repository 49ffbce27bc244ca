/*
 * Pages recommended tasks near the user through a PullLoadMoreView. params starts with the
 * selected province and city. The location callback adds lat and lng, fills in province and city
 * only when no city was selected, then clears isLocationing. getData waits on that flag, posts
 * params with page and rows to task.do?method=queryRecommend, and flattens each row's other JSON
 * into it for the adapter. Each row opens TaskInfoActivity with every field of the tapped row.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.LocationMananger;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;
import com.nortavo.tdb.app.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推荐任务列表：按当前省市和位置分页加载 task.do?method=queryRecommend，点击一行进入任务详情。
 */
public class RecommendListActivity extends BaseActivity {
	CustListView listView;
	private AsyncLoader loader;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	PullLoadMoreView loadMoreView = null;
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * True until the location callback runs, whether or not locating succeeded; getData polls it.
	 */
	boolean isLocationing = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_recommend_list);
		loader = new AsyncLoader(this, R.drawable.default_image);
		params.put("province", SysConstant.selectProvince);
		params.put("city", SysConstant.selectCity);

		listView = (CustListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.task_render,
				new String[] { "name", "fmZhaopinCountStr", "workTimeStr", "moneyStr", "createDateStr", "distanceStr" },
				new int[] { R.id.txtName, R.id.txtZhaopinCount, R.id.txtContent, R.id.txtMoneyStr, R.id.txtCreateDateStr, R.id.txtDistance }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final Map<String, String> map = dataList.get(position);
				// The creator is parsed from its JSON on every bind to fill the head picture and
				// level.
				Map<String, String> createUser = ToolUtil.jsonToMap(map.get("createUser"));
				loader.displayImage(createUser.get("headFilePath"), (ImageView) view.findViewById(R.id.imgHead));
				setTextView(R.id.txtLevel, createUser.get("level"), view);
				String status = map.get("status");
				// Status "1" has no label here and shows empty.
				setTextView(R.id.txtTaskStatus, "2".equals(status) ? "正在报名中" : ("3".equals(status) ? "任务进行中" : ("4".equals(status) ? "已结束" : "")), view);
				view.findViewById(R.id.imgHuiyuan).setVisibility("1".equals(map.get("isVip")) ? View.VISIBLE : View.GONE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RecommendListActivity.this, TaskInfoActivity.class);
						// Every key of the row goes across as a String extra, including the merged
						// other fields.
						for (String key : map.keySet()) {
							intent.putExtra(key, map.get(key));
						}
						startActivity(intent);
					}
				});
				return view;
			}
		};
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();

		new LocationMananger(this, new LocationMananger.OnLocationListener() {
			@Override
			public void onComplete(ActionResult result) {
				if (result.isSuccess()) {
					params.put("lat", result.getMapList().get("lat"));
					params.put("lng", result.getMapList().get("lng"));
					if (!StringUtil.stringNotNull(params.get("city"))) {
						params.put("province", result.getMapList().get("province"));
						params.put("city", result.getMapList().get("city"));
					}
				}
				// Cleared on failure too, so getData stops waiting and queries without lat and
				// lng.
				isLocationing = false;
			}
		}).startLocation();
	}

	@Override
	public List<Map<String, String>> getData(int currentPage) {
		try {
			long startTime = System.currentTimeMillis();
			// 等待定位完成，最多 5 秒
			while (isLocationing && System.currentTimeMillis() - startTime < 5000) {
				Thread.sleep(200);
			}
			// params is shared with the location callback and reused, so each call overwrites page
			// and rows.
			params.put("page", currentPage + "");
			params.put("rows", SysConstant.PAGE_SIZE + "");
			ActionResult result = ToolUtil.parseResultForPage(HttpUtil.doPost(this, "task.do?method=queryRecommend", params));
			if (result.isSuccess()) {
				if (currentPage == 1) {
					loadMoreView.setDataCount(result.getTotal());
				}
				DecimalFormat df = new DecimalFormat("0.00");
				for (Map<String, String> m : result.getResultList()) {
					Map<String, String> other = ToolUtil.jsonToMap(m.get("other"));
					m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss") + " 发布");
					String money = m.get("money");
					try {
						money = df.format(Double.parseDouble(money));
					} catch (Exception e) {
					}
					m.put("moneyStr", money + other.get("fmPayForDesc"));
					try {
						int total = Integer.parseInt(other.get("fmZhaopinCount"));
						int signCount = Integer.parseInt(other.get("signCount"));
						// For example, fmZhaopinCount "10" and signCount "3" give "招聘10人/剩余 7人".
						// If either does not parse, the key is left unset and its text view shows
						// blank.
						other.put("fmZhaopinCountStr", "招聘" + total + "人/剩余 " + (total - signCount) + "人");
					} catch (Exception e) {
					}
					other.put("workTimeStr", "工作时间：" + ToolUtil.convertTime(other.get("fmStartDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd")
							+ " ~ " + ToolUtil.convertTime(other.get("fmEndDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd"));
					// Merged last so these derived fields reach the adapter. A key in other
					// replaces a same-named key of the row.
					m.putAll(other);
				}
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
