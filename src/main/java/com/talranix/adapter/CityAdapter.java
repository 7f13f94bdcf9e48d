/*
 * Binds a list of map rows to a sectioned list in which each row shows its title and, when it
 * starts a section, the row's "sortLetters" value as a header. getView reuses views through a
 * Holder kept as the view tag. Taps on the title go to the OnItemClickListener set through
 * setOnItemClickListener, along with the row list and the tapped position.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.base.MyBaseLetterAdapter;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class CityAdapter extends MyBaseLetterAdapter {

    /**
     * Keys handed to displayText; only the row's "title" entry fills the title view.
     */
    private final String[] KEY = {"title"};

    private OnItemClickListener l;

    public CityAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options) {
        super(list, context, imageLoader, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_city, null);
            holder.tv_letter = (TextView) convertView.findViewById(R.id.tv_letter);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            // One listener is made per inflated row and kept in the holder, so a recycled view
            // reuses it instead of allocating a new one on each bind.
            holder.click = new MyOnClickListener(holder.tv_title, position, list);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The header shows only on the row that getPositionForSection reports as the first of its
        // section. For example, if that call returns 3 for the section of rows 3 to 5, rows 4 and
        // 5 hide the header.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.tv_letter.setVisibility(View.VISIBLE);
        } else {
            holder.tv_letter.setVisibility(View.GONE);
        }
        holder.tv_letter.setText(getParse().isNull(list.get(position).get("sortLetters")));

        displayText(KEY, position, holder.tv_title);
        holder.tv_title.setOnClickListener(holder.click);
        // A recycled view still holds a listener built for the position it was inflated at, so the
        // position is refreshed on every bind. Without this, taps would report a stale row.
        holder.click.setData(holder.tv_title, position, list);

        return convertView;
    }

    static class Holder {
        TextView tv_letter;
        TextView tv_title;

        MyOnClickListener click;
    }

    class MyOnClickListener implements View.OnClickListener {

        private View v;
        private int position;
        private ArrayList<Map<String, Object>> list;

        public MyOnClickListener(View v, int position, ArrayList<Map<String, Object>> list) {
            super();
            this.v = v;
            this.position = position;
            this.list = list;
        }

        @Override
        public void onClick(View v) {
            if (l != null) {
                l.itemClick(v, list, position);
            }
        }

        public void setData(View v, int position, ArrayList<Map<String, Object>> list) {
            this.v = v;
            this.position = position;
            this.list = list;
        }

    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.l = l;
    }

}
