/*
 * Backs a list of username strings, drawing each as a text label with a delete icon and reporting
 * taps to a Handler instead of acting on them. A label tap sends a message with what=1 and the row
 * position under "selIndex". An icon tap sends what=2 with the position under "delIndex". The
 * adapter keeps the caller's list reference, so edits to that list change what it reports.
 */
package com.baidu.platformsdk.bind.username;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceUtil;

import java.util.ArrayList;

public final class UsernameAdapter extends BaseAdapter {

    private ArrayList<String> items = new ArrayList<String>();
    private Activity activity = null;
    private Handler handler;

    public UsernameAdapter(Activity activity, Handler handler, ArrayList<String> items) {
        this.activity = activity;
        this.handler = handler;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, so a given id can refer to a different username after an item
        // is removed.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // Each row is inflated once and then recycled; the ViewHolder kept as its tag saves
        // repeated id lookups.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(
                    ResourceUtil.getIdentifier(activity, "bdp_view_username_option_item", "layout"),
                    null);
            viewHolder.label = (TextView) view.findViewById(ResourceUtil
                    .getIdentifier(activity, "item_text", "id"));
            viewHolder.deleteIcon = (ImageView) view.findViewById(ResourceUtil
                    .getIdentifier(activity, "delImage", "id"));
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.label.setText(items.get(position));
        // Both listeners are replaced on every bind so a recycled row reports its current
        // position, not the one it was first built for.
        viewHolder.label.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("selIndex", position);
                msg.setData(bundle);
                msg.what = 1;
                handler.sendMessage(msg);
            }
        });
        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("delIndex", position);
                msg.setData(bundle);
                msg.what = 2;
                handler.sendMessage(msg);
            }
        });

        return view;
    }

    /**
     * Caches the label and delete icon of one row view.
     */
    public final class ViewHolder {
        TextView label;
        ImageView deleteIcon;
    }
}
