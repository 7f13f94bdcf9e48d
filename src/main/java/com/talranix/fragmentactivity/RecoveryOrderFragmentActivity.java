/*
 * Shows the signed-in user's recycling orders in a paged pull-to-refresh list, and lets the user
 * cancel or delete an order from a yes/no dialog. Page requests and order commands run as
 * background runnables whose results come back as message codes to handlerMessage, which updates
 * the shared dataAll list and the adapter. The fields pos, isRefresh and isLoadMore carry paging
 * state between the request and its reply. position records which row a cancel applies to. The
 * progress dialog is made non-cancelable while a command is sent and is made cancelable again once
 * any reply is handled.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.talranix.adapter.RecoveryOrderAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回收订单
 */
public class RecoveryOrderFragmentActivity extends MyBaseFragmentActivity implements PullToRefreshLayout.OnRefreshListener, OnItemClickListener {

    private View view_status_bar, view_navigation_bar;
    private MyTitleBar mtb_title;
    private PullToRefreshLayout refresh_view;
    private PullableListView content_view;
    private ProgressDialog pd;

    /**
     * Holds every row loaded so far across pages; it is the same list object that is passed to the
     * adapter on every update.
     */
    private ArrayList<Map<String, Object>> dataAll = new ArrayList<>();
    private RecoveryOrderAdapter mAdapter;
    /**
     * Flags for which gesture started the pending request; each is cleared in handlerMessage so
     * the matching refresh-layout finish call happens once.
     */
    private boolean isRefresh = false, isLoadMore;
    /**
     * pos is the last page number requested and is pre-incremented per request; position is the
     * row index of the order being cancelled, stored before the cancel request is sent.
     */
    private int pos = 0, position;
    private DisplayImageOptions mOptions;

    @Override
    protected boolean isUserMapNull() {
        return true;
    }

    @Override
    protected boolean isToken() {
        return true;
    }

    /**
     * Every branch ends by hiding the progress dialog and restoring cancelability, whichever
     * request produced the message.
     */
    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case 32768:
                Map<String, Map<String, Object>> response = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(response, "item");

                // A refresh replaces the list, so old rows are dropped only once the new page has
                // arrived.
                if (isRefresh) {
                    dataAll.clear();
                }

                if (itemList.size() > 0) {
                    dataAll.addAll(itemList);
                } else {
                    // An empty page undoes the pre-increment so the next load-more asks for the
                    // same page again, e.g. pos goes from 2 to 3 for the request and back to 2
                    // here.
                    pos--;
                    utils.showToast(getApplicationContext(), getString(R.string.no_more_data));
                }

                setAdapter(dataAll);

                // refreshFinish and loadmoreFinish get 0 on this success path and 1 on the failure
                // paths below.
                if (isRefresh) {
                    isRefresh = false;
                    refresh_view.refreshFinish(0);
                }
                if (isLoadMore) {
                    isLoadMore = false;
                    refresh_view.loadmoreFinish(0);
                }

                break;
            case 39321:
                utils.showToast(getApplicationContext(), getString(R.string.network_exception));
                // The failed page is not counted, so a retry requests the same page number.
                pos--;
                // A failed refresh empties the list, while a failed load-more keeps the rows
                // already shown.
                if (isRefresh) {
                    isRefresh = false;
                    dataAll.clear();
                    setAdapter(dataAll);
                    refresh_view.refreshFinish(1);
                }

                if (isLoadMore) {
                    isLoadMore = false;
                    refresh_view.loadmoreFinish(1);
                }
                break;
            case 39320:
                utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
                pos--;
                if (isRefresh) {
                    isRefresh = false;
                    dataAll.clear();
                    setAdapter(dataAll);
                    refresh_view.refreshFinish(1);
                }

                if (isLoadMore) {
                    isLoadMore = false;
                    refresh_view.loadmoreFinish(1);
                }
                break;
            case 32770:
                response = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(response, "result");

