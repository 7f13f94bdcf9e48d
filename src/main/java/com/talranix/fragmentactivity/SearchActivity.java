/*
 * Searches goods by keyword and lets the user add results to a shopping cart. search() URL-encodes
 * the keyword and resets paging, startSearch() requests 16-item pages through GetDataRunnable, and
 * handlerMessage appends or replaces rows and adjusts the page counter pos according to the
 * isRefresh and isLoadMore flags set by the pull-to-refresh callbacks. The cart lives in
 * shoppingCartMap, loaded from shoppingCartFile by GetShoppingCartRunnable and written back by
 * SaveShoppingCartRunnable. Login and logout broadcasts and the detail screen's result replace
 * both. Every handler message ends by closing the shared progress dialog.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.adapter.CommodityListAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableGridView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.shopping_runnable.GetShoppingCartRunnable;
import com.talranix.shopping_runnable.SaveShoppingCartRunnable;
import com.talranix.utils.Resolve;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends MyBaseFragmentActivity implements View.OnTouchListener, PullToRefreshLayout.OnRefreshListener, OnItemClickListener {

    private ProgressDialog pd;
    private LinearLayout ll_return;
    private LinearLayout ll_search;
    private EditText et_serch;

    private PullToRefreshLayout refresh_view;
    private PullableGridView content_view;

    private View view_status_bar;
    private View view_navigation_bar;

    private int width;
    private CommodityListAdapter mAdapter;
    protected ArrayList<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * Last page number requested; startSearch pre-increments it, so 0 means the next request asks
     * for page 1.
     */
    private int pos = 0;// 页数
    private String keyword;

    /**
     * Each flag is set by onRefresh or onLoadMore for one request and cleared in handlerMessage.
     * The flag picks refreshFinish or loadmoreFinish, and startSearch skips the progress dialog
     * while either is set.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;

    private Map<String, Map<String, Object>> goodsMap;// 商品map

    private DialogInterface dialog;
    private View layout;

    /**
     * Keyed by the item's sid as a string; each value is the item map with added num and timeStamp
     * entries.
     */
    private Map<String, Map<String, Object>> shoppingCartMap;// 购物车map
    private File shoppingCartFile;// 购物车文件

    /**
     * Keeps the cart in step with the session while this screen is open; it is registered in init
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("huanBaoJia.user.login.ok".equals(action)) {
                //登录
                if (isLogin()) {
                    //获取购物车
                    shoppingCartFile = utils.getCache(getApplicationContext(), "USER/user/userCart", String.format("userCart%s", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid"))), true);
                    // The cache file name is userCart followed by the user's sid. The dialog stays
                    // non-cancelable until the 16386 cart result turns cancelling back on.
                    pd.setCancelable(false);
                    pd.show();
                    startRunnable(new GetShoppingCartRunnable(handler, 16386, shoppingCartFile));
                }
            }
            // On logout both the cart and its file are dropped, so a later add must wait for a new
            // login to get a file.
            if ("huanBaoJia.user.logout.ok".equals(action)) {
                shoppingCartFile = null;
                if (shoppingCartMap != null) {
                    shoppingCartMap.clear();
                    shoppingCartMap = null;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_return:
                finish();
                break;
            case R.id.ll_search:
                search();
                break;
            case R.id.tv_cancel:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case R.id.tv_call:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
        }
    }

    @Override
    protected boolean isUserMapNull() {
        return false;
    }

    @Override
    protected boolean isToken() {
        return true;
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            // A refresh replaces the list, and a load-more or new search appends. An empty page
            // undoes startSearch's pre-increment, so the next load-more asks for the same page
            // again; for example, pos 3 with no items goes back to 2.
            case 32768:
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "item");
                if (isRefresh) {
                    dataList.clear();
                }
                if (itemList.size() > 0) {
                    dataList.addAll(itemList);
                } else {
                    --pos;
                    utils.showToast(getApplicationContext(), "没有更多数据了");
                }
                if (isRefresh) {
                    isRefresh = false;
                    // 0 here and 1 in the failure cases tell the layout whether the request
                    // succeeded.
                    refresh_view.refreshFinish(0);
                }
                if (isLoadMore) {
                    isLoadMore = false;
                    refresh_view.loadmoreFinish(0);
                }
                setAdapter(dataList);
                break;
            case 39320:
                utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
                // A failed request also rolls the counter back, keeping pos equal to the last page
                // actually received; after a failed refresh, the pages the kept rows fill (16 a
                // page).
                pos = isRefresh ? (dataList.size() + 15) / 16 : pos - 1;
                if (isRefresh) {
                    isRefresh = false;
                    refresh_view.refreshFinish(1);
                }
                if (isLoadMore) {
                    isLoadMore = false;
                    refresh_view.loadmoreFinish(1);
                }
                break;
            case 39321:
                utils.showToast(getApplicationContext(), getString(R.string.network_exception));
                // Same rollback as the data failure; for example, a failed refresh over 40 kept
                // rows gives (40 + 15) / 16 = 3.
                pos = isRefresh ? (dataList.size() + 15) / 16 : pos - 1;
                if (isRefresh) {
                    isRefresh = false;
                    refresh_view.refreshFinish(1);
                }
                if (isLoadMore) {
                    isLoadMore = false;
                    refresh_view.loadmoreFinish(1);
                }
                break;
            // A null result becomes an empty map, so shoppingCartMap is non-null after any load.
            case 16386:
                pd.setCancelable(true);
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> map2 = (Map<String, Map<String, Object>>) msg.obj;
                shoppingCartMap = map2;
                if (shoppingCartMap == null) {
                    shoppingCartMap = new HashMap<String, Map<String, Object>>();
                }
                break;
            case 16385:
                // Save result from the tv_call path in DialogOnClickListener, read as a boolean to
                // pick the toast.
                boolean isSaveOk = getParse().parseBool(msg.obj);
                if (isSaveOk) {
                    utils.showToast(getApplicationContext(), getString(R.string.add_shopping_ok));
                } else {
                    utils.showToast(getApplicationContext(), getString(R.string.add_shopping_fail));
                }
                break;
        }
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search);
        // Screen width in pixels, used by setAdapter to size the grid items.
        width = getWindowManager().getDefaultDisplay().getWidth();

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));

        // Only a logged-in user gets a cart file; otherwise shoppingCartFile stays null until the
        // login broadcast sets it.
        if (isLogin()) {
            shoppingCartFile = utils.getCache(getApplicationContext(), "USER/user/userCart", String.format("userCart%s", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid"))), true);
        }

        // 使用LocalBroadcastManager
        IntentFilter mIntentFilter = new IntentFilter("huanBaoJia.user.login.ok");
        mIntentFilter.addAction("huanBaoJia.user.logout.ok");
        // 动态注册广播
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    protected void initView() {
        view_status_bar = findViewById(R.id.view_status_bar);
        view_navigation_bar = findViewById(R.id.view_navigation_bar);
        refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        content_view = (PullableGridView) findViewById(R.id.content_view);
        ll_return = (LinearLayout) findViewById(R.id.ll_return);
        ll_search = (LinearLayout) findViewById(R.id.ll_search);
        et_serch = (EditText) findViewById(R.id.et_serch);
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

    }

    @Override
    protected void initEvent() {
        refresh_view.setOnRefreshListener(this);

        ll_search.setOnClickListener(this);
        ll_return.setOnClickListener(this);
        et_serch.setOnTouchListener(this);
        et_serch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on the IME search action, or on IME_NULL
                // with the hardware search key.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                    search();
                }
                // Returns true for every editor action, not only the ones that trigger search().
                return true;
            }
        });
    }

    @Override
    protected void getData() {
        // Loads the cart at start-up from shoppingCartFile, which is null when no user is logged
        // in. The 16386 result makes pd cancelable again and replaces a null map with an empty
        // one.
        pd.setCancelable(false);
        startRunnable(new GetShoppingCartRunnable(handler, 16386, shoppingCartFile));
    }

    @Override
    protected void onDestroy() {
        // 取消注册广播
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the detail screen opened from itemClick. RESULT_OK brings back its
        // updated cart map and file, replacing the ones held here.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    shoppingCartMap = (Map<String, Map<String, Object>>) data.getSerializableExtra("shoppingCartMap");
                    shoppingCartFile = (File) data.getSerializableExtra("shoppingCartFile");
                } else if (resultCode == 2) {
                    // Result code 2 is passed on to this screen's caller, and this screen closes
                    // as well.
                    setResult(resultCode);
                    finish();
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Without a keyword there is nothing to reload, so the pull ends at once with the failure
        // code 1. A refresh resets pos so startSearch asks for page 1 again.
        if (keyword != null && keyword.length() > 0) {
            isRefresh = true;
            pos = 0;
            startSearch();
        } else {
            pullToRefreshLayout.refreshFinish(1);
        }
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Unlike onRefresh, pos is left alone, so startSearch asks for the page after the last one
        // received.
        if (keyword != null && keyword.length() > 0) {
            isLoadMore = true;
            startSearch();
        } else {
            pullToRefreshLayout.loadmoreFinish(1);
        }
    }

    @Override
    public void itemClick(View v, ArrayList<Map<String, Object>> list, int position) {
        switch (v.getId()) {
            // Only logged-in users see the add dialog; others are sent to login first.
            case R.id.iv_cart:// 加入购物车
                if (isLogin()) {
                    dialog(list, position);
                } else {
                    startLoginActivity(0);
                }
                break;
            case R.id.iv_image:// 商品详情页面
                Intent intent = new Intent(getApplicationContext(), CommodityDetailsActivity.class);
                // Request code 1 matches the branch in onActivityResult that reads the cart back.
                intent.putExtra("item", (Serializable) list.get(position));
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
        }
    }

    /**
     * Each call builds its own dialog and listener. The dialog is kept in a local variable, not
     * the dialog field, so only DialogOnClickListener closes it.
     */
    protected void dialog(final ArrayList<Map<String, Object>> list, final int position) {
        View layout = getLayoutInflater().inflate(R.layout.dialog_addcart, null);

        TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
        TextView tv_call = (TextView) layout.findViewById(R.id.tv_call);

        final DialogInterface dialog = new AlertDialog.Builder(this).setView(layout).show();

        DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(dialog, list, position);
        tv_cancel.setOnClickListener(mDialogOnClickListener);
        tv_call.setOnClickListener(mDialogOnClickListener);
    }

    /**
     * Handles both buttons of the add-to-cart dialog for one grid item; tv_call adds the item and
     * tv_cancel only closes the dialog.
     */
    class DialogOnClickListener implements View.OnClickListener {

        private DialogInterface dialog;
        private ArrayList<Map<String, Object>> list;
        private int position;

        public DialogOnClickListener(DialogInterface dialog, ArrayList<Map<String, Object>> list, int position) {
            this.dialog = dialog;
            this.list = list;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    break;
                case R.id.tv_call:
                    if (isLogin()) {
                        Map<String, Object> item = list.get(position);
                        // Items with stock below 1 are never added.
                        if (getParse().parseInt(item.get("stock")) < 1) {
                            utils.showToast(getApplicationContext(), "库存不足");
                            // out of stock: the dialog stays open
                            return;
                        } else {
                            if (shoppingCartMap == null) {
                                shoppingCartMap = new HashMap<String, Map<String, Object>>();
                            }
                            // A new sid starts at quantity 1 with the current time. An existing
                            // one keeps its first timeStamp and has its count raised.
                            if (shoppingCartMap.get(getParse().isNull(item.get("sid"))) == null) {
                                item.put("num", 1);
                                item.put("timeStamp", System.currentTimeMillis());
                                shoppingCartMap.put(getParse().isNull(item.get("sid")), item);
                            } else {
                                // For example, a stored num of 2 becomes 3. The list's own item
                                // map is written and stored, so the displayed row and the cart
                                // share one map.
                                item.put("num", getParse().parseInt(shoppingCartMap.get(getParse().isNull(item.get("sid"))).get("num")) + 1);
                                item.put("timeStamp", getParse().parseLong(shoppingCartMap.get(getParse().isNull(item.get("sid"))).get("timeStamp")));
                                shoppingCartMap.put(getParse().isNull(item.get("sid")), item);
                            }
                            // The whole map is saved to shoppingCartFile, and the outcome comes
                            // back as message 16385.
                            startRunnable(new SaveShoppingCartRunnable(handler, 16385, shoppingCartMap, shoppingCartFile));
                        }
                    } else {
                        startLoginActivity(0);
                    }
                    break;
            }
            // Reached on cancel, on a successful add and after a login redirect, but not on the
            // out-of-stock return.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * 检索
     */
    private void search() {
        // 获取输入的关键字
        keyword = et_serch.getText().toString();
        // 搜索操作
        if (keyword != "" && keyword.length() > 0) {
            // Encoding makes the keyword fit to append to the URL in startSearch. If encoding
            // fails, the keyword becomes empty and the search still runs.
            try {
                keyword = URLEncoder.encode(keyword, "utf-8");
            } catch (UnsupportedEncodingException e) {
                keyword = "";
            }
            // 清空adpter
            dataList.clear();
            // Pushing the empty list first clears old results while the first page of the new
            // search loads.
            setAdapter(dataList);
            // 开始检索操作
            pos = 0;
            startSearch();
        } else {
            utils.showToast(getApplicationContext(), "关键字不能为空");
        }
        // 隐藏输入键盘
        utils.setKeyBoardGone(getApplicationContext(), et_serch);
    }

    private void startSearch() {
        // Only a fresh search shows the dialog; pull gestures show their own indicator.
        if (!isRefresh && !isLoadMore) {
            pd.show();
        }
        // The pre-increment turns pos 0 into page 1. The encoded keyword is appended to the end of
        // the query string as it stands.
        String url = String.format("AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=cmdt_byKWords", ++pos) + keyword;
        startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 32768, 39321, 39320));
    }

    /**
     * Builds the add dialog wired to the activity's own onClick, where both buttons only close it
     * through the dialog field.
     */
    protected void dialog() {
        layout = getLayoutInflater().inflate(R.layout.dialog_addcart, null);

        TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
        TextView tv_call = (TextView) layout.findViewById(R.id.tv_call);

        tv_cancel.setOnClickListener(this);
        tv_call.setOnClickListener(this);

        dialog = new AlertDialog.Builder(this).setView(layout).show();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 触摸编码框时，触发编辑操作
        ((EditText) v).setFocusable(true);
        ((EditText) v).setFocusableInTouchMode(true);
        // Returning false lets the EditText go on with its normal touch handling after it is made
        // focusable.
        return false;
    }

    /**
     * Creates the adapter once and attaches it on the first call; later calls only swap in the
     * list.
     */
    private void setAdapter(ArrayList<Map<String, Object>> list) {
        if (content_view.getAdapter() == null) {
            if (mAdapter == null) {
                // Item width is the screen width minus 53dp converted to pixels; for example, 1080
                // px less 159 px (53dp at 3x density) gives 921.
                mAdapter = new CommodityListAdapter(list, getApplicationContext(), imageLoader, options, width - utils.dp2px(getApplicationContext(), 53.0F), false);
                mAdapter.setOnItemClickListener(this);
            } else {
                mAdapter.setData(list);
            }
            content_view.setAdapter(mAdapter);
        } else {
            mAdapter.setData(list);
        }
    }
}
