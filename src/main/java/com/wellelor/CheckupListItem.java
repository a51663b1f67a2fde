/*
 * Builds one list row for a checkup: it preloads up to four images, then binds a date title, a
 * self-exam subtitle, a large thumbnail, three small images and the latest diagnosis into a view
 * holder, and routes taps to image, diagnosis or previous-diagnosis screens. getView must run
 * before onClick, since onClick reads the holder and the diagnosisImage field that getView fills.
 * Rotation angles arrive through register and are kept in the rotation list, which getView,
 * register and onClick all read. Each angle is indexed from the checkup's first image position.
 * finish recycles the shown bitmaps and drops the lists.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

class CheckupListItem extends ListItem {
    private Checkup checkup;
    private List<Image> imageList;
    private List<Float> rotation;
    private boolean is_general_dermatology;
    private boolean is_spot_type_mole;
    /**
     * Tag put on image views while an animated rotation runs; rotate skips instant rotations on
     * views that carry it, so a rebind cannot cut the animation short.
     */
    private final String rotated = "rotated";
    /**
     * Drawable id of the last diagnosis bound by getView; onClick treats 0 or the upload drawable
     * as a diagnosis area that opens nothing.
     */
    private int diagnosisImage;

    public CheckupListItem(Activity context, Checkup checkup, boolean is_general_dermatology, boolean is_spot_type_mole) {
        this.context = context;
        this.checkup = checkup;
        this.is_general_dermatology = is_general_dermatology;
        this.is_spot_type_mole = is_spot_type_mole;
        // General dermatology rows take the first four images of any type, otherwise only
        // microimages; four is one thumbnail plus three small slots.
        if (is_general_dermatology)
            imageList = ImageDatabaseHandler.getInstance(context).getImageListAll(checkup, 4);
        else
            imageList = ImageDatabaseHandler.getInstance(context).getImageListLimit(checkup, GalleryImage.Type.MICROIMAGE.ordinal(), 4);
        // Stays empty until register supplies angles, so rotate does nothing before then.
        rotation = new ArrayList<>();
    }

    @Override
    public int getViewType(int pos) {return ListViewAdapter.RowType.CHECKUP_LIST_ITEM.ordinal();}

    @Override
    protected ListViewAdapter.ViewHolder setHolder(int resource) {
        // The resource argument is ignored and the row always uses list_item_checkup. The
        // thumbnail border follows the type of the first image: clinical images get the clinical
        // border, all others a circle.
        holder = super.setHolder(R.layout.list_item_checkup);
        if(imageList.size() > 0 && imageList.get(0).getImage_type() == GalleryImage.Type.CLINICAL) {
            holder.thumbnailImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.border_clinical_mole_list));
        }
        else {
            holder.thumbnailImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_border));
        }
        // Three slots for images 2 to 4 of imageList; getView fills slot i-1 from imageList[i].
        holder.images = new ImageView[3];
        holder.images[0] = convertView.findViewById(R.id.list_image1);
        holder.images[1] = convertView.findViewById(R.id.list_image2);
        holder.images[2] = convertView.findViewById(R.id.list_image3);
        holder.diagnosisText = (TextView) convertView.findViewById(R.id.list_diagnosis_text);
        holder.reportText = (TextView) convertView.findViewById(R.id.list_report_text);
        holder.reportIcon = convertView.findViewById(R.id.report_icon);

        return holder;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        this.convertView = convertView;
        ListViewAdapter.ViewHolder holder = setHolder();

        // While a swipe refresh runs, the in-memory checkup is used as is; otherwise the record is
        // reread from the database so the row shows the stored state.
        Checkup fullCheckup = checkup;
        SwipeRefreshLayout swipeRefreshLayout = context.findViewById(R.id.swipeRefreshLayout);
        if (!swipeRefreshLayout.isRefreshing()) {
            CheckupDatabaseHandler checkupDB = CheckupDatabaseHandler.getInstance(context);
            fullCheckup = checkupDB.getCheckup(checkup);
        }
        CheckupDatabaseHandler checkupDB = CheckupDatabaseHandler.getInstance(context);
        // The row collapses when the checkup is missing from the database or has neither an image
        // nor a diagnosis; its views are hidden so a recycled view shows no stale content.
        if (fullCheckup == null || (!checkupDB.checkupHasImage(checkup.getSsid()) &&
                !checkupDB.checkupHasDiagnosis(checkup.getSsid(), true))) {
            holder.layout.setVisibility(View.GONE);
            holder.name.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
            holder.thumbnailImage.setVisibility(View.GONE);
            holder.diagnosisText.setVisibility(View.GONE);
            holder.extraImage.setVisibility(View.GONE);
            holder.reportText.setVisibility(View.GONE);
            holder.reportIcon.setVisibility(View.GONE);
            holder.images[0].setVisibility(View.GONE);
            holder.images[1].setVisibility(View.GONE);
            holder.images[2].setVisibility(View.GONE);
            return this.convertView;
        }
        // Keeps the reread record so later clicks and register calls use it.
        checkup = fullCheckup;
        // DermTech builds hand the whole row to RecordsDetailView and skip the layout below.
        if (WelleLorApplication.isDermTech()) {
            RecordsDetailView.getView(context, holder, checkup);
            return this.convertView;
        }
        holder.layout.setVisibility(View.VISIBLE);

        Image image = null;
        Bitmap imageBitmap = null;
        // Only the first image feeds the big thumbnail; a missing or empty thumbnail byte array
        // leaves imageBitmap null, and the placeholder is used further down.
        if (imageList.size() > 0) {
            image = imageList.get(0);
            if (image.getThumbnail() != null && image.getThumbnail().length > 0)
                imageBitmap = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
        }
        String name = DateUtil.getDate(checkup);
        // Rotation angles are indexed by image position across the checkup, so every view's index
        // is offset from this value.
        int first_image_position = CheckupDatabaseHandler.getInstance(context).getFirstImagePosition(checkup);

        float iconDimens = context.getResources().getDimension(R.dimen.abcd_icon_size);
        int iconSize = (int) iconDimens;
        Bitmap scaledImageBitmap;
        // i runs from 1 to 3, mapping imageList[1..3] to slots 0..2 and to rotation index
        // first_image_position + i; with a first position of 5, slot 0 uses rotation[6]. A slot
        // with no image has its bitmap, background and tint cleared, but stays visible.
        for (int i = 1; i <= holder.images.length; i++) {
            if (imageList.size() > i) {
                image = imageList.get(i);
                scaledImageBitmap = null;
                if (image.getThumbnail() != null && image.getThumbnail().length > 0) {
                    Bitmap thumbnail = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
                    scaledImageBitmap = Bitmap.createScaledBitmap(thumbnail, iconSize, iconSize, true);
                }
                // Clinical images draw the border drawable on top of the scaled bitmap, which is
                // set as the background, and are tinted with the app colour. Other types get a
                // circular bordered bitmap, with the background and tint cleared.
                if(image.getImage_type() == GalleryImage.Type.CLINICAL) {
                    holder.images[i - 1].setImageResource(R.drawable.border_clinical_mole_list);
                    holder.images[i - 1].setBackground(new BitmapDrawable(context.getResources(), scaledImageBitmap));
                    holder.images[i - 1].setColorFilter(Utils.getAppColor(context));
                }
                else {
                    holder.images[i - 1].setImageBitmap(ImageUtils.createCircularBorderedBitmap(context, scaledImageBitmap));
                    holder.images[i - 1].setBackground(null);
                    holder.images[i - 1].setColorFilter(null);
                }
            } else {
                holder.images[i - 1].setImageBitmap(null);
                holder.images[i - 1].setBackground(null);
                holder.images[i - 1].setColorFilter(null);
            }
            // Reapplied on every bind because the view may be recycled; rotate returns early when
            // no angle exists for that index or an animated rotation is running.
            rotate(holder.images[i - 1], first_image_position + i, false);
            holder.images[i - 1].setVisibility(View.VISIBLE);
        }

        holder.subtitle.setTypeface(MolePacs.getTypeface(context));
        SpannableString subtitle = new SpannableString("");
        List<SelfExam> examList = SelfExamDatabaseHandler.getInstance(context).getSelfExamList(checkup);
        // The submission app leaves the subtitle empty. Other builds show the first self-exam
        // result, or four copies of the flag string in grey when there is no exam.
        if (!WelleLorApplication.isSubmissionApp()) {
            if (examList.size() > 0)
                subtitle = examList.get(0).getStringResult(context);
            else {
                String flag = context.getResources().getString(R.string.flag);
                subtitle = new SpannableString(flag + flag + flag + flag);
                subtitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey)),
                        0, subtitle.length(), 0);
            }
        }
        if (imageBitmap != null) {
            // the thumbnail shows the first image of the list
            if(imageList.get(0).getImage_type() == GalleryImage.Type.CLINICAL) {
                holder.thumbnailImage.setImageResource(R.drawable.border_clinical_mole_list);
                holder.thumbnailImage.setBackground(new BitmapDrawable(context.getResources(), imageBitmap));
                holder.thumbnailImage.setColorFilter(Utils.getAppColor(context));
            }
            else {
                holder.thumbnailImage.setImageBitmap(ImageUtils.createCircularBorderedBitmap(context, imageBitmap));
                holder.thumbnailImage.setBackground(null);
                holder.thumbnailImage.setColorFilter(null);
            }
            holder.thumbnailImage.setPadding(0, 0, 0, 0);
            rotate(holder.thumbnailImage, first_image_position, false);
        } else {
            // Placeholder: the 40 px padding on each side shrinks the icon inside the frame, and
            // clearAnimation drops any rotation left from a previous bind.
            holder.thumbnailImage.setImageResource(R.drawable.no_image_checkup_image);
            holder.thumbnailImage.setColorFilter(null);
            holder.thumbnailImage.clearAnimation();
            holder.thumbnailImage.setPadding(40, 40, 40, 40);
            holder.thumbnailImage.setBackgroundResource(R.drawable.no_image_checkup_background);
        }

        // The latest diagnosis decides the icon, the text and whether the report link shows.
        Diagnosis diagnosis = DiagnosisDatabaseHandler.getInstance(context).getLastDiagnosis(checkup.getSsid());
        if (diagnosis != null) {
            diagnosisImage = diagnosis.getDiagnosisImage();
            // In the skin app the upload and ic_dx icons are tinted with the app colour; other
            // icons, and every icon in other builds, keep their own colours.
            if (WelleLorApplication.isSkin_app()) {
                if (diagnosisImage == R.drawable.upload || diagnosisImage == R.drawable.ic_dx)
                    holder.extraImage.setColorFilter(Utils.getAppColor(context));
                else
                    holder.extraImage.setColorFilter(null);
            } else {
                holder.extraImage.setColorFilter(null);
            }
            holder.extraImage.setImageResource(diagnosisImage);
            holder.reportText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            String diagnosis_name = diagnosis.getDiagnosisNameOrRecommendation(context);
            holder.diagnosisText.setText(diagnosis_name);
            // With no icon or with the upload icon, the report link and icon are hidden and the
            // diagnosis icon is faded to alpha 50 out of 255.
            if (diagnosisImage == 0 || diagnosisImage == R.drawable.upload) {
                holder.reportText.setVisibility(View.GONE);
                holder.reportIcon.setVisibility(View.GONE);
                holder.extraImage.setAlpha(50);
            }
            else {
                holder.reportText.setVisibility(View.VISIBLE);
                // The report icon is shown only in the submission app; INVISIBLE keeps its space
                // in the layout otherwise.
                holder.reportIcon.setVisibility(WelleLorApplication.isSubmissionApp() ? View.VISIBLE : View.INVISIBLE);
                holder.extraImage.setAlpha(255);
            }
        } else {
            holder.extraImage.setImageDrawable(null);
            holder.reportText.setVisibility(View.GONE);
            holder.reportIcon.setVisibility(View.GONE);
            holder.diagnosisText.setText("");
        }

        // Both the diagnosis area and the whole row send clicks to onClick, which tells them apart
        // by view id.
        View layout = holder.layout.findViewById(R.id.list_diagnosis);
        layout.setOnClickListener(this);
        holder.diagnosisText.setVisibility(View.VISIBLE);
        holder.extraImage.setVisibility(View.VISIBLE);
        holder.smallIcon.setVisibility(View.GONE);
        holder.name.setText(name);
        holder.name.setVisibility(View.VISIBLE);
        holder.subtitle.setText(subtitle);
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.thumbnailImage.setVisibility(View.VISIBLE);
        holder.layout.setOnClickListener(this);
        Utils.setAppColor(context, this.convertView);

        return this.convertView;
    }

    public Checkup getCheckup() {return checkup;}

    /**
     * Stores the angles for later binds and clicks. If the row was never bound, only the list is
     * kept and getView applies it. Otherwise each of the four views is tagged, animated to its
     * angle over duration_rotation, and untagged after the same delay.
     */
    public void register(ImageRegistration reg) {
        rotation = reg.getRotation();
        if (holder == null)
            return;
        // Index 0 is the thumbnail and 1 to 3 are the small images, matching the offsets used in
        // getView.
        final ImageView[] rotatedios = {holder.thumbnailImage, holder.images[0], holder.images[1], holder.images[2]};

        int first_image_position = CheckupDatabaseHandler.getInstance(context).getFirstImagePosition(checkup);
        for (int ios = 0; ios < rotatedios.length; ios++) {
            final ImageView imageView = rotatedios[ios];
            imageView.setTag(rotated);
            rotate(imageView, first_image_position + ios, true);
            imageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setTag(null);
                }
            }, context.getResources().getInteger(R.integer.duration_rotation));
        }
    }

    /**
     * Rotates around the view's centre from 0 to rotation[position] degrees, and fillAfter keeps
     * the final angle once the animation ends. A duration of 0 applies it at once; for example, an
     * angle of 90 at position 2 turns that view a quarter turn.
     */
    public void rotate(ImageView imageView, int position, boolean animate) {
        boolean rotate = (imageView.getTag() != null && imageView.getTag().equals(rotated));
        if ((!animate && rotate) || rotation.size() <= position) // if it is already rotated or there is nothing to rotate to
            return;

        RotateAnimation rotateAnimation = new RotateAnimation(0, rotation.get(position),
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        if (animate)
            rotateAnimation.setDuration(context.getResources().getInteger(R.integer.duration_rotation));
        else
            rotateAnimation.setDuration(0);
        rotateAnimation.setFillAfter(true);
        imageView.startAnimation(rotateAnimation);
    }

    @Override
    public void finish() {
        if(holder != null && imageList != null && imageList.size() > 0) {
            recycleThumbnail(holder.thumbnailImage);
            for(ImageView image : holder.images)
                recycleThumbnail(image);
        }
        if(rotation != null)
            rotation.clear();
        rotation = null;
        if(imageList != null)
            imageList.clear();
        imageList = null;
        checkup = null;
        super.finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // A row tap opens the image viewer at the first image, but only when the row has images.
        // The angles travel as a float array, which is left out when there are none.
        if (v != null && v.getId() == holder.layout.getId() && imageList.size() > 0) {
            PageChangeClickListener.Current.setImage(context, imageList.get(0));
            PageChangeClickListener.Current.setCheckup(context, checkup);
            intent = new Intent(context, ImageViewActivity.class);
            intent.putExtra("IS_GENERAL_DERMATOLOGY", is_general_dermatology);
            intent.putExtra("IS_SPOT_TYPE_MOLE", is_spot_type_mole);
            float[] fa = new float[rotation.size()];
            for (int i = 0; i < rotation.size(); i++)
                fa[i] = rotation.get(i);
            if(fa.length > 0)
                intent.putExtra("rotation", fa);
        }
        else if(v != null && v.getId() == R.id.list_diagnosis && diagnosisImage > 0 && diagnosisImage != R.drawable.upload) {
            // Doctors open the diagnosis editor, told whether imageList, which may hold only
            // microimages, is empty. Other roles have each image's thumbnail flag set to false and
            // the latest diagnosis stored as current, then open the previous-diagnoses screen.
            if(LoginActivity.getRole() == User.Role.DOCTOR) {
                PageChangeClickListener.Current.setCheckup(context, checkup);
                intent = new Intent(context, DiagnosisActivity.class);
                intent.putExtra("checkup_without_images", imageList.isEmpty());
            }
            else {
                List<Image> images = ImageDatabaseHandler.getInstance(context).getImageListAll(checkup);
                ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(context);
                for (Image image : images)
                    imageDB.setThumbnail(image, false);
                PageChangeClickListener.Current.setDiagnosis(context,
                        DiagnosisDatabaseHandler.getInstance(context).getLastDiagnosis(checkup.getSsid()));
                intent = new Intent(context, PreviousDiagnosesActivity.class);
            }
        }

        if (intent != null)
            this.context.startActivity(intent);
    }

    /**
     * Count of preloaded images, at most four.
     */
    public int size() {return imageList.size();}
}
