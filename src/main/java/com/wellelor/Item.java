package com.wellelor;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of a list shown through {@link ListViewAdapter}. Each row builds its own view, so one
 * list can mix headers, placeholders and the different kinds of list items.
 */
interface Item {

    /**
     * @param position index of the row in the list
     * @return ordinal of the {@link ListViewAdapter.RowType} of this row; rows of the same type
     * share recycled views
     */
    int getViewType(int position);

    /**
     * @param inflater    inflater for new row views
     * @param convertView recycled view of the same row type, or null
     * @return the populated row view
     */
    View getView(LayoutInflater inflater, View convertView);
}
