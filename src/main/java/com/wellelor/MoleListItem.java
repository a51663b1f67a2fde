package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

/**
 * <h1>Wound List Item<h1> <p> Displays the mole/wound thumbnail image, name and number of checkups
 * Clicking on this starts up the wound activity or the submission alert
 * <p> implements OnClickListener because we are starting activity from here
 * instead of using onItemListener
 */
class MoleListItem extends ListItem {

    /**
     * Replaced in getView() by the copy re-read from the database when one is found, so it can
     * change between bindings.
     */
    private Wound mole;
    private boolean hasDiagnosisOrSubmitted;
    /**
     * Shared by every item. Row clicks open nothing until setClickable(true) has been called.
     */
    private static boolean clickable;

    /**
     * constructor for the mole list item
     */
    public MoleListItem(Activity context, Wound mole) {
        this.context = context;
        this.mole = mole;
    }

    /**
     * get the row type
     *
     * @param position index of the wound or mole in the list (unused)
     * @return mole/wound item
     */
    @Override
    public int getViewType(int position) {
        return ListViewAdapter.RowType.WOUND_LIST_ITEM.ordinal();
    }

    /**
     * builds the list view for each wound item
     *
     * @param inflater    Inflater for inflating list views
     * @param convertView reusable list view object
     * @return the populated list view item matching the wound at the given position
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        //get the latest mole/wound from db
        Wound latest = mole;
        // While a pull-to-refresh runs, the stored copy is kept; otherwise the wound is re-read by
        // ssid.
        if (!((SwipeRefreshLayout) context.findViewById(R.id.swipeRefreshLayout)).isRefreshing()) {
            latest = WoundDatabaseHandler.getInstance(context).getMole(mole.getSsid());
        }
        // A failed lookup (null) keeps the previous object rather than blanking the row.
        if (latest != null) {
            mole = latest;
        }

        // Kept on the item; this same view is what getView() returns.
        this.convertView = convertView;

        //populate the view from View Holder
        ListViewAdapter.ViewHolder holder = setHolder();
        String name;

        //name of the mole
        if (WelleLorApplication.isSubmissionApp()) {
            // Submission apps label by spot order and body site, the other apps by tag.
            name = String.format(context.getString(R.string.spot_header), mole.getSpot_order(), mole.getBody_site(context));
        } else {
            name = mole.getTag() == null ? "" : mole.getTag();
            if (mole.getSpot_order() > 0) {
                name = String.format(context.getString(R.string.spot_list_order), mole.getSpot_order(), mole.getTag());
            }
            //if tag is empty then remove "-" from name
            if (mole.getTag() == null || mole.getTag().equals("") || mole.getTag().equals("null")) {
                // This removes every hyphen in the name, not only the separator.
                name = name.replace("-", "");
            }
        }

        int checkup;
        int rec_type;
        Checkup lastCheckup = null;
        //number of checkups
        checkup = 0;
        // Fully opaque by default. It is lowered only when the first diagnosed checkup resolves to
        // the upload icon.
        int alpha = 0xFF;
        CheckupDatabaseHandler checkupHandler = CheckupDatabaseHandler.getInstance(context);
        DiagnosisDatabaseHandler diagnosisHandler = DiagnosisDatabaseHandler.getInstance(context);
        //diagnosis picture and name
        rec_type = mole.getDiagnosisImage(context);
        String recommendation = mole.getDiagnosisType(context);
        //checkup list
        List<Checkup> mCheckupList = checkupHandler.getCheckupList(mole);
        // Types 1 and 2 count every checkup. Other types count only checkups with a micro image or
        // a diagnosis.
        for (Checkup checkupItem : mCheckupList) {
            boolean hasDiagnosis = checkupHandler.checkupHasDiagnosis(checkupItem.getSsid(), true);

            if (mole.getType() == 2 || mole.getType() == 1 || checkupHandler.checkupHasImage(checkupItem.getSsid(), GalleryImage.Type.MICROIMAGE.ordinal()) || hasDiagnosis) {
                //increase the number of checkup for this wound
                ++checkup;
            }

            //get the last diagnosis on the checkup list.
            if (hasDiagnosis && !recommendation.equals(context.getString(R.string.dermtech_result_available))) {
                // lastCheckup only marks that a diagnosis was found, so only the first diagnosed
                // checkup in list order sets the recommendation and icon.
                if (lastCheckup == null) {
                    Diagnosis latestDiagnosis = diagnosisHandler.getLatestDiagnosis(context.getString(R.string.checkup_id), String.valueOf(checkupItem.getSsid()));
                    if (latestDiagnosis != null) {
                        recommendation = latestDiagnosis.getDiagnosisNameOrRecommendation(context);
                        rec_type = latestDiagnosis.getDiagnosisImage();
                    }
                    // Doctors always see the wound's own icon, even when the diagnosis supplies
                    // one.
                    if (LoginActivity.getRole() == User.Role.DOCTOR) {
                        rec_type = mole.getDiagnosisImage(context);
                    }

                    // The upload icon is faded for patients (50 of 255) and fully hidden for
                    // doctors (0).
                    if (rec_type == R.drawable.upload) {
                        if (LoginActivity.getRole() == User.Role.PATIENT) {
                            alpha = 50;
                        } else if (LoginActivity.getRole() == User.Role.DOCTOR) {
                            alpha = 0;
                        }
                    }
                    lastCheckup = checkupItem;
                }
            }
        }

        // Both sides read the same dimension, so the body map thumbnail is requested square.
        int thumbnailWidth = (int) context.getResources().getDimension(R.dimen.thumbnail_size);
        int thumbnailHeight = (int) context.getResources().getDimension(R.dimen.thumbnail_size);
        float thumbnailRatio = 1.0f;
        //thumbnail image
        Bitmap image = null;

        // DermTech prefers the latest clinical photo. The body map is used only when no photo
        // exists.
        if (WelleLorApplication.isDermTech()) {
            //display the latest clinical image if it exists

            image = ImageDatabaseHandler.getInstance(context).getLastImageBitmap(SyncEntity.Type.MOLE, mole.getSsid(), GalleryImage.Type.CLINICAL.ordinal());
        }

        if (image == null) {
            // The width is doubled only when the two sizes differ.
            image = BodyMapUtils.getBodymapThumbnail(context, mole, thumbnailWidth == thumbnailHeight ? thumbnailWidth : thumbnailWidth * 2, thumbnailHeight, thumbnailRatio);
        }

        holder.thumbnailImage.setImageBitmap(ImageUtils.createCircularBorderedBitmap(context, image));

        //setting the name
        holder.name.setVisibility(View.VISIBLE);
        holder.name.setText(name);

        //painting the number of checkups on the provided drawable
        final String checkups = String.valueOf(checkup);

        // Badge showing the checkup count as text centred in a grey circle.
        Drawable drawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                if (context != null) {
                    Paint paint = new Paint();
                    paint.setColor(ContextCompat.getColor(context, R.color.grey));
                    canvas.drawCircle(context.getResources().getDimension(R.dimen.icon_size_small) / 2, context.getResources().getDimension(R.dimen.icon_size_small) / 2, context.getResources().getDimension(R.dimen.icon_size_small) / 2, paint);

                    Paint mPaint = new Paint();
                    mPaint.setColor(ContextCompat.getColor(context, R.color.textHintColor));
                    mPaint.setTextSize(context.getResources().getDimension(R.dimen.size_text_small));
                    mPaint.setTextAlign(Paint.Align.CENTER);

                    float xPos = (canvas.getWidth() / 2.0f);
                    // Subtracting half of descent+ascent centres the glyphs vertically. With
                    // ascent -12 and descent 4 the baseline sits 4 px below the middle.
                    float yPos = (canvas.getHeight() / 2.0f) - ((mPaint.descent() + mPaint.ascent()) / 2);
                    canvas.drawText(checkups, xPos, yPos, mPaint);
                }
            }

            // Alpha and colour filters are ignored, so the badge always paints with its own
            // colours.
            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };

        //setting the diagnosis image
        holder.extraImage.setAlpha(alpha);

        // Either an icon resource or non-empty recommendation text counts as diagnosed or
        // submitted.
        if (rec_type > 0 || (recommendation != null && !recommendation.isEmpty())) {
            hasDiagnosisOrSubmitted = true;
        } else {
            hasDiagnosisOrSubmitted = false;
        }

        if (hasDiagnosisOrSubmitted) {
            if (rec_type > 0) {
                holder.extraImage.setImageResource(rec_type);
            } else {
                //clear the last set image if upload is added again
                holder.extraImage.setImageDrawable(null);
            }

            if( WelleLorApplication.isSubmissionApp()) {
                // Only an icon id makes the image visible; text alone hides it.
                holder.extraImage.setVisibility(rec_type > 0 ? View.VISIBLE: View.GONE);

                // The tint must be cleared in the other case because list rows are reused.
                if (WelleLorApplication.isSkin_app() &&
                        (rec_type == R.drawable.upload || rec_type == R.drawable.ic_dx)) {
                    holder.extraImage.setColorFilter(Utils.getAppColor(context));
                } else {
                    holder.extraImage.setColorFilter(null);
                }

                holder.statusDescription.setText(recommendation);
                holder.statusDescription.setTextColor(context.getResources().getColor(R.color.darkgrey));
            }

        } else {
            holder.extraImage.setImageDrawable(null);

            if (WelleLorApplication.isSubmissionApp()) {
                holder.extraImage.setVisibility(View.GONE);

                // Until a patient's list has finished downloading, the status is left blank
                // instead of saying "not submitted".
                if (isListDownloadComplete()) {
                    holder.statusDescription.setText(context.getString(R.string.not_submitted_yet));
                } else {
                    //during download of the list, show blank text
                    holder.statusDescription.setText(null);
                }

                holder.statusDescription.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        }

        //setting the checkup count
        holder.extraImage1.setImageDrawable(drawable);

        String date = DateUtil.getDate(mole.getLastUpdateDate(context));
        holder.subtitle.setText(String.format(context.getString(R.string.updated), date));

        //mole list delete option
        if (ListViewAdapter.showDelete) {
            //show delete option unless it has a diagnosis.
            if (hasDiagnosisOrSubmitted) {
                // Diagnosed or submitted spots never show the delete icon.
                holder.smallIcon.setVisibility(View.GONE);
            } else {
                holder.smallIcon.setVisibility(View.VISIBLE);
            }
            //confirm delete
            DeleteListener listener;
            //delete option is allowed either intentionally by doctor or by editability
            boolean canDelete;
            //doctor has delete permissions
            canDelete = LoginActivity.getRole() == User.Role.DOCTOR;
            //spot is editable and deletable
            canDelete |= mole.isCan_edit();

            listener = new DeleteListener(context, mole, canDelete);
            // The icon click goes to onClick(), which reveals the delete button.
            holder.smallIcon.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(listener);
        } else {
            holder.smallIcon.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        //start the wound activity or alert dialog if no diagnosis is present
        if (WelleLorApplication.isDermTech() && (!hasDiagnosisOrSubmitted)){
            // Undiagnosed DermTech spots offer to continue the submission instead of opening the
            // wound view.
            holder.layout.setOnClickListener(view -> continueSubmissionAlert());
        } else{
            holder.layout.setOnClickListener(this);
        }

        Utils.setAppColor(context, this.convertView);
        return this.convertView;
    }

    /**
     * getter for the wound object in the list
     * @return the wound
     */
    public Wound getMole() {
        return mole;
    }

