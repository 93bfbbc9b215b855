/*
 * Supplies rows to an Android list. Positions below QuickMsgPanel.messages.length show a
 * single-line EditText filled from items, and higher positions show a ButtonBar. getCount returns
 * items.size(), so the caller controls the row count by filling items. Each text row has its own
 * view type, and the button rows share one more type.
 */
package com.melmelix.crown.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

final class ListAdapter extends BaseAdapter {
    private QuickMsgPanel screen;
    private Context context;
    /**
     * Entries are cast to CharSequence for the text rows, so each entry read by a text row must be
     * one.
     */
    public List items;

    public ListAdapter(QuickMsgPanel screen, Context context) {
        super();
        this.screen = screen;
        this.context = context;
        items = new ArrayList();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getViewTypeCount() {
        // Example: 3 messages give types 0, 1 and 2 for the text rows, and type 3 for every button
        // row.
        return QuickMsgPanel.messages.length + 1;
    }

    @Override
    public final int getItemViewType(int position) {
        // Positions at or past messages.length map to the shared last type, which getViewType
        // reserves for ButtonBar rows.
        return position < QuickMsgPanel.messages.length ? position : QuickMsgPanel.messages.length;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position < QuickMsgPanel.messages.length) {
            // Only newly created fields are stored in editFields. Each editable row has its own
            // view type, so a recycled field always comes back to the row and slot it was made for.
            if (convertView == null) {
                EditText text = new EditText(context);
                view = text;
                text.setSingleLine();
                text.setText((CharSequence) items.get(position));
                QuickMsgPanel.editFields[position] = text;
            } else {
                EditText text = (EditText) convertView;
                text.setText((CharSequence) items.get(position));
                view = text;
            }
        } else {
            // A recycled ButtonBar is returned without any rebinding, since button rows read
            // nothing from items.
            view = convertView == null ? new ButtonBar(screen) : convertView;
        }
        return view;
    }
}
