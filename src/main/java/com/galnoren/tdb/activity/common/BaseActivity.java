package com.galnoren.tdb.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.nortavo.tdb.app.R;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Base of every screen: tips, text setters, the wait dialog, confirm, date and select dialogs,
 * the stored user, and the hooks that PullLoadMoreView and PopUtil call.
 */
public class BaseActivity extends Activity {

	public interface onDialogClick {
		void onClick();
	}

	public interface OnDateSelected {
		/**
		 * month is 1-based; result is "yyyy-MM-dd".
		 */
		void onSelect(int year, int month, int day, String result);
	}

	public interface OnSelectListener {
		void itemClick(int index, String value);
	}

	public interface OnBackListener {
		void back();
	}

	private Dialog waitDialog;
	private OnBackListener backListener;

	public void showTip(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public TextView getTextView(int id) {
		return (TextView) findViewById(id);
	}

	public void setTextView(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	public void setTextView(int id, String text, View parent) {
		((TextView) parent.findViewById(id)).setText(text);
	}

	public void setTextView(View parent, int id, String text) {
		setTextView(id, text, parent);
	}

	/**
	 * Shows a wait dialog with the text; backing out of it cancels the task.
	 */
	public void showWaitTranslate(String text, final android.os.AsyncTask task) {
		hideWait();
		View view = getLayoutInflater().inflate(R.layout.public_loading, null);
		((TextView) view.findViewById(R.id.txtDesc)).setText(text);
		waitDialog = new Dialog(this, R.style.dialog);
		waitDialog.setContentView(view);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (task != null) {
					task.cancel(true);
				}
			}
		});
		waitDialog.show();
	}

	public void hideWait() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		waitDialog = null;
	}

	public Dialog showDialog(View view) {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		return dialog;
	}

	/**
	 * A confirm dialog: 确定 calls the click, 取消 closes it.
	 */
	public void showDialog(String title, String text, final onDialogClick click) {
		confirm(title, text, click).show();
	}

	/**
	 * A confirm dialog that only its buttons close.
	 */
	public void showDialogForClick(String title, String text, final onDialogClick click) {
		AlertDialog dialog = confirm(title, text, click);
		dialog.setCancelable(false);
		dialog.show();
	}

	private AlertDialog confirm(String title, String text, final onDialogClick click) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(text)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						click.onClick();
					}
				}).setNegativeButton("取消", null).create();
	}

	/**
	 * month0 is 0-based like Calendar's; the listener gets it 1-based.
	 */
	public void showDatePickerDialog(int year, int month0, int day, final OnDateSelected listener) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int m, int d) {
				listener.onSelect(y, m + 1, d, String.format("%04d-%02d-%02d", y, m + 1, d));
			}
		}, year, month0, day).show();
	}

	/**
	 * A list dialog showing each row's key; a tap hands the row's index and key text to the
	 * listener and, when closeOnSelect, closes the dialog. The row equal to selected is marked.
	 */
	public SimpleAdapter showSelectDialog(String title, final String key, final List<Map<String, String>> list,
			final String selected, final boolean closeOnSelect, final OnSelectListener listener) {
		View view = getLayoutInflater().inflate(R.layout.public_dialog_select, null);
		((TextView) view.findViewById(R.id.txtTitle)).setText(title);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.public_dialog_list,
				new String[] { key }, new int[] { R.id.txtName }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				boolean isSelected = selected != null && selected.equals(list.get(position).get(key));
				row.setBackgroundColor(isSelected ? getResources().getColor(R.color.bg_list_view_pressed) : Color.TRANSPARENT);
				return row;
			}
		};
		listView.setAdapter(adapter);
		final Dialog dialog = showDialog(view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (closeOnSelect) {
					dialog.dismiss();
				}
				listener.itemClick(position, list.get(position).get(key));
			}
		});
		return adapter;
	}

	/**
	 * The logged-in user stored under "userInfoKey"; an empty user (no id) when none is stored.
	 */
	public UserInfo getCurrentUser() {
		UserInfo user = new UserInfo();
		String json = DataUtil.getString(this, SysConstant.USER_INFO_KEY);
		if (!StringUtil.stringNotNull(json)) {
			return user;
		}
		try {
			JSONObject object = new JSONObject(json);
			if (object.has("id") && !object.isNull("id")) {
				user.setId(object.getInt("id"));
			}
			user.setLoginName(text(object, "loginName"));
			user.setLoginPwd(text(object, "loginPwd"));
			user.setNickName(text(object, "nickName"));
			user.setHeadFilePath(text(object, "headFilePath"));
			user.setSex(text(object, "sex"));
			user.setUserDesc(text(object, "userDesc"));
			user.setIsVip(text(object, "isVip"));
			user.setIdNo(text(object, "idNo"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	private static String text(JSONObject object, String key) {
		return object.isNull(key) ? null : object.optString(key);
	}

	/**
	 * One page of a paged list, asked for by PullLoadMoreView off the UI thread.
	 */
	public List getData(int page) {
		return null;
	}

	/**
	 * Called by PullLoadMoreView on the UI thread after each page.
	 */
	public void notifyDataSet() {
	}

	/**
	 * While set, the back key goes to the listener instead of closing the screen.
	 */
	public void setBackListener(OnBackListener backListener) {
		this.backListener = backListener;
	}

	@Override
	public void onBackPressed() {
		if (backListener != null) {
			backListener.back();
		} else {
			super.onBackPressed();
		}
	}
}
