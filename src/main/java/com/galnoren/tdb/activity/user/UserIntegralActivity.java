/*
 * Shows the user's score total in a list header and the score records below it, page by page.
 * LoadAccountAndScoreTask fills in the header total when it succeeds. getData posts the page
 * number and page size, marks non-negative scores with a plus sign and shortens the dates before
 * returning the rows.
 */
package com.galnoren.tdb.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.LoadAccountAndScoreTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的积分：积分总数和分页的积分记录。
 */
public class UserIntegralActivity extends BaseActivity {
	CustListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	PullLoadMoreView loadMoreView = null;
	View headView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_integral);

		listView = (CustListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.user_integral_list_render,
				new String[] { "desc", "scoreStr", "createDateStr" },
				new int[] { R.id.txtDesc, R.id.txtScore, R.id.txtCreateDateStr });
		// The header is inflated without a parent and added before loadMoreView.init. The total is
		// written through headView because the row layout also uses the id txtScore.
		headView = getLayoutInflater().inflate(R.layout.user_integral_head, null);
		listView.addHeaderView(headView);

		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();

		// The balance argument is ignored here; on failure the listener is not called and the
		// header keeps its inflated text.
		new LoadAccountAndScoreTask(this, new LoadAccountAndScoreTask.OnLoadListener() {
			public void onComplete(String account, String score) {
				setTextView(headView, R.id.txtScore, score);
			}
		}).execute();
	}

	public List<Map<String, String>> getData(int page) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", page + "");
			params.put("rows", SysConstant.PAGE_SIZE + "");
			ActionResult result = ToolUtil.parseResultForPage(HttpUtil.doPost(this, "score.do?method=findScoreList", params));
			if (result.isSuccess()) {
				// Only page 1 sets the total row count; later pages keep it.
				if (page == 1) {
					loadMoreView.setDataCount(result.getTotal());
				}
				for (Map<String, String> m : result.getResultList()) {
					String score = m.get("score");
					// Anything not starting with a minus gets a plus: "5" becomes "+5", "-3" stays
					// "-3", and null stays null.
					m.put("scoreStr", score != null && !score.startsWith("-") ? "+" + score : score);
					// Takes the date from the first pattern to the second, so seconds are dropped
					// in createDateStr.
					m.put("createDateStr", ToolUtil.convertTime(m.get("createDate"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
				}
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
