/*
 * Shows the user's account ledger: a header with the current balance and buttons to recharge or
 * withdraw, above a paged list of entries. PullLoadMoreView gets the list view, adapter and shared
 * dataList, and getData fetches one page and adds display strings to each server row under the
 * adapter's keys. The header balance is loaded by LoadAccountAndScoreTask at creation and again in
 * notifyDataSet.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAccountActivity extends BaseActivity {
	CustListView listView;
	/**
	 * Backing list shared by the adapter and loadMoreView, so rows put into it appear once the
	 * adapter is notified.
	 */
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	SimpleAdapter adapter = null;
	PullLoadMoreView loadMoreView = null;
    View headView = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_account);
		
		listView = (CustListView) this.findViewById(R.id.listView);
		// The keys desc, accountStr, createDateStr and typeStr fill the row's four text views in
		// that order; the last three are the keys getData adds to each row.
		adapter = new SimpleAdapter(this, dataList,
				R.layout.user_account_list_render, 
				new String[]{"desc","accountStr","createDateStr","typeStr"}, 
				new int[]{R.id.txtDesc,R.id.txtAccount,R.id.txtCreateDateStr,R.id.txtType});
		headView = getLayoutInflater().inflate(R.layout.user_account_head, null);
		// The header goes in before setAdapter, because ListView on older Android versions rejects
		// headers added after an adapter is set.
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();
		
		
		(new LoadAccountAndScoreTask(this,new LoadAccountAndScoreTask.OnLoadListener(){
			public void onComplete(String account, String score) {
				setTextView(headView, R.id.txtAccount, account);
			}
		})).execute();
		
		this.headView.findViewById(R.id.btnChongZhi).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(UserAccountActivity.this, UserRechargeActivity.class);
				startActivity(intent);
			}
		});

		this.headView.findViewById(R.id.btnTiXian).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(UserAccountActivity.this, UserCashActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Fetches page `page` of PAGE_SIZE rows. Returns the decorated rows, or null when the server
	 * reports failure or any step throws, for example on a row with no type or money.
	 */
	public List<Map<String,String>> getData(int page){
		try {
			Map<String,String> params = new HashMap<String,String>();
			params.put("page", page+"");
			params.put("rows", SysConstant.PAGE_SIZE + "");
			String json = HttpUtil.doPost(this, "account.do?method=findAccountList", params);
			
			ActionResult result = ToolUtil.parseResultForPage(json);
			if(result.isSuccess()){
				//读取总个数
				if(page==1){
					// The total is taken only from the first page, so later pages don't reset the
					// count loadMoreView uses.
					loadMoreView.setDataCount(result.getTotal());
				}
				
				List<Map<String,String>> dataList = result.getResultList();
				
				DecimalFormat df = new DecimalFormat("0.00");
				for(Map<String,String> m: dataList){
					// Types other than jia and jian get no typeStr, so SimpleAdapter leaves that
					// cell blank.
					if(m.get("type").equals("jia")){
						m.put("typeStr", "存入");
					}else if(m.get("type").equals("jian")){
						m.put("typeStr", "支出");
					}
					
					// money is shown with two decimals and a yuan sign, so "12.5" becomes
					// "￥12.50".
					m.put("accountStr", "￥"+df.format(Double.parseDouble(m.get("money"))));
					
					//替换时间格式
					m.put("createDateStr", ToolUtil.convertTime(m.get("createDate"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
				}
				
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void notifyDataSet(){
		// After the base refresh, the balance is reloaded so the header stays in step with the
		// ledger.
		super.notifyDataSet();
		(new LoadAccountAndScoreTask(this,new LoadAccountAndScoreTask.OnLoadListener(){
			public void onComplete(String account, String score) {
				setTextView(headView, R.id.txtAccount, account);
			}
		})).execute();
	}
}
