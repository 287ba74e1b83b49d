/*
 * Shows the signed-in member's favourites in a pull-to-refresh list that is filled from the
 * myFavSearch.json endpoint 100 rows per page, newest first. Tapping a row opens a detail screen
 * chosen by the row's flags, and a confirmed long press posts to doFavUnFav.json to remove that
 * favourite. Each network callback packs its outcome into a Message and sends it to a Handler
 * built in the same method, and that Handler changes mList and refreshes the adapter. The adapter
 * and both Handlers share mList. favInfo holds the last touched row for deletion. onActivityResult
 * copies a changed price back into the matching rows.
 */
package com.evnerex.huichan.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evnerex.huichan.R;
import com.evnerex.huichan.adapter.MyFavInfoAdapter;
import com.evnerex.huichan.base.BaseActivity;
import com.evnerex.huichan.iosdialog.widget.AlertDialog;
import com.evnerex.huichan.listview.PullToRefreshListView;
import com.evnerex.huichan.model.Member;
import com.evnerex.huichan.model.MyFavInfo;
import com.evnerex.huichan.ui.home.ProductDetailsActivity;
import com.evnerex.huichan.ui.sell.GoodsDetailsActivity;
import com.evnerex.huichan.util.AsyncHttpUtil;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.MD5;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class TabMeFavActivity extends BaseActivity {

    @ViewInject(R.id.back)
    View back;
    @ViewInject(R.id.viewLft)
    View viewLft;
    @ViewInject(R.id.opt)
    View opt;
    @ViewInject(R.id.search_input)
    View search_input;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.bottom_view)
    View bottom_view;
    @ViewInject(R.id.listview)
    PullToRefreshListView mListView;

    /**
     * Built once in initAfterData around mList, so every change to mList must be followed by
     * notifyDataSetChanged on this adapter.
     */
    private MyFavInfoAdapter mAdapter;
    /**
     * Must be created in initBeforeData before initAfterData hands this same instance to the
     * adapter, because the Handlers change it in place rather than replacing it.
     */
    private ArrayList<MyFavInfo> mList;
    private int currIndex;
    /**
     * Row last clicked or long-pressed; deleteData copies it at call time so the removed row is
     * the one the user confirmed.
     */
    private MyFavInfo favInfo;

    private String data = "";

    @Override
    protected void setMainLayout() {
        // Reuses the address screen's layout; initBeforeData hides the header parts that this
        // screen does not use.
        setContentView(R.layout.activity_tab_me_address);
    }

    @Override
    protected void initBeforeData() {
        title.setText("我的收藏");
        mList = new ArrayList<MyFavInfo>();
        viewLft.setVisibility(View.VISIBLE);
        opt.setVisibility(View.GONE);
        search_input.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        bottom_view.setVisibility(View.GONE);
        mListView.setDividerHeight(1);
    }

    @Override
    protected void initEvents() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                if (mList.size() > 0) {
                    // List positions count header rows, so they are shifted into data indexes;
                    // with one header, position 3 becomes index 2.
                    int index = position;
                    int header = mListView.getHeaderViewsCount();
                    if (header > 0) {
                        index = position - header;
                    }
                    // Positions past the data, such as footer rows, are ignored.
                    if (index < mList.size()) {
                        currIndex = index;
                        favInfo = mAdapter.getItem(index);
                        Bundle b = new Bundle();
                        b.putString("id", favInfo.auctionId);
                        // The flags are checked in this order and the first one equal to "是"
                        // decides the target. Only auction items are started for a result, with
                        // request code 1, so a changed price can come back through
                        // onActivityResult. A row with no matching flag opens nothing.
                        if (favInfo.isAuction.equals("是")) {
                            startActivityFor(ProductDetailsActivity.class, b, 1);
                        } else if (favInfo.isCollection.equals("是")) {
                            startActivity(GoodsDetailsActivity.class, b);
                        } else if (favInfo.isShow.equals("是")) {
                            startActivity(GoodsDetailsActivity.class, b);
                        }
                    }
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView,
                                           View view, int position, long id) {
                if (mList.size() > 0) {
                    int index = position;
                    int header = mListView.getHeaderViewsCount();
                    if (header > 0) {
                        index = position - header;
                    }
                    // Uses the same header offset as the click handler before picking the row to
                    // delete.
                    currIndex = index;
                    favInfo = mAdapter.getItem(index);
                    new AlertDialog(TabMeFavActivity.this).builder()
                            .setTitle("提示").setMsg("确定删除？").setCancelable(false)
                            .setPositiveButton("删除", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends the row's auctionId as the item id and "0" as the
                                    // operation type.
                                    deleteData(favInfo.auctionId, "0");
                                }
                            }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the id and price returned by the detail screen. Every row with that auctionId
        // whose price differs takes the new price, and the adapter is only notified if at least
        // one row changed.
        String id = data.getExtras().getString("id");
        String price = data.getExtras().getString("price");
        Log.i("onActivityResult", price+" "+id);
        boolean isNotify = false;
        for (MyFavInfo info : mList) {
            if (id.equals(info.auctionId) && !price.equals(info.price)) {
                info.price = price;
                isNotify = true;
            }
        }
        if (isNotify) mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initAfterData() {
        data = getIntent().getStringExtra("data");
        if (mAdapter == null) {
            // The null check keeps one adapter across repeated calls instead of rebinding a new
            // one.
            mAdapter = new MyFavInfoAdapter(TabMeFavActivity.this, mList, R.layout.home_item_new_goods);
        }
        mListView.setAdapter(mAdapter);
        loadData(1, true);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(1, true);
            }

            @Override
            public void onLoadingMore() {
                int currCount = mList.size();
                // Works out the next page from how many rows are loaded, using integer division:
                // 200 rows gives 200/100 + 1 = 3, and 250 rows also gives 3.
                final int pageIndex = (currCount / 100) + 1;
                Log.i("pageIndex", "pageIndex = " + pageIndex);
                loadData(pageIndex, false);
            }
        });
    }

    @Override
    public void back(View view) {
        finish();
    }

    /**
     * Page 1 with isRefresh true replaces the list, and later pages with isRefresh false append to
     * it; 100 here must match the rows parameter and the page size used in onLoadingMore.
     */
    private void loadData(final int pageIndex, final boolean isRefresh) {
        // A Handler created here is bound to the calling thread's looper, so handleMessage runs on
        // the UI thread even though the HTTP callbacks fill the message.
        final Handler handler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {

                    ArrayList<MyFavInfo> list = (ArrayList<MyFavInfo>) msg.obj;
                    // Clearing before appending makes a refresh replace page 1 rather than
                    // duplicate it.
                    if (isRefresh) {
                        mList.clear();
                        mListView.onRefreshComplete(new Date().toLocaleString());
                    }
                    for (MyFavInfo info : list) {
                        mList.add(info);
                    }
                    mAdapter.notifyDataSetChanged();
                    // A full page of exactly 100 ends with onLoadingMoreComplete(false), and any
                    // shorter page, including an empty one, ends with true.
                    if (list.size() > 0) {
                        mListView.onLoadingMoreComplete(true);
                    }
                    if (list.size() < 100) {
                        mListView.onLoadingMoreComplete(true);
                    } else if (list.size() == 100) {
                        mListView.onLoadingMoreComplete(false);
                    }
                } else {
                    // Any failure (what -1) stops both the refresh and the load-more indicators
                    // and shows an error toast; the list keeps its current rows.
                    mAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete(new Date().toLocaleString());
                    mListView.onLoadingMoreComplete(false);
                    showShortToast("加载错误");
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        //封装请求参数
        String url = getResources().getString(R.string.app_url) + "myFavSearch.json";
        // The member comes from the stored "object.dat" object; its userid is both the query
        // parameter and part of the ApiKey hash.
        Member member = (Member) Common.getObject("object.dat", mContext);
        String userid = member.getUserid();
        reqParams.put("Param1", userid);
        // The ApiKey is the MD5 of a fixed prefix followed by the userid, built from the same
        // userid value that is sent as Param1.
        reqParams.put("ApiKey", MD5.md5("API_KEY_SALT_PLACEHOLDER" + userid));
        reqParams.put("page", pageIndex);
        // Page size 100 matches the thresholds in the Handler and in onLoadingMore.
        reqParams.put("rows", 100);
        reqParams.put("sort", "createDate");
        reqParams.put("order", "desc");

        //发送请求
        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            // One Message per request, filled by whichever callback runs and sent once.
            Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                if (responseBody != null) {
                    try {
                        if (responseBody.length > 0) {
                            // Expects a JSON object with body.resultlist holding the rows; a
                            // missing key or bad JSON goes to the catch block and is reported as
                            // what -1.
                            JSONObject jsonObject = new JSONObject(new String(responseBody)).getJSONObject("body");
                            Gson gson = new Gson();
                            List<MyFavInfo> list = gson.fromJson(jsonObject.getJSONArray("resultlist").toString(), new TypeToken<List<MyFavInfo>>() {
                            }.getType());
                            msg.what = 1;
                            msg.obj = list;
                            handler.sendMessage(msg);
                        } else {
                            // An empty body is treated as a failure rather than as an empty page.
                            msg.what = -1;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = -1;
                        msg.obj = e.getMessage();
                        handler.sendMessage(msg);
                    }
                } else {
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Log.i("responseBody", statusCode + " " + throwable);
                msg.what = -1;
                msg.obj = throwable.getMessage();
                handler.sendMessage(msg);
            }
        });
    }

    private void deleteData(String pid, String opratetype) {
        // Captured now, because favInfo can be overwritten by another long press before the
        // response arrives.
        final MyFavInfo deleted = favInfo;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Removes that exact entry object from the shared list and then redraws.
                    mList.remove(deleted);
                    mAdapter.notifyDataSetChanged();
                } else if (msg.what == 2) {
                    showShortToast("取消失败");
                } else {
                    showShortToast("取消失败");
                }
            }
        };

        RequestParams reqParams = new RequestParams();
        String url = getResources().getString(R.string.app_url) + "doFavUnFav.json";
        Member member = (Member) Common.getObject("object.dat", mContext);
        String userid = member.getUserid();
        reqParams.put("Param1", pid);
        reqParams.put("Param2", userid);
        reqParams.put("Param3", opratetype);
        // The hash input joins the fixed prefix, pid, userid and opratetype in that order, so it
        // matches Param1 to Param3.
        reqParams.put("ApiKey", MD5.md5("API_KEY_SALT_PLACEHOLDER" + pid + userid + opratetype));

        AsyncHttpUtil.post(url, reqParams, new AsyncHttpResponseHandler() {
            Message msg = new Message();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("responseBody", responseBody != null ? new String(responseBody) : "null");
                try {
                    if (responseBody != null && responseBody.length > 0) {
                        // Success is decided by head.status: 0 maps to what 1 and any other value
                        // maps to what 2.
                        JSONObject jsonObject = new JSONObject(new String(responseBody)).getJSONObject("head");
                        int status = jsonObject.optInt("status");
                        if (status == 0) {
                            msg.what = 1;
                        } else {
                            msg.what = 2;
                        }
                        msg.obj = jsonObject.optInt("msg");
                        handler.sendMessage(msg);
                    } else {
                        msg.what = -1;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Log.i("responseBody", statusCode + " " + throwable);
                msg.what = -1;
                msg.obj = throwable.getMessage();
                handler.sendMessage(msg);
            }
        });
    }
}
