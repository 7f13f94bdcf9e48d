/*
 * Lists the user's saved addresses and lets them set the default, edit, delete or add one, or,
 * when opened with isSelected, pick one and return it to the caller. getNetworkData, the POST
 * runnables and the add/edit screens all report back through handler or onActivityResult. That
 * work lands in handlerMessage, which updates dataList and the user map held by MyApplication.
 * setAdapter then redraws the list, using the user's addrsid as the default. Row taps go from
 * PlvDesignerAdapter's per-row listener to itemClick, which remembers oldPosition before opening
 * the edit screen or the delete dialog. The later result uses that index to update or remove the
 * row in place.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 地址 页面
 */
public class AddressActivity extends MyBaseFragmentActivity implements OnItemClickListener, PullToRefreshLayout.OnRefreshListener {
    private View view_status_bar;
    private View view_navigation_bar;


    /**
     * Parsed once in init from the application's user; only its sid is used, to build the address
     * list URL.
     */
    private Map<String, Object> user;

    private LinearLayout ll_return;
    private PullToRefreshLayout refresh_view;
    private PullableListView content_view;
    private ImageView iv_add_address;
    /**
     * Read from the "isSelected" extra. When true, tapping a row returns it to the caller instead
     * of editing it, and the adapter hides the default and delete icons.
     */
    private boolean isSelectedAddress;//是否选择地址

