/*
 * Shows the personal-center screen and switches it between a logged-in and a logged-out layout
 * according to SysConstant.isLogin. On creation, and again whenever the login-finished broadcast
 * arrives, it loads the account and score in the background. The head picture passes through
 * several steps: showSelectPic opens the camera or the gallery, onActivityResult sends the chosen
 * image to CropImageActivity, and the crop result starts UploadHeadTask. That task uploads the
 * file, updates the user's head on the server, saves the refreshed user info and redraws the
 * header. The user field is shared by these steps and is reread after login and after a successful
 * upload.
 */
package com.galnoren.tdb.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.msg.FriendListActivity;
import com.galnoren.tdb.activity.msg.UserComplainListActivity;
import com.galnoren.tdb.activity.msg.UserNoticeListActivity;
import com.galnoren.tdb.activity.sys.FeedBackActivity;
import com.galnoren.tdb.activity.task.MySendTaskActivity;
import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.activity.user.UpdatePwdActivity;
import com.galnoren.tdb.activity.user.UserAccountActivity;
import com.galnoren.tdb.activity.user.UserCashActivity;
import com.galnoren.tdb.activity.user.UserCommentActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.activity.user.UserInfoEditActivity;
import com.galnoren.tdb.activity.user.UserIntegralActivity;
import com.galnoren.tdb.activity.user.UserRechargeActivity;
import com.galnoren.tdb.activity.user.bank.UserBankListActivity;
import com.galnoren.tdb.activity.util.CropImageActivity;
import com.galnoren.tdb.activity.util.UseCameraActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.LoadAccountAndScoreTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ImageTools;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.UploadUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nortavo.tdb.app.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心首页
 * 
 */
@SuppressLint("NewApi")
public class MineActivity extends BaseActivity {

	/**
	 * Built in onCreate with a default head drawable; setIsLogin uses it to fetch the avatar.
	 */
	AsyncLoader loader;
	/**
	 * Snapshot of the current user, read by setIsLogin and the header click listener; it is
	 * reloaded in onCreate, on the login broadcast and after a successful upload.
	 */
	UserInfo user;

	ImageView imgHead = null;

	/**
	 * selectedUri is what the crop screen receives; selectPath holds the camera file path, or the
	 * cropped file path once cropping has finished.
	 */
	Uri selectedUri = null;
	String selectPath = null;
	long maxSize = 2 * 1024 * 1024;

