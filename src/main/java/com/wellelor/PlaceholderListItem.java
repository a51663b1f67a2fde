package com.wellelor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Single row telling the user why a list is empty. Lists drop it as soon as a real row arrives.
 */
class PlaceholderListItem extends ListItem {

    private final String text;

    PlaceholderListItem(Activity context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public int getViewType(int position) {
        return ListViewAdapter.RowType.PLACEHOLDER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_item_placeholder, null);
        this.convertView = convertView;
        ((TextView) convertView.findViewById(R.id.placeholder_text)).setText(text);
        // A recycled placeholder may still carry the click of another placeholder kind.
        convertView.setOnClickListener(null);
        convertView.setClickable(false);
        return convertView;
    }
}
