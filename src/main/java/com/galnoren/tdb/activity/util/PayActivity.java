/*
 * Runs a payment screen for a task. It shows the title and amount passed in the intent, loads the
 * user's account balance in the background, lets the user pick one of three pay types, and then
 * pays. An Alipay payment goes through AlipayUtil, and its result comes back through mHandler. A
 * confirmed Alipay result, like a confirmed account or offline choice, starts PayTask, which
 * reports the payment to the server. When PayTask succeeds, UpdateTaskStatusTask marks the task
 * paid after a short delay, and the activity finishes with RESULT_OK. The fields payType, money,
 * title and orderNo are shared state that these background tasks read.
 */
package com.galnoren.tdb.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.task.LoadAccountAndScoreTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.alipay.AlipayUtil;
import com.galnoren.tdb.util.alipay.Result;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.Map;

public class PayActivity extends BaseActivity {
	
	String money = "";
	
	String title = "";
	
	/**
	 * Balance parsed in the load listener. It stays 0 until loading finishes or if the text is not
	 * a number, so until then an account payment of any positive amount is refused as
	 * insufficient.
	 */
	Double account = 0D;
	
	/** 支付类型 alipay 支付宝付款 ； zhanghu 账户付款；offline 线下支付 */
	String payType = "alipay";
	
	/** 当前用户Id */
	String memberId = "";
	
	/**
	 * Kept in a field because mHandler reads the order number from this same instance after the
	 * Alipay result arrives.
	 */
	AlipayUtil alipayUtil = null;
	
	/**
	 * Stays empty for account and offline payments. It is set from alipayUtil only when Alipay
	 * reports status 9000, just before PayTask sends it.
	 */
	String orderNo = "";
	
	/** 订单号前缀，默认为T */
	String pre = "T";
	
	UserInfo userInfo;
	