    @Override
    public void finish() {
        if(holder != null) {
            // The thumbnail bitmap is released before the base cleanup runs.
            recycleThumbnail(holder.thumbnailImage);
        }

        super.finish();
    }

    /**
     * onClick event listener for this mole list item
     *
     * @param view click view
     */
    @Override
    public void onClick(View view) {
        // The delete icon always responds. Row navigation needs clickable set and delete mode off.
        if (view.getId() == R.id.list_smallIcon) {
            ListViewAdapter.ViewHolder.setDeleteButton(view, SyncEntity.Type.MOLE);
        } else if (clickable && !ListViewAdapter.showDelete) {

            // The intent carries no extras, so the wound is passed on through this shared
            // selection.
            PageChangeClickListener.Current.setWound(context,mole);

            //show quicksnap profile view command instead of going into the wound details view
            if (QuickSnapProfileView.isShowing()) {
                QuickSnapProfileView.setViewAnimation(context, holder.layout);
                HttpRequest.connectServer(context, new CameraTask(context));
            } else {
                //else open the mole directly
                Intent intent = new Intent(context, WoundActivity.class);
                context.startActivity(intent);
                MixpanelUtil.spotViewed(mole.getType());
            }
        }
    }

    /**
     * Only the patient role is checked; other roles always count as complete. Incomplete means
     * there is no selected patient or its last date equals the empty date.
     */
    private boolean isListDownloadComplete(){
        boolean isComplete = true;
        if(LoginActivity.getRole() == User.Role.PATIENT){
            Patient selectedPatient = PageChangeClickListener.Current.getPatient(context);
            if(selectedPatient == null ||
                    selectedPatient.getLast_date().equals(DateUtil.getDate(1)) /*empty_date*/){
                isComplete = false;
            }
        }

        return isComplete;
    }

    public void continueSubmissionAlert() {
        // Clicks do nothing while the list is still downloading.
        if(!isListDownloadComplete()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogStyle);

        builder.setMessage(context.getString(R.string.continue_submission_alert_message));

        builder.setPositiveButton(R.string.continue_notification, (dialogInterface, i) -> continueSubmission());

        builder.setNeutralButton(R.string.delete, (dialogInterface, i) -> {
            HttpRequest.connectServer(context, new DeleteListener(context,mole).new DeleteTask());
        });

        // With no negative button, the user must choose continue or delete.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton() returns a button only after show() has been called.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(context,R.color.delete));
    }

    public void continueSubmission() {
        Intent submitIntent = new Intent(context, DermTechSubmissionActivity.class);
        // The submission screen receives the spot by id, uuid and type.
        submitIntent.putExtra(context.getString(R.string.mole_id), mole.getSsid());
        submitIntent.putExtra(context.getString(R.string.mole_uuid), mole.getUuid());
        submitIntent.putExtra(context.getString(R.string.intent_spot_type), this.mole.getType());
        context.startActivity(submitIntent);
    }

    public static void setClickable(boolean clickable) {
        MoleListItem.clickable = clickable;
    }
}
