/*
 * Binds order rows to one item view that holds two layouts. The purchase layout shows order
 * number, time, quantity, total, status and, for some statuses, a person block with name, avatar
 * and phone. The points-exchange layout shows order number, time, points spent and the first
 * exchanged item. spendingType picks the layout for the whole adapter. Each Holder owns one click
 * listener and one long-click listener whose position is reset on every bind, and they forward the
 * tapped view, the row list and the position to the listeners set through the two setters.
 */
package com.talranix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.contants.OnItemClickListener;
import com.talranix.contants.OnItemLongClickListener;
import com.talranix.guojiajia.R;
import com.talranix.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class MyOrderAdapter extends MyBaseAdapter {

    //是否为消费记录，0消费记录,2兑换记录
    private int spendingType;

    /**
     * Receives taps on the row body, the status label and the phone block; while it is null, taps
     * do nothing.
     */
    private OnItemClickListener l;
    /**
     * Receives long presses on either layout; while it is null, long presses are ignored but still
     * consumed.
     */
    private OnItemLongClickListener longL;

    public MyOrderAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options, int spendingType) {
        super(list, context, imageLoader, options);
        this.spendingType = spendingType;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        Holder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_my_order, null);
            holder = new Holder(view);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // The shared listeners live in the holder, so their position must be updated here on each
        // bind. Otherwise a recycled row would report the row it was first created for.
        holder.myOnClickListener.setPosition(position);
        holder.myOnLongClickListener.setPosition(position);

        // Type 0 shows the purchase layout and hides the exchange one; type 2 does the opposite.
        if (spendingType == 0) {
            holder.ll_parent.setVisibility(View.VISIBLE);
            holder.ll_exchange_parent.setVisibility(View.GONE);

            holder.tv_order_id.setText("订单号:  " + getParse().isNull(list.get(position).get("odid")));
            // The raw CreateDate is passed to utils.parseTime with the pattern yyyy/MM/dd HH:mm:ss
            // and a five-field output format.
            holder.tv_time.setText(utils.parseTime("yyyy/MM/dd HH:mm:ss", getParse().isNull(list.get(position).get("CreateDate")), "%d-%02d-%02d %02d:%02d"));
            holder.tv_num.setText("数量:  " + getParse().parseInt(list.get(position).get("shopNumber")));
            // The total is shown with two decimals and a currency sign; for example, 12 becomes
            // "12.00￥".
            holder.tv_total_price.setText(String.format("%.2f", getParse().parseDouble(list.get(position).get("money"))) + "￥");

            // The status code drives four separate switches below: the label, long press, the
            // status tap and the person block.
            int state = getParse().parseInt(list.get(position).get("status"));
            switch (state) {
                case 0:
                // Statuses 0 and 5 share the same label.
                case 5:
                    holder.tv_state.setText("待付款");
                    break;
                case 10:
                    holder.tv_state.setText("已付款");
                    break;
                case 20:
                    holder.tv_state.setText("备货中");
                    break;
                case 30:
                    holder.tv_state.setText("备货完成");
                    break;
                case 40:
                    holder.tv_state.setText("配送中");
                    break;
                case 50:
                    holder.tv_state.setText("已完成");
                    break;
                case 60:
                    holder.tv_state.setText("被拒绝");
                    break;
                case 70:
                    holder.tv_state.setText("已取消");
                    break;
            }

            // Long press is enabled for statuses 0, 5, 50, 60 and 70 and disabled for every other
            // code. It is set in both directions because the row view may be recycled.
            switch (state) {
                case 0:
                case 5:
                case 50:
                case 60:
                case 70:
                    holder.ll_parent.setLongClickable(true);
                    break;
                default:
                    holder.ll_parent.setLongClickable(false);
                    break;
            }

            // Only statuses 0, 5 and 40 make the status label tappable and draw it in the main
            // color. All other codes get black8 and no tap.
            switch (state) {
                case 0:
                case 5:
                case 40:
                    holder.tv_state.setClickable(true);
                    holder.tv_state.setTextColor(ContextCompat.getColor(context, R.color.main_color));
                    break;
                default:
                    holder.tv_state.setClickable(false);
                    holder.tv_state.setTextColor(ContextCompat.getColor(context, R.color.black8));
                    break;
            }

            // Statuses 40 and 50 show the person block, fill it from the psname, psicon and pstel
            // entries, and make it and the phone block clickable. Other codes hide it.
            switch (state) {
                case 40:
                case 50:
                    holder.rl_shopper.setVisibility(View.VISIBLE);
                    holder.tv_name.setText(getParse().isNull(list.get(position).get("psname")));
                    imageLoader.displayImage(context.getString(R.string.ip) + getParse().isNull(list.get(position).get("psicon")), holder.civ_img, options, animateFirstListener);
                    holder.tv_phone_no.setText(getParse().isNull(list.get(position).get("pstel")));
                    holder.ll_phone_no.setClickable(true);
                    holder.rl_shopper.setClickable(true);
                    break;
                default:
                    holder.rl_shopper.setVisibility(View.GONE);
                    holder.ll_phone_no.setClickable(false);
                    holder.rl_shopper.setClickable(false);
                    break;
            }

        } else if (spendingType == 2) {
            holder.ll_parent.setVisibility(View.GONE);
            holder.ll_exchange_parent.setVisibility(View.VISIBLE);
            holder.tv_exchange_order_id.setText("订单编号:  " + getParse().isNull(list.get(position).get("odid")));
            holder.tv_exchange_time.setText(utils.parseTime("yyyy/MM/dd HH:mm:ss", getParse().isNull(list.get(position).get("CreateDate")), "%d-%02d-%02d %02d:%02d"));
            // Points spent come from the money value with no decimals; for example, 12.6 shows as
            // 13.
            holder.tv_integral.setText("消费积分:  " + String.format("%.0f", getParse().parseDouble(list.get(position).get("money"))));

            // The "text" entry is parsed as a list of items, and only its first item supplies the
            // title ("n") and the image path ("p"). An empty list leaves both views untouched.
            ArrayList<Map<String, Object>> itemList = getParse().parseList(list.get(position).get("text"));
            if (itemList.size() > 0) {
                holder.tv_title.setText(getParse().isNull(itemList.get(0).get("n")));
                imageLoader.displayImage(context.getString(R.string.ip) + getParse().isNull(itemList.get(0).get("p")), holder.iv_img, options, animateFirstListener);
            }
        }

        return view;
    }

    class Holder {
        TextView tv_order_id;
        TextView tv_time;
        TextView tv_num;
        TextView tv_state;
        TextView tv_total_price;
        TextView tv_name;
        TextView tv_phone_no;
        RelativeLayout rl_shopper;
        LinearLayout ll_parent;
        LinearLayout ll_phone_no;
        CircleImageView civ_img;

        LinearLayout ll_exchange_parent;
        TextView tv_exchange_order_id;
        TextView tv_exchange_time;
        TextView tv_title;
        TextView tv_integral;
        ImageView iv_img;

        MyOnClickListener myOnClickListener;
        MyOnLongClickListener myOnLongClickListener;

        public Holder(View v) {
            tv_order_id = (TextView) v.findViewById(R.id.tv_order_id);
            tv_time = (TextView) v.findViewById(R.id.tv_time);
            tv_num = (TextView) v.findViewById(R.id.tv_num);
            tv_state = (TextView) v.findViewById(R.id.tv_state);
            tv_total_price = (TextView) v.findViewById(R.id.tv_total_price);
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_phone_no = (TextView) v.findViewById(R.id.tv_phone_no);
            rl_shopper = (RelativeLayout) v.findViewById(R.id.rl_shopper);
            ll_parent = (LinearLayout) v.findViewById(R.id.ll_parent);
            ll_phone_no = (LinearLayout) v.findViewById(R.id.ll_phone_no);
            civ_img = (CircleImageView) v.findViewById(R.id.civ_img);

            ll_exchange_parent = (LinearLayout) v.findViewById(R.id.ll_exchange_parent);
            tv_exchange_order_id = (TextView) v.findViewById(R.id.tv_exchange_order_id);
            tv_exchange_time = (TextView) v.findViewById(R.id.tv_exchange_time);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
            tv_integral = (TextView) v.findViewById(R.id.tv_integral);
            iv_img = (ImageView) v.findViewById(R.id.iv_img);

            // Listeners are created once per inflated view. ll_parent, tv_state and ll_phone_no
            // share the click listener, and both layouts share the long-click one, so the receiver
            // tells taps apart by the view passed to it.
            myOnClickListener = new MyOnClickListener();
            myOnLongClickListener = new MyOnLongClickListener();
            ll_parent.setOnLongClickListener(myOnLongClickListener);
            ll_exchange_parent.setOnLongClickListener(myOnLongClickListener);
            ll_parent.setOnClickListener(myOnClickListener);
            tv_state.setOnClickListener(myOnClickListener);
            ll_phone_no.setOnClickListener(myOnClickListener);
        }
    }

    class MyOnClickListener implements View.OnClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            if (l != null) {
                l.itemClick(v, list, position);
            }
        }
    }

    class MyOnLongClickListener implements View.OnLongClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {

            if (longL != null) {
                longL.itemLongClick(v, list, position);
            }

            // Returning true consumes the long press even when no listener is set, so the press is
            // not also handled as a click.
            return true;
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.l = l;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longL) {
        this.longL = longL;
    }
}
