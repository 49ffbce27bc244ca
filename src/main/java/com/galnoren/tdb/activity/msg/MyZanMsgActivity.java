/*
 * Lists the posts the current user has liked, reusing the comment list's layouts. onCreate builds
 * a SimpleAdapter over dataList and then runs DataTask1. The adapter's getView hides the content
 * text, shows a tip view in its place, loads the avatar and makes contentBar open MsgInfoActivity.
 * DataTask1 posts to findMyZan and formats each row's date. onPostExecute swaps the rows in and
 * shows the empty, failure or tip message.
 */
package com.galnoren.tdb.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyZanMsgActivity extends BaseActivity {
    ListView listView;
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    LoadAndResultView loadAndResultView = null;
    private AsyncLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layouts as the comment list; getView toggles txtContent and txtTip to turn
        // the row into a like entry.
        setContentView(R.layout.msg_my_ping_list);

        listView = (ListView) this.findViewById(R.id.listView);
        loader=new AsyncLoader(this,R.drawable.default_image);
        adapter = new SimpleAdapter(this, dataList, R.layout.msg_my_ping_list_render,
                new String[]{"msg","comment","createUserName","createDateStr","zanCountStr","pingCountStr"},
                new int[]{R.id.txtName, R.id.txtContent, R.id.txtNickName,R.id.txtCreateDateStr}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // These are set on every call, not once, because recycled rows come back through
                // here and must keep this state.
                view.findViewById(R.id.txtContent).setVisibility(View.GONE);
                view.findViewById(R.id.txtTip).setVisibility(View.VISIBLE);
                final Map<String, String> map = dataList.get(position);
                ImageView imageView=(ImageView)view.findViewById(R.id.imgHead);
                loader.displayImage(map.get("createUserHead"),imageView);

                view.findViewById(R.id.contentBar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(MyZanMsgActivity.this, MsgInfoActivity.class);
                        // msgId is read from dataList when clicked, for the position captured in
                        // this call.
                        intent.putExtra("msgId",dataList.get(position).get("msgId"));
                        startActivity(intent);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);

        //加载界面
        loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
        loadAndResultView.init(this, "正在加载赞过的信息...", listView);
        DataTask1 dataTask = new DataTask1();
        loadAndResultView.showAndStart();
        dataTask.execute();
    }

    class DataTask1 extends AsyncTask {
        // The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

        @Override
        public String doInBackground(String[] strs) {
            try {
                Map<String, String> param = new HashMap<String, String>();
                String url = "msgInfo.do?method=findMyZan";
                String responseStr = HttpUtil.doPost(MyZanMsgActivity.this, url, param);
                ActionResult actionResult = ToolUtil.parseResult(responseStr);
                if (actionResult.isSuccess()) {
                    // Only the date is prepared for display here: createDateStr is made from
                    // createDate with the pattern below.
                    for (Map<String, String> map : actionResult.getResultList()){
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
            // The list is emptied when each load returns so a repeated run does not duplicate rows.
            dataList.clear();
            // On failure resultList is still empty, so any earlier rows are removed before the
            // message shows.
            dataList.addAll(resultList);
            adapter.notifyDataSetChanged();
            // Success with no rows shows the empty hint, "error" shows the failure hint, and any
            // other string is shown as a tip.
            if (result.equals("success")) {
                if (dataList.size() == 0)
                    loadAndResultView.showNoneResult("您还没有赞过的信息哦~");
            }else if(result.equals("error")) {
                loadAndResultView.showNoneResult("加载赞过的信息失败！");
            } else
                showTip(result);
        }
    }
}