	/**
	 * File sent by UploadHeadTask; it is set from the crop result just before the task starts.
	 */
	File fileHead;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_user);

		loader = new AsyncLoader(this, R.drawable.user_head_normal_by_camre);

		imgHead = (ImageView) findViewById(R.id.imgHead);

		// Read before either branch, because setIsLogin dereferences user.
		user = getCurrentUser();
		if (SysConstant.isLogin) {
			setIsLogin();
		} else {
			setNotLogin();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(SysConstant.ACTION_LOGIN_OVER);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(receiver, filter);
		
		// The listener writes the loaded account and score into their two text views.
		new LoadAccountAndScoreTask(this, new LoadAccountAndScoreTask.OnLoadListener(){
			@Override
			public void onComplete(String account, String score) {
				setTextView(R.id.txtAccount, account);
				setTextView(R.id.txtScore, score);
			}}).execute();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * onCreate may run before the user logs in, so this redoes the logged-in setup and the
	 * account/score load when the login-finished broadcast arrives.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			user = getCurrentUser();
			setIsLogin();
			
			new LoadAccountAndScoreTask(MineActivity.this, new LoadAccountAndScoreTask.OnLoadListener(){
				@Override
				public void onComplete(String account, String score) {
					setTextView(R.id.txtAccount, account);
					setTextView(R.id.txtScore, score);
				}}).execute();
		}
	};
	
	/**
	 * The flag and the views change only after the dialog is confirmed; the user field is left as
	 * it was.
	 */
	public void doLoginOut(View view) {
		showDialog("提示", "确定退出当前用户？", new onDialogClick() {
			@Override
			public void onClick() {
				SysConstant.isLogin = false;
				setNotLogin();
			}
		});
	}

	/**
	 * Fills the logged-in header; an empty nickname gives "欢迎您，匿名用户". Each call sets a new click
	 * listener, which replaces the previous one.
	 */
	private void setIsLogin() {
		setTextView(R.id.txtHeadStr,
				"欢迎您，"
						+ (StringUtil.stringNotNull(user.getNickName()) ? user
								.getNickName() : "匿名用户"));
		findViewById(R.id.btnLogin).setVisibility(View.GONE);
		setTextView(R.id.txtUserDescStr, user.getUserDesc());
		findViewById(R.id.txtUserDescStr).setVisibility(View.VISIBLE);
		findViewById(R.id.txtHeadStr).setClickable(true);
		findViewById(R.id.txtHeadStr).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MineActivity.this,
								UserInfoActivity.class);
						intent.putExtra("userId", "" + user.getId());
						startActivity(intent);
					}
				});
		findViewById(R.id.btnLoginOut).setVisibility(View.VISIBLE);

		// The avatar is requested only when a path exists; on a failed load the placeholder stays.
		if (StringUtil.stringNotNull(user.getHeadFilePath())) {
			loader.displayImage(user.getHeadFilePath(), imgHead,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// The loader's square bitmap is replaced with a round version.
							Bitmap result = ToolUtil.toRoundBitmap(loadedImage);
							imgHead.setImageBitmap(result);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {}
					});
		}
	}

	/**
	 * Reverses the visibility changes made by setIsLogin.
	 */
	private void setNotLogin() {
		setTextView(R.id.txtHeadStr, "您还没有登录哦~");
		findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
		findViewById(R.id.txtHeadStr).setClickable(false);
		findViewById(R.id.btnLoginOut).setVisibility(View.GONE);
		findViewById(R.id.txtUserDescStr).setVisibility(View.GONE);
	}

	/**
	 * Public with a single View parameter, the signature Android requires for a layout onClick
	 * handler; the other to* methods follow the same form.
	 */
	public void toUserInfoEdit(View view) {
		Intent intent = new Intent(this, UserInfoEditActivity.class);
		startActivity(intent);
	}
	
	public void toFriend(View view) {
		Intent intent = new Intent(this, FriendListActivity.class);
		startActivity(intent);
	}
	
	public void toUserAccount(View view) {
		Intent intent = new Intent(this, UserAccountActivity.class);
		startActivity(intent);
	}
	
	public void toUserIntegral(View view) {
		Intent intent = new Intent(this, UserIntegralActivity.class);
		startActivity(intent);
	}
	
	public void toUserRecharge(View view) {
		Intent intent = new Intent(this, UserRechargeActivity.class);
		startActivity(intent);
	}
	
	public void toUserCash(View view) {
		Intent intent = new Intent(this, UserCashActivity.class);
		startActivity(intent);
	}
	
	public void toUserBank(View view) {
		Intent intent = new Intent(this, UserBankListActivity.class);
		startActivity(intent);
	}
	
	public void toNotice(View view) {
		Intent intent = new Intent(this, UserNoticeListActivity.class);
		startActivity(intent);
	}
	
	public void toMyTask(View view) {
		Intent intent = new Intent(this, MySendTaskActivity.class);
		startActivity(intent);
	}
	
	public void toMyComment(View view) {
		Intent intent = new Intent(this, UserCommentActivity.class);
		// The clicked view must carry a tag, because its text becomes the "type" extra.
		intent.putExtra("type", view.getTag().toString());
		startActivity(intent);
	}
	
	public void toMyComplaint(View view) {
		Intent intent = new Intent(this, UserComplainListActivity.class);
		startActivity(intent);
	}
	
	public void toFeedBack(View view) {
		Intent intent = new Intent(this, FeedBackActivity.class);
		startActivity(intent);
	}
	
	public void toLogin(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	public void toUpdatePwd(View view) {
		Intent intent = new Intent(this, UpdatePwdActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The values also match the dialog item indices (0 for camera, 1 for album), so the clicked
	 * index can be used directly as the request code.
	 */
	private static final int REQUEST_TAKE_PICTURE = 0; // 拍照
	private static final int REQUEST_CHOOSE_PICTURE = 1; // 选择本地图库图片

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		System.out.println("数据：：：：：：：：：：：：：：：：："+data);
		
		
		// Crop results are told apart by resultCode alone; the crop screen is started with request
		// code 100, which is not checked here.
		if (resultCode == CropImageActivity.RESULT_CROP) {
			selectPath = data.getStringExtra("path");
			selectedUri = Uri.fromFile(new File(selectPath));
			fileHead = new File(selectPath);
			// The cropped file is shown as an immediate preview before the upload finishes.
			Bitmap bitmap = BitmapFactory.decodeFile(selectPath);
			imgHead.setImageBitmap(bitmap);
			new UploadHeadTask().execute();
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_TAKE_PICTURE:
				selectPath = data.getStringExtra("image_path");
				selectedUri = Uri.fromFile(new File(selectPath));
				break;
			case REQUEST_CHOOSE_PICTURE:
				selectedUri = data.getData();
				break;
			}
			
			// Both image sources go through a 150x150 crop before uploading.
			Intent intent = new Intent(this, CropImageActivity.class);
			intent.putExtra("uri", selectedUri);
			intent.putExtra("cropHeight", 150);
			intent.putExtra("cropWidth", 150);
			startActivityForResult(intent, 100);
		}
		
	}

	public void showSelectPic(View view) {
		// An SD card is required before either source is offered.
		if (!ImageTools.checkSDCardAvailable()) {
			showTip("未检测到SD卡");
		} else {

			AlertDialog.Builder builder;
			// The Holo light theme constructor is used only from Honeycomb on; older systems use
			// the default one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_LIGHT);
			} else {
				builder = new AlertDialog.Builder(this);
			}

			builder.setTitle("图片来源");
			builder.setNegativeButton("取消", null);
			builder.setItems(new String[] { "拍照", "相册" },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							switch (which) {
							case REQUEST_TAKE_PICTURE:
								intent = new Intent(MineActivity.this,
										UseCameraActivity.class);
								startActivityForResult(intent,
										REQUEST_TAKE_PICTURE);
								break;

							case REQUEST_CHOOSE_PICTURE:
								Intent openAlbumIntent = new Intent(
										Intent.ACTION_GET_CONTENT);
								openAlbumIntent
										.setDataAndType(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												"image/*");
								// Here which equals REQUEST_CHOOSE_PICTURE, so the result comes
								// back under that code.
								startActivityForResult(openAlbumIntent, which);
								break;
							}
						}
					});

			builder.create().show();
		}
	}

	/**
	 * Time of the last back press that showed the exit toast, in milliseconds.
	 */
	private long exitTime = 0;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: with exitTime 0, a press at 10000 ms shows the toast and stores 10000; a
			// second press at 11500 ms differs by 1500, which is not above 2000, so the app exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// After finishing, the whole process is ended as well.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs upload, head update and user-info reload one after another; a failure at any step ends
	 * the chain with a message.
	 */
	class UploadHeadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The task itself is passed along with the waiting dialog.
			showWaitTranslate("上传中...", this);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultMessage = null;
			try {
				// 上传文件
				String json = UploadUtil
						.uploadFile(
								fileHead,
								SysConstant.SERVER_URL
										+ "file.do?method=uploadImage");
				ActionResult result = ToolUtil.parseResult(json);

				Map<String, String> map = new HashMap<String, String>();
				if (result.isSuccess()) {

					// The id and server path from the upload response become the parameters of the
					// head update request.
					map.put("headFileId", result.getMapList().get("id"));
					map.put("headFilePath",
							result.getMapList().get("serverPath"));

					json = HttpUtil.doPost(MineActivity.this,
							"user.do?method=updateUserHead", map);
					result = ToolUtil.parseResult(json);
					if (result.isSuccess()) {

						// The same map is posted again; on success, the response message is saved
						// as the stored user info.
						json = HttpUtil.doPost(MineActivity.this,
								"user.do?method=getCurrentUserInfo", map);
						result = ToolUtil.parseResult(json);
						if (result.isSuccess()) {
							DataUtil.putString(MineActivity.this,
									SysConstant.USER_INFO_KEY,
									result.getMessage());
							resultMessage = "success";
						} else {
							resultMessage = "上传头像失败！";
						}
					} else {
						// When the head update is rejected, the server's own message is shown; the
						// other failures use fixed texts.
						resultMessage = result.getMessage();
					}
				} else {
					resultMessage = "上传头像失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultMessage = "上传头像失败！";
			}
			return resultMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// "success" is a marker value; any other string is shown as the error tip.
			if (result.equals("success")) {
				showTip("头像上传成功");
				user = getCurrentUser();
				setIsLogin();
			} else {
				showTip(result);
			}
		}
	}
}
