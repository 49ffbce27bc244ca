/*
 * Second step of a task-posting flow: it collects job details, checks them and hands them to
 * TaskRelease3Activity. Values picked from dialogs (dates, work hours, location) go into the
 * shared params map as soon as they are chosen. Typed fields are read only at submit time and
 * added to the same map. On submit, each map entry becomes a string extra for the next step and
 * this screen finishes. A members-only check box is tied to the current user's VIP flag, and
 * location pickers report back through onActivityResult.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.release.SelectAddressActivity;
import com.galnoren.tdb.activity.user.UserToVipActivity;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.RadioButtonView;
import com.galnoren.tdb.view.StatusBarView;
import com.nortavo.tdb.app.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskRelease2Activity extends BaseActivity {

	StatusBarView statusBar;
	CheckBox ckHuiyuan;

	int REQUEST_SET_LOCATION = 100;
	int REQUEST_PAY_TASK = 101;
	/**
	 * Holds every value sent to the next step, keyed by the names the next screen reads back;
	 * picking a value again overwrites the earlier entry.
	 */
	Map<String, String> params = new HashMap<String, String>();
	RadioButtonView settlementType, settlementType2;
	TextView txtStartDate, txtEndDate;
	/**
	 * These Calendars only seed the date pickers; the text sent on is the picker's result string.
	 */
	Calendar startDate = Calendar.getInstance();
	Calendar endDate = Calendar.getInstance();
	UserInfo user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_release);
		user = getCurrentUser();
		
		// typeId comes from the previous step and is forwarded unchanged; it is null if that extra
		// is absent.
		params.put("typeId", getIntent().getStringExtra("typeId"));
 
		statusBar = (StatusBarView) findViewById(R.id.statusBar);
		// The flags mark which of the four steps are lit; here the first two are.
		statusBar.init(this, new String[] { "选择分类", "岗位信息", "任务地点", "完成" },
				new boolean[] { true, true, false, false });

		settlementType = (RadioButtonView) findViewById(R.id.settlementType);
		// The chosen index of these four options (0 to 3) is sent as fmPayForJie, not the label,
		// so picking 月结 sends "2".
		settlementType.init("日结", "周结", "月结", "完工结算");

		settlementType2 = (RadioButtonView) findViewById(R.id.settlementType2);
		settlementType2.init("元/天", "元/小时");

		txtStartDate = (TextView) findViewById(R.id.txtStartDate);
		txtEndDate = (TextView) findViewById(R.id.txtEndDate);
		// The start picker opens on the first day of the current month, while the end picker opens
		// on today.
		startDate.set(Calendar.DATE, 1);
		ckHuiyuan = (CheckBox) findViewById(R.id.ckHuiyuan);
		ckHuiyuan
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Re-reads the user on every change so that a VIP upgrade done in
						// UserToVipActivity is seen when the box is ticked again.
						user=getCurrentUser();
						// Only an explicit "0" blocks the box; a null VIP flag lets it stay
						// checked.
						if (isChecked
								&& user.getIsVip() != null
								&& user.getIsVip().equals("0")) {
							showDialogForClick("提示", "您必须先成为会员",
									new onDialogClick() {

										@Override
										public void onClick() {
											Intent intent = new Intent(
													TaskRelease2Activity.this,
													UserToVipActivity.class);
											startActivity(intent);
										}
									});
							// Unchecking fires this listener again with isChecked false, which
							// then falls through and does nothing.
							ckHuiyuan.setChecked(false);
						}						
					}
				});
	}

	public void selectStartDate(View view) {
		showDatePickerDialog(startDate.get(Calendar.YEAR),
				startDate.get(Calendar.MONTH),
				startDate.get(Calendar.DAY_OF_MONTH), new OnDateSelected() {

					@Override
					public void onSelect(int year, int month, int day,
							String result) {
						startDate.set(Calendar.YEAR, year);
						// Calendar months start at zero, so a callback month of 3 is stored as
						// index 2; the label and params use the callback's result string instead.
						startDate.set(Calendar.MONTH, month - 1);
						startDate.set(Calendar.DATE, day);
						txtStartDate.setText(result);
						params.put("fmStartDate", result);

					}
				});
	}

	public void selectEndDate(View view) {
		showDatePickerDialog(endDate.get(Calendar.YEAR),
				endDate.get(Calendar.MONTH),
				endDate.get(Calendar.DAY_OF_MONTH), new OnDateSelected() {

					@Override
					public void onSelect(int year, int month, int day,
							String result) {
						endDate.set(Calendar.YEAR, year);
						endDate.set(Calendar.MONTH, month - 1);
						endDate.set(Calendar.DATE, day);
						txtEndDate.setText(result);
						params.put("fmEndDate", result);
					}
				});
	}

	public void selectStartWorkTime(View view) {
		List<Map<String, String>> list = ToolUtil.getWorkTimeList();
		// The choice is written to params at once; submit only checks that both start and end
		// times exist.
		showSelectDialog("选择工作开始时间", "name", list, null, true,
				new OnSelectListener() {
					@Override
					public void itemClick(int index, String value) {
						setTextView(R.id.txtStartWorkTime, value);
						params.put("fmStartTime", value);
					}
				});
	}

	public void selectEndWorkTime(View view) {
		List<Map<String, String>> list = ToolUtil.getWorkTimeList();
		showSelectDialog("选择工作结束时间", "name", list, null, true,
				new OnSelectListener() {

					@Override
					public void itemClick(int index, String value) {
						setTextView(R.id.txtEndWorkTime, value);
						params.put("fmEndTime", value);
					}
				});
	}

	public void selectWorkAddr(View view) {
		Intent intent = new Intent(TaskRelease2Activity.this,
				SetLocationActivity.class);
		// Both location pickers share one request code, so onActivityResult handles their results
		// the same way.
		startActivityForResult(intent, REQUEST_SET_LOCATION);
	}

	public void selectWorkAddrForText(View view){ 
		Intent intent = new Intent(TaskRelease2Activity.this,
				SelectAddressActivity.class);
		 
		startActivityForResult(intent, REQUEST_SET_LOCATION);
	}
	/**
	 * 提交内容
	 * 
	 * @param view
	 */
	public void submit(View view) {
		String content = getTextView(R.id.txtContent).getText().toString();
		String name = getTextView(R.id.txtName).getText().toString();
		String payForMoney = getTextView(R.id.txtPayForMoney).getText()
				.toString();
		String payForDesc = "元/天";
		// Any index other than 0 maps to per hour; the default set above is overwritten on both
		// paths.
		if (settlementType2.getCheckIndex() == 0)
			payForDesc = "元/天";
		else
			payForDesc = "元/小时";

		String zhaopinCount = getTextView(R.id.txtZhaopinCount).getText()
				.toString();
		String phone = getTextView(R.id.txtPhone).getText().toString();
		String qq = getTextView(R.id.txtQQ).getText().toString();

		// Checks run in a fixed order and only the first failing field is reported; QQ and
		// location are never checked here, so they may be sent empty or absent.
		if (!StringUtil.stringNotNull(content)) {
			showTip("工作内容不能为空！");
		} else if (!StringUtil.stringNotNull(name)) {
			showTip("任务名称不能为空！");
		} else if (!StringUtil.stringNotNull(payForMoney)) {
			showTip("工资待遇不能为空！");
		} else if (!StringUtil.stringNotNull(zhaopinCount)) {
			showTip("招聘人数不能为空！");
		} else if (!StringUtil.stringNotNull(params.get("fmStartDate"))) {
			showTip("请选择有效开始时间");
		} else if (!StringUtil.stringNotNull(params.get("fmEndDate"))) {
			showTip("请选择有效结束时间");
		} else if (!StringUtil.stringNotNull(params.get("fmStartTime"))
				|| !StringUtil.stringNotNull(params.get("fmEndTime"))) {
			showTip("请选择工作时段");
		} else if (!StringUtil.stringNotNull(phone)) {
			showTip("联系电话不能为空");
		} else {
			params.put("fmPayForJie", settlementType.getCheckIndex() + "");
			params.put("fmName", name);
			params.put("fmContent", content);
			params.put("fmPayForMoney", payForMoney);
			params.put("fmPayForDesc", payForDesc);
			params.put("fmZhaopinCount", zhaopinCount);
			params.put("fmPhone", phone);
			params.put("fmQQ", qq);
			// Sent as "1" or "0" from the check box state at submit time.
			params.put("isVip", ckHuiyuan.isChecked()?"1":"0");

			Intent intent = new Intent(TaskRelease2Activity.this,
					TaskRelease3Activity.class);
			// Copies every entry as a string extra, including typeId and any location keys set by
			// onActivityResult.
			Iterator<String> keys = params.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();

				String value = params.get(key);
				intent.putExtra(key, value);
			}
			startActivity(intent);
			// Finishing takes this screen off the back stack, so Back from step three does not
			// return here.
			finish();
		}

	}

 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_SET_LOCATION) {

			// Result code 1000 from either picker reopens the map picker under the same request
			// code, so its result comes back through this method again.
			if (resultCode == 1000) {

				Intent intent = new Intent(TaskRelease2Activity.this,
						SetLocationActivity.class);
				startActivityForResult(intent, REQUEST_SET_LOCATION);
			} else if (data != null) {

				// Any other result that carries data overwrites the stored location; an extra that
				// is missing is stored as null.
				String lat = data.getStringExtra("lat");
				String lng = data.getStringExtra("lng");
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("province", data.getStringExtra("province"));
				params.put("city", data.getStringExtra("city"));
				params.put("dis", data.getStringExtra("dis"));
				params.put("street", data.getStringExtra("street"));
				setTextView(R.id.txtWorkAddress, data.getStringExtra("desc"));
			}
		}
	}

}
