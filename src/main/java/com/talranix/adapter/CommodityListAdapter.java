/*
 * Binds product rows (image, title, spec, price) to a goods list that works in two modes: a
 * collection list with a delete icon, or a shopping list with a cart icon. getView caches the
 * child views in a ViewHolder, and initView refills them for each position. Taps on the image and
 * on the visible icon all go to one OnItemClickListener. It receives the tapped view, the row list
 * and the position, so the receiver tells the actions apart by the view.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class CommodityListAdapter extends MyBaseAdapter {

    private OnItemClickListener l;
    /**
     * Width the image is sized from; the three-argument constructor passes 0.
     */
    private int width;
    private boolean isCollection;

    public CommodityListAdapter(ArrayList<Map<String, Object>> list, Context context, boolean isCollection) {
        this(list, context, null, null, 0, isCollection);
    }

    public CommodityListAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options, int width, boolean isCollection) {
        super(list, context, imageLoader, options);
        this.width = width;
        this.isCollection = isCollection;
    }

    @Override
    public View getView(int position, View layout, ViewGroup parent) {

        ViewHolder vh = null;
        if (layout == null) {
            layout = inflater.inflate(R.layout.item_goods, null);
            vh = new ViewHolder();
            vh.iv_del = (ImageView) layout.findViewById(R.id.iv_del);
            vh.iv_image = (ImageView) layout.findViewById(R.id.iv_image);
            vh.tv_title = (TextView) layout.findViewById(R.id.tv_title);
            vh.tv_norms = (TextView) layout.findViewById(R.id.tv_norms);
            vh.tv_price = (TextView) layout.findViewById(R.id.tv_price);
            vh.iv_cart = (ImageView) layout.findViewById(R.id.iv_cart);
            layout.setTag(vh);
        } else {
            vh = (ViewHolder) layout.getTag();
        }

        initView(position, vh);

        return layout;
    }

    // 初始化界面
    private void initView(int position, ViewHolder vh) {

        ViewGroup.LayoutParams lp = vh.iv_image.getLayoutParams();
        // The image takes half of width at a 5:4 shape, computed in integer steps. Width 1080
        // gives 540 by 432. Width 1001 gives 500 by 400, because 1001 / 2 is 500 and 500 / 5 is
        // 100 before multiplying by 4.
        lp.width = width / 2;
        lp.height = lp.width / 5 * 4;
        vh.iv_image.setLayoutParams(lp);

        // The stored "img" value is appended to the ip string resource to form the full image URL.
        String imgUrl = context.getString(R.string.ip) + getParse().isNull(list.get(position).get("img"));
        imageLoader.displayImage(imgUrl, vh.iv_image, options, animateFirstListener);
        vh.tv_title.setText(getParse().isNull(list.get(position).get("title")));
        vh.tv_norms.setText(getParse().isNull(list.get(position).get("spec")));
        // The price always shows two decimals; for example, 3.5 becomes "3.50".
        vh.tv_price.setText((String.format("%.2f", getParse().parseDouble(list.get(position).get("price")))));

        // Only one of the two icons is visible per row, and only that icon gets a listener in this
        // bind.
        if (isCollection) {
            vh.iv_cart.setVisibility(View.GONE);
            vh.iv_del.setVisibility(View.VISIBLE);
            vh.iv_del.setOnClickListener(new MyOnClickListener(position));
        } else {
            vh.iv_del.setVisibility(View.GONE);
            vh.iv_cart.setVisibility(View.VISIBLE);
            vh.iv_cart.setOnClickListener(new MyOnClickListener(position));
        }

        vh.iv_image.setOnClickListener(new MyOnClickListener(position));
    }

    class ViewHolder {
        ImageView iv_image;
        TextView tv_title;
        TextView tv_norms;
        TextView tv_price;
        ImageView iv_cart;
        ImageView iv_del;
    }

    class MyOnClickListener implements View.OnClickListener {

        private int position;

        public MyOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (l != null) {
                l.itemClick(v, list, position);
            }
        }

    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.l = l;
    }

}
