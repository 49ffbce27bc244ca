/*
 * Composes and posts a new message. onCreate starts DataTask, which shows the points this post
 * earns, and starts a location lookup that writes into the shared params map. selectPic opens
 * PhotoAlbumActivity and registers a one-shot receiver that prepends the picked photos and redraws
 * the thumbnails. submit starts SubmitTask. SubmitTask uploads each photo, joins the returned ids,
 * adds the text and ids to params, posts the release and then opens MsgReleaseSuccessActivity.
 */
package com.galnoren.tdb.activity.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.LocationMananger;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.UploadUtil;
import com.bramerel.PhotoAlbumActivity;
import com.nortavo.tdb.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgReleaseActivity extends BaseActivity {

	/**
	 * Shared by the location callback and SubmitTask; if location failed or has not yet answered,
	 * the release is posted without lat, lng and the address fields.
	 */
	Map<String, String> params = new HashMap<>();
	/**
	 * imageList and pathList run in parallel: index i in both refers to the same photo, and both
	 * are always prepended together.
	 */
	List<Integer> imageList = new ArrayList<>();
	List<String> pathList = new ArrayList<>();
	
	EditText txtMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_release);
		
		setTextView(R.id.txtDesc, "");
		txtMsg = (EditText)this.findViewById(R.id.txtMsg);
		
		new DataTask().execute();
		
		// A failed lookup only shows a tip and does not stop a later submit.
		new LocationMananger(this, new LocationMananger.OnLocationListener() {
			
			@Override
			public void onComplete(ActionResult result) {
				if(result.isSuccess()){
					params.put("lat", result.getMapList().get("lat"));
					params.put("lng", result.getMapList().get("lng"));
					
					params.put("province", result.getMapList().get("province"));
					params.put("city", result.getMapList().get("city"));
					params.put("dis", result.getMapList().get("dis"));
					params.put("street", result.getMapList().get("street"));
				}else{
					showTip("定位失败");
				}
				
			}
		}).startLocation();

	}

	/**
	 * Rebuilds every thumbnail from pathList on each call and shows or hides the container's
	 * parent, so an empty list hides the whole image area.
	 */
	private void refreshImage() {
		LinearLayout contentImage = (LinearLayout) findViewById(R.id.contentImage);

		if (pathList != null && pathList.size() > 0) {
			
			contentImage.removeAllViews();
			
			((View) contentImage.getParent()).setVisibility(View.VISIBLE);
			
			int dp10 = ToolUtil.dip2px(MsgReleaseActivity.this, 10);
			int dp60 = ToolUtil.dip2px(MsgReleaseActivity.this, 60);
			
			for (int i = 0; i < pathList.size(); i++) {
				ImageView img = new ImageView(MsgReleaseActivity.this);
				img.setBackground(getResources().getDrawable(R.drawable.bg_pannel));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp60, dp60);
				params.rightMargin = dp10;
				params.bottomMargin = dp10;
				img.setLayoutParams(params);

				Bitmap b = BitmapFactory.decodeFile(pathList.get(i));
				img.setImageBitmap(b);

				contentImage.addView(img);
			}
			
		} else {
			((View) contentImage.getParent()).setVisibility(View.GONE);
		}
	}

	BroadcastReceiver mBroadcastReceiver;

	/**
	 * The receiver sets the field to null after unregistering itself, so the check here avoids
	 * unregistering it twice.
	 */
	@Override
	protected void onDestroy() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();
	}

	public void selectPic(View view) {
		if(imageList != null && imageList.size() > 3){
			showTip("您最多只能添加3张照片！");
		}else{
			// The album gets the already picked ids, the limit of 3 and the current count through
			// the extras set below.
			Intent intent = new Intent(this, PhotoAlbumActivity.class);
			
			// receives the photos picked in the album once, then unregisters itself; one left
			// from an album closed without a pick goes first
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String[] images = intent.getStringArrayExtra("images");
					int[] bitmaps = intent.getIntArrayExtra("bitmaps");

					if (images != null && images.length > 0) {
						for (int i = 0; i < images.length; i++) {
							// bitmaps is indexed in step with images, and a picked id already in
							// imageList is skipped. With imageList [5] and bitmaps [5, 7], only 7
							// is added, giving [7, 5].
							if (!imageList.contains(bitmaps[i])) {
								imageList.add(0, bitmaps[i]);
								pathList.add(0, images[i]);
							}
						}
						refreshImage();
					}

					// Unregistering inside onReceive makes the receiver fire once per album visit.
					unregisterReceiver(this);
					mBroadcastReceiver = null;
				}
			};

			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("image.selected");
			// From API 33 the flag overload is used; RECEIVER_NOT_EXPORTED limits delivery to
			// broadcasts sent from within this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mBroadcastReceiver, myIntentFilter);
			}
			
			intent.putExtra("selected", ToolUtil.listToIntArray(imageList));
			intent.putExtra("selectedCount", 3);
			intent.putExtra("alreadyCount", imageList.size());
			startActivity(intent);
		}
		
	}
	
	/**
	 * Only the text is required; photos are optional.
	 */
	public void submit(View view){
		if(!StringUtil.stringNotNull(txtMsg.getText().toString())){
			showTip("说点什么吧~");
		}else{
			SubmitTask task = new SubmitTask();
			showWaitTranslate("正在发布动态信息...", task);
			task.execute();
		}
	}
	
	class DataTask extends AsyncTask {
		
		/**
		 * Filled from the response message on success and shown in txtDesc.
		 */
		int score = 0;

		@Override
		public String doInBackground(String[] arg0) {
			String result = "success";
			try {
				Map<String, String> params = new HashMap<>();
				params.put("type", "dongtai");
				String msg = HttpUtil.doPost(MsgReleaseActivity.this, "score.do?method=getScoreRule", params);
				ActionResult ar = ToolUtil.parseResult(msg);
				if (ar.isSuccess()) {
					// On success the message field carries the point count; non-numeric text
					// throws NumberFormatException, which falls into the general catch.
					score = Integer.parseInt(ar.getMessage());
				}else{
					result = ar.getMessage();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result = "加载账户积分规则失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				setTextView(R.id.txtDesc, "此次发布动态可获赠" + score + "个积分");
			} else {
				showTip(result);
			}
		}

	}
	
	class SubmitTask extends AsyncTask {

		/**
		 * Uploads run in order, and the first failed upload returns at once, so no release is
		 * posted.
		 */
		@Override
		public String doInBackground(String[] arg0) {
			String result = "success";
			try {
				String images = "";
				for(int i = 0; i < pathList.size(); i++){
					String uploadMsg = UploadUtil.uploadFile(new File(pathList.get(i)), SysConstant.SERVER_URL +  "file.do?method=uploadImage");
					ActionResult uploadAr = ToolUtil.parseResult(uploadMsg);
					if (!uploadAr.isSuccess()) {
						return "上传头像失败";
					}else{
						// Each id is followed by a comma; ids 12 and 34 build "12,34,", which the
						// step below trims to "12,34".
						images += uploadAr.getMapList().get("id") + ",";
					}
				}
				// With no photos, images stays "" and is posted empty.
				if(images != null && images.length() > 0){
					images = images.substring(0, images.length() - 1);
				}
				
				// The text and ids go into the same map that already holds any location fields.
				params.put("msg", txtMsg.getText().toString());
				params.put("images", images);
				
				String msg = HttpUtil.doPost(MsgReleaseActivity.this, "msgInfo.do?method=release", params);
				ActionResult ar = ToolUtil.parseResult(msg);
				if (!ar.isSuccess()) {
					result = ar.getMessage();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result = "发布异常";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				Intent intent = new Intent(MsgReleaseActivity.this, MsgReleaseSuccessActivity.class);
				startActivity(intent);
				// Finishing removes the form, so going back from the success screen does not
				// return to it.
				finish();
			} else {
				showTip(result);
			}
		}

	}

}
