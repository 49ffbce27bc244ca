/*
 * Drives paged loading for a list inside a PullToRefreshLayout. init adds a status footer, binds
 * the adapter and starts a DataTask for page 1. Pull-down refresh resets the page counter, while
 * pull-up load-more continues it; each starts a new DataTask. The task fetches a page through the
 * activity's getData, then on the UI thread replaces or extends the shared dataList and updates
 * the footers and refresh layout. toLoadingComplete then compares the loaded size with dataCount
 * to decide whether more can be pulled, and reload cancels the running task and starts again from
 * page 1.
 */
package com.galnoren.tdb.view.pull;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.view.LoadingView;
import com.nortavo.tdb.app.R;

import java.util.List;

@SuppressLint("NewApi")
public class PullLoadMoreView implements PullToRefreshLayout.OnRefreshListener {
	/**
	 * Status codes for changeViewBoyStatus: success removes the footers, loading shows the
	 * spinner, and failure adds the no-data footer.
	 */
	public final static int BOY_STATUS_SUCCESS = 0;
	public final static int BOY_STATUS_Loading = 1;
	public final static int BOY_STATUS_Fail = 2;

	BaseActivity baseActivity = null;
	CustListView listView = null;
	SimpleAdapter adapter = null;
	List dataList = null;

	PullToRefreshLayout refreshLayout = null;
	/**
	 * Total item count, set by the caller through setDataCount; toLoadingComplete subtracts the
	 * loaded size from it.
	 */
	int dataCount = 0;
	/**
	 * Set at the start of doInBackground and cleared at the end of onPostExecute.
	 */
	boolean isLoading = false;

	/**
	 * Last page requested. DataTask increments it before fetching, so 0 means the next task asks
	 * for page 1.
	 */
	int pageIndex = 0;

	View viewBoy = null;
	View viewNoData = null;
	DataTask dataTask = null;

	View loading = null;
	LoadingView loadingView = null;

