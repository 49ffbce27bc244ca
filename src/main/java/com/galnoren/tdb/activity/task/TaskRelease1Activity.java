/*
 * Runs the first of four task-publishing steps: choosing a category. The status bar marks only
 * step one as active, and picking a type opens TaskRelease2Activity with typeId and typeName, then
 * finishes this screen so Back does not return to it.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.view.StatusBarView;
import com.galnoren.tdb.view.TaskTypeListView;
import com.nortavo.tdb.app.R;

import java.util.Map;

/**
 * 发布工作任务：选择分类
 *
 */
public class TaskRelease1Activity extends BaseActivity {
	StatusBarView statusBar;
	TaskTypeListView taskTypeList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_release1);
		
		statusBar = (StatusBarView)findViewById(R.id.statusBar);
		// Labels and flags are parallel arrays of four, with only the first step flagged.
		statusBar.init(this, new String[]{"选择分类","岗位信息","任务地点","发布成功"}, new boolean[]{true,false,false,false});
		
		taskTypeList = (TaskTypeListView)findViewById(R.id.taskTypeList);
		taskTypeList.init(this, new TaskTypeListView.OnSelectListener(){
			@Override
			public void select(Map<String,String> selectVal){
				
				Intent intent = new Intent(TaskRelease1Activity.this,TaskRelease2Activity.class);
				intent.putExtra("typeId", selectVal.get("typeId"));
				// The list's "text" entry is passed on as typeName.
				intent.putExtra("typeName", selectVal.get("text"));
				startActivity(intent);
				
				// Finishing here removes the category screen from the back stack once the next
				// step has started.
				TaskRelease1Activity.this.finish();
			}
		});
	}
	
	
}
