/*
 * Adds a bank card for the user, with the card number typed into a field and the bank type picked
 * from a dialog filled with types loaded from the server. DataTask starts in onCreate and appends
 * the loaded types to bankList, which the dialog shows; if the dialog already exists, its adapter
 * is refreshed. submit checks both inputs and runs SubmitTask, which posts them to the save
 * endpoint and closes the screen on success.
 */
package com.galnoren.tdb.activity.user.bank;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBankAddActivity extends BaseActivity {

	/**
	 * Set only once the dialog has been opened, which is why DataTask checks it for null before
	 * notifying.
	 */
	SimpleAdapter bankAdapter;
	
	EditText txtBankNo;
	
	/**
	 * Shared with the selection dialog, so types that arrive after it opens still appear in it.
	 */
	List<Map<String,String>> bankList = new ArrayList<Map<String,String>>();
	
	/**
	 * Null until a type is picked, and submit rejects that case.
	 */
	String bankType;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_bank_add);
        
        txtBankNo = (EditText)findViewById(R.id.txtBankNo);
        
        DataTask task = new DataTask();
        task.execute();
    }
	
	public void toSelectType(View view){
		
		// Each call replaces bankAdapter with the adapter returned for this dialog over bankList.
		// The picked value becomes bankType and is shown in txtBankType.
		bankAdapter = showSelectDialog("请选择银行类型", "bankType", bankList, "", true, new OnSelectListener() {
	    	
	    	@Override
	    	public void itemClick(int position, String value) {
	    		bankType = value;
	    		setTextView(R.id.txtBankType, value);
	    	}
	    });
	}
	
	public void submit(View view){
		
		String bankNo = txtBankNo.getText().toString();
		
		// The number is checked before the type, so with both missing only the number tip appears.
		if(!StringUtil.stringNotNull(bankNo)){
			showTip("请输入银行卡号");
			return;
		}
		
		if(!StringUtil.stringNotNull(bankType)){
			showTip("请选择银行类型");
			return;
		}
		
		SubmitTask task = new SubmitTask();
		// The wait dialog is tied to the task, and SubmitTask.onPostExecute hides it on every
		// outcome.
		showWaitTranslate("正在添加银行卡，请稍后...", task);
		task.execute();
	}
	
	class DataTask extends AsyncTask{
		// The bank types of this load; onPostExecute hands them to the dialog's list on the UI
		// thread.
		List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();

		@Override
		public String doInBackground(String... params) {
			String rs = "";
			
			try{
				Map<String,String> map = new HashMap<String,String>();
				
		    	String result = HttpUtil.doPost(UserBankAddActivity.this, "account.do?method=getBankTypeList", map);
		    	ActionResult res = ToolUtil.parseResult( result );
		    	
		    	if(res.isSuccess()){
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
			if(result.equals("success")){
				// Appends rather than replaces; DataTask runs once per onCreate, so the list is
				// not filled twice.
				bankList.addAll(resultList);
				if(bankAdapter != null){
					bankAdapter.notifyDataSetChanged();
				}
			}else if(result.equals("error")){
				showTip("加载银行类型失败");
			}else{
				showTip(result);
			}
		}
    }
	
	class SubmitTask extends AsyncTask{

		@Override
		public String doInBackground(String... params) {
			String rs = "";
			
			try{
				Map<String,String> map = new HashMap<String,String>();
				// Reads the field again when the task runs, so it sends whatever the field holds
				// at that moment.
				map.put("bankNo", txtBankNo.getText().toString());
				map.put("bankType", bankType);
				
		    	String result = HttpUtil.doPost(UserBankAddActivity.this, "account.do?method=saveUserBank", map);
		    	ActionResult res = ToolUtil.parseResult( result );
		    	
		    	if(res.isSuccess()){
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
		
		/**
		 * "success" closes the screen, "error" shows a generic failure, and anything else is the
		 * server's own message.
		 */
		protected void onPostExecute(String result){
			hideWait();
			
			if(result.equals("success")){
				showTip("银行卡添加成功");
				finish();
			}else if(result.equals("error")){
				showTip("添加银行卡失败");
			}else{
				showTip(result);
			}
		}
    }
}
