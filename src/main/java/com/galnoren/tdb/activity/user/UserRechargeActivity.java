/*
 * Lets the signed-in user pick a preset amount or type a custom one, pay it through Alipay, then
 * have the server credit the account. setMoney records the chosen preset in money and highlights
 * the tapped option. doPay falls back to the custom field when money is empty and starts
 * AlipayUtil.pay with mHandler as the callback. On the success status the handler runs
 * PayCompleteTask, which posts the order number held by the same AlipayUtil instance, the amount
 * and a key derived from the user id to the recharge endpoint. Once the server confirms, a
 * broadcast is sent and the screen closes.
 */
package com.galnoren.tdb.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.alipay.AlipayUtil;
import com.galnoren.tdb.util.alipay.Result;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.Map;

public class UserRechargeActivity extends BaseActivity {

	UserInfo userInfo;
	
	/**
	 * Only the "alipay" value leads to a payment in doPay, and nothing shown here assigns another
	 * value.
	 */
	String payType = "alipay";
	/**
	 * Empty means no preset is chosen; setMoney clears it on every tap and fills it only for
	 * preset options.
	 */
	String money = "";
	String memberId = ""; 

	/**
	 * Kept as a field because PayCompleteTask later reads the order number from the same instance
	 * that made the payment.
	 */
	AlipayUtil alipayUtil = null;

	EditText txtCustMoney = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_recharge);
        
        txtCustMoney = (EditText)findViewById(R.id.txtCustMoney);
        
        userInfo = getCurrentUser();
        memberId = userInfo.getId() + "";
    }
	
	public void doPay(View view){
		
		// With no preset chosen, the custom field is read only while setMoney has enabled it. The
		// copied value then stays in money, so later edits to the field are ignored until setMoney
		// clears money again.
		if(!StringUtil.stringNotNull(money)){
			if(txtCustMoney.isEnabled() && txtCustMoney.getText().toString().length() > 0){
				money = txtCustMoney.getText().toString();
				
			}else{
				showTip("请选择充值金额");
				return ;
			}
		}
		
		String title = "帮帮兼职-用户充值";
		String description = "用户充值，充值金额" + money + "元";
		
		// Any other payType value builds the title and description but starts no payment.
		if(payType.equals("alipay")){
			
			// A new AlipayUtil is made on each tap, so the order number read afterwards belongs to
			// the latest payment.
			alipayUtil = new AlipayUtil(this, memberId, "C");
			alipayUtil.pay(title, description, money, mHandler);
		}
	}
	
	
	public void setMoney(View view){
		
		// Cleared first so that a tap on the custom option leaves money empty, and doPay then
		// reads the text field.
		money = "";
		LinearLayout contentCustMoney = (LinearLayout)findViewById(R.id.contentCustMoney);
		LinearLayout layout = null;
		try{
			layout = (LinearLayout)view;
		}catch(Exception e){
			
		}
		LinearLayout contentMoney1 = (LinearLayout)findViewById(R.id.contentMoney1); 
		
		// The custom area and every child of contentMoney1 are reset to white, and the custom
		// field disabled, before the new choice is highlighted.
		contentCustMoney.setBackgroundColor(getResources().getColor(R.color.white));
		txtCustMoney.setEnabled(false);
		
		for(int i = 0; i < contentMoney1.getChildCount(); i++){
			contentMoney1.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.white));
		}
		
		//如果是自定义金额
		if (view.getId() == R.id.contentMoney2 || 
				view.getId() == R.id.contentMoney3 || 
				view.getId() == R.id.txtCustMoney ) {
			// The custom field is enabled, focused and given the soft keyboard so the user can
			// type an amount at once.
			contentCustMoney.setBackgroundColor(getResources().getColor(R.color.blue));
			txtCustMoney.setEnabled(true);
			txtCustMoney.setFocusable(true);  
			txtCustMoney.setFocusableInTouchMode(true);
			txtCustMoney.requestFocus();  
			InputMethodManager inputManager = (InputMethodManager) txtCustMoney.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			inputManager.showSoftInput(txtCustMoney, 0);  
			
		}else{
			// The preset amount is the text of the tapped layout's first child with the 元 suffix
			// removed, e.g. "50元" becomes "50".
			money = ((TextView)layout.getChildAt(0)).getText().toString();
			money = money.replace("元", "");
			view.setBackgroundColor(getResources().getColor(R.color.blue));
		}
	}
	
	/**
	 * Receives the outcome that AlipayUtil.pay posts; msg.obj holds the raw result string, which
	 * Result parses.
	 */
	private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case AlipayUtil.SDK_PAY_FLAG: {
                Result resultObj = new Result((String) msg.obj);
                String resultStatus = resultObj.resultStatus;
                // resultStatus 为“9000”代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // Only the success status leads to a server confirmation; the pending and
                    // failed statuses just show a tip.
                    showTip("支付成功，正在确认...");
                    
                    //由服务器确认支付结果并完成充值
                    new PayCompleteTask().execute();
                } else {
                    // “8000”代表支付结果还在等待确认
                    if (TextUtils.equals(resultStatus, "8000")) {
                        showTip("支付结果确认中");

                    } else {
                        // 其他值判断为支付失败
                        showTip("支付失败");
                    }
                }
                break;
            }
            case 2: {
                // A message with what 2 only shows its object as text.
                showTip("检查结果为：" + msg.obj);
                break;
            }
            default:
                break;
            }
        };
    };
    
    /**
     * Returns "success", "error" when an exception occurred, or the server's message otherwise,
     * and onPostExecute branches on exactly these three cases.
     */
    class PayCompleteTask extends AsyncTask{

		@Override
		public String doInBackground(String... params) {
			String rs = "";
			
			try{
				Map<String,String> map = new HashMap<String,String>();
				// Reads the order number from the AlipayUtil made in doPay, so this task must run
				// only after a payment has started.
				map.put("orderNo", alipayUtil.getOrderNo());
				map.put("money", money);
				
				// The key is the id times 998 plus the id times 999, i.e. the id times 1997; for
				// id 3 that is 2994 + 2997 = 5991.
				String rechargeKey = (userInfo.getId().intValue()*998 + userInfo.getId().intValue()*999) + "" ;
				map.put("rechargeKey", rechargeKey);
				
		    	String result = HttpUtil.doPost(UserRechargeActivity.this, "account.do?method=recharge", map);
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
		
		protected void onPostExecute(String result){
			if(result.equals("success")){
				showTip("充值成功");
				
				// Notifies any receiver registered for ACTION_LOGIN_OVER before this screen
				// closes.
				Intent broadIntent = new Intent(SysConstant.ACTION_LOGIN_OVER); 
				sendBroadcast( broadIntent );
				
				finish();
			}else if(result.equals("error")){
				// "error" means Alipay reported success but the server call threw, so the tip asks
				// the user to contact an administrator.
				showTip("支付成功，但没有确认成功，请联系管理员");
			}else{
				showTip(result);
			}
		}
    }
}