	public PullLoadMoreView(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	public PullLoadMoreView(BaseActivity baseActivity, CustListView listView, SimpleAdapter adapter, List dataList) {
		super();
		this.baseActivity = baseActivity;
		this.listView = listView;
		this.adapter = adapter;
		this.dataList = dataList;
	}

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * Needs the four-argument constructor, since it uses listView, adapter and dataList. The
	 * list's parent must also be a PullToRefreshLayout for the cast to succeed.
	 */
	public void init() {
		viewBoy = baseActivity.getLayoutInflater().inflate(R.layout.public_boy_result_1, null);
		viewNoData = baseActivity.getLayoutInflater().inflate(R.layout.public_boy_result_2, null);
		refreshLayout = (PullToRefreshLayout) listView.getParent();
		refreshLayout.setOnRefreshListener(this);
		listView.addFooterView(viewBoy);
		listView.setAdapter(adapter);
		listView.setFooterDividersEnabled(false);
		
		changeViewBoyStatus(BOY_STATUS_Loading,"正在加载数据...");
		dataTask = new DataTask();
		dataTask.execute();

		// 加载期间禁止上拉加载，第一页返回后再打开
		listView.setCanPullUp(false);

	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// After pages 1 to 3 pageIndex is 3; setting it to 0 makes the new task request page 1,
		// whose result replaces dataList.
		pageIndex = 0; // 重置pageIndex
		dataTask = new DataTask();
		dataTask.execute();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Keeps pageIndex, so the task asks for the page after the last one loaded.
		dataTask = new DataTask();
		dataTask.execute();
	}

	public void toLoadingComplete(int pageIndex) {
		if (pageIndex == 1 && dataList.size() == 0) {
			toLoadNoneData();
		} else {
			// With dataCount 45 and 20 items loaded, count is 25 and the footer offers 25 more. If
			// dataCount is never set it stays 0, so count is at most 0 and pulling up is turned
			// off.
			int count = dataCount - dataList.size();
			if (count > 0) {
				refreshLayout.setFooterDymicText("上拉加载剩余" + count + "条数据");
			} else {
				refreshLayout.setFooterDymicText("没有更多数据了~");
				refreshLayout.notifyLoadComplete();
				listView.setCanPullUp(false);
				// A failed first page has already added it.
				listView.removeFooterView(viewNoData);
				listView.addFooterView(viewNoData);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void toLoadNoneData() {
	}

	/**
	 * Builds a new LoadingView around the footer's spinner on each call and sets the text before
	 * branching. A failure while SysConstant.isNetWork is false replaces that text with a network
	 * message.
	 */
	private void changeViewBoyStatus(int boyStatus,String text) {
		loading = viewBoy.findViewById(R.id.loading);
		loadingView = new LoadingView(baseActivity, loading);
		TextView txtDesc = (TextView) viewBoy.findViewById(R.id.txtDesc);
		txtDesc.setText(text);

		if (boyStatus == BOY_STATUS_Loading) {
			viewBoy.setVisibility(View.VISIBLE);
			viewBoy.findViewById(R.id.loading).setVisibility(View.VISIBLE);

			loadingView.showAndStart();
		} else if (boyStatus == BOY_STATUS_Fail) {
			loadingView.hideAndStop();
			viewBoy.findViewById(R.id.loading).setVisibility(View.GONE);
			viewBoy.setVisibility(View.VISIBLE);
			listView.addFooterView(viewNoData);
			adapter.notifyDataSetChanged();
			if (!SysConstant.isNetWork){
				txtDesc.setText("亲，您的网络好像有点问题哦~");
			}

		} else if (boyStatus == BOY_STATUS_SUCCESS) {
			loadingView.hideAndStop();
			viewBoy.setVisibility(View.GONE);
			listView.removeFooterView(viewBoy);
			listView.removeFooterView(viewNoData);
			adapter.notifyDataSetChanged();
		} else {
			loadingView.hideAndStop();
			viewBoy.setVisibility(View.GONE);
			listView.removeFooterView(viewBoy);
			listView.removeFooterView(viewNoData);
			adapter.notifyDataSetChanged();
		}
	}

	public void reload() {
		try {
			// Exceptions are ignored, as when no task exists yet. A cancelled android AsyncTask
			// skips onPostExecute, and its catch leaves pageIndex to the reset below.
			dataTask.cancel(true);
		} catch (Exception e) {
		}
		dataList.clear();
		// The success status removed viewBoy from the list, so it is added back to show loading
		// again.
		listView.addFooterView(viewBoy);
		listView.removeFooterView(viewNoData);
		adapter.notifyDataSetChanged();
		changeViewBoyStatus(BOY_STATUS_Loading,"正在加载数据...");
		// 加载期间禁止上拉加载，第一页返回后再打开
		listView.setCanPullUp(false);
		pageIndex = 0;
		dataTask = new DataTask();
		dataTask.execute();
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	public int getDataCount() {
		return dataCount;
	}

	@SuppressWarnings("rawtypes")
	class DataTask extends AsyncTask<Void, Void, List> {
		// The page this task asks for; onPostExecute handles that page.
		int page;

		@SuppressWarnings("unchecked")
		@Override
		protected List doInBackground(final Void... args) {
			List result = null;
			try {
				// pageIndex is incremented here, off the UI thread, and kept in page. On an
				// exception it is rolled back, so the same page is requested next time; a task
				// cancelled by reload leaves it to reload.
				isLoading = true;
				pageIndex++;
				page = pageIndex;

				Thread.sleep(200);
				result = baseActivity.getData(pageIndex);

				// An empty page is treated the same as no result.
				if (result == null || result.size() == 0)
					result = null;

			} catch (Exception e) {
				e.printStackTrace();
				if (!isCancelled())
					pageIndex--;
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List result) {
			super.onPostExecute(result);
			listView.setCanPullUp(true);
			baseActivity.notifyDataSet();
			// Uses page rather than pageIndex, which a later task may already have moved.
			if (page == 1) { // 第一页
				refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				changeViewBoyStatus(BOY_STATUS_SUCCESS, "");
				// The Handler is created in onPostExecute on the UI thread, so the reset to INIT
				// one second later also runs there.
				new Handler() {
					public void handleMessage(Message msg) {
						refreshLayout.changeState(PullToRefreshLayout.INIT);
					}
				}.sendEmptyMessageDelayed(0, 1000);
				if (result != null && result.size() > 0) {
					if (page == 1)
						dataList.clear();
					dataList.addAll(result);
					adapter.notifyDataSetChanged();
				} else
				{
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					// An empty first page shows the no-data footer with its message.
					changeViewBoyStatus(BOY_STATUS_Fail, "未能加载到数据~");	
				}

			} else {// 不是第一页
				if (result != null && result.size() > 0) {
					dataList.addAll(result);
					adapter.notifyDataSetChanged();
					
					// Scrolls down one row after the new items are appended.
					listView.setSelection(listView.getFirstVisiblePosition()+1);
					refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				} else
					refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
			}
			// Runs for every page after dataList has its new items, so the remaining count uses
			// the updated size.
			toLoadingComplete(page);
			isLoading = false;
		}
	}
}
