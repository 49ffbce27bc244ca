/*
 * Shows the comments on one task, fetched from the server by the task id passed in the intent, and
 * lets the user post a new comment. onCreate builds a list adapter over the shared dataList and
 * starts a DataTask. doComment starts a CommentTask, which on success clears the input and starts
 * another DataTask so the list reloads. Both tasks do their network call in doInBackground and
 * return a status string ("success", "error", or the server's message), which onPostExecute turns
 * into UI updates. Rows open the commenter's user page.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskCommentActivity extends BaseActivity{
    /**
     * Backing list of the adapter; rows are swapped in only by DataTask.onPostExecute, so the
     * adapter sees changes on the UI thread together with notifyDataSetChanged.
     */
    List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
    SimpleAdapter adapter = null;
    ListView listView;
    LoadAndResultView loadAndResultView = null;
    AsyncLoader loader ;
    /**
     * Read from the intent in onCreate before any task starts; both the query and the save
     * requests send it as "taskId".
     */
    String taskId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new AsyncLoader(this, R.drawable.user_head_normal);
        setContentView(R.layout.task_comment_list);
        setTextView(R.id.txtName, getIntent().getStringExtra("name"));
        taskId = getIntent().getStringExtra("taskId");
        listView = (ListView) findViewById(R.id.listView);
        // The from/to arrays are empty, so super.getView binds no data; every field of the row is
        // filled by hand below.
        adapter = new SimpleAdapter(this, dataList, R.layout.user_comment_list_render, new String[] {}, new int[] {}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                view.findViewById(R.id.contentTask).setVisibility(View.GONE);
                Map<String,String> map = dataList.get(position);
                // Each row holds the user and task as JSON strings, turned into maps each time the
                // row is drawn; they are final so the click listeners below can capture them.
                final Map<String,String> user = ToolUtil.jsonToMap(map.get("user"));
                final Map<String,String> task = ToolUtil.jsonToMap(map.get("task"));
                ImageView imageView=(ImageView) view.findViewById(R.id.imgHead);
                loader.displayImage(user.get("headFilePath"), imageView);
                setTextView(view,R.id.txtNickName, user.get("nickName"));
                setTextView(view,R.id.txtCompanyName, user.get("companyName"));   
                String formateDate = "yyyy-MM-dd HH:mm:ss";
                // createDate is formatted with the pattern above before it is shown.
                String timeStr = ToolUtil.timeToStr(map.get("createDate"), formateDate);
                setTextView(view,R.id.txtCreateDateStr, timeStr);
                setTextView(view,R.id.txtContent, map.get("content"));
                setTextView(view,R.id.txtName, task.get("name"));
                // The name area and the avatar both open the same user page with the row's user
                // id.
                view.findViewById(R.id.contentUser).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s = user.get("id");
                        toUserActivity(s);
                    }
                });

                imageView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        String s = user.get("id") ;
                        toUserActivity(s);
                    }
                    
                });
                view.findViewById(R.id.contentTask).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TaskCommentActivity.this,TaskInfoActivity.class);
                        intent.putExtra("asyId", task.get("id"));
                        startActivity(intent);
                    }
                });
                return view;
            }
            // Passes the id under the "userId" extra to UserInfoActivity.
            private void toUserActivity(String s) {
                Intent intent = new Intent(TaskCommentActivity.this,UserInfoActivity.class);
                intent.putExtra("userId", s);
                startActivity(intent);
            }
          };
        listView.setAdapter(adapter);
        loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
        // Binds the loading view to the list with the text shown while comments load.
        loadAndResultView.init(this, "正在加载任务评论...", listView);

        DataTask task = new DataTask();
        // showAndStart runs before execute so the loading state stays up until
        // DataTask.onPostExecute calls hideAndStop.
        loadAndResultView.showAndStart();
        task.execute();
    }
    
    /**
     * Empty input only shows a tip and sends nothing; otherwise the text is handed to a new
     * CommentTask as params[0].
     */
    public void doComment(View view){
        TextView txt = (TextView) findViewById(R.id.txtMsg);
        if (!StringUtil.stringNotNull(txt.getText().toString())) {
            showTip("评论内容不能为空");
        }else{
            CommentTask commentTask = new CommentTask();
            // The wait dialog is tied to the task and closed by hideWait at the start of
            // onPostExecute.
            showWaitTranslate("评论中，请稍后...", commentTask);
            commentTask.execute(txt.getText().toString());
        }
        
    }
    /**
     * Posts the text in params[0] together with taskId to the save-comment action.
     */
    class CommentTask extends com.galnoren.tdb.task.AsyncTask{
        @Override
        public String doInBackground(String[] params) {
            String status;
            try {
                Map<String,String> postMap = new HashMap<String,String>();
                postMap.put("content",params[0]);
                postMap.put("taskId", taskId);
                String result = HttpUtil.doPost(TaskCommentActivity.this,"task.do?method=saveComment", postMap);
                // A reply that parses but reports failure returns its message, while any exception
                // becomes "error", giving onPostExecute three outcomes.
                ActionResult resultObj = ToolUtil.parseResult(result);
                if (resultObj.isSuccess()) {
                    status = "success";
                }else{
                    status = resultObj.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = "error";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            hideWait();
            // For example, a failed save whose message is "X" lands in the last branch and shows
            // the tip "X".
            if (result.equals("success")) {
                setTextView(R.id.txtMsg, "");
                // A fresh DataTask reloads the whole list so the new comment appears.
                DataTask task = new DataTask();
                loadAndResultView.showAndStart();
                task.execute();
                showTip("评论成功");
            }else if(result.equals("error")){
                showTip("评论失败！");
            }else{
                showTip(result);
            }
        }
    }
class DataTask extends com.galnoren.tdb.task.AsyncTask{
        // The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
        List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
        
        @Override
        public String doInBackground(String[] params) {
            String status;
            try {
                Map<String,String> postMap = new HashMap<String,String>();
                postMap.put("taskId",taskId);
                String result = HttpUtil.doPost(TaskCommentActivity.this,"task.do?method=queryComment", postMap);
                ActionResult resultObj = ToolUtil.parseResult(result);
                if (resultObj.isSuccess()) {
                    // Rows go into this task's own list on the background thread, not into
                    // dataList, so the adapter's data is not touched off the UI thread.
                    resultList.addAll(resultObj.getResultList());
                    status = "success";
                }else{
                    status = resultObj.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = "error";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            loadAndResultView.hideAndStop();
            // The list is replaced even on failure; then resultList is still empty, so an error
            // clears the rows on screen and only the tip is shown.
            dataList.clear();
            dataList.addAll(resultList);
            adapter.notifyDataSetChanged();
            if (result.equals("success")) {
                // With zero rows the empty-state message appears and txtCount keeps its earlier
                // text; with, say, 3 rows it reads "共3条".
                if(dataList.size() == 0){
                    loadAndResultView.showNoneResult("没有评论信息~");
                }else{
                    setTextView(R.id.txtCount,"共" + dataList.size() +"条");
                }
                
            }else if(result.equals("error")){
                showTip("加载任务评论失败！");
            }else{
                showTip(result);
            }
        }
    }
}
