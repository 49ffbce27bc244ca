/*
 * Shows one job task's details, taking them either from intent extras or, when an "asyId" extra is
 * present, from the server through LoadByIdTask before anything is rendered. Both paths fill the
 * same string fields and the createUser and other maps, then call initView. initView fills the
 * labels and starts LoadSignTask and LoadCommentTask, which use id to show sign-up counts,
 * attention state and the comment count. Click handlers reuse the same fields to open the map,
 * dialer, sign-up, comment and user screens, or to post attention and complaint requests to
 * task.do. isLoaded guards the handlers that need both maps.
 */
package com.galnoren.tdb.activity.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class TaskInfoActivity extends BaseActivity {
	
	/**
	 * Loads the publisher's avatar into imgHead, with user_head_normal as its default image.
	 */
	private  AsyncLoader loader;
	
	/**
	 * Filled from intent extras or by LoadByIdTask, then read by initView, the background tasks
	 * and the handlers that forward them to other screens.
	 */
	String id,name,province,city,dis,street,content,
	lat,lng,asyId,payType,status;
	
	/**
	 * Sign-ups returned by querySign are appended here, and its size drives the counts
	 * LoadSignTask shows.
	 */
	List<Map<String,String>> signList = new ArrayList<Map<String,String>>();
	String level,xinyongStar;
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_info);
		loader = new AsyncLoader(this,R.drawable.user_head_normal);
		// A non-empty asyId selects the server path, and the remaining extras are then ignored.
		asyId = getIntent().getStringExtra("asyId");
		if(StringUtil.stringNotNull(asyId)){
			LoadByIdTask loadByIdTask = new LoadByIdTask();
			// The wait message stays up until LoadByIdTask.onPostExecute calls hideWait.
			showWaitTranslate("正在加载任务信息...", loadByIdTask);
			loadByIdTask.execute();
		}else{
			id = getIntent().getStringExtra("id");
			name = getIntent().getStringExtra("name");
			province = getIntent().getStringExtra("province");
			city = getIntent().getStringExtra("city");
			dis = getIntent().getStringExtra("dis");
			street = getIntent().getStringExtra("street");
			content = getIntent().getStringExtra("content");
			
			lat = getIntent().getStringExtra("lat");
			lng = getIntent().getStringExtra("lng");
			//发布人信息:id,nickName,headFilePath,xinyongStar,level
			createUser = ToolUtil.jsonToMap(getIntent().getStringExtra("createUser"));
			// other holds the task's extra fields, such as fmName, fmPayForMoney, fmPhone and
			// fmZhaopinCount, which initView and the handlers read by key.
			other = ToolUtil.jsonToMap(getIntent().getStringExtra("other"));
			payType = getIntent().getStringExtra("payType");
			status = getIntent().getStringExtra("status");
			xinyongStar = createUser.get("xinyongStar");
			level = createUser.get("level");
			initView();
		}
	}
		
	/**
	 * Both stay null until a task is loaded, which is what isLoaded checks.
	 */
	Map<String,String> createUser = null;
	Map<String,String> other = null;
	
	private void initView(){
		// A missing settlement code, payType or status leaves its own label alone; a missing map
		// throws and skips every remaining label. The sign and comment loads below still start.
		try{
			String imageUrl = createUser.get("headFilePath");
			loader.displayImage(imageUrl, (ImageView)findViewById(R.id.imgHead));
			setTextView(R.id.txtNickName, createUser.get("nickName"));
			setTextView(R.id.txtName, other.get("fmName"));
			// Amount and description are joined with no separator, and string concatenation turns
			// a missing value into the text "null".
			setTextView(R.id.txtMoneyStr, other.get("fmPayForMoney")+other.get("fmPayForDesc"));
			// For example, fmPayForJie "1" gives "工资周结".
			setTextView(R.id.txtJiesuan,"工资"+countPayForJie(other.get("fmPayForJie")));
			// For example, fmZhaopinCount "5" shows as "5人".
			setTextView(R.id.txtZhaopinCount,other.get("fmZhaopinCount")+"人");
			setTextView(R.id.txtWorkDate, other.get("fmStartDate")+" ~ "+other.get("fmEndDate"));
			setTextView(R.id.txtWorkTime, other.get("fmStartTime")+" ~ "+other.get("fmEndTime"));
			setTextView(R.id.txtWorkAddress, city+dis);
			setTextView(R.id.txtContent, content);
			setTextView(R.id.txtLevel, level);
			// A blank or missing distanceStr leaves only the "距离：" prefix.
			setTextView(R.id.txtDistance,"距离："+(StringUtil.stringNotNull(other.get("distanceStr"))?other.get("distanceStr"):""));
			
			// Only the exact value "offline" selects the warning icon and text; any other payType,
			// null included, gets the guarantee icon and text.
			if("offline".equals(payType)){
				((ImageView)findViewById(R.id.imgSafeIcon)).setImageDrawable(getResources().getDrawable(R.drawable.business_user_warning));
				setTextView(R.id.txtSafeTip, "此工作任务佣金采用线下支付，因此产生的佣金纠纷问题，本平台将不负任何责任，在此提醒您，谨防诈骗");
			}else{
				((ImageView)findViewById(R.id.imgSafeIcon)).setImageDrawable(getResources().getDrawable(R.drawable.business_user));
				setTextView(R.id.txtSafeTip, "此工作任务佣金已支付到帮帮兼职平台，本平台将会为您的任务佣金做第三方担保，您可以放心接此任务，商家确认任务完成后，担保佣金将会自动打进您的账户余额");
			}
			
			// Status codes "1" to "4" each map to a label, and any other value leaves
			// txtTaskStatus as the layout set it.
			if("2".equals(status)){
				setTextView(R.id.txtTaskStatus, "正在报名中");
			}else if("3".equals(status)){
				setTextView(R.id.txtTaskStatus, "任务进行中");
			}else if("4".equals(status)){
				setTextView(R.id.txtTaskStatus, "已结束");
			}else if("1".equals(status)){
				setTextView(R.id.txtTaskStatus, "待支付");
			}
			
		}catch(Exception e){
		}
		
		
		// These are started after the try, so they run even if filling the labels threw; both send
		// id as taskId.
		LoadSignTask loadSignTask = new LoadSignTask();
		loadSignTask.execute();
		
		LoadCommentTask loadCommentTask = new LoadCommentTask();
		loadCommentTask.execute();
	}
	
	/**
	 * Codes outside 0 to 3, and a missing code, map to "", which leaves the label as just "工资".
	 */
	private String countPayForJie(String fmPayForJie) {
		//0-日结    1-周结    2-月结    3-完工
		return  "0".equals(fmPayForJie)?"日结":("1".equals(fmPayForJie)?"周结":("2".equals(fmPayForJie)?"月结":("3".equals(fmPayForJie)?"完工结算":"")));
	}
	
	/**去用户信息*/
	public void toUserInfo(View view){
		// createUser is still null when the by-id load failed or has not finished.
		if(createUser != null)
			toUserInfoActivity(createUser.get("id"));
		else
			showTip("没有找到用户");
	}
	/**
	 * 跳转用户信息
	 * @param userId
	 */
	private void toUserInfoActivity(String userId) {
		Intent intent = new Intent(TaskInfoActivity.this,UserInfoActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}
	/**
	 * 显示地图信息
	 * @param view
	 */
	public void toMap(View view){
		// TaskMapInfoActivity parses lat and lng and builds its address and popup from name,
		// province, city, dis and street.
		Intent intent = new Intent();
		intent.setClass(TaskInfoActivity.this, TaskMapInfoActivity.class);
		intent.putExtra("id",id);
		intent.putExtra("name",name);
		intent.putExtra("province",province);
		intent.putExtra("city",city);
		intent.putExtra("dis",dis);
		intent.putExtra("street",street);
		intent.putExtra("content",content);
		intent.putExtra("lat",lat);
		intent.putExtra("lng",lng);
		startActivity(intent);
	}
	/**
	 * Flipped locally by doAttention, and set to true by LoadCommentTask when the server reports
	 * an existing attention.
	 */
	boolean isAttention = false;
	/**加关注*/
	public void doAttention(View view){
		// The icon flips at once, before the server answers, and AttentionTask sends the same
		// request on every tap without passing the new state.
		isAttention = !isAttention;
		ImageView imgAttention = (ImageView)findViewById(R.id.imgAttention);
		if(isAttention)
			imgAttention.setImageDrawable(getResources().getDrawable(R.drawable.icon_guanzhu_pressed));
		else
			imgAttention.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_3));
		
		new AttentionTask().execute();
	}
	/**去推荐任务列表*/
	public void toRecommendTask(View view){
		Intent intent = new Intent(TaskInfoActivity.this,RecommendListActivity.class);
		startActivity(intent);
	}
	/**加关注AsyncTask*/
	class AttentionTask extends AsyncTask{
		@Override
		public String doInBackground(String... param){
			String message;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", id);
				// The server's message becomes the tip, and any exception replaces it with a fixed
				// failure text.
				String json = HttpUtil.doPost(TaskInfoActivity.this,"task.do?method=attention", map);
				ActionResult result = ToolUtil.parseResult(json);
				message = result.getMessage();
			}catch (Exception e) {
				e.printStackTrace();
				message = "关注失败";
			}
			return message;
		}
		
		@Override
		protected void onPostExecute(String result){
			showTip(result);
		}
		
	}
	/** other and createUser stay null when the task could not be loaded; then this says so. */
	private boolean isLoaded(){
		if(other == null || createUser == null){
			showTip("没有找到任务");
			return false;
		}
		return true;
	}
	/**去打电话*/
	public void toTel(View view){
		if(!isLoaded())
			return;
		// ACTION_DIAL opens the dialer with fmPhone filled in but does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+other.get("fmPhone")));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/**报名*/
	public void doBaoMing(View v){
		if(!isLoaded())
			return;
		Intent intent = new Intent(TaskInfoActivity.this,TaskSignPreActivity.class);
		//任务附加信息及发布人信息
		Iterator<String> it = other.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = other.get(key);
			intent.putExtra(key, value);
		}
		it = createUser.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = createUser.get(key);
			intent.putExtra(key, value);
		}
		//任务信息
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		startActivity(intent);
	}
	
	class LoadByIdTask extends AsyncTask{
		@Override
		public String doInBackground(String... param){
			// The result is "success", "error" for an exception, or the server's message
			// otherwise, and onPostExecute branches on these three cases.
			String state = "success";
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", asyId);
				String json = HttpUtil.doPost(TaskInfoActivity.this,"task.do?method=getById", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					Map<String, String> data = result.getMapList();
					// The createUser and other entries are JSON strings in their own right and are
					// parsed into separate maps.
					createUser = ToolUtil.jsonToMap(data.get("createUser"));
					other = ToolUtil.jsonToMap(data.get("other"));
					id = data.get("id");
					name = data.get("name");
					province = data.get("province");
					city = data.get("city");
					dis = data.get("dis");
					street = data.get("street");
					content = data.get("content");
					
					lat = data.get("lat");
					lng = data.get("lng");
					payType = data.get("payType");
					status = data.get("status");
					xinyongStar = createUser.get("xinyongStar");
					level = createUser.get("level");
				}else{
					state = result.getMessage();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				state = "error";
			}
			return state;
		}
		
		@Override
		protected void onPostExecute(String result){
			hideWait();
			if(result.equals("success")){
				// initView runs only on success, so the labels and the sign and comment loads wait
				// for the data.
				initView();
			}else if(result.equals("error")){
				showTip("加载任务信息失败！");
			}else{
				showTip(result);
			}
		}
		
	}
	/**关注状态及评论数*/
	class LoadCommentTask extends AsyncTask{
		/**
		 * Kept on the task instance so onPostExecute can read the value set in the background.
		 */
		int count = 0;
		@Override
		public String doInBackground(String... param){
			String state;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", id);
				// The inner try lets a failed attention check go unnoticed without stopping the
				// comment-count request.
				try{
					String jsonAttention = HttpUtil.doPost(TaskInfoActivity.this,"task.do?method=attentionCheck", map);
					ActionResult resultAttention = ToolUtil.parseResult(jsonAttention);
					if(resultAttention.isSuccess()){
						// Only the message "1" sets the flag, and nothing here sets it back to
						// false.
						if(resultAttention.getMessage().equals("1"))
							isAttention = true;
					}
				}catch (Exception e) {
				}
				
				
				String json = HttpUtil.doPost(TaskInfoActivity.this,"task.do?method=queryCommentCount", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// A non-numeric message throws NumberFormatException, which the outer catch
					// turns into "error".
					count = Integer.parseInt(result.getMessage());
					state = "success";
				}else{
					state = result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				state = "error";
			}
			return state;
		}
		
		@Override
		protected void onPostExecute(String result){
			// Created on the UI thread in onPostExecute, this handler applies the attention icon
			// from isAttention 1000 ms later, whatever the comment result was.
			new Handler(){
				@Override
				public void handleMessage(Message msg) {
					ImageView imgAttention = (ImageView)findViewById(R.id.imgAttention);
					if(isAttention)
						imgAttention.setImageDrawable(getResources().getDrawable(R.drawable.icon_guanzhu_pressed));
					else
						imgAttention.setImageDrawable(getResources().getDrawable(R.drawable.tab_icon_3));
				}
			}.sendEmptyMessageDelayed(0, 1000);
			if(result.equals("success")){
				// For example, a count of 3 shows "3人评论".
				setTextView(R.id.txtPingCount, count+"人评论");
			}else if(result.equals("error")){
				showTip("加载评论失败");
			}else{
				showTip(result);
			}
		}
	
	}

	class LoadSignTask extends AsyncTask{
		@Override
		public String doInBackground(String... param){
			String state;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", id);
				String json = HttpUtil.doPost(TaskInfoActivity.this,"task.do?method=querySign", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					// Appends to the shared list, which works because each initView call starts
					// this task once.
					signList.addAll(result.getResultList());
					state = "success";
				}else{
					state = result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				state = "error";
			}
			return state;
		}
		
		@Override
		protected void onPostExecute(String result){
			//更新剩余人数
			try {
				// For example, fmZhaopinCount "10" with 4 sign-ups shows "报名人数：4    剩余人数：6"; a
				// null map or a non-numeric count throws and leaves the label unchanged.
				int zhaopinCount = Integer.parseInt(other.get("fmZhaopinCount"));
				setTextView(R.id.txtZhaopinDesc, "报名人数："+signList.size()+"    剩余人数："+(zhaopinCount-signList.size()));
			} catch (Exception e) {
			}
		}
		
	}
	
	/**取消对话框*/
	public void cancel(View view){
		// Dismisses the dialog that toComplain stored.
		dialog.dismiss();
		dialog = null;
	}
	/**投诉*/
	public void toComplain(View view){
		View complainView = this.getLayoutInflater().inflate(R.layout.task_info_complain_dialog, null);
		// Kept in a field so doComplain and cancel can reach the dialog and its txtContent.
		dialog = showDialog(complainView);
	}
	/**投诉*/
	public void doComplain(View view){
		TextView txt = (TextView)dialog.findViewById(R.id.txtContent);
		// Blank text keeps the dialog open and only shows a tip.
		if(!StringUtil.stringNotNull(txt.getText().toString())){
			showTip("投诉内容不能为空");
		}else{
			// The dialog is dismissed before the task starts, and the text read from it afterwards
			// is passed on as param[0].
			dialog.dismiss();
			dialog = null;
			// 投诉中...
			ComplainTask complainTask = new ComplainTask();
			showWaitTranslate("投诉中，请稍后...", complainTask);
			complainTask.execute(txt.getText().toString());
		}
	}
	class ComplainTask extends AsyncTask {
		
		@Override
		public String doInBackground(String... param){
			String state;
			try {
				Map<String, String> map = new HashMap<String, String>();
				// param[0] is the complaint text passed by doComplain.
				map.put("content",param[0]);
				map.put("taskId", id);
				
				String json = HttpUtil.doPost(TaskInfoActivity.this,"task.do?method=saveComplain", map);
				ActionResult result = ToolUtil.parseResult(json);
				if(result.isSuccess()){
					state = "success";
				}else{
					state = result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				state = "error";
			}
			return state;
		}
		
		@Override
		protected void onPostExecute(String result){
			hideWait();
			if(result.equals("success")){
				showTip("投诉成功");
			}else if(result.equals("error")){
				showTip("投诉失败！");
			}else{
				showTip(result);
			}
		}
	}
	/**显示更多评论*/
	public void moreComment(View view){
		if(!isLoaded())
			return;
		Intent intent = new Intent(TaskInfoActivity.this,TaskCommentActivity.class);
		intent.putExtra("taskId", id);
		intent.putExtra("name", name);
		// Forwards the publisher's avatar URL to the comment screen.
		String imageUrl = createUser.get("headFilePath");
		intent.putExtra("headFilePath", imageUrl);
		startActivity(intent);
	}
	
}
