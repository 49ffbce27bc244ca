/*
 * Shows system notices in a list that loads once when the screen opens. onCreate binds title,
 * content and createDateStr to the row layout, starts the loading state and runs DataTask.
 * DataTask posts to findNotice and formats each row's createDate. onPostExecute adds the rows to
 * dataList and then does one of three things: shows the empty hint, refreshes the adapter, or
 * shows a tip on failure.
 */
package com.galnoren.tdb.activity.msg;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserNoticeListActivity extends BaseActivity {
    ListView listView;
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    LoadAndResultView loadAndResultView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_notice_list);

        listView = (ListView) this.findViewById(R.id.listView);
        // Keys pair with the view ids in the same position: title to txtTitle, content to
        // txtContent and createDateStr to txtCreateDateStr.
        adapter = new SimpleAdapter(this, dataList, R.layout.msg_notice_list_render,
                new String[]{"title","content","createDateStr"},
                new int[]{R.id.txtTitle, R.id.txtContent,R.id.txtCreateDateStr}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);

        //加载界面
        loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
        // The loading text and the list are given to init before showAndStart puts up the loading
        // state.
        loadAndResultView.init(this, "正在加载公告信息...", listView);
        DataTask dataTask = new DataTask();
        loadAndResultView.showAndStart();
        dataTask.execute();
    }

    class DataTask extends AsyncTask {
        // The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

        @Override
        public String doInBackground(String[] strs) {
            try {
                Map<String, String> param = new HashMap<String, String>();
                String url = "message.do?method=findNotice";
                String responseStr = HttpUtil.doPost(UserNoticeListActivity.this, url, param);
                ActionResult actionResult = ToolUtil.parseResult(responseStr);
                if (actionResult.isSuccess()) {
                    for (Map<String, String> map : actionResult.getResultList()){
                        // Each row gets createDateStr, made from createDate with the pattern
                        // below.
                        String createDateStr= ToolUtil.timeToStr(map.get("createDate"),"yyyy-MM-dd HH:mm:ss");
                        map.put("createDateStr",createDateStr);
                    }
                    resultList.addAll(actionResult.getResultList());
                    return "success";
                }else {
                    return actionResult.getMessage();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            loadAndResultView.hideAndStop();
            // The list is not cleared, so each run appends to what dataList already holds.
            dataList.addAll(resultList);
            // The adapter is refreshed only when there are rows; with none, the empty hint shows
            // instead. "error" gives a fixed load-failure tip, and any other string is the
            // server's message.
            if (result.equals("success")) {
                if (dataList.size() == 0)
                    loadAndResultView.showNoneResult("没有找到公告信息~");
                else
                    adapter.notifyDataSetChanged();
            }else if(result.equals("error")) {
                showTip("加载系统公告失败");
            } else
                showTip(result);
        }
    }
}
