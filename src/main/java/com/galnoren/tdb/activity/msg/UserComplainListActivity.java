/*
 * Shows a paged list of complaints, each naming a user and a task. A row map carries user and task
 * as JSON strings. getView parses them to fill in the names, the avatar and three click targets:
 * the user block and the avatar open UserInfoActivity, and the task block opens TaskInfoActivity.
 * PullLoadMoreView gets the same listView, adapter and dataList. getData(page) fetches one page
 * from findComplainList and returns its rows, or null when the request fails.
 */
package com.galnoren.tdb.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserComplainListActivity extends BaseActivity {
    CustListView listView;
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    PullLoadMoreView loadMoreView = null;
    AsyncLoader loader=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_complain_list);
        // The fallback image is the plain user head, since the only picture in a row is the user's
        // avatar.
        loader=new AsyncLoader(this,R.drawable.user_head_normal);

        listView = (CustListView) this.findViewById(R.id.listView);
        // The adapter binds only content and createDateStr; the name fields come from the nested
        // JSON in getView.
        adapter = new SimpleAdapter(this, dataList, R.layout.user_complain_list_render,
                new String[]{"content","createDateStr"},
                new int[]{R.id.txtContent, R.id.txtCreateDateStr}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView imgHead=(ImageView)view.findViewById(R.id.imgHead);

                final Map<String, String> map=dataList.get(position);
                // user and task are parsed again on every call. Fresh listeners are set each time,
                // so a recycled row's clicks follow the maps of its current position.
                final Map<String, String> user=ToolUtil.jsonToMap(map.get("user"));
                final Map<String, String> task=ToolUtil.jsonToMap(map.get("task"));

                loader.displayImage(user.get("headFilePath"),imgHead);
                setTextView(view,R.id.txtNickName,user.get("nickName"));
                setTextView(view,R.id.txtCompanyName, user.get("companyName"));
                setTextView(view,R.id.txtName, task.get("name"));

                // The user block and the avatar lead to the same user page through toUserActivity.
                view.findViewById(R.id.contentUser).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userId=user.get("id");
                        toUserActivity(userId);
                    }
                });
                imgHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userId=user.get("id");
                        toUserActivity(userId);
                    }
                });
                view.findViewById(R.id.contentTask).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(UserComplainListActivity.this, TaskInfoActivity.class);
                        // The task id is sent under the extra key asyId.
                        intent.putExtra("asyId", task.get("id"));
                        startActivity(intent);
                    }
                });
                return view;
            }

            private void toUserActivity(String userId){
                Intent intent = new Intent(UserComplainListActivity.this, UserInfoActivity.class);
                intent.putExtra("userId",userId);
                startActivity(intent);
            }
        };
        // The view is handed the same dataList the adapter reads, so both work on one list; init
        // is called only after construction.
        loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
        loadMoreView.init();
    }

    /**
     * 返回实体列表
     */
    @Override
    public List<Map<String, String>> getData(int currentPage) {
        try {
            Map<String, String> param = new HashMap<String, String>();
            // page is the requested page number and rows the page size, both sent as strings.
            param.put("page", currentPage+"");
            param.put("rows", SysConstant.PAGE_SIZE + "");
            String url = "message.do?method=findComplainList";
            String responseStr = HttpUtil.doPost(UserComplainListActivity.this, url, param);

            ActionResult actionResult = ToolUtil.parseResultForPage(responseStr);
            if (actionResult.isSuccess()) {
                // The total is recorded only for the first page, so requests for later pages do
                // not overwrite it.
                if (currentPage == 1)
                    loadMoreView.setDataCount(actionResult.getTotal());

                for (Map<String, String> map : actionResult.getResultList()){
                    String createDateStr= ToolUtil.timeToStr(map.get("createDate"),"yyyy-MM-dd HH:mm:ss");
                    map.put("createDateStr",createDateStr);
                }

                // The rows are returned with createDateStr added to each map.
                return actionResult.getResultList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the result is not a success or an exception was thrown; the caller gets
        // null, not an empty list.
        return null;
    }
}
