/*
 * Withdrawal screen that reuses the account layout with its own title, header and row layout. The
 * header's amount field and button lead to UserCashInfoActivity with the typed amount. The list
 * pages through past withdrawal requests via PullLoadMoreView, and getData gives each request a
 * status label and a message. The adapter colours rejected requests red, and notifyDataSet reloads
 * the balance into the header.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.LoadAccountAndScoreTask;
import com.galnoren.tdb.util.HttpUtil;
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

public class UserCashActivity extends BaseActivity {
	CustListView listView;
	List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
	SimpleAdapter adapter = null;
	PullLoadMoreView loadMoreView = null;
    View headView = null;
    
    EditText txtMoney;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_account);
		
		// The layout is the account screen's, so only the title text is changed here.
		setTextView(R.id.txtTitle, "余额提现");
		
		listView = (CustListView) this.findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList,
				R.layout.user_cash_list_render, 
				new String[]{"content","moneyStr","createDateStr","statusStr"}, 
				new int[]{R.id.txtDesc,R.id.txtAccount,R.id.txtCreateDateStr,R.id.txtStatus}){
			// Status "2" is drawn red and every other status gray; the colour is set on every call
			// because recycled row views keep whatever colour they last had.
			public View getView(int pos,View convertView,ViewGroup parent){
				View v = super.getView(pos, convertView, parent);
				
				// pos indexes dataList directly, because the header is added to listView, not to
				// the adapter, so adapter positions don't count it.
				String status = dataList.get(pos).get("status");
				TextView txt = (TextView) v.findViewById(R.id.txtStatus);
				if(status.equals("2")){
					txt.setTextColor(getResources().getColor(R.color.red));
				}else{
					txt.setTextColor(getResources().getColor(R.color.gray_text));
				}
				
				return v;
			}
		};
		headView = getLayoutInflater().inflate(R.layout.user_cash_head, null);
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();
		
		txtMoney = (EditText) headView.findViewById(R.id.txtMoney);
		
		
		this.headView.findViewById(R.id.btnChongZhi).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Only emptiness is checked here; the amount is passed on as the raw text.
				if(!StringUtil.stringNotNull(txtMoney.getText().toString())){
					showTip("请输入提现金额");
				}else{
					Intent intent = new Intent(UserCashActivity.this, UserCashInfoActivity.class);
					intent.putExtra("money", txtMoney.getText().toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Fetches page `page` of PAGE_SIZE withdrawal requests, passing the server's total to
	 * loadMoreView on page 1. Returns the decorated rows, or null when the server reports failure
	 * or anything throws, such as a row without money or status.
	 */
	public List<Map<String,String>> getData(int page){
		try {
			Map<String,String> params = new HashMap<String,String>();
			params.put("page", page+"");
			params.put("rows", SysConstant.PAGE_SIZE + "");
			String json = HttpUtil.doPost(this, "account.do?method=findCashList", params);
			
			ActionResult result = ToolUtil.parseResultForPage(json);
			if(result.isSuccess()){
				//读取总个数
				if(page==1){
					loadMoreView.setDataCount(result.getTotal());
				}
				
				List<Map<String,String>> dataList = result.getResultList();
				
				DecimalFormat df = new DecimalFormat("0.00");
				for(Map<String,String> m: dataList){
					
					// Two decimals with a yuan sign, so "100" becomes "￥100.00".
					m.put("moneyStr", "￥"+df.format(Double.parseDouble(m.get("money"))));
					
					//替换时间格式
					m.put("createDateStr", ToolUtil.convertTime(m.get("createDate"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
					
					m.put("statusStr", countStatus(m.get("status")));
					
					// Status 1 gets a waiting note, 2 the server's dealDesc, 3 a success note; any
					// other status gets no content, so the description cell stays blank.
					if(m.get("status").equals("1")){
						m.put("content", "申请已提交，等待后台人工处理");
					}else if(m.get("status").equals("2")){
						m.put("content", m.get("dealDesc"));
					}else if(m.get("status").equals("3")){
						m.put("content", "提现成功，注意查收您的支付宝账户");
					}
				}
				
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Null gives an unknown-status label, "1" processing, "2" rejected, "3" succeeded, and any
	 * other value an empty label.
	 */
	private String countStatus(String status){
		if(status==null){
			return "未知状态";
		}else if(status.equals("1")){
			return "正在处理";
		}else if(status.equals("2")){
			return "被驳回";
		}else if(status.equals("3")){
			return "提现成功";
		}
		return "";
	}
	
	/**
	 * Only the header balance is reloaded here.
	 */
	public void notifyDataSet(){
		(new LoadAccountAndScoreTask(this,new LoadAccountAndScoreTask.OnLoadListener(){
			public void onComplete(String account, String score) {
				setTextView(headView, R.id.txtAccount, account);
			}
		})).execute();
	}
}
