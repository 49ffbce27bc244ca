/*
 * Upgrades the signed-in user to a member for a fixed amount paid through Alipay. kaitong starts
 * the payment with mHandler as the callback. On the success status the handler shows a wait dialog
 * and runs PayTask, which asks the server to upgrade the account and then stores the refreshed
 * user record locally. On success the form is hidden and a result panel is shown in its place.
 */
package com.galnoren.tdb.activity.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.alipay.AlipayUtil;
import com.galnoren.tdb.util.alipay.Result;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.Map;

public class UserToVipActivity extends BaseActivity {
	
	/**
	 * Fixed price sent to Alipay and shown in the description; nothing here changes it.
	 */
	String money = "10";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_to_vip);
    }
	
	public void kaitong(View view){
		// A local instance is enough here because PayTask needs no order number from it.
		AlipayUtil alipayUtil = new AlipayUtil(UserToVipActivity.this, getCurrentUser().getId() + "", "K");
		
		String title = "帮帮兼职-任务付款:开通会员";
		String description = "任务付款，付款金额" + money + "元";
		
		alipayUtil.pay(title, description, money, mHandler);
	}
	
	private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case AlipayUtil.SDK_PAY_FLAG: {
                Result resultObj = new Result((String) msg.obj);
                String resultStatus = resultObj.resultStatus;
                // resultStatus 为“9000”代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    showTip("支付成功，正在确认...");
                    
                    //由服务器开通会员并刷新用户信息
                    PayTask task = new PayTask();
                    // The wait dialog is tied to the task before it starts, and hideWait in
                    // onPostExecute closes it on every outcome.
                    showWaitTranslate("正在跳转，请稍后...", task);
                    task.execute("alipay");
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
     * Returns "success" or a ready-to-show message, including the text built for an exception, so
     * onPostExecute needs only two branches.
     */
    class PayTask extends AsyncTask{

		@Override
		public String doInBackground(String... params) {
			String rs = "";
			
			try{
				Map<String,String> map = new HashMap<String,String>();
				
		    	String result = HttpUtil.doPost(UserToVipActivity.this, "user.do?method=toVip", map);
		    	ActionResult res = ToolUtil.parseResult( result );
		    	
		    	if(res.isSuccess()){
		    		// The user is reloaded only after the upgrade succeeds, and the reply's
		    		// message is saved under USER_INFO_KEY. A failed reload still yields "success"
		    		// because the upgrade itself went through.
		    		ActionResult res2 = ToolUtil.parseResult( HttpUtil.doPost(UserToVipActivity.this, "user.do?method=refreshUser", map) );
		    		if(res2.isSuccess()){
		    			DataUtil.putString(UserToVipActivity.this, SysConstant.USER_INFO_KEY, res2.getMessage());
		    		}
		    		
		    		rs = "success";
		    	}else{
		    		rs = res.getMessage();
		    	}
			}catch(Exception e){
	    		e.printStackTrace();
	    		rs = "支付成功，但系统出现异常，请联系管理员";
	    	}
	    	
			return rs;
		}
		
		protected void onPostExecute(String result){
			hideWait();
			
			if(result.equals("success")){
				// Swaps the form for the result panel instead of closing the screen.
				findViewById(R.id.content1).setVisibility(View.GONE);
				findViewById(R.id.contentResult).setVisibility(View.VISIBLE);
			}else{
				showTip(result);
			}
		}
    }
}
