/*
 * Binds map rows to a list of selectable title chips. Each row's "isCheck" flag switches between a
 * highlighted style and a plain style. Views are inflated once and reused through the Holder
 * stored as the view tag.
 */
package com.talranix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.guojiajia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class ClassAdapter2 extends MyBaseAdapter {

    /**
     * Only the "title" entry is written by displayText.
     */
    private final String[] KEY = {"title"};

    public ClassAdapter2(ArrayList<Map<String, Object>> list, Context context) {
        super(list, context);
    }

    public ClassAdapter2(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options) {
        super(list, context, imageLoader, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_class2, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        displayText(KEY, position, holder.tv_title);

        // Both branches set the background and the text color, because a recycled view still
        // carries the style of the row it showed before. A checked row gets white text; an
        // unchecked one gets the black3 color.
        if (getParse().parseBool(list.get(position).get("isCheck"))) {
            holder.tv_title.setBackgroundResource(R.drawable.bg_589b0e_r15_true);
            holder.tv_title.setTextColor(Color.WHITE);
        } else {
            holder.tv_title.setBackgroundResource(R.drawable.bt_589b0e_r15);
            holder.tv_title.setTextColor(ContextCompat.getColor(context, R.color.black3));
        }

        return convertView;
    }

    class Holder {

        TextView tv_title;

        public Holder(View v) {
            tv_title = (TextView) v.findViewById(R.id.tv_title);
        }
    }
}