	public static final int PAY_RESULT_CODE_ERROR = 101;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_pay);
		
		// The caller passes title and money in the intent, plus an optional order prefix. pre
		// keeps "T" unless a non-empty prefix is given.
		title = getIntent().getStringExtra("title");
		money = getIntent().getStringExtra("money");
		if (StringUtil.stringNotNull(getIntent().getStringExtra("pre"))) {
			pre = getIntent().getStringExtra("pre");
		}
		// 显示支付项目和金额
		setTextView(R.id.txtTitle, "支付项目："+title);
		setTextView(R.id.txtMoney, money);
		
		// 查询账户余额
		LoadAccountAndScoreTask loadAccountAndScoreTask = new LoadAccountAndScoreTask(this, new LoadAccountAndScoreTask.OnLoadListener() {
			@Override
			public void onComplete(String account, String score) {
				setTextView(R.id.txtAccount, "您的账户余额是："+account); 
				try {
					// The balance text is parsed for the check in doPay. A parse failure is
					// swallowed and leaves the previous value in place.
					PayActivity.this.account = Double.parseDouble(account);
				} catch (Exception e) {}
			}
		});
		loadAccountAndScoreTask.execute();
		
		// memberId is built from the current user's id and later passed to AlipayUtil together
		// with the prefix.
		userInfo = this.getCurrentUser();
		memberId = ""+userInfo.getId();
	}
	

	/**
	 * 选择支付方式
	 * @param view
	 */
	public void setType(View view) {
		findViewById(R.id.imgSelect1).setVisibility(View.GONE);
		findViewById(R.id.imgSelect2).setVisibility(View.GONE);
		findViewById(R.id.imgSelect3).setVisibility(View.GONE);
		
		// The tapped view's tag names the pay type. All three check marks are hidden first so that
		// only the matching one shows. An unknown tag leaves none visible but is still stored as
		// payType.
		payType = view.getTag().toString();
		if (payType.equals("alipay")) {
			findViewById(R.id.imgSelect1).setVisibility(View.VISIBLE);
		} else if (payType.equals("zhanghu")) {
			findViewById(R.id.imgSelect2).setVisibility(View.VISIBLE);
		} else if (payType.equals("offline")) {
			findViewById(R.id.imgSelect3).setVisibility(View.VISIBLE);
		}
	}
	
	public void doPay(View view) {
		// Alipay starts at once. The other two types ask for confirmation and then run PayTask
		// with the type as its only parameter, which selects the branch in doInBackground.
		if (payType.equals("alipay")) {
	        String orderTitle = "帮帮兼职-任务付款" + this.title;
	        String orderDesc = "任务付款，付款金额" + money + "元";
	        alipayUtil = new AlipayUtil(this, memberId, pre);
	        alipayUtil.pay(orderTitle, orderDesc, money, mHandler);
		
		} else if (payType.equals("zhanghu")) {
			// money is parsed here on each tap. For example, a balance of 20.0 with money "25"
			// shows the insufficient-balance tip and opens no dialog.
			if (account < Double.parseDouble(money)) {
				showTip("账户余额不足");
			} else {
				showDialog("提示", "确定支付？", new onDialogClick(){
                    public void onClick() {
                    	PayTask task = new PayTask();
                    	showWaitTranslate("正在跳转，请稍后...", task);
                    	task.execute("zhanghu");
            		}
                });
			}
		} else if (payType.equals("offline")) {
			showDialog("提示", "确定支付？", new onDialogClick(){
                public void onClick() {
                	PayTask task = new PayTask();
                	showWaitTranslate("正在跳转，请稍后...", task);
                	task.execute("offline");
        		}
            });
		}
	}
	
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 支付宝支付结果
            case AlipayUtil.SDK_PAY_FLAG: {
                // Only resultStatus is inspected. "9000" goes on to server confirmation with the
                // Alipay order number, "8000" only shows a pending tip, and any other status is
                // shown as a failure.
                Result resultObj = new Result((String) msg.obj);
                String resultStatus = resultObj.resultStatus;
                if (TextUtils.equals(resultStatus, "9000")) {
                	showTip("支付成功，正在确认...");
                	orderNo = alipayUtil.getOrderNo();
                	PayTask task = new PayTask();
                	showWaitTranslate("正在跳转，请稍后...", task);
                	task.execute("alipay");
                } else if (TextUtils.equals(resultStatus, "8000")) {
                	showTip("支付结果确认中");
                } else {
                	showTip("支付失败");
                }
                break;
            }
            // 检查结果
            case 2: {
            	showTip("检查结果为：" + msg.obj);
                break;
            }
            default:
                break;
            }
        }
    };
	
	class PayTask extends AsyncTask {
		public String doInBackground(String... params) {
			String result = "";
			try {
				Map<String, String> data = new HashMap<String, String>();
				data.put("money", money);
				// 充值请求的校验key
				String rechargeKey = (userInfo.getId() * 998 + userInfo.getId() * 999) + "";
				data.put("rechargeKey", rechargeKey);
				data.put("desc", title);
				// 支付宝订单号
				data.put("orderNo", orderNo);
				// The offline type sends no request. It waits one second and reports success, so
				// the task status update still follows.
				if (params[0].equals("offline")) {
					Thread.currentThread().sleep(1000);
					result = "success";
				} else if (params[0].equals("zhanghu")) {
					String jsonStr = HttpUtil.doPost(PayActivity.this, "account.do?method=payForAccount", data);
					ActionResult actionResult = ToolUtil.parseResult(jsonStr);
					if (actionResult.isSuccess()) {
						result = "success";
					} else {
						result = actionResult.getMessage();
					}
				} else if (params[0].equals("alipay")) {
					String jsonStr = HttpUtil.doPost(PayActivity.this, "account.do?method=payForAlipay", data);
					ActionResult actionResult = ToolUtil.parseResult(jsonStr);
					if (actionResult.isSuccess()) {
						result = "success";
					} else {
						result = actionResult.getMessage();
					}
				} else {
					result = "支付类型错误";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("支付成功");
				// 账户支付成功后发送广播
				if (payType.equals("zhanghu")) {
					Intent intent = new Intent(SysConstant.ACTION_LOGIN_OVER);
					sendBroadcast(intent);
				}
				
				// 延迟后更新任务状态
				Handler handler = new Handler() {
		        	@Override
		        	public void handleMessage(Message msg) {
		        		UpdateTaskStatusTask updateTaskStatusTask = new UpdateTaskStatusTask();
		            	showWaitTranslate("正在处理任务，请稍后...", updateTaskStatusTask);
		            	updateTaskStatusTask.execute();
		        	}
		        };
		        // This Handler, created on the UI thread, starts the task status update 400 ms
		        // after the success tip is shown.
		        handler.sendEmptyMessageDelayed(0, 400);
				
			} else if (result.equals("error")) {
				showTip("支付失败");
			} else {
				showTip(result);
			}
		}
	}
	
	/**
	 * 修改任务状态
	 *
	 */
	class UpdateTaskStatusTask extends AsyncTask {
		public String doInBackground(String... params) {
			String result = "";
			try {
				Map<String, String> data = new HashMap<String, String>();
				data.put("taskId", getIntent().getStringExtra("taskId"));
				data.put("status", "2");// 修改成支付成功
				
				data.put("payType", payType);// 支付类型
				
				// taskId comes from the launching intent, and payType is whichever type the user
				// had selected when paying.
				String jsonStr = HttpUtil.doPost(PayActivity.this, "task.do?method=updateTaskStatus", data);
				ActionResult actionResult = ToolUtil.parseResult(jsonStr);
				if (actionResult.isSuccess()) {
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				// The activity finishes with RESULT_OK only after the task status is saved. If
				// saving fails, it stays open even though the payment went through, and the tip
				// tells the user this.
				setResult(RESULT_OK);
				finish();
			} else if (result.equals("error")) {
				showTip("支付成功，但系统出现异常，请联系管理员");
			} else {
				showTip(result);
			}
		}
	}
	
}
