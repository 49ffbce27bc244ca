/*
 * Shows one message, chosen by the "msgId" intent extra, with its images, its pingList rows and
 * its zanList rows. onCreate binds the views and starts DataTask. DataTask posts findById,
 * findPing and findZan in sequence and stores the results in the shared fields data, pingList and
 * zanList. Its onPostExecute then fills the screen on the UI thread, or shows the first error
 * message returned. changeTab switches which of the two lists is visible.
 */
package com.galnoren.tdb.activity.msg;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgInfoActivity extends BaseActivity {

	/**
	 * Used for every avatar and message image on this screen; it is built with the
	 * user_head_normal drawable.
	 */
	AsyncLoader loader;
	AsyncLoader defaultLoader;

	/**
	 * Overwritten in onCreate by the "msgId" extra, which is null when the extra is absent; it is
	 * the only parameter sent with all three requests.
	 */
	String msgId = "";
	/**
	 * Written by DataTask off the UI thread and read in onPostExecute; it is only meaningful when
	 * the task returned "success".
	 */
	Map<String, String> data;

	List<Map<String, String>> pingList;
	List<Map<String, String>> zanList;

	LinearLayout contentPing;
	LinearLayout contentZan;
	
	RelativeLayout contentTab1;
	RelativeLayout contentTab2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_info);

		contentTab1 = (RelativeLayout)this.findViewById(R.id.contentTab1);
		contentTab2 = (RelativeLayout)this.findViewById(R.id.contentTab2);

		contentPing = (LinearLayout)this.findViewById(R.id.contentPing);
		contentZan = (LinearLayout)this.findViewById(R.id.contentZan);
		
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		defaultLoader = new AsyncLoader(this, R.drawable.default_image);

		msgId = this.getIntent().getStringExtra("msgId");

		DataTask task = new DataTask();
		// The wait indicator is shown before execute and hidden at the start of
		// DataTask.onPostExecute, whether or not loading succeeded.
		showWaitTranslate("正在加载动态信息...", task);
		task.execute();
		
	}
	
	/**
	 * Expects the tapped view to be one of the two tab RelativeLayouts, whose second child marks
	 * the active tab. Both markers are hidden before the tapped one is shown, so exactly one stays
	 * visible. contentTab1 reveals contentPing; any other id reveals contentZan.
	 */
	public void changeTab(View view){
		contentTab1.getChildAt(1).setVisibility(View.GONE);
		contentTab2.getChildAt(1).setVisibility(View.GONE);
		
		((ViewGroup)view).getChildAt(1).setVisibility(View.VISIBLE);
		
		if(view.getId() == R.id.contentTab1){
			contentPing.setVisibility(View.VISIBLE);
			contentZan.setVisibility(View.GONE);
		}else{
			contentPing.setVisibility(View.GONE);
			contentZan.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Changes only the direct children, not the parent itself; the zan rows use this to hide or
	 * show a whole slot's contents.
	 */
	private void setChildVisible(ViewGroup parent, int visibility){
		for(int i = 0; i < parent.getChildCount(); i++){
			parent.getChildAt(i).setVisibility(visibility);
		}
	}

	/**
	 * Each request runs only if the previous one succeeded, so a failure at findById skips the
	 * other two and returns that response's message.
	 */
	class DataTask extends AsyncTask {

		@Override
		public String doInBackground(String[] arg0) {
			// The "success" sentinel is compared in onPostExecute; any other string is treated as
			// an error text and shown as a tip.
			String result = "success";
			try {
				Map<String, String> params = new HashMap<>();
				params.put("msgId", msgId);
				String msg = HttpUtil.doPost(MsgInfoActivity.this, "msgInfo.do?method=findById", params);
				ActionResult ar = ToolUtil.parseResult(msg);
				if (ar.isSuccess()) {
					data = ar.getMapList();
					// The same params map, holding only msgId, is reused for findPing and findZan.
					ar = ToolUtil.parseResult(HttpUtil.doPost(MsgInfoActivity.this, "msgInfo.do?method=findPing", params));
					if (ar.isSuccess()) {
						pingList = ar.getResultList();
						ar = ToolUtil.parseResult(HttpUtil.doPost(MsgInfoActivity.this, "msgInfo.do?method=findZan", params));
						if (ar.isSuccess()) {
							zanList = ar.getResultList();
						}else{
							result = ar.getMessage();
						}
					}else{
						result = ar.getMessage();
					}
				}else{
					result = ar.getMessage();
				}
				
			} catch (Exception e) {
				// Any exception, from the network or from parsing, replaces the result with a
				// fixed message; fields assigned before the failure keep their values.
				e.printStackTrace();
				result = "加载任务详情失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				ImageView imgHead = (ImageView)MsgInfoActivity.this.findViewById(R.id.imgHead);
				// The stored avatar value is appended to SERVER_URL to form the full image
				// address.
				loader.displayImage(SysConstant.SERVER_URL + data.get("createUserHead"), imgHead);
				setTextView(R.id.txtNickName, data.get("createUserName"));

				String timeStr = ToolUtil.timeToStr(data.get("createDate"), "yyyy-MM-dd HH:mm:ss");
				setTextView(R.id.txtCreateDateStr, timeStr);
				setTextView(R.id.txtLevel, data.get("createUserLevel"));
				setTextView(R.id.txtContent, data.get("msg"));

				LinearLayout contentImage = (LinearLayout) MsgInfoActivity.this.findViewById(R.id.contentImage);

				// "images" holds comma-separated ids. For "12,34" the loop adds two 60dp
				// thumbnails, each with a 10dp right margin, loaded from ...showImage&id=12 and
				// ...showImage&id=34.
				if (StringUtil.stringNotNull(data.get("images"))) {
					contentImage.setVisibility(View.VISIBLE);
					// Clearing first keeps thumbnails from piling up if this runs again on the
					// same layout.
					contentImage.removeAllViews();

					int dp10 = ToolUtil.dip2px(MsgInfoActivity.this, 10);
					int dp60 = ToolUtil.dip2px(MsgInfoActivity.this, 60);

					String[] imgs = data.get("images").split(",");
					for (int i = 0; i < imgs.length; i++) {
						ImageView img = new ImageView(MsgInfoActivity.this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp60, dp60);
						params.rightMargin = dp10;
						img.setLayoutParams(params);
						
						loader.displayImage(SysConstant.SERVER_URL + "file.do?method=showImage&id=" + imgs[i], img);
						
						contentImage.addView(img);
					}
				} else {
					contentImage.removeAllViews();
					contentImage.setVisibility(View.GONE);
				}

				// A null or empty pingList leaves contentPing's existing children untouched.
				if (pingList != null && pingList.size() > 0) {
					contentPing.removeAllViews();
					
					for (int i = 0; i < pingList.size(); i++) {
						View view = MsgInfoActivity.this.getLayoutInflater().inflate(R.layout.task_info_comment_list_render, null);
						
						ImageView pingImgHead = (ImageView)view.findViewById(R.id.imgHead);
						loader.displayImage(SysConstant.SERVER_URL + pingList.get(i).get("createUserHead"), pingImgHead);
						setTextView(R.id.txtName, pingList.get(i).get("createUserName"), view);

						String pingTimeStr = ToolUtil.timeToStr(pingList.get(i).get("createDate"),"yyyy-MM-dd HH:mm:ss");
						setTextView(R.id.txtCreateDate, pingTimeStr, view);
						setTextView(R.id.txtContent, pingList.get(i).get("comment"), view);

						contentPing.addView(view);
					}
				}
				
				if (zanList != null && zanList.size() > 0) {
					contentZan.removeAllViews();
					
					// each row shows up to four users who liked the message
					for (int i = 0; i < zanList.size(); i = i + 4) {
						// The msg_info_zan_render root must have at least four ViewGroup children,
						// one slot per user, each holding an imgHead and a txtNickName. For
						// example, 6 entries give rows at i = 0 and i = 4; the second row fills
						// two slots.
						LinearLayout view = (LinearLayout) MsgInfoActivity.this.getLayoutInflater().inflate(R.layout.msg_info_zan_render, null);
						 
						// All four slots start hidden, so that in the last row the slots without
						// an entry stay hidden.
						setChildVisible((ViewGroup)view.getChildAt(0), View.GONE);
						setChildVisible((ViewGroup)view.getChildAt(1), View.GONE);
						setChildVisible((ViewGroup)view.getChildAt(2), View.GONE);
						setChildVisible((ViewGroup)view.getChildAt(3), View.GONE);
						
						Map<String, String> zan1 = null;
						Map<String, String> zan2 = null;
						Map<String, String> zan3 = null;
						Map<String, String> zan4 = null;
						
						try{
							// Reading past the end of the list throws IndexOutOfBoundsException,
							// which is caught, leaving that slot's map null and the slot hidden.
							zan1 = zanList.get(i);
						} catch (Exception e) {}
						
						try{
							zan2 = zanList.get(i + 1);
						} catch (Exception e) {}
						
						try{
							zan3 = zanList.get(i + 2);
						} catch (Exception e) {}
						
						try{
							zan4 = zanList.get(i + 3);
						} catch (Exception e) {}
						
						if(zan1 != null){
							setChildVisible((ViewGroup)view.getChildAt(0), View.VISIBLE);
							ImageView zanImgHead = (ImageView)view.getChildAt(0).findViewById(R.id.imgHead);
							loader.displayImage(SysConstant.SERVER_URL + zan1.get("createUserHead"), zanImgHead);
							setTextView(R.id.txtNickName, zan1.get("createUserName"), view.getChildAt(0));
						}
						
						if(zan2 != null){
							setChildVisible((ViewGroup)view.getChildAt(1), View.VISIBLE);
							ImageView zanImgHead = (ImageView)view.getChildAt(1).findViewById(R.id.imgHead);
							loader.displayImage(SysConstant.SERVER_URL + zan2.get("createUserHead"), zanImgHead);
							setTextView(R.id.txtNickName, zan2.get("createUserName"), view.getChildAt(1));
						}
						
						if(zan3 != null){
							setChildVisible((ViewGroup)view.getChildAt(2), View.VISIBLE);
							ImageView zanImgHead = (ImageView)view.getChildAt(2).findViewById(R.id.imgHead);
							loader.displayImage(SysConstant.SERVER_URL + zan3.get("createUserHead"), zanImgHead);
							setTextView(R.id.txtNickName, zan3.get("createUserName"), view.getChildAt(2));
						}
						
						if(zan4 != null){
							setChildVisible((ViewGroup)view.getChildAt(3), View.VISIBLE);
							ImageView zanImgHead = (ImageView)view.getChildAt(3).findViewById(R.id.imgHead);
							loader.displayImage(SysConstant.SERVER_URL + zan4.get("createUserHead"), zanImgHead);
							setTextView(R.id.txtNickName, zan4.get("createUserName"), view.getChildAt(3));
						}
						
						contentZan.addView(view);
					}
				}
				
			} else {
				// Shows the server message or the fixed load-failure text; the views keep their
				// layout defaults.
				showTip(result);
			}
		}

	}

}
