/*
 * Binds category rows to fixed-size grid cells, each with a square icon loaded from the server
 * address and a title. The cell size comes from the width and height given to the constructor, and
 * the icon side is derived from that width.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.guojiajia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class MainClassAdapter extends MyBaseAdapter {

    private final String[] KEY = {"title"};

    private int width;
    private int height;

    public MainClassAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options, int width, int height) {
        super(list, context, imageLoader, options);
        this.width = width;
        this.height = height;
    }

    public MainClassAdapter(ArrayList<Map<String, Object>> list, Context context, int width, int height) {
        this(list, context, null, null, width, height);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_mainclass, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The cell's layout params are resized in place to the constructor's width and height on
        // every bind.
        ViewGroup.LayoutParams lp = holder.rl_parent.getLayoutParams();
        lp.width = width;
        lp.height = height;

        ViewGroup.LayoutParams imgLp = holder.iv_img.getLayoutParams();
        // The icon is square at two fifths of the cell width, using integer division. Width 300
        // gives 120, and width 303 also gives 120, since 303 / 5 is 60.
        imgLp.height = imgLp.width = width / 5 * 2;
        holder.iv_img.setLayoutParams(imgLp);
        // The image URL is the ip string resource followed by the row's "img" value.
        imageLoader.displayImage(context.getString(R.string.ip) + getParse().isNull(list.get(position).get("img")), holder.iv_img, options, animateFirstListener);
        displayText(KEY, position, holder.tv_title);

        return convertView;
    }

    class Holder {

        RelativeLayout rl_parent;
        ImageView iv_img;
        TextView tv_title;

        public Holder(View v) {
            rl_parent = (RelativeLayout) v.findViewById(R.id.rl_parent);
            iv_img = (ImageView) v.findViewById(R.id.iv_img);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
        }
    }
}
