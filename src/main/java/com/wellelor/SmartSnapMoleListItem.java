/*
 * Builds one row of the SmartSnap mole list, showing a mole's name, body site, date, photo
 * thumbnail and body map thumbnail. The activity creates each item with the mole, the image bytes
 * from the cache and two order numbers. The row's assign button passes these back to
 * SmartSnapMoleListActivity.setMole.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

class SmartSnapMoleListItem extends ListItem {
    private byte[] imageData;
    private Wound mole;
    private int itemOrder;
    private int imageOrder;

    /**
     * Static, so setClickable changes it for every item at once.
     */
    private static boolean clickable;

    SmartSnapMoleListItem(Activity context, Wound mole, byte[] imageData, int itemOrder, int imageOrder) {
        this.mole = mole;
        this.context = context;
        this.imageData = imageData;
        this.itemOrder = itemOrder;
        this.imageOrder = imageOrder;
    }

    @Override
    public int getViewType(int position) {
        // Reports the shared wound-list row type, so the adapter handles these rows like wound
        // rows.
        return ListViewAdapter.RowType.WOUND_LIST_ITEM.ordinal();
    }

    @Override
    protected ListViewAdapter.ViewHolder setHolder(int layoutId) {
        // Always inflates the SmartSnap row layout and ignores layoutId, storing the holder in the
        // inherited field.
        return holder = super.setHolder(R.layout.list_item_smart_snap_mole);
    }

    @Override
    public View getView(LayoutInflater inflater, View v) {

        convertView = v;
        ListViewAdapter.ViewHolder holder = this.setHolder();

        String moleName = mole.getTag();
        if (mole.getSpot_order() > 0) {
            // A positive spot order is added to the name through the spot_list_order format.
            moleName = String.format(context.getString(R.string.spot_list_order), mole.getSpot_order(), mole.getTag());
        }
        // When the tag is null, empty or the literal text "null", every hyphen is removed from the
        // name; a null name is left alone.
        if (moleName != null && (mole.getTag() == null || mole.getTag().equals("") || mole.getTag().equals("null"))) {
            moleName = moleName.replace("-", "");
        }

        String dateString = DateUtil.getDate(mole);

        Bitmap thumbnail;
        Bitmap mapBitmap;
        if (imageData.length == 0) {

            Bitmap imageDrawable = ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.smart_snap_thumbnail_placeholder, null)).getBitmap();
            thumbnail = imageDrawable;


        } else {
            thumbnail = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        // The body map thumbnail is square, so the same dimension is used for both sides.
        int thumbX = (int)context.getResources().getDimension(R.dimen.smart_snap_list_bodymap_thumbnail);
        int thumbY = thumbX;

        mapBitmap = BodyMapUtils.getBodymapThumbnail(context, mole, thumbX, thumbY, 1.0f);


        holder.thumbnailImage.setVisibility(View.VISIBLE);
        holder.thumbnailImage.setImageBitmap(thumbnail);
        if (imageData.length == 0) {
            holder.thumbnailImage.setBackgroundColor(ContextCompat.getColor(context, R.color.iconColorDisabled));
        }

        // Determine display of title
        holder.name.setVisibility(View.VISIBLE);
        holder.name.setText(moleName);

        // Body site of the spot
        holder.spotLocation.setVisibility(View.VISIBLE);
        holder.spotLocation.setText(mole.getBody_site(context));

        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(dateString);


        holder.extraImage.setVisibility(View.VISIBLE);
        holder.extraImage.setImageBitmap(mapBitmap);

        View assignButton = holder.layout.findViewById(R.id.smart_snap_assign_button);
        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback only runs when the row belongs to SmartSnapMoleListActivity, and it
                // passes the order numbers given at construction.
                if (context instanceof SmartSnapMoleListActivity) {
                    ((SmartSnapMoleListActivity)context).setMole(mole, itemOrder, imageOrder);
                }
            }
        });


        return convertView;
    }

    /**
     * Stores a flag shared by all items; the activity sets it to true before attaching its
     * adapter.
     */
    public static void setClickable(boolean isItClickable) {
        clickable = isItClickable;
    }

}
