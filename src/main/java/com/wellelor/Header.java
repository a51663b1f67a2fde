package com.wellelor;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Section title inside a list, e.g. a body site or a diagnosis status above its spots. It cannot
 * be clicked.
 */
class Header implements Item {

    private final String title;

    Header(String title) {
        this.title = title;
    }

    @Override
    public int getViewType(int position) {
        return ListViewAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_item_header, null);
        ((TextView) convertView.findViewById(R.id.header_text)).setText(title);
        Utils.setAppColor(inflater.getContext(), convertView);
        return convertView;
    }
}
