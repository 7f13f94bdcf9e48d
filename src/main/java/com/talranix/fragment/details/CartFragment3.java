/*
 * Shows the signed-in user's shopping cart and lets the user change quantities, delete rows, clear
 * the cart or go to checkout. GetShoppingCartRunnable reads a per-user cache file and is given
 * code 32768, which handlerMessage reads as the cart map keyed by sid. SortRunnable flattens that
 * map into a list ordered by timeStamp, largest first, with a price total, and the adapter renders
 * that list. Quantity changes and deletions edit both the displayed list and shoppingCartMap, then
 * hand the map to SaveShoppingCartRunnable with the same file. The running total lives only as the
 * text of tv_sumprice and is re-parsed on each change.
 */
package com.talranix.fragment.details;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.contants.OnItemClickListener;
import com.talranix.contants.OnItemLongClickListener;
import com.talranix.fragmentactivity.CommodityDetailsActivity;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.SurecartorderActivity;
import com.talranix.guojiajia.R;
import com.talranix.shopping_runnable.GetShoppingCartRunnable;
import com.talranix.shopping_runnable.SaveShoppingCartRunnable;
import com.talranix.utils.Parse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * 购物车
 *
 */
public class CartFragment3 extends BaseFragment implements
        OnItemClickListener, OnItemLongClickListener {
    private ListView lv_content_view;
    private TextView tv_sumprice;
    private LinearLayout ll_delete;
    private TextView tv_settlement; // 结算
    private RelativeLayout rl_cartjump; // 空
    private ProgressDialog pd;
    /**
     * Reacts to the local login and logout broadcasts registered in init; it acts only once
     * initView has bound the list view, since both branches go on to touch the views through the
     * reload.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (lv_content_view != null) {
                String action = intent.getAction();
                if ("huanBaoJia.user.login.ok".equals(action)) {
                    if (isLogin()) {
                        // Points the cart at the user's cache file, named userCart followed by the
                        // logged-in user's sid, before the reload below.
                        shoppingCartFile = utils.getCache(getContext(),
                                "USER/user/userCart", String.format(
                                        "userCart%s", getParse().isNull(
                                                ((MyApplication) getActivity()
                                                        .getApplication()).getUser_2().get(
                                                        "sid"))), true);
                        pd.show();
                        shoppingCartFile = utils.getCache(getContext(),
                                "USER/user/userCart", String.format(
                                        "userCart%s", getParse().isNull(
                                                ((MyApplication) getActivity()
                                                        .getApplication()).getUser_2().get(
                                                        "sid"))), true);
                        // Reloads from the new user's file; the loading dialog shown above is
                        // closed from handlerMessage once the reply has been drawn.
                        startRunnable(new GetShoppingCartRunnable(handler,
                                32768,
                                shoppingCartFile));
                    }
                }
                if ("huanBaoJia.user.logout.ok".equals(action)) {
                    // On logout the cart is dropped from memory and the file reference nulled, so
                    // the reload below runs with no file.
                    shoppingCartFile = null;
                    if (shoppingCartMap != null) {
                        shoppingCartMap.clear();
                        shoppingCartMap = null;
                    }
                    if (dataList != null) {
                        dataList.clear();
                        dataList = null;
                    }
                    pd.show();
                    shoppingCartFile = null;
                    startRunnable(new GetShoppingCartRunnable(handler,
                            32768, shoppingCartFile));
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_delete:
                // Clear-all only opens its confirmation when there is something to clear.
                if (dataList != null && dataList.size() != 0) {
                    dialog();
                }
                break;
            case R.id.tv_settlement:
                // Checkout needs a login; the sorted list and the cart file go to the order screen
                // as extras, and an empty cart only shows a toast.
                if (isLogin()) {
                    if (dataList != null && dataList.size() > 0) {
                        Intent intent = new Intent(getContext(), SurecartorderActivity.class);
                        intent.putExtra("shoppingCartList", dataList);
                        intent.putExtra("shoppingCartFile", shoppingCartFile);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else {
                        utils.showToast(getContext(), "购物车没有商品");
                    }
                } else {
                    startLoginActivity(0);
                }
                break;
            // The empty-cart panel switches MainActivity to its fragment 0.
            case R.id.rl_cartjump:
                ((MainActivity) getActivity()).startFragment(0);
                break;

            default:
                break;
        }
    }

    /**
     * Cart rows in display order as built by SortRunnable; this list is passed to the adapter, to
     * checkout and to the clear-all dialog.
     */
    protected ArrayList<Map<String, Object>> dataList;
    /**
     * Cart as loaded from the file, keyed by each item's sid; every edit is made here too and the
     * whole map is saved back.
     */
    private Map<String, Map<String, Object>> shoppingCartMap;
    private PlvDesignerAdapter mAdapter;
    /**
     * Per-user cache file; null while nobody is logged in.
     */
    private File shoppingCartFile;

    @Override
    protected void init() {
        setLayoutRes(R.layout.fragment_cart);

        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.loading));
        isFirst = true;

        // Only a logged-in user gets a cart file here; otherwise it stays null until the login
        // broadcast sets it.
        if (isLogin()) {
            shoppingCartFile = utils.getCache(getContext(),
                    "USER/user/userCart",
                    String.format("userCart%s",
                            getParse().isNull(((MyApplication)
                                    getActivity().getApplication())
                                    .getUser_2().get("sid"))), true);
        }
        // Registered here and unregistered in onDestroy, so the receiver listens for the
        // fragment's whole life, not just while it is visible.
        IntentFilter mIntentFilter = new IntentFilter(
                "huanBaoJia.user.login.ok");
        mIntentFilter.addAction("huanBaoJia.user.logout.ok");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                mReceiver, mIntentFilter);
    }

    @Override
    protected void initView(View rootview) {
        lv_content_view = (ListView) rootview
                .findViewById(R.id.lv_content_view);
        tv_sumprice = (TextView) rootview.findViewById(R.id.tv_sumprice);
        ll_delete = (LinearLayout) rootview.findViewById(R.id.ll_delete);
        tv_settlement = (TextView) rootview.findViewById(R.id.tv_settlement);
        rl_cartjump = (RelativeLayout) rootview.findViewById(R.id.rl_cartjump);
    }

    @Override
    protected void setViewData() {

    }

    @Override
    protected void initEvent() {
        ll_delete.setOnClickListener(this);
        tv_settlement.setOnClickListener(this);
        rl_cartjump.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the cart each time the fragment resumes, with whatever file is current, which
        // may be null when logged out.
        startRunnable(new GetShoppingCartRunnable(handler,
                32768, shoppingCartFile));
    }

    @Override
    protected void handlerMessage(Message msg) {
        // Two replies arrive here: 32768 carries the raw cart map, 16384 the sorted list and total
        // built by SortRunnable.
        switch (msg.what) {
            case 32768:
                shoppingCartMap = (Map<String, Map<String, Object>>) msg.obj;
                // A non-empty map is sorted before anything is drawn; a null or empty one shows
                // the empty-cart panel and a zero total straight away.
                if (shoppingCartMap != null && shoppingCartMap.size() >= 1) {
                    startRunnable(new SortRunnable(shoppingCartMap));
                    // the progress dialog stays until the sorted list arrives
                    return;
                } else {
                    rl_cartjump.setVisibility(View.VISIBLE);
                    tv_settlement.setVisibility(View.GONE);
                    lv_content_view.setVisibility(View.GONE);
                    tv_sumprice.setText("0.00");
                }
                break;
            case 16384:
                Bundle mBundle = msg.getData();
                dataList = (ArrayList<Map<String, Object>>) mBundle
                        .getSerializable("list");
                // The total is the sum of price times num from SortRunnable, e.g. 2 x 12.5 plus 1
                // x 5 is shown as 30.00.
                double totalPrice = mBundle.getDouble("totalPrice");
                tv_sumprice.setText(String.format("%.2f", totalPrice));
                if (dataList.size() > 0) {
                    rl_cartjump.setVisibility(View.GONE);
                    tv_settlement.setVisibility(View.VISIBLE);
                    lv_content_view.setVisibility(View.VISIBLE);
                } else {
                    rl_cartjump.setVisibility(View.VISIBLE);
                    tv_settlement.setVisibility(View.GONE);
                    lv_content_view.setVisibility(View.GONE);
                }
                // Set in both branches so an empty result also replaces the rows on screen.
                setAdapter(dataList);
                break;

        }

        // Reached by the empty-map case and by 16384, so the loading dialog closes once the screen
        // shows the cart.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Creates the adapter once and wires this fragment as its click and long-click listener; later
     * calls only swap its data. If the adapter exists but the list view has none attached, the
     * data is refreshed before attaching it.
     */
    private void setAdapter(ArrayList<Map<String, Object>> list) {
        if (lv_content_view.getAdapter() == null) {
            if (mAdapter == null) {
                mAdapter = new PlvDesignerAdapter(list,
                        getActivity(), imageLoader, options);
                mAdapter.setOnItemClickListener(this);
                mAdapter.setOnItemLongClickListener(this);
            } else {
                mAdapter.setData(list);
            }
            lv_content_view.setAdapter(mAdapter);
        } else {
            mAdapter.setData(list);
        }
    }

    /**
     * Handles the row buttons forwarded by the adapter: plus, minus and the row body.
     */
    @Override
    public void itemClick(View v, ArrayList<Map<String, Object>> list,
                          int position) {
        switch (v.getId()) {
            case R.id.iv_add:

                // Plus raises the quantity by one while it is below stock and adds one unit price
                // to the shown total, e.g. price 10, num 2, stock 5 and total 20.00 become num 3
                // and 30.00; at stock it only shows a toast.
                double price = getParse()
                        .parseDouble(list.get(position).get("price"));
                int num = getParse().parseInt(list.get(position).get("num"));
                int stock = getParse().parseInt(list.get(position).get("stock"));
                double sum = getParse().parseDouble(tv_sumprice.getText());
                if (num < stock) {
                    num++;
                    sum += price;
                } else {
                    utils.showToast(getActivity(), "抱歉，该商品库存不足");
                }
                list.get(position).put("num", num);
                tv_sumprice.setText(String.format("%.2f", Parse.getInstance().parseDouble(sum)));

                // The new quantity is mirrored into shoppingCartMap through the item's sid, then
                // the whole map is saved to the cart file.
                Map<String, Object> map = shoppingCartMap.get(getParse().isNull(list
                        .get(position).get("sid")));
                map.put("num", num);
                startRunnable(new SaveShoppingCartRunnable(handler,
                        16640, shoppingCartMap,
                        shoppingCartFile));
                setAdapter(list);
                break;
            case R.id.rl_all:
                // Tapping the row body opens the item's detail screen with the row map as its
                // extra.
                Intent intent = new Intent(getContext(),
                        CommodityDetailsActivity.class);
                intent.putExtra("item", (Serializable) list.get(position));
                startActivityForResult(intent, 0);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case R.id.iv_del:
                double priced = getParse().parseDouble(
                        list.get(position).get("price"));
                int num1 = getParse().parseInt(list.get(position).get("num"));
                double sumd = getParse().parseDouble(tv_sumprice.getText());
                // Minus with more than one unit lowers num and the total by one unit. At one unit
                // num becomes 0 and the row is offered for deletion instead, with the total minus
                // one unit price, e.g. 30.00 with a single 10.00 item passes 20.00.
                if (num1 > 1) {
                    num1--;
                    sumd -= priced;
                } else {
                    num1 = 0;
                    sumd -= 0;
                }

                if (num1 == 0) {
                    dialogdel(list, position, sumd - priced);
                } else {
                    // Only this path writes the lower quantity; a row sent to the dialog keeps num
                    // 1 unless the removal is confirmed.
                    tv_sumprice.setText(String.format("%.2f", Parse.getInstance().parseDouble(sumd)));
                    list.get(position).put("num", num1);
                    shoppingCartMap.get(getParse().isNull(list.get(position).get("sid")))
                            .put("num", num1);
                    startRunnable(new SaveShoppingCartRunnable(handler,
                            16641, shoppingCartMap,
                            shoppingCartFile));
                }
                setAdapter(list);
                break;
        }

    }

    /**
     * A long press on a row offers removing the whole line; the total handed to the dialog drops
     * price times num, e.g. 50.00 minus 10 x 3 gives 20.00.
     */
    @Override
    public void itemLongClick(View v, ArrayList<Map<String, Object>> list,
                              int position) {
        switch (v.getId()) {
            case R.id.rl_all:
                double price = getParse().parseDouble(
                        list.get(position).get("price"))
                        * getParse().parseInt(list.get(position).get("num"));
                dialogdel(list, position, getParse().parseDouble(tv_sumprice.getText()) - price);
                break;
        }

    }

    /**
     * Renders each cart row and forwards its plus, minus and row clicks to the listeners set in
     * setAdapter, passing the list and the row's position.
     */
    class PlvDesignerAdapter extends MyBaseAdapter {
        private OnItemClickListener l;
        private OnItemLongClickListener ll;

        public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
                                  Context context, ImageLoader imageLoader,
                                  DisplayImageOptions options) {
            super(list, context, imageLoader, options);
        }

        class ViewHolder {
            ImageView iv_del, iv_add, iv_image;
            TextView tv_title, tv_spec, tv_no, tv_price;
            RelativeLayout rl_all;
        }

        @Override
        public View getView(int position, View layout, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows reuse the views cached in their tag; only new rows inflate
            // item_cartgoods.
            if (layout == null) {
                layout = inflater.inflate(R.layout.item_cartgoods, null);
                holder = new ViewHolder();

                holder.iv_image = (ImageView) layout.findViewById(R.id.iv_image);
                holder.iv_del = (ImageView) layout.findViewById(R.id.iv_del);
                holder.tv_no = (TextView) layout.findViewById(R.id.tv_no);
                holder.iv_add = (ImageView) layout.findViewById(R.id.iv_add);

                holder.tv_title = (TextView) layout.findViewById(R.id.tv_title);
                holder.tv_spec = (TextView) layout.findViewById(R.id.tv_spec);
                holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
                holder.rl_all = (RelativeLayout) layout.findViewById(R.id.rl_all);
                layout.setTag(holder);
            } else {
                holder = (ViewHolder) layout.getTag();
            }
            initView(position, holder);
            return layout;
        }

        private void initView(int position, ViewHolder holder) {
            ViewGroup.LayoutParams lp = holder.iv_image.getLayoutParams();
            holder.iv_image.setLayoutParams(lp);
            // The image address is the R.string.ip prefix followed by the item's img value.
            String imgurl = context.getString(R.string.ip)
                    + getParse().isNull(list.get(position).get("img"));
            imageLoader.displayImage(imgurl, holder.iv_image, options, animateFirstListener);

            holder.tv_title.setText(getParse().isNull(
                    list.get(position).get("title")));
            holder.tv_spec.setText(getParse().isNull(
                    list.get(position).get("spec")));
            holder.tv_price.setText(String.format("%.2f", getParse().parseDouble(
                    list.get(position).get("price"))));
            holder.tv_no.setText(getParse().isNull(list.get(position).get("num")));

            // Listeners are created on every bind so a recycled row reports its current position,
            // not the one it was first built for.
            holder.iv_del.setClickable(true);
            holder.iv_del.setOnClickListener(new MyOnClickListener(list,
                    position));
            holder.rl_all.setOnLongClickListener(new MyOnLongClickListener(
                    list, position));
            holder.iv_add.setClickable(true);
            holder.iv_add.setOnClickListener(new MyOnClickListener(list,
                    position));
            holder.rl_all.setOnClickListener(new MyOnClickListener(list,
                    position));
        }

        public void setOnItemClickListener(OnItemClickListener l) {
            this.l = l;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener ll) {
            this.ll = ll;
        }

        class MyOnClickListener implements View.OnClickListener {
            private ArrayList<Map<String, Object>> list;
            private int position;

            public MyOnClickListener(ArrayList<Map<String, Object>> list,
                                     int position) {
                this.list = list;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Without a registered listener the tap is ignored.
                if (l != null) {
                    l.itemClick(v, list, position);
                }
            }
        }

        class MyOnLongClickListener implements View.OnLongClickListener {
            private ArrayList<Map<String, Object>> list;
            private int position;

            public MyOnLongClickListener(ArrayList<Map<String, Object>> list,
                                         int position) {
                this.list = list;
                this.position = position;
            }

            @Override
            public boolean onLongClick(View v) {
                if (ll != null) {
                    ll.itemLongClick(v, list, position);
                }
                // Returning true consumes the long press, so the row's plain click listener does
                // not also fire.
                return true;
            }
        }

    }

    /**
     * Confirmation for clearing the whole cart; it gets dataList with position 0 and total 0.0,
     * which the clear path does not read.
     */
    protected void dialog() {
        View layout = getLayoutInflater(savedInstanceState).inflate(
                R.layout.dialog_empty, null);
        TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
        TextView tv_call = (TextView) layout.findViewById(R.id.tv_call);
        DialogInterface dialog = new AlertDialog.Builder(getActivity())
                .setView(layout).show();
        DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(
                dialog, dataList, 0, 0.0);
        tv_call.setOnClickListener(mDialogOnClickListener);
        tv_cancel.setOnClickListener(mDialogOnClickListener);
    }

    /**
     * Confirmation for removing one row; price is the total to show if the removal is confirmed.
     */
    protected void dialogdel(ArrayList<Map<String, Object>> list, int position,
                             double price) {
        View layout = getLayoutInflater(savedInstanceState).inflate(
                R.layout.dialog_delgoods, null);
        TextView tv_canceldel = (TextView) layout
                .findViewById(R.id.tv_canceldel);
        TextView tv_calldel = (TextView) layout.findViewById(R.id.tv_calldel);
        DialogInterface dialog = new AlertDialog.Builder(getActivity())
                .setView(layout).show();
        DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(
                dialog, list, position, price);
        tv_canceldel.setOnClickListener(mDialogOnClickListener);
        tv_calldel.setOnClickListener(mDialogOnClickListener);
    }

    /**
     * Serves the buttons of both dialogs, telling them apart by view id; the cancel buttons match
     * no case and only close the dialog.
     */
    class DialogOnClickListener implements View.OnClickListener {
        private DialogInterface dialog;
        private ArrayList<Map<String, Object>> list;
        private int position;
        private double price;

        public DialogOnClickListener(DialogInterface dialog,
                                     ArrayList<Map<String, Object>> list, int position, double price) {
            this.dialog = dialog;
            this.list = list;
            this.position = position;
            this.price = price;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_call:
                    // Clearing empties the map and the shown list, then saves with a null map for
                    // the cart file and shows the empty state.
                    shoppingCartMap.clear();
                    list.clear();
                    startRunnable(new SaveShoppingCartRunnable(handler,
                            16640, null,
                            shoppingCartFile));
                    setAdapter(list);
                    rl_cartjump.setVisibility(View.VISIBLE);
                    tv_sumprice.setText("0.00");
                    tv_settlement.setVisibility(View.GONE);
                    lv_content_view.setVisibility(View.GONE);
                    break;
                case R.id.tv_calldel:
                    // The map entry is removed by sid before the row leaves the list, because the
                    // key is read from list.get(position).
                    shoppingCartMap.remove(getParse().isNull(list.get(position)
                            .get("sid")));
                    startRunnable(new SaveShoppingCartRunnable(handler,
                            16640,
                            shoppingCartMap, shoppingCartFile));
                    list.remove(position);
                    setAdapter(list);
                    tv_sumprice.setText(String.format("%.2f", price));
                    // The empty state is chosen from the new total, so it appears once the total
                    // is zero or below.
                    if (price <= 0.00) {
                        tv_settlement.setVisibility(View.GONE);
                        rl_cartjump.setVisibility(View.VISIBLE);
                        lv_content_view.setVisibility(View.GONE);
                    }
            }
            // Every button, cancel included, closes the dialog.
            dialog.dismiss();
        }
    }

    /**
     * Builds the display list and total from the map it is given and posts them back as a Bundle.
     */
    class SortRunnable implements Runnable {
        Map<String, Map<String, Object>> shoppingCartMap;

        public SortRunnable(Map<String, Map<String, Object>> shoppingCartMap) {
            this.shoppingCartMap = shoppingCartMap;
        }

        @Override
        public void run() {

            Bundle mBundle = new Bundle();
            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            double totalPrice = 0;
            if (shoppingCartMap != null) {
                Set<String> keys = shoppingCartMap.keySet();
                for (String key : keys) {
                    Map<String, Object> item = shoppingCartMap.get(key);
                    list.add(item);
                    // Each item adds price times num to the total, e.g. 12.5 x 2 adds 25.
                    totalPrice += getParse().parseDouble(item.get("price"))
                            * getParse().parseDouble(item.get("num"));
                }
                // newest items first
                for (int i = 0; i < list.size(); i++) {
                    for (int j = i + 1; j < list.size(); j++) {
                        // Swaps whenever a later item has a larger timeStamp, so position i ends
                        // each pass holding the largest left; timestamps 1, 3, 2 become 3, 1, 2
                        // after i = 0 and 3, 2, 1 after i = 1.
                        if (getParse().parseLong(list.get(i).get("timeStamp")) < getParse()
                                .parseLong(list.get(j).get("timeStamp"))) {
                            Map<String, Object> item = list.get(j);
                            list.set(j, list.get(i));
                            list.set(i, item);

                        }
                    }
                }
            }
            mBundle.putSerializable("list", list);
            mBundle.putDouble("totalPrice", totalPrice);
            // Sent under 16384, the code handlerMessage reads as the sorted list and total.
            sendHandler(16384, mBundle);
        }

    }
}
