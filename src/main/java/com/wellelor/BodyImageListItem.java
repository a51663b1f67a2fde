/*
 * Shows one BodyPartImage as a row of the full-body imaging list, reusing the checkup row layout.
 * getView fills the title with the body site and the subtitle with the date. It shows the decoded
 * thumbnail or a placeholder, hides the layout's checkup-only views and registers the item as the
 * row's click listener. A click then opens FullBodyImagingViewActivity with the image's ssid and
 * uuid as extras, keyed by string resources.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Row of the full-body imaging list: thumbnail, body part and date of one body-part photo.
 * Tapping it opens the photo, where lesions can be mapped.
 */
class BodyImageListItem extends ListItem {

    private final BodyPartImage image;

    BodyImageListItem(Activity context, BodyPartImage image) {
        this.context = context;
        this.image = image;
    }

    @Override
    public int getViewType(int position) {
        return ListViewAdapter.RowType.BODY_IMAGE_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        this.convertView = convertView;
        ListViewAdapter.ViewHolder holder = setHolder(R.layout.list_item_checkup);

        holder.name.setVisibility(View.VISIBLE);
        holder.name.setText(image.getBody_site_string(context));
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(DateUtil.getDate(image));

        // A null or empty thumbnail, or bytes that decodeByteArray cannot decode (it returns
        // null), all fall through to the placeholder image and background.
        Bitmap thumbnail = null;
        if (image.getThumbnail() != null && image.getThumbnail().length > 0)
            thumbnail = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
        if (thumbnail != null) {
            holder.thumbnailImage.setImageBitmap(thumbnail);
            // Clearing the background removes a placeholder background left on a recycled row.
            holder.thumbnailImage.setBackground(null);
        } else {
            holder.thumbnailImage.setImageResource(R.drawable.no_image_checkup_image);
            holder.thumbnailImage.setBackgroundResource(R.drawable.no_image_checkup_background);
        }

        // The checkup row layout is shared; its image slots and diagnosis part stay empty here.
        for (int id : new int[]{R.id.list_image, R.id.list_image1, R.id.list_image2, R.id.list_image3,
                R.id.list_diagnosis, R.id.list_smallIcon}) {
            View view = this.convertView.findViewById(id);
            // An id may be absent from the inflated view, so a missing view is skipped.
            if (view != null)
                view.setVisibility(View.GONE);
        }

        holder.layout.setOnClickListener(this);
        Utils.setAppColor(context, this.convertView);
        return this.convertView;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, FullBodyImagingViewActivity.class);
        // The opened activity must read these extras under the same string-resource keys.
        intent.putExtra(context.getString(R.string.bodypart_image_id), image.getSsid());
        intent.putExtra(context.getString(R.string.uuid), image.getUuid());
        context.startActivity(intent);
    }
}
