/*
 * Lists music entries held as strings of the form number&name, showing both parts along with a
 * delete button and a play button on each row. The buttons do no work themselves. Each click sends
 * a message through xwhHandle.sendString with code 4 for delete or 5 for play, plus the entry's
 * number, and the handler passed to the constructor acts on it. getItem and getItemId return null
 * and 0, so callers read entries from the list they supplied.
 */
package com.jalvezo.cloudplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.ui.xwhHandle;

import java.util.List;

public class MusicAdapter extends BaseAdapter {
    /**
     * Holds the holder of the row being bound, and is reassigned on every getView call.
     */
    ItemView itemView = null;
    private Context context;
    private LayoutInflater listContainer;
    private List<String> list;
    private xwhHandle handle;

    public MusicAdapter(Context context, List<String> list
            , xwhHandle handle) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        this.list = list;
        this.handle = handle;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = listContainer.inflate(R.layout.listitem_music, null);
            itemView = new ItemView();
            itemView.tvNO = (TextView) convertView.findViewById(R.id.tvNO);
            itemView.tvName = (TextView) convertView.findViewById(R.id.tvName);
            itemView.btnDel = (Button) convertView.findViewById(R.id.btnDel);
            itemView.btnPlay = (Button) convertView.findViewById(R.id.btnPlay);
            convertView.setTag(itemView);
        } else {
            itemView = (ItemView) convertView.getTag();
        }
        // "3&Song" gives mu[0] = "3" and mu[1] = "Song"; each entry needs at least one "&" for
        // mu[1] to exist.
        String[] mu = list.get(position).split("&");
        itemView.tvNO.setText(mu[0]);
        itemView.tvName.setText(mu[1]);
        // The listeners are replaced on every bind, so a recycled row sends the number of the
        // entry it now shows.
        itemView.btnDel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                xwhHandle.sendString(
                        4, mu[0], handle);
            }
        });
        itemView.btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                xwhHandle.sendString(
                        5, mu[0], handle);
            }
        });
        return convertView;
    }

    private class ItemView {
        TextView tvNO;
        TextView tvName;
        Button btnDel, btnPlay;
    }
}
