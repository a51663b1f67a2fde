/*
 * Base list row with shared view-holder handling: setHolder inflates or reuses a row view, looks
 * up its standard child views, keeps them in the view's tag and adds a touch listener that tints
 * the row while it is pressed. highlightSelected paints the row and its images with the given
 * color and goes back to transparent when the touch ends or is cancelled. finish and
 * recycleThumbnail let go of the activity, the views and the thumbnail bitmap.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class ListItem implements Item, View.OnClickListener {

    protected ListViewAdapter.ViewHolder holder;
    protected Activity context;
    protected View convertView;

    protected void highlightSelected(MotionEvent event, int color) {
        // Up or cancel ends the press, so this same call clears the tint.
        if (event != null && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP))
            color = Color.TRANSPARENT;
        holder.layout.setBackgroundColor(color);
        // In the skin app only the row background changes, not the images.
        if (WelleLorApplication.isSkin_app())
            return;

        // SRC_ATOP tints only the opaque pixels of the image.
        holder.thumbnailImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (holder.extraImage != null)
            holder.extraImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (holder.extraImage1 != null)
            holder.extraImage1.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Each of these optional image slots that exists in the layout is tinted too.
        for (int id : new int[]{R.id.list_image, R.id.list_image1, R.id.list_image2, R.id.list_image3}) {
            ImageView imageView = (ImageView) holder.layout.findViewById(id);
            if (imageView != null)
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    protected ListViewAdapter.ViewHolder setHolder() {
        return setHolder(R.layout.list_item);
    }

    protected ListViewAdapter.ViewHolder setHolder(int layoutId) {
        holder = null;
        // With no view to recycle a new row is inflated with a new holder; otherwise the holder
        // saved in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
            holder = new ListViewAdapter.ViewHolder();
        } else {
            holder = (ListViewAdapter.ViewHolder) convertView.getTag();
        }
        // The lookups run on both paths, so a reused holder's references are refreshed.
        holder.date = (TextView) convertView.findViewById(R.id.list_date);
        holder.name = (TextView) convertView.findViewById(R.id.list_name);
        holder.subtitle = (TextView) convertView.findViewById(R.id.list_subtitle);
        holder.thumbnailImage = (ImageView) convertView.findViewById(R.id.list_thumbnail);
        holder.layout = (RelativeLayout) convertView.findViewById(R.id.list_item);
        holder.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (context != null) {
                    int highlightColor = ContextCompat.getColor(context, R.color.list_highlight);
                    highlightSelected(event, highlightColor);
                }
                // Returning false leaves the event to normal click handling.
                return false;
            }
        });
        holder.extraImage = (ImageView) convertView.findViewById(R.id.list_image);
        holder.extraImage1 = (ImageView) convertView.findViewById(R.id.list_image1);
        holder.smallIcon = (ImageView) convertView.findViewById(R.id.list_smallIcon);
        holder.deleteButton = convertView.findViewById(R.id.list_buttonDelete);
        holder.spotLocation = (TextView) convertView.findViewById(R.id.smart_snap_list_location);
        holder.statusDescription = (TextView) convertView.findViewById(R.id.status_text);

        // Stored so the next call with this view can reuse the holder.
        convertView.setTag(holder);
        return holder;
    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        return null;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Drops the references to the activity and views once the row is done with.
     */
    public void finish() {
        context = null;
        convertView = null;
        holder = null;
    }

    protected void recycleThumbnail(ImageView thumbnailImage) {
        if (thumbnailImage != null && thumbnailImage.getBackground() != null
                && thumbnailImage.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnailImage.getBackground()).getBitmap() != null) {
            ((BitmapDrawable) thumbnailImage.getBackground()).getBitmap().recycle();
            // The background is replaced so the view does not draw the recycled bitmap.
            thumbnailImage.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
