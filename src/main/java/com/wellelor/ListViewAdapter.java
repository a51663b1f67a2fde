package com.wellelor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Adapter of the app's lists (patients, spots, checkups, body images). Every row is an {@link Item}
 * that builds its own view; the adapter only hands out the row types and the inflater, and keeps
 * the delete mode shared by all lists.
 */
public class ListViewAdapter extends ArrayAdapter<Item> {

    /**
     * Kinds of rows. The ordinal is the view type, so rows of one kind recycle each other's views.
     */
    public enum RowType {
        WOUND_LIST_ITEM, CHECKUP_LIST_ITEM, PATIENT_LIST_ITEM, BODY_IMAGE_LIST_ITEM, HEADER_ITEM, PLACEHOLDER_ITEM
    }

    /**
     * Delete mode, shared by every list. While it is on, rows show their delete icon instead of
     * opening their detail screen.
     */
    static boolean showDelete;

    private final LayoutInflater inflater;

    public ListViewAdapter(Context context, int resource, List<Item> items) {
        super(context, resource, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getItem(position).getView(inflater, convertView);
    }

    /**
     * Section headers and placeholders cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        return type != RowType.HEADER_ITEM.ordinal() && type != RowType.PLACEHOLDER_ITEM.ordinal();
    }

    /**
     * Switches the delete mode on or off. Callers refresh the list afterwards.
     */
    public void delete() {
        showDelete = !showDelete;
    }

    /**
     * Leaves the delete mode and redraws the rows without their delete icons.
     */
    public void resetDelete() {
        showDelete = false;
        notifyDataSetChanged();
    }

    /**
     * Views of one row, kept in the row's tag so a recycled row is not looked up again. The row
     * classes fill in the fields their layout has; the others stay null.
     */
    static class ViewHolder {
        TextView date;
        TextView name;
        TextView subtitle;
        ImageView thumbnailImage;
        RelativeLayout layout;
        ImageView extraImage;
        ImageView extraImage1;
        ImageView smallIcon;
        View deleteButton;
        TextView spotLocation;
        TextView statusDescription;
        ImageView[] images;
        TextView diagnosisText;
        TextView reportText;
        View reportIcon;

        /**
         * Shows the delete button of the row holding the clicked delete icon, or hides it when it
         * is already shown. The icon turns a quarter while the button is out.
         *
         * @param view the clicked delete icon of the row
         * @param type kind of object the row deletes
         */
        static void setDeleteButton(View view, SyncEntity.Type type) {
            View row = getRow(view);
            View deleteButton = row.findViewById(R.id.list_buttonDelete);
            if (deleteButton == null)
                return;
            boolean show = deleteButton.getVisibility() != View.VISIBLE;
            deleteButton.setVisibility(show ? View.VISIBLE : View.GONE);
            view.setRotation(show ? 90 : 0);
            if (show)
                ParseUtils.log(view.getContext(), "delete button shown for " + type);
        }

        /**
         * Hides the delete button of a row, e.g. when the row scrolls off screen and its view is
         * reused for another object.
         *
         * @param item the row view
         */
        static void removeDeleteButton(View item) {
            View deleteButton = item.findViewById(R.id.list_buttonDelete);
            if (deleteButton != null)
                deleteButton.setVisibility(View.GONE);
            View icon = item.findViewById(R.id.list_smallIcon);
            if (icon != null)
                icon.setRotation(0);
        }

        /**
         * Walks up from a view inside a row to the view that holds the row's delete button.
         */
        private static View getRow(View view) {
            View row = view;
            while (row.findViewById(R.id.list_buttonDelete) == null && row.getParent() instanceof View)
                row = (View) row.getParent();
            return row;
        }
    }
}
