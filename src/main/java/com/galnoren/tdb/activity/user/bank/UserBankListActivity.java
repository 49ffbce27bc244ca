/*
 * Lists the user's bank cards and links to the add screen. The list is reloaded from the server in
 * every onResume, so returning from UserBankAddActivity shows a newly added card. DataTask2
 * fetches the rows on a worker thread. Its onPostExecute replaces dataList, which backs a
 * SimpleAdapter mapping bankNo and bankType onto the row views, and has LoadAndResultView show an
 * empty or failure message.
 */
package com.galnoren.tdb.activity.user.bank;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBankListActivity extends BaseActivity {

	ListView listView;
	
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	
	SimpleAdapter adapter = null;
	
	LoadAndResultView loadAndResultView = null;
	
	int REQUEST_CODE_TASK_START = 101;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_bank_list);
        
        listView = (ListView) findViewById(R.id.listView);
		
        // The adapter reads dataList directly, so changes to that list appear only after
        // notifyDataSetChanged.
        adapter = new SimpleAdapter(this, dataList, R.layout.user_bank_list_render, 
				new String [] { "bankNo", "bankType" }, 
				new int[]{R.id.txtBankNo, R.id.txtBankType}){
			
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		
        		View view = super.getView(position, convertView, parent);
        		
        		return view;
        	}
        	
		};
		listView.setAdapter(adapter);
        
		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		// The loading view is tied to listView, with the given text shown while data loads.
		loadAndResultView.init(this, "正在加载银行卡信息...", listView);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// A new task is made each time because an AsyncTask instance can run only once.
		DataTask2 task = new DataTask2();
		loadAndResultView.showAndStart();
		task.execute();
	}
	
	public void add(View view){
		Intent intent = new Intent(this , UserBankAddActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Uses the platform AsyncTask, so doInBackground runs off the UI thread and onPostExecute runs
	 * on it.
	 */
	class DataTask2 extends AsyncTask<String, Integer, String> {
		// The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
		List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
		
		@Override
		protected String doInBackground(String... arg0) {
			String rs = "";
	    	
	    	try{
	    		Map<String,String> map = new HashMap<String,String>();
	    		String result = HttpUtil.doPost(UserBankListActivity.this, "account.do?method=findUserBank", map);
	    		ActionResult res = ToolUtil.parseResult( result );
	    		
	    		if(res.isSuccess()){
	    			for(Map<String,String> item : res.getResultList()){
	    			}
	    			resultList.addAll(res.getResultList());
	    			rs = "success";
	    		}else{
	    			rs = res.getMessage();
	    		}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		rs = "error";
	    	}
	    	
			return rs;
		}
		
		protected void onPostExecute(String result){
			loadAndResultView.hideAndStop();
			// dataList is cleared and refilled on every outcome; after a failure resultList is
			// empty, so the list ends up empty.
			dataList.clear();
			dataList.addAll(resultList);
			adapter.notifyDataSetChanged();
			
			if(result.equals("success")){
				// A successful but empty load shows the no-cards message, while a server message
				// goes to a tip instead of the result view.
				if(dataList.size() == 0){
					loadAndResultView.showNoneResult("没有找到银行卡信息~");
				}
			}else if(result.equals("error")){
				loadAndResultView.showNoneResult("加载银行卡信息失败！");
			}else{
				showTip(result);
			}
			
		}
	}
}