                if (resultList.size() > 0) {
                    // The server reply counts as success only when its first result has code
                    // "200"; otherwise its msg text is shown.
                    if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
                        utils.showToast(getApplicationContext(), "订单取消成功");
                        // Marks the cancelled row locally with status 3, which itemClick treats as
                        // deletable, instead of reloading the page.
                        dataAll.get(position).put("status", 3);
                        setAdapter(dataAll);
                    } else {
                        utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
                    }
                    break;
                }
                // an empty result is reported as a failed cancel
            case 39319:
                utils.showToast(getApplicationContext(), "订单取消失败");
                break;
            case 16384:
                response = (Map<String, Map<String, Object>>) msg.obj;
                resultList = Resolve.getInstance().getList(response, "result");

                if (resultList.size() > 0) {
                    if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
                        utils.showToast(getApplicationContext(), "订单删除成功");
                        // A successful delete triggers the refresh layout's auto refresh rather
                        // than removing the row from dataAll.
                        refresh_view.autoRefresh();
                    } else {
                        utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
                    }
                    break;
                }
                // an empty result is reported as a failed delete
            case 16385:
                utils.showToast(getApplicationContext(), "订单删除失败");
                break;
        }

        if (pd.isShowing()) {
            pd.dismiss();
        }

        // Undoes the setCancelable(false) from DialogOnClickListener so later loading dialogs can
        // be dismissed by the user.
        pd.setCancelable(true);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.fragmentactivity_recovery_order);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));

        // Image options shared by the adapter: the default user image is used while loading, for
        // empty URIs and on failure, with memory and disk caching.
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_default_img)
                .showImageForEmptyUri(R.drawable.user_default_img)
                .showImageOnFail(R.drawable.user_default_img)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    protected void initView() {
        view_status_bar = findViewById(R.id.view_status_bar);
        view_navigation_bar = findViewById(R.id.view_navigation_bar);
        mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
        refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        content_view = (PullableListView) findViewById(R.id.content_view);
    }

    @Override
    protected View getStatusBarView() {
        return view_status_bar;
    }

    @Override
    protected View getBottomView() {
        return view_navigation_bar;
    }

    @Override
    protected void setViewData() {
        mtb_title.setText("回收订单");
        mtb_title.setBackgroundColor(Color.WHITE);
        mtb_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_color));
        mtb_title.setLeftImage(R.drawable.bt_back2);
    }

    @Override
    protected void initEvent() {
        refresh_view.setOnRefreshListener(this);
        mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void getData() {
        // The progress dialog shown here is dismissed by handlerMessage when the first page reply
        // arrives.
        pd.show();
        getNetworkData();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);// 进场动画，出场动画
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        isRefresh = true;
        // Resets paging so getNetworkData's pre-increment requests page 1.
        pos = 0;
        getNetworkData();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        isLoadMore = true;
        getNetworkData();
    }

    /**
     * The cancel button's action depends on the row's status: 0 offers cancel, and 2 or 3 offer
     * delete; any other status does nothing.
     */
    @Override
    public void itemClick(View v, ArrayList<Map<String, Object>> list, int position) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                int state = getParse().parseInt(list.get(position).get("status"));
                switch (state) {
                    case 0:
                        showDialog("是否取消该订单？", list, position, state);
                        break;
                    case 2:
                    case 3:
                        showDialog("是否删除该订单？", list, position, state);
                        break;
                }
                break;
            case R.id.ll_phone_no:
                String tel = getParse().isNull(list.get(position).get("pstel"));

                // The phone number "不详" means unknown and is reported instead of being dialled.
                if ("不详".equals(tel)) {
                    utils.showToast(getApplicationContext(), "号码不详");
                    return;
                }

                startPhone(tel);
                break;
        }
    }

    private void getNetworkData() {
        // Requests page ++pos with 16 rows per page for the current user's sid; for example, after
        // a refresh the request carries pos=1.
        String url = String.format("AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=recharge_byOrderType2_byKHID%s",
                ++pos, getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
        startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 32768, 39321, 39320));
    }

    /**
     * The adapter is created once and registers this activity as its item listener; later calls
     * only pass the list again with setData.
     */
    private void setAdapter(ArrayList<Map<String, Object>> list) {
        if (content_view.getAdapter() == null) {
            if (mAdapter == null) {
                mAdapter = new RecoveryOrderAdapter(list, getApplicationContext(), imageLoader, mOptions);
                mAdapter.setOnItemClickListener(this);
            } else {
                mAdapter.setData(list);
            }

            content_view.setAdapter(mAdapter);
        } else {
            mAdapter.setData(list);
        }
    }

    private void showDialog(String title, ArrayList<Map<String, Object>> list, int position, int state) {
        View view = getLayoutInflater().inflate(R.layout.dialog, null);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title),
                tv_cancel = (TextView) view.findViewById(R.id.tv_cancel),
                tv_done = (TextView) view.findViewById(R.id.tv_done);

        tv_title.setText(title);
        tv_cancel.setText("否");
        tv_done.setText("是");

        // The dialog is shown before the listener is built because the listener needs the dialog
        // to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(RecoveryOrderFragmentActivity.this).setView(view).show();
        DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(dialog, list, position, state);
        tv_cancel.setOnClickListener(mDialogOnClickListener);
        tv_done.setOnClickListener(mDialogOnClickListener);
    }

    /**
     * Holds the row and status chosen in itemClick so the confirm button can build the matching
     * command.
     */
    class DialogOnClickListener implements View.OnClickListener {
        private DialogInterface dialog;
        private ArrayList<Map<String, Object>> list;
        private int position, state;

        public DialogOnClickListener(DialogInterface dialog, ArrayList<Map<String, Object>> list, int position, int state) {
            this.dialog = dialog;
            this.list = list;
            this.position = position;
            this.state = state;
        }

        @Override
        public void onClick(View v) {
            // Defaults to the cancel codes; they stay in place for any status other than 0, 2 or
            // 3.
            int ok = 32770, fail = 39319;

            switch (v.getId()) {
                case R.id.tv_done:
                    try {
                        Map<String, String> map = new HashMap<>();

                        // Status 0 sends a cancel command answered with 32770/39319, and statuses
                        // 2 and 3 send a delete command answered with 16384/16385.
                        switch (state) {
                            case 0:
                                map.put("cmd", "OrderService");//"取消订单"
                                ok = 32770;
                                fail = 39319;
                                pd.setMessage("订单取消中...");
                                break;
                            case 2:
                            case 3:
                                map.put("cmd", "DeleteOrder");//"删除订单"
                                ok = 16384;
                                fail = 16385;
                                pd.setMessage("订单删除中...");
                                break;
                            default:
                                break;
                        }

                        JSONObject jo = new JSONObject();
                        // The command body identifies the order by its sid and the acting user by
                        // the application's user sid.
                        jo.put("sid", getParse().isNull(list.get(position).get("sid")));
                        jo.put("usersid", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));

                        map.put("data", jo.toString());

                        pd.setCancelable(false);
                        pd.show();

                        // Saved on the activity so handlerMessage knows which row to mark after a
                        // successful cancel.
                        RecoveryOrderFragmentActivity.this.position = position;
                        startRunnable(new PostDataRunnable("AMAPI/SimplePlanCmd.aspx", map, handler, ok, fail));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON failure is reported through the same failure code the request
                        // would have used.
                        sendHandler(fail, null);
                    }
                    break;
            }

            // Both buttons close the dialog; only the confirm button sends a request.
            dialog.dismiss();
        }
    }
}
