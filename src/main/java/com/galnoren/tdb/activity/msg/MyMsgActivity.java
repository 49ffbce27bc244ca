/*
 * Shows the current user's own published posts in a list that loads once when the screen opens.
 * onCreate builds a SimpleAdapter over dataList and then starts DataTask1. The adapter's getView
 * adds the author's avatar, a strip of thumbnail images and a click that opens MsgInfoActivity.
 * DataTask1 posts to findMyRelease and adds display strings to each row; onPostExecute swaps the
 * rows into dataList and picks the empty, failure or tip message. The adapter and the task share
 * dataList, so new rows only show after notifyDataSetChanged.
 */
package com.galnoren.tdb.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMsgActivity extends BaseActivity {
    ListView listView;
    /**
     * Backing list shared with the adapter; it is filled in place, never replaced, so the adapter
     * keeps reading the same object.
     */
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    LoadAndResultView loadAndResultView = null;
    private AsyncLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_my_list);

        listView = (ListView) this.findViewById(R.id.listView);
        loader=new AsyncLoader(this,R.drawable.default_image);
        // Keys and view ids pair up by position: msg goes to txtContent, createUserName to
        // txtNickName, and so on through pingCountStr to txtPingCount; the last three keys are
        // built in DataTask1.
        adapter = new SimpleAdapter(this, dataList, R.layout.msg_my_list_render,
                new String[]{"msg","createUserName","createUserLevel","createDateStr","zanCountStr","pingCountStr"},
                new int[]{R.id.txtContent, R.id.txtNickName,R.id.txtLevel,R.id.txtCreateDateStr,R.id.txtZanCount,R.id.txtPingCount}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final Map<String, String> map = dataList.get(position);
                ImageView imageView=(ImageView)view.findViewById(R.id.imgHead);
                loader.displayImage(map.get("createUserHead"),imageView);

                LinearLayout contentImage=(LinearLayout) view.findViewById(R.id.contentImage);
                // images holds a comma-separated list of ids; a row with "a,b" gets two
                // thumbnails, each 60dp square with a 10dp right margin, loaded from the server's
                // showImage URL.
                if(StringUtil.stringNotNull(map.get("images"))){
                    contentImage.setVisibility(View.VISIBLE);
                    // The ListView recycles rows, so thumbnails left from an earlier row are
                    // removed before new ones are added; without this a reused row would pile up
                    // images.
                    contentImage.removeAllViews();
                    int imgPadding=ToolUtil.dip2px(MyMsgActivity.this, 10f);
                    int imgSize=ToolUtil.dip2px(MyMsgActivity.this, 60f);
                    String[] items=map.get("images").split(",");
                    for(int i=0;i<items.length;i++){
                        ImageView img=new ImageView(MyMsgActivity.this);
                        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(imgSize,imgSize);
                        params.rightMargin=imgPadding;
                        img.setLayoutParams(params);
                        loader.displayImage(SysConstant.SERVER_URL + "file.do?method=showImage&id=" + items[i], img);
                        contentImage.addView(img);
                    }
                }else{
                    // The strip is emptied and hidden so that a recycled row that once had images
                    // now shows none.
                    contentImage.removeAllViews();
                    contentImage.setVisibility(View.GONE);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(MyMsgActivity.this,MsgInfoActivity.class);
                        // The id is read from dataList at click time, for the position captured by
                        // this getView call.
                        intent.putExtra("msgId",dataList.get(position).get("id"));
                        startActivity(intent);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);

        //加载界面
        loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
        loadAndResultView.init(this, "正在加载动态信息...", listView);
        DataTask1 dataTask = new DataTask1();
        // The loading state is shown before the task starts, and onPostExecute hides it again.
        loadAndResultView.showAndStart();
        dataTask.execute();
    }

    class DataTask1 extends AsyncTask {
        // The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

        @Override
        public String doInBackground(String[] strs) {
            // Returns "success", the server's failure message, or "error" when any exception is
            // thrown; onPostExecute compares against these strings.
            try {
                Map<String, String> param = new HashMap<String, String>();
                String url = "msgInfo.do?method=findMyRelease";
                String responseStr = HttpUtil.doPost(MyMsgActivity.this, url, param);
                ActionResult actionResult = ToolUtil.parseResult(responseStr);
                if (actionResult.isSuccess()) {
                    // Adds display strings to each row: createDate is formatted with the pattern,
                    // and counts are wrapped in labels, so pingCount 3 becomes 评论(3) and zanCount
                    // 5 becomes 赞(5); a missing count gives the text null.
                    for (Map<String, String> map : actionResult.getResultList()){
                        String createDateStr= ToolUtil.timeToStr(map.get("createDate"),"yyyy-MM-dd HH:mm:ss");
                        map.put("createDateStr",createDateStr);

                        map.put("pingCountStr","评论("+map.get("pingCount")+")");
                        map.put("zanCountStr","赞("+map.get("zanCount")+")");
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
            // The list is emptied when each load returns so that a repeated run does not append
            // duplicate rows.
            dataList.clear();
            // On failure resultList is still empty, so the list is emptied of rows before the
            // message appears.
            dataList.addAll(resultList);
            adapter.notifyDataSetChanged();
            // Success with no rows shows the empty hint, "error" shows the load-failure hint, and
            // any other string is the server's message shown as a tip.
            if (result.equals("success")) {
                if (dataList.size() == 0)
                    loadAndResultView.showNoneResult("您还没有动态信息哦~");
            }else if(result.equals("error")) {
                loadAndResultView.showNoneResult("加载已发布动态信息失败！");
            } else
                showTip(result);
        }
    }
}
