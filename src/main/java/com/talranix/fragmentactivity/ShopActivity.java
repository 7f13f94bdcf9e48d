/*
 * Shows a paged grid of items bought with points, with the user's point total at the top.
 * getNetworkData fetches 16 items per page and pre-increments pos. The handler appends each page
 * to dataAll, clearing it first on pull-to-refresh, and rebinds the adapter, while the two failure
 * branches roll pos back by one. Tapping an image opens the item's detail screen; tapping exchange
 * compares the item's "intg" with the user's "integral" and opens either the order screen or a
 * not-enough-points dialog. An UpdateUserInfo listener keyed "integralMall" keeps the total
 * current from initEvent until onDestroy removes it.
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
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnItemClickListener;
import com.talranix.contants.UpdateUserInfo;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableGridView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class ShopActivity extends MyBaseFragmentActivity implements PullToRefreshLayout.OnRefreshListener, OnItemClickListener {


    private View view_status_bar, view_navigation_bar;
    private LinearLayout ll_return, ll_rule;
    private TextView tv_intged;
    private PullToRefreshLayout refresh_view;
    private PullableGridView content_view;
    /**
     * Screen width in pixels; setAdapter passes it to the adapter less 53dp as the grid's usable
     * width.
     */
    private int width;
    private ProgressDialog pd;
    /**
     * Built once on the first setAdapter call and then fed new data through setData.
     */
    private PlvDesignerAdapter mAdapter;
    /**
     * Accumulates every page received since the last refresh; this one list object is what
     * setAdapter hands to the adapter each time.
     */
    protected ArrayList<Map<String, Object>> dataAll = new ArrayList<Map<String, Object>>();
    /**
     * The last page number requested. It starts at 0 so that the first pre-increment asks for page
     * 1.
     */
    private int pos = 0;
    /**
     * The two flags mark which gesture started the pending request, so the reply can clear the
     * list on refresh and finish the matching pull animation.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.ll_return:
                // Goes through the overridden finish, so the exit animation is applied here too.
                finish();
                break;
            // 跳转规则
            case R.id.ll_rule:
                Intent intent = new Intent(getApplicationContext(), RuleActivity.class);
                startActivity(intent);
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
            // Success reply for a page request from getNetworkData.
            case 32768:
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "item");
                //刷新时清空旧数据
                if (isRefresh) {
                    dataAll.clear();
                }
                //有新数据则追加
                if (itemList.size() > 0) {
                    dataAll.addAll(itemList);
                } else {
                    utils.showToast(getApplicationContext(), getString(R.string.no_more_data));
                }
                // Rebinding even on an empty page makes a refresh that returns nothing show an
                // empty grid.
                setAdapter(dataAll);
                if (isRefresh) {
                    isRefresh = false;
                    // The finish calls get 0 on this success path and 1 in both failure branches.
                    refresh_view.refreshFinish(0);
                }
                if (isLoadMore) {
                    isLoadMore = false;
                    refresh_view.loadmoreFinish(0);
                }
                break;

            case 39320:
                utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));

                // Undoes the pre-increment so that a retry asks for the same page. Example:
                // load-more from pos 2 asked for page 3, the failure restores 2, and the next
                // load-more asks for 3 again.
                pos--;
                // A failed refresh empties the grid, and since onRefresh set pos to 0 before the
                // pre-increment, this pos-- brings it back to 0.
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
            //网络异常
            case 39321:
                utils.showToast(getApplicationContext(), getString(R.string.network_exception));

                // Same handling as the data-error branch, with only the toast text changed.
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
            default:
                break;
        }
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shop);
        width = getWindowManager().getDefaultDisplay().getWidth();//获得屏幕的宽度
        pd = new ProgressDialog(this);
        // The loading message is set once here; handlerMessage only dismisses the dialog, after
        // every message.
        pd.setMessage(getString(R.string.loading));
    }

    @Override
    protected void initView() {
        view_status_bar = findViewById(R.id.view_status_bar);
        view_navigation_bar = findViewById(R.id.view_navigation_bar);
        refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        content_view = (PullableGridView) findViewById(R.id.content_view);
        ll_return = (LinearLayout) findViewById(R.id.ll_return);
        ll_rule = (LinearLayout) findViewById(R.id.ll_rule);
        tv_intged = (TextView) findViewById(R.id.tv_intged);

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

        // The point total comes from the application's user map as parsed at this moment; the
        // listener registered in initEvent replaces it on later updates.
        tv_intged.setText(""+getParse().parseInt(((MyApplication) getApplication()).getUser_2().get("integral")));
    }

    @Override
    protected void initEvent() {
        refresh_view.setOnRefreshListener(this);
        ll_return.setOnClickListener(this);
        ll_rule.setOnClickListener(this);



        //设置数据刷新
        UpdateUserInfo.getInstance().addOnUpdateUserInfo("integralMall", new UpdateUserInfo.OnUpdateUserInfo() {
            @Override
            public void notifyUserInfo(Map<String, Object> userInfo) {
                tv_intged.setText("" + getParse().parseInt(userInfo.get("integral")));

            }
        });
    }

    @Override
    protected void getData() {
        // The first request raises pos from 0 to 1.
        getNetworkData();
    }





    //设置退出的左右动画
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onDestroy() {
        UpdateUserInfo.getInstance().remove("integralMall");
        super.onDestroy();
    }


    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Resets pos before the pre-increment so that the refresh asks for page 1 again.
        pos = 0;
        isRefresh = true;
        getNetworkData();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Keeps pos, so the pre-increment asks for the page after the last one requested.
        isLoadMore = true;
        getNetworkData();
    }

    @Override
    public void itemClick(View v, ArrayList<Map<String, Object>> list, int position) {
        switch (v.getId()) {
            case R.id.iv_image:
                //点击图片跳转的内容
                Intent intent = new Intent(getApplicationContext(), GoodsdetailActivity.class);
                // The whole row map is passed on as the "item" extra.
                intent.putExtra("item", (Serializable) list.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case R.id.tv_submit:
                //点击兑换跳转的界面
                int intnum = getParse().parseInt(getParse().isNull(list.get(position).get("intg")));
                int userIntegral = getParse().parseInt(((MyApplication) getApplication()).getUser_2().get("integral"));
                if (intnum > userIntegral) {
                    // 兑换积分不足
                    dialog();
                } else {
                    // 兑换积分足够
                    Intent orderIntent = new Intent(getApplicationContext(), SurejforderActivity.class);
                    orderIntent.putExtra("item", (Serializable) list.get(position));
                    startActivity(orderIntent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 请求网络
     */
    private void getNetworkData() {
        // Example: pos 0 becomes 1 and the URL asks for pos=1&psize=16. Because the increment
        // happens here, the failure branches in handlerMessage must undo it.
        String url = String.format("AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=intg_", ++pos);
        // The three codes correspond to the 32768, 39321 and 39320 cases in handlerMessage.
        startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 32768, 39321, 39320));
    }

    /*
    积分不足弹出的提示对话框
     */
    protected void dialog() {

        View layout = getLayoutInflater().inflate(R.layout.dialog_point, null);

        TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
        TextView tv_call = (TextView) layout.findViewById(R.id.tv_call);
        //弹出对话框
        DialogInterface dialog = new AlertDialog.Builder(this).setView(layout).show();

        DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(dialog);

        tv_cancel.setOnClickListener(mDialogOnClickListener);
        tv_call.setOnClickListener(mDialogOnClickListener);

    }

    /**
     * Dismisses the given dialog whichever view was clicked, since the switch has only a default
     * case.
     */
    class DialogOnClickListener implements View.OnClickListener {

        private DialogInterface dialog;

        public DialogOnClickListener(DialogInterface dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }

    /**
     * 设置商品列表适配器
     *
     * @param list
     */
    private void setAdapter(ArrayList<Map<String, Object>> list) {
        // The first call creates the adapter with the usable width and attaches it to the grid;
        // later calls only pass the list to setData.
        if (content_view.getAdapter() == null) {
            if (mAdapter == null) {
                mAdapter = new PlvDesignerAdapter(list, getApplicationContext(), imageLoader, options, width - utils.dp2px(getApplicationContext(), 53));
                mAdapter.setOnItemClickListener(this);
            } else {
                mAdapter.setData(list);
            }
            content_view.setAdapter(mAdapter);
        } else {
            mAdapter.setData(list);
        }
    }

    /**
     * 商品列表适配器
     */
    class PlvDesignerAdapter extends MyBaseAdapter {

        //点击
        private OnItemClickListener l;
        //列表可用宽度
        private int width;

        public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options) {
            super(list, context, imageLoader, options);
        }

        /**
         * Width is the grid's usable width; each image is sized from half of it.
         */
        public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context,
                                  ImageLoader imageLoader, DisplayImageOptions options, int width) {
            super(list, context, imageLoader, options);
            this.width = width;
        }

        @Override
        public View getView(int position, View layout, ViewGroup parent) {
            ViewHolder holder;
            if (layout == null) {
                layout = inflater.inflate(R.layout.item_shopgoods, null);
                holder = new ViewHolder();
                holder.iv_image = (ImageView) layout.findViewById(R.id.iv_image);
                holder.tv_title = (TextView) layout.findViewById(R.id.tv_title);
                holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
                holder.tv_submit = (TextView) layout.findViewById(R.id.tv_submit);
                layout.setTag(holder);
            } else {
                holder = (ViewHolder) layout.getTag();
            }
            initView(position, holder);
            return layout;
        }

        private void initView(int position, ViewHolder holder) {
            // Example: width 1003 gives lp.width 501 and lp.height 501 / 5 * 4 = 400, because the
            // integer division runs before the multiply.
            ViewGroup.LayoutParams lp = holder.iv_image.getLayoutParams();
            lp.width = width / 2;
            // 5:4
            lp.height = lp.width / 5 * 4;
            holder.iv_image.setLayoutParams(lp);
            // The image URL is the R.string.ip prefix followed by the row's "img" value.
            String imgurl = context.getString(R.string.ip) + getParse().isNull(list.get(position).get("img"));

            imageLoader.displayImage(imgurl, holder.iv_image, options, animateFirstListener);
            holder.tv_title.setText(getParse().isNull(list.get(position).get("title")));
            //赋值
            int intnum = getParse().parseInt(list.get(position).get("intg"));
            holder.tv_price.setText(intnum + "");
            //图片点击事件
            holder.iv_image.setOnClickListener(new MyOnClickListener(position));
            //兑换按钮的点击事件
            holder.tv_submit.setOnClickListener(new MyOnClickListener(position));
        }

        public void setOnItemClickListener(OnItemClickListener l) {
            this.l = l;
        }

        /**
         * Forwards the click together with the adapter's list and this row's position; with no
         * listener set, the click does nothing.
         */
        class MyOnClickListener implements View.OnClickListener {
            private int position;

            public MyOnClickListener(int position) {
                super();
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.itemClick(v, list, position);
                }
            }

        }

        /**
         * Caches the row's views so that rebinding a recycled row needs no findViewById.
         */
        class ViewHolder {
            ImageView iv_image;
            TextView tv_title;
            TextView tv_price;
            TextView tv_submit;
        }
    }

}
