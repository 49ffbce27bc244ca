/*
 * Shows a paged list of messages under a header of release, comment and like counts, and lets each
 * row be liked, commented on or opened. getData posts for one page and adds display strings to
 * each row. For page 1 it also fetches the header counts, which notifyDataSet later writes into
 * headView. Likes and comments run in ZanTask, whose doInBackground posts the request and whose
 * onPostExecute writes the returned count into both the row view and its map. An
 * ACTION_RELEASE_SUCCESS broadcast reloads the list through loadMoreView, and two back presses
 * within two seconds end the process.
 */
package com.galnoren.tdb.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.msg.MsgInfoActivity;
import com.galnoren.tdb.activity.msg.MsgReleaseActivity;
import com.galnoren.tdb.activity.msg.MyMsgActivity;
import com.galnoren.tdb.activity.msg.MyPingMsgActivity;
import com.galnoren.tdb.activity.msg.MyZanMsgActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActivity extends BaseActivity {
	public static final String ACTION_RELEASE_SUCCESS = "action_release_success";
	CustListView listView;
	Dialog dialog;
	EditText txtContent;
	TextView txtPingCount;
	UserInfo user;
	AsyncLoader loader;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	PullLoadMoreView loadMoreView = null;
	View headView = null;
	/**
	 * Reloads the list on each ACTION_RELEASE_SUCCESS broadcast. It is registered only after
	 * loadMoreView exists and is unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadMoreView.reload();
		}
	};

	/**
	 * Row index of the latest like or comment click; ZanTask and doComment read it to choose which
	 * row's id and map to use.
	 */
	int selectIndex = 0;
	/**
	 * Header counts filled by getData on page 1 and shown by notifyDataSet; a zero shows the label
	 * with no number.
	 */
	int releaseCount = 0;
	int pingCount = 0;
	int zanCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_message);
		listView = (CustListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.app_message_list_render, new String[] {
				"msg", "createUserName", "createUserLevel", "createDateStr", "zanCountStr",
				"pingCountStr" }, new int[] { R.id.txtContent, R.id.txtNickName, R.id.txtLevel,
				R.id.txtCreateDateStr, R.id.txtZanCount, R.id.txtPingCount }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// The base call binds the six mapped text fields; the rest of this method adds the
				// head image, the click handlers and the thumbnails, which the key mapping cannot
				// express.
				final View view = super.getView(position, convertView, parent);
				Map<String, String> map = dataList.get(position);
				ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
				loader.displayImage(map.get("createUserHead"), imgHead);
				view.findViewById(R.id.contentZan).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// selectIndex must be set before ZanTask is built, because ZanTask
						// captures its row from selectIndex in a field initializer. A null comment
						// makes the task a like.
						selectIndex = position;
						ZanTask task = new ZanTask((TextView) view.findViewById(R.id.txtZanCount),
								null);
						task.execute(dataList.get(selectIndex).get("id"));
					}
				});
				view.findViewById(R.id.contentPing).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectIndex = position;
						// The comment field, the row's count view and the dialog are kept in
						// fields because doComment and cancel run later, outside this listener.
						View viewComment = getLayoutInflater().inflate(
								R.layout.task_info_comment_dialog, null);
						txtContent = (EditText) viewComment.findViewById(R.id.txtContent);
						txtPingCount = (TextView) view.findViewById(R.id.txtPingCount);
						dialog = showDialog(viewComment);
					}
				});
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageActivity.this, MsgInfoActivity.class);
						intent.putExtra("msgId", dataList.get(position).get("id"));
						startActivity(intent);
					}
				});
				LinearLayout contentImage = (LinearLayout) view.findViewById(R.id.contentImage);
				if (StringUtil.stringNotNull(map.get("images"))) {
					contentImage.setVisibility(View.VISIBLE);
					// Views are recycled, so old thumbnails are cleared before this row's are
					// added.
					contentImage.removeAllViews();
					int dp10 = ToolUtil.dip2px(MessageActivity.this, 10);
					int dp60 = ToolUtil.dip2px(MessageActivity.this, 60);
					// images holds comma-separated ids, and each id becomes a 60dp square
					// thumbnail with a 10dp right margin. For example, "a,b" yields two images
					// loaded from the showImage URL.
					String[] images = map.get("images").split(",");
					for (int i = 0; i < images.length; i++) {
						ImageView img = new ImageView(MessageActivity.this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp60, dp60);
						params.rightMargin = dp10;
						img.setLayoutParams(params);
						loader.displayImage(
								SysConstant.SERVER_URL + "file.do?method=showImage&id=" + images[i], img);
						contentImage.addView(img);
					}
				} else {
					// Clearing here stops a recycled view from showing another row's images.
					contentImage.removeAllViews();
					contentImage.setVisibility(View.GONE);
				}
				return view;
			}
		};
		headView = getLayoutInflater().inflate(R.layout.app_message_head, null);
		listView.addHeaderView(headView);
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		user = this.getCurrentUser();
		registerReceiver(receiver, new IntentFilter(ACTION_RELEASE_SUCCESS));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void toRelease(View v) {
		Intent intent = new Intent(this, MsgReleaseActivity.class);
		startActivity(intent);
	}

	public void toMyMsg(View v) {
		Intent intent = new Intent(this, MyMsgActivity.class);
		startActivity(intent);
	}

	public void toMyPingMsg(View v) {
		Intent intent = new Intent(this, MyPingMsgActivity.class);
		startActivity(intent);
	}

	public void toMyZanMsg(View v) {
		Intent intent = new Intent(this, MyZanMsgActivity.class);
		startActivity(intent);
	}

	public void cancel(View v) {
		dialog.dismiss();
		dialog = null;
	}

	public void doComment(View v) {
		// Blank input only shows a tip and keeps the dialog open. Otherwise the text is sent as a
		// comment on the selected row and updates the count view saved when the dialog opened.
		if (!StringUtil.stringNotNull(txtContent.getText().toString())) {
			showTip("请输入评论内容");
		} else {
			ZanTask task = new ZanTask(txtPingCount, txtContent.getText().toString());
			task.execute(dataList.get(selectIndex).get("id"));
		}
	}

	class ZanTask extends AsyncTask {
		TextView txtCount;
		/**
		 * Field initializers run at construction, so the row is fixed to whatever selectIndex was
		 * when the task was created, even if another row is clicked before the task finishes.
		 */
		Map<String, String> row = dataList.get(selectIndex);
		String comment = null;
		int completeCount = 0;

		public ZanTask(TextView txtCount, String comment) {
			this.txtCount = txtCount;
			this.comment = comment;
		}

		@Override
		public String doInBackground(String[] params) {
			String status = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("msgId", params[0]);
				String json = null;
				// A null comment sends a like; any comment text sends a comment with that text.
				if (comment == null) {
					json = HttpUtil.doPost(MessageActivity.this, "msgInfo.do?method=zan", map);
				} else {
					map.put("comment", comment);
					json = HttpUtil.doPost(MessageActivity.this, "msgInfo.do?method=ping", map);
				}
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					// On success the server's message is read as the new total. A non-number
					// throws and falls into the catch, so the task reports the fixed failure text.
					completeCount = Integer.parseInt(result.getMessage());
					status = "success";
				} else {
					status = result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = "连接失败";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any result other than "success" is an error text and is shown as a tip.
			if (result.equals("success")) {
				if (comment == null) {
					txtCount.setText("赞(" + completeCount + ")");
				} else {
					// Only comments close the dialog; the null check covers a dialog already
					// dismissed by cancel.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					txtCount.setText("评论(" + completeCount + ")");
				}
				// Writing the shown text back into the row map keeps the count when the row is
				// rebound. For example, a returned 5 for a like stores the like label with (5)
				// under zanCountStr.
				row.put(comment == null ? "zanCountStr" : "pingCountStr", txtCount.getText().toString());
			} else {
				showTip(result);
			}
		}
	}

	@Override
	public List<Map<String, String>> getData(int pageIndex) {
		Map<String, String> map = null;
		try {
			map = new HashMap<String, String>();
			map.put("page", String.valueOf(pageIndex));
			map.put("rows", SysConstant.PAGE_SIZE + "");
			map.put("province", SysConstant.selectProvince);
			map.put("city", SysConstant.selectCity);
			String json = HttpUtil.doPost(this, "msgInfo.do?method=findList", map);
			ActionResult result = ToolUtil.parseResultForPage(json);
			if (result.isSuccess()) {
				// Only the first page sets the total for loadMoreView and fetches the header
				// counts. Errors in that second request are ignored, so the page itself still
				// loads.
				if (pageIndex == 1) {
					loadMoreView.setDataCount(result.getTotal());
					try {
						String jsonMy = HttpUtil.doPost(this, "msgInfo.do?method=refresh",
								new HashMap<String, String>());
						ActionResult resultMy = ToolUtil.parseResult(jsonMy);
						if (resultMy.isSuccess() && resultMy.getMapList().size() > 0) {
							releaseCount = Integer.parseInt(resultMy.getMapList().get(
									"releaseCount"));
							pingCount = Integer.parseInt(resultMy.getMapList().get("pingCount"));
							zanCount = Integer.parseInt(resultMy.getMapList().get("zanCount"));
						}
					} catch (Exception e) {
					}
				}
				// Adds the three display keys the adapter binds: createDateStr and the comment and
				// like labels. For example, a pingCount of 3 becomes the comment label followed by
				// (3).
				for (Map<String, String> m : result.getResultList()) {
					String timeStr = ToolUtil.timeToStr(m.get("createDate"),
							"yyyy-MM-dd HH:mm:ss");
					m.put("createDateStr", timeStr);
					m.put("pingCountStr", "评论(" + m.get("pingCount") + ")");
					m.put("zanCountStr", "赞(" + m.get("zanCount") + ")");
				}
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned when the server reports failure or when any step throws.
		return null;
	}

	@Override
	public void notifyDataSet() {
		// After the base refresh, each header count shows its number only when it is above zero.
		// For example, a releaseCount of 0 gives the bare label and 4 gives the label with (4).
		super.notifyDataSet();
		if (releaseCount > 0) {
			setTextView(R.id.txtReleaseCount, "已发(" + releaseCount + ")", headView);
		} else {
			setTextView(R.id.txtReleaseCount, "已发", headView);
		}
		if (pingCount > 0) {
			setTextView(R.id.txtPingCount, "已评(" + pingCount + ")", headView);
		} else {
			setTextView(R.id.txtPingCount, "已评", headView);
		}
		if (zanCount > 0) {
			setTextView(R.id.txtZanCount, "已赞(" + zanCount + ")", headView);
		} else {
			setTextView(R.id.txtZanCount, "已赞", headView);
		}
		// Failures while loading the head image, such as a null current user, are ignored so the
		// header text still updates.
		try {
			ImageView imgHead = (ImageView) headView.findViewById(R.id.imgHead);
			loader.displayImage(user.getHeadFilePath(), imgHead);
		} catch (Exception e) {
		}
	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Back presses more than 2000 ms apart only show a toast and record the time; a press
			// within 2000 ms ends the process. For example, with presses at 10000 and 11500 ms,
			// the first warns and the second, 1500 ms later, exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Returning true consumes the back key, so the default handling never runs on the
			// first press.
			value = true;
		} else {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}
}