    protected ArrayList<Map<String, Object>> dataList;
    private PlvDesignerAdapter mAdapter;
    private ProgressDialog pd;
    /**
     * Set only by onRefresh, so refreshFinish is called only for loads started by pull-to-refresh
     * and not for the initial load or reloads after add or delete.
     */
    private boolean isRefresh = false;// 是否刷新
    /**
     * Set before opening the edit screen or the delete dialog, then read when the result arrives.
     * Each use is bounds-checked, because a reload in between may have replaced dataList with a
     * shorter list.
     */
    private int oldPosition;// 点击位置

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_return: // return
                finish();
                break;
            case R.id.iv_add_address: // 添加
                Intent intent = new Intent(getApplicationContext(), NewaddressActivity.class);
                // Request code 1 is handled in onActivityResult by reloading the whole list when
                // the add screen returns RESULT_OK.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isUserMapNull() {
        return true;
    }

    @Override
    protected boolean isToken() {
        return true;
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            // On code 200 with a userinf row, the returned user map replaces the one in
            // MyApplication and the list is redrawn with its addrsid as the default. A non-200
            // code shows the server's msg. An empty result, or code 200 with no userinf row, falls
            // through to the generic failure toast.
            case 16384: // 修改默认地址
                Map<String, Map<String, Object>> defaultXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> defaultResult = Resolve.getInstance().getList(defaultXML, "result");
                if (defaultResult.size() > 0) {
                    if (getParse().isNull(defaultResult.get(0).get("code")).equals("200")) {
                        ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(defaultXML, "userinf");
                        if (userinfList.size() > 0) {
                            // This local shadows the user field, so the field keeps the snapshot
                            // taken in init.
                            Map<String, Object> user = userinfList.get(0);
                            ((MyApplication) getApplication()).setUser(user);
                            setAdapter(dataList, getParse().isNull(user.get("addrsid")));
                            // Breaking here leaves the switch and skips the fallback failure toast
                            // below.
                            break;
                        }
                    } else {
                        utils.showToast(getApplicationContext(), getParse().isNull(defaultResult.get(0).get("msg")));
                        break;
                    }
                }
                utils.showToast(getApplicationContext(), "修改默认地址失败");
                break;
            case 32770: // 删除地址
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
                if (resultList != null && resultList.size() > 0) {
                    if ("200".equals(resultList.get(0).get("code"))) {
                        // If the remembered row still exists, it is removed locally and the list
                        // redrawn without a network call; otherwise the whole list is fetched
                        // again.
                        if (dataList != null && oldPosition < dataList.size()) {
                            dataList.remove(oldPosition);
                            setAdapter(dataList, getParse().isNull(((MyApplication) getApplication()).getUser_2().get("addrsid")));
                            break;
                        }
                        pd.setMessage(getString(R.string.loading));
                        pd.show();
                        getNetworkData();
                        // Returning instead of breaking skips the final dismiss, so the dialog
                        // just shown stays up until the reload's own message arrives and dismisses
                        // it.
                        return;
                    } else {
                        utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
                    }
                    break;
                }
                utils.showToast(getApplicationContext(), "删除失败");
                break;
            case 32768: // 获取数据成功
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
                // dataList is replaced by the freshly parsed list, and setAdapter hands this new
                // list to the adapter.
                dataList = Resolve.getInstance().getList(map, "item");
                if (dataList.size() == 0) {
                    utils.showToast(getApplicationContext(), getString(R.string.no_more_data));
                }
                // The default is read from the current application user rather than the init
                // snapshot, so a change made through the 16384 response shows here.
                setAdapter(dataList, getParse().isNull(((MyApplication) getApplication()).getUser_2().get("addrsid")));
                if (isRefresh) {
                    isRefresh = false;
                    // refreshFinish gets 0 after a successful load and 1 on the two failure codes
                    // below.
                    refresh_view.refreshFinish(0);
                }
                break;
            case 39321: // 网络异常
                utils.showToast(getApplicationContext(), getString(R.string.network_exception));
                if (isRefresh) {
                    isRefresh = false;
                    refresh_view.refreshFinish(1);
                }
                break;
            case 39320: // 数据异常
                utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
                if (isRefresh) {
                    isRefresh = false;
                    refresh_view.refreshFinish(1);
                }
                break;
            // 39319 is the failure code given to both POST runnables (set default and delete),
            // which never start a pull-to-refresh, so no refreshFinish is needed.
            case 39319: // 普通网络异常
                utils.showToast(getApplicationContext(), "网络连接异常");
                break;
        }
        // Reached by every case except the reload path of the delete result, which returns early.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle arg0) {
        setContentView(R.layout.activity_address);
        user = getParse().parseMap(((MyApplication) getApplication()).getUser_2());
        dataList = new ArrayList<>();

        pd = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it by tapping away while a request is in
        // flight.
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.loading));

        isSelectedAddress = getIntent().getBooleanExtra("isSelected", false);

    }

    @Override
    protected void initView() {
        view_status_bar = findViewById(R.id.view_status_bar);
        view_navigation_bar = findViewById(R.id.view_navigation_bar);
        ll_return = (LinearLayout) findViewById(R.id.ll_return);
        refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        content_view = (PullableListView) findViewById(R.id.content_view);
        iv_add_address = (ImageView) findViewById(R.id.iv_add_address);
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
        // Load-more is turned off and onLoadMore is empty; the whole list is fetched in one
        // request.
        content_view.setLoadMore(false);

    }

    @Override
    protected void initEvent() {
        ll_return.setOnClickListener(this);
        iv_add_address.setOnClickListener(this);
        refresh_view.setOnRefreshListener(this);
        // An adapter is attached here only if one already exists; otherwise setAdapter attaches it
        // when the first data arrives.
        if (mAdapter != null) {
            content_view.setAdapter(mAdapter);
        }
    }

    @Override
    protected void getData() {
        pd.show();
        getNetworkData();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        isRefresh = true;
        getNetworkData();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Guard: a result that arrives before the views are found is ignored.
        if (content_view == null) {
            return;
        }
        switch (requestCode) {
            case 1: // 添加
                if (resultCode == RESULT_OK) {
                    pd.setMessage(getString(R.string.loading));
                    pd.show();
                    getNetworkData();
                }
                break;
            case 2: // 修改
                // The edit screen's "item" extra replaces the row at oldPosition in place. The
                // data intent is read only when the result is RESULT_OK and the index is still in
                // range.
                if (dataList != null && resultCode == RESULT_OK && oldPosition < dataList.size()) {
                    dataList.set(oldPosition, (Map<String, Object>) data.getSerializableExtra("item"));
                    setAdapter(dataList, getParse().isNull(((MyApplication) getApplication()).getUser_2().get("addrsid")));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取网络数据
     */
    private void getNetworkData() {
        // The user's sid is appended to the query. The response arrives as 32768, or as 39321 or
        // 39320 on failure.
        String URL = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID" + getParse().isNull(user.get("sid"));
        startRunnable(new GetDataRunnable(getApplicationContext(), URL, handler, 32768, 39321, 39320));
    }

    @Override
    public void itemClick(View v, ArrayList<Map<String, Object>> list, int position) {
        switch (v.getId()) {
            case R.id.iv_selected:  // 设为默认地址
                String defaultAddress = getParse().isNull(list.get(position).get("sid"));
                // No request is sent when the tapped address is already the default, so tapping
                // the selected icon does nothing.
                if (!defaultAddress.equals(((MyApplication) getApplication()).getUser_2().get("addrsid"))) {
                    pd.setMessage("修改中...");
                    pd.show();
                    Map<String, String> map = new HashMap<>();
                    map.put("field_17", defaultAddress);
                    // The new default sid goes in field_17, and the current user's token goes in
                    // the query string. The reply arrives as 16384, or as 39319 on failure.
                    startRunnable(new PostDataRunnable("CAPool/UpdClienter.aspx?token=" + ((MyApplication) getApplication()).getUser_2().get("token"), map, handler, 16384, 39319));
                }

                break;
            case R.id.rl_redact:   // 跳去修改地址
                // In select mode, the tapped row map is returned as the Serializable "item" result
                // and the screen closes, so neither oldPosition nor the edit screen is used.
                if (isSelectedAddress) {//选择地址
                    Intent intent = new Intent();
                    intent.putExtra("item", (Serializable) list.get(position));
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                oldPosition = position;
                Intent intent = new Intent(getApplicationContext(), ChangeaddressActivity.class);
                intent.putExtra("item", (Serializable) list.get(position));
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.iv_delete:   // 删除地址
                String addressSid = getParse().isNull(list.get(position).get("sid"));
                // The default address cannot be deleted. The adapter already hides its delete
                // icon, and this check refuses the request again.
                if (addressSid.equals(((MyApplication) getApplication()).getUser_2().get("addrsid"))) {
                    utils.showToast(getApplicationContext(), "默认地址不可删除哟");
                    break;
                }
                oldPosition = position;
                // Only the sid is passed on; the request is sent when the user confirms in
                // DiaLogClickListener.
                dialog(getParse().isNull(list.get(position).get("sid")));
                break;
        }
    }

    /**
     * Handles both buttons of the delete dialog, holding the dialog so it can be dismissed and the
     * sid captured when the dialog was opened.
     */
    class DiaLogClickListener implements View.OnClickListener {

        private DialogInterface dialog;
        private String sid;

        public DiaLogClickListener(DialogInterface dialog, String sid) {
            this.dialog = dialog;
            this.sid = sid;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    dialog.dismiss();
                    break;
                case R.id.tv_call:
                    pd.setMessage("删除中...");
                    pd.show();
                    dialog.dismiss();
                    // 请求数据
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("cmd", "delt");
                    map.put("sid", sid);
                    // The reply arrives as 32770, where the row at oldPosition is removed, or as
                    // 39319 on failure.
                    startRunnable(new PostDataRunnable("CAPool/UpdUAddress.aspx", map, handler,
                            32770, 39319));
                    break;
            }
        }
    }

    /**
     * @param sid 地址sid
     */
    protected void dialog(String sid) {
        View layout = getLayoutInflater().inflate(R.layout.dialog_deladdress, null);
        TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
        TextView tv_call = (TextView) layout.findViewById(R.id.tv_call);
        // show() returns the built AlertDialog, which is kept as a DialogInterface so the listener
        // can dismiss it.
        DialogInterface dialog = new AlertDialog.Builder(this).setView(layout).show();

        DiaLogClickListener mDiaLogClickListener = new DiaLogClickListener(dialog, sid);
        tv_cancel.setOnClickListener(mDiaLogClickListener);
        tv_call.setOnClickListener(mDiaLogClickListener);
    }

    /**
     * There are three paths. If the list view has no adapter and none exists, one is built with
     * this activity as its row listener. If one exists but is not attached, its data is refreshed
     * and it is attached. If it is already attached, only setData runs. For example, the first
     * 32768 response takes the first path, and a later delete takes the third.
     */
    private void setAdapter(ArrayList<Map<String, Object>> list, String defaultAddress) {
        if (content_view.getAdapter() == null) {
            if (mAdapter == null) {
                mAdapter = new PlvDesignerAdapter(list,
                        getApplicationContext(),
                        imageLoader,
                        options,
                        defaultAddress,
                        isSelectedAddress);
                mAdapter.setOnItemClickListener(this);
            } else {
                mAdapter.setData(list,
                        defaultAddress,
                        isSelectedAddress);
            }
            content_view.setAdapter(mAdapter);
        } else {
            mAdapter.setData(list,
                    defaultAddress,
                    isSelectedAddress);
        }
    }

    /**
     * Binds each address map to a row using its contact, address, tel and sid keys. Every row
     * control forwards taps to the listener set by setOnItemClickListener, which is the activity's
     * itemClick.
     */
    class PlvDesignerAdapter extends MyBaseAdapter {
        private OnItemClickListener l;
        private boolean isSelectedAddress;
        private String defaultAddress;


        /**
         * Delegates with a null image loader and null options.
         */
        public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, String defaultAddress, boolean isSelectedAddress) {
            this(list, context, null, null, defaultAddress, isSelectedAddress);
        }

        public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
                                  DisplayImageOptions options, String defaultAddress, boolean isSelectedAddress) {
            super(list, context, imageLoader, options);
            this.defaultAddress = defaultAddress;
            this.isSelectedAddress = isSelectedAddress;
        }

        @Override
        public View getView(int position, View layout, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the holder stored in its tag, so findViewById runs only when a
            // row is first inflated.
            if (layout == null) {
                layout = inflater.inflate(R.layout.item_address, null);
                holder = new ViewHolder();

                holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);
                holder.tv_tel = (TextView) layout.findViewById(R.id.tv_tel);
                holder.iv_selected = (ImageView) layout.findViewById(R.id.iv_selected);
                holder.tv_address = (TextView) layout.findViewById(R.id.tv_address);
                holder.iv_delete = (ImageView) layout.findViewById(R.id.iv_delete);
                holder.rl_redact = (RelativeLayout) layout.findViewById(R.id.rl_redact);

                layout.setTag(holder);
            } else {
                holder = (ViewHolder) layout.getTag();
            }
            initView(position, holder);
            return layout;
        }

        private void initView(int position, ViewHolder holder) {
            holder.tv_name.setText(getParse().isNull(list.get(position).get("contact")));
            holder.tv_address.setText(getParse().isNull(list.get(position).get("address")));
            holder.tv_tel.setText(getParse().isNull(list.get(position).get("tel")));

            // Outside select mode, the row whose sid equals defaultAddress shows the checked icon
            // and hides delete (INVISIBLE keeps its space). Every other row shows the unchecked
            // icon and the delete icon.
            if (!isSelectedAddress) {//不是选择地址进入的则设置默认地址
                holder.iv_selected.setVisibility(View.VISIBLE);
                if (getParse().isNull(list.get(position).get("sid")).equals(defaultAddress)) {
                    holder.iv_selected.setImageResource(R.drawable.select_state_true);
                    holder.iv_delete.setVisibility(View.INVISIBLE);
                } else {
                    holder.iv_selected.setImageResource(R.drawable.select_state_false);
                    holder.iv_delete.setVisibility(View.VISIBLE);
                }

                // A new listener is made on every bind, so a recycled row reports its current
                // position rather than the one it was first built for.
                holder.iv_delete.setOnClickListener(new MyOnClickListener(list, position));
                holder.iv_selected.setOnClickListener(new MyOnClickListener(list, position));
            } else {
                holder.iv_delete.setVisibility(View.GONE);
                holder.iv_selected.setVisibility(View.GONE);
            }

            // The edit area is wired in both modes; itemClick decides whether it edits or returns
            // the row.
            holder.rl_redact.setOnClickListener(new MyOnClickListener(list, position));
        }

        /**
         * Both fields are updated before the list goes to super.setData, so any redraw it causes
         * reads the new default and mode.
         */
        public void setData(ArrayList<Map<String, Object>> list, String defaultAddress, boolean isSelectedAddress) {
            this.defaultAddress = defaultAddress;
            this.isSelectedAddress = isSelectedAddress;
            super.setData(list);
        }

        class ViewHolder {
            TextView tv_name;
            TextView tv_tel;
            ImageView iv_selected;
            TextView tv_address;
            ImageView iv_delete;
            RelativeLayout rl_redact;
        }

        class MyOnClickListener implements View.OnClickListener {
            private ArrayList<Map<String, Object>> list;
            private int position;

            public MyOnClickListener(ArrayList<Map<String, Object>> list, int position) {
                this.list = list;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Taps are dropped when no listener has been set.
                if (l != null) {
                    l.itemClick(v, list, position);
                }
            }
        }

        public void setOnItemClickListener(OnItemClickListener l) {
            this.l = l;
        }
    }
}
