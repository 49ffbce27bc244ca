/*
 * Second step of a withdrawal: shows the amount from the previous screen and the user's bank cards
 * as a single-choice list. DataTask2 loads the cards at creation and, if there are none, replaces
 * this screen with UserBankAddActivity. submit checks the amount and starts CashTask, which posts
 * the amount with the chosen card. On success CashTask sends a SysConstant.ACTION_LOGIN_OVER
 * broadcast and closes the screen.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.user.bank.UserBankAddActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCashInfoActivity extends BaseActivity {
	EditText txtMoney;
	ListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	
	/**
	 * Position in dataList of the chosen card; it starts at 0, so the first card is chosen until
	 * another is tapped.
	 */
	int selectedIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_cash_info);
		
		txtMoney = (EditText) this.findViewById(R.id.txtMoney);
		// The amount arrives as the "money" extra from UserCashActivity and can still be edited
		// here.
		txtMoney.setText(this.getIntent().getStringExtra("money"));
		
		listView = (ListView) this.findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList,
				R.layout.user_bank_list_render, 
				new String[]{"bankNo","bankType"}, 
				new int[]{R.id.txtBankNo,R.id.txtBankType}){
			// A row shows its check image only when its position equals selectedIndex; tapping a
			// row sets selectedIndex and redraws every row, so only the tapped one keeps the
			// image.
			public View getView(final int pos, View convertView, ViewGroup parent) {
				
				View v = super.getView(pos, convertView, parent);
				v.setClickable(true);
				
				if(selectedIndex == pos){
					v.findViewById(R.id.imgSelect1).setVisibility(View.VISIBLE);
				}else{
					v.findViewById(R.id.imgSelect1).setVisibility(View.GONE);
				}
				
				v.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						selectedIndex = pos;
						adapter.notifyDataSetChanged();
					}
					
				});
				return v;
			}
		};
		listView.setAdapter(adapter);
		
		DataTask2 task = new DataTask2();
		task.execute();
	}
	
	/**
	 * Only emptiness of the amount is checked before the request is sent.
	 */
	public void submit(View v){
		if(!StringUtil.stringNotNull(this.txtMoney.getText().toString())){
			this.showTip("请输入提现金额");
		}else{
			CashTask task = new CashTask();
			this.showWaitTranslate("正在提交申请，请稍后...", task);
			task.execute();
		}
	}
	
	
	class CashTask extends AsyncTask {
		public String doInBackground(String[] args) {
			String result = "";
			try {
				UserInfo userInfo = UserCashInfoActivity.this.getCurrentUser();
				
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("money", txtMoney.getText().toString());

				String rechargeKey = (userInfo.getId() * 998 + userInfo.getId() * 999) + ""; 
				params.put("rechargeKey", rechargeKey);
				// Reads the card at selectedIndex; with an empty dataList this throws, and the
				// catch below reports "error".
				params.put("cashNo", dataList.get(selectedIndex).get("bankNo"));
				params.put("bankType", dataList.get(selectedIndex).get("bankType"));
				
				String json = HttpUtil.doPost(UserCashInfoActivity.this,
						"account.do?method=cash", params);
				ActionResult ar = ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = "error";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			UserCashInfoActivity.this.hideWait();
			if (result.equals("success")) {
				UserCashInfoActivity.this.showTip("提现申请成功，等待后台人工处理");
				
				Intent intent = new Intent(SysConstant.ACTION_LOGIN_OVER);
				UserCashInfoActivity.this.sendBroadcast(intent);
				
				UserCashInfoActivity.this.finish();
			} else {
				if(result.equals("error")){
					UserCashInfoActivity.this.showTip("提现申请失败");
				}else{
					UserCashInfoActivity.this.showTip(result);
				}
			}
			
		}
	}
	
	class DataTask2 extends AsyncTask {
		// The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

		public String doInBackground(String... args) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				
				String json = HttpUtil.doPost(UserCashInfoActivity.this,
						"account.do?method=findUserBank", params);
				ActionResult ar = ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					for(Map<String,String> m: ar.getResultList()){
						
					}
					resultList.addAll(ar.getResultList());
					return "success";
				} else {
					return ar.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "error";
			}
		}
		protected void onPostExecute(String result) {
			// dataList is replaced even on failure, when resultList is still empty, so a failed
			// load leaves the list empty.
			dataList.clear();
			dataList.addAll(resultList);
			adapter.notifyDataSetChanged();
			if (result.equals("success")) {
				
				// A successful load with no cards leaves nothing to choose, so the user is sent to
				// add a card and this screen closes.
				if(dataList.size()==0){
					Intent intent = new Intent(UserCashInfoActivity.this, UserBankAddActivity.class);
					startActivity(intent);
					UserCashInfoActivity.this.finish();
				}
				
			} else {
				if(result.equals("error")){
					UserCashInfoActivity.this.showTip("加载银行卡信息失败！");
				}else{
					UserCashInfoActivity.this.showTip(result);
				}
			}
		}
		
	}
}
