/*
 * Shows one stored diagnosis: it reads the current diagnosis and patient from
 * PageChangeClickListener.Current, fills the labelled title/text rows, and builds a row of image
 * views for the diagnosis's checkup. Each image view is tagged with its image ssid, and that tag
 * ties the other steps together. onStop frees the tagged bitmaps, and onRestart re-reads the
 * diagnosis and calls updateContent, which refills any tagged view left without a bitmap from the
 * image database. Images without full-size bytes show their thumbnail while an ImageViewTask is
 * sent through HttpRequest.connectServer. onPause calls the static ImageViewTask.cancel.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class PreviousDiagnosesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * size is the side in pixels that every image bitmap is scaled to (the placeholder uses twice
     * it), and padding is set on all four sides of each image view; both come from dimension
     * resources, truncated to int.
     */
    private int padding, size;
    private ViewGroup imagesLayout;
    /**
     * Set by showDiagnosis from the current selection and re-read in onRestart; viewExternalReport
     * takes its ssid from here.
     */
    private Diagnosis diagnosis;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_previous_diagnoses);

        menuDrawer = NavigationMenu.setup(this);

        imagesLayout = (ViewGroup) findViewById(R.id.imagesLayout);
        // size and padding must be read before showDiagnosis, because addDiagnosisImage scales and
        // pads with them.
        size = (int) getResources().getDimension(R.dimen.header_layout_size);
        padding = (int) getResources().getDimension(R.dimen.border_size);

        showDiagnosis();
    }

    @Override
	protected void onRestart() {
		super.onRestart();
        // Looks the held diagnosis up again in the database and then resets the shared selection
        // so that only this diagnosis is current.
        diagnosis = DiagnosisDatabaseHandler.getInstance(this).getDiagnosis(diagnosis);
        PageChangeClickListener.Current.setPatient(this, null);
        PageChangeClickListener.Current.setWound(this, null);
        PageChangeClickListener.Current.setCheckup(this, null);
        PageChangeClickListener.Current.setDiagnosis(this, diagnosis);
        // Reloads the bitmaps that onStop freed, using the ssid tags on the image views.
        updateContent();
	}

    @Override
    protected void onPause() {
        super.onPause();
        ImageViewTask.cancel();
    }

    @Override
	protected void onStop() {
		super.onStop();

        View view;
        // Frees the bitmaps of tagged image views when the screen stops; the untagged placeholder
        // keeps its bitmap. A view left without a bitmap is reloaded by updateContent.
        for (int i = 0; i < imagesLayout.getChildCount(); i++) {
            view = imagesLayout.getChildAt(i);
            if (view instanceof ImageView) {
                ImageView child = (ImageView) view;
                if (child.getTag() != null && child.getDrawable() != null && child.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) child.getDrawable()).getBitmap() != null) {
                    ((BitmapDrawable) child.getDrawable()).getBitmap().recycle();
                    child.setImageBitmap(null);
                }
            }
        }
	}

	/**
	 * Ends the screen when there is no diagnosis or patient, or when the diagnosis's checkup is
	 * not found. Clinical images come from the checkup itself; if it has none, they come from the
	 * checkup that getLastCheckup returns for the same mole id, clinical type and the checkup's
	 * date. The checkup's other images are then appended, and every field is filled before the
	 * empty-section check runs.
	 */
	public void showDiagnosis() {
        diagnosis = PageChangeClickListener.Current.getDiagnosis(this);

        if (LoginActivity.getRole() == User.Role.DOCTOR) {
            PageChangeClickListener.Current.setPatient(this, null);
        }
        PageChangeClickListener.Current.setWound(this, null);
        PageChangeClickListener.Current.setCheckup(this, null);
        PageChangeClickListener.Current.setDiagnosis(this, diagnosis);


        // The return keeps the rest of the method from running on a null diagnosis or patient.
        if (diagnosis == null || PageChangeClickListener.Current.getPatient(this) == null) {
            finish();
            return;
        }

        CheckupDatabaseHandler chandler = CheckupDatabaseHandler.getInstance(this);
        ImageDatabaseHandler ihandler = ImageDatabaseHandler.getInstance(this);

        Checkup checkup = chandler.getCheckup(diagnosis.getCheckup_id());
        // Even when the checkup is missing, both view events are still logged before returning.
        if (checkup == null) {
            finish();
            MixpanelUtil.diagnosisViewed(diagnosis.getDiagnosis_type());
            MixpanelUtil.teledermResultSeen();
            return;
        }

        List<Image> images = ihandler.getImageListClinical(checkup);

        if (images.isEmpty()) {
            Checkup last = chandler.getLastCheckup(checkup.getMole_id(), GalleryImage.Type.CLINICAL.ordinal(), checkup.getDate());

            if (last != null) {
                images = ihandler.getImageListClinical(last);
            }
        }

        // Appended after the clinical images, so the clinical images come first in layout order.
        images.addAll(ihandler.getImageList(checkup));

        if (images.isEmpty()) {
            // The placeholder gets no tag, so onStop and updateContent leave it alone.
            ImageView view = new ImageView(this);
            view.setImageBitmap(getResourceBitmap(R.drawable.no_image_placeholder, size * 2));
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            imagesLayout.addView(view);
        } else {
            Image image;
            for (Image img : images) {
                // Each image is fetched again by ssid to get its bytes; a list entry whose ssid
                // has no stored image adds no view.
                image = ihandler.getImage(img.getSsid());

                if (image != null && image.getFullsize() != null && image.getFullsize().length > 0) {
                    addDiagnosisImage(null, image.getFullsize(), image.getSsid());
                } else if (image != null) {
                    // The view made from the thumbnail is handed to the task along with the
                    // progress bar, so that the task has the view to work on.
                    ImageView view = addDiagnosisImage(null, image.getThumbnail(), image.getSsid());
                    HttpRequest.connectServer(this,
                            new ImageViewTask(this, findViewById(R.id.progressBar), image, view));
                }
            }
        }

        setTitleView(R.id.title_mole_info, R.id.text_mole_info, PageChangeClickListener.Current.getWound(this).getBody_site(this));
        setTitleView(R.id.title_patient_info, R.id.text_patient_info, PageChangeClickListener.Current.getPatient(this).getName());

        setTitleView(R.id.title_date, R.id.text_date, DateUtil.getDate(diagnosis));

        String diagType = "";
        // Type codes 0, 1 and 2 map to teleconsult, clinical and pathology; any other code leaves
        // the text empty.
        switch (diagnosis.getDiagnosis_type()) {
            case 0:
                diagType = getString(R.string.diagnosis_type_teleconsult);
                break;
            case 1:
                diagType = getString(R.string.diagnosis_type_clinical);
                break;
            case 2:
                diagType = getString(R.string.diagnosis_type_pathology);
                break;
        }
        setTitleView(R.id.title_visit_type, R.id.text_visit_type, diagType);
        setTitleView(R.id.title_doctor, R.id.text_doctor, diagnosis.getDoctor(this));

        TextView view = (TextView) findViewById(R.id.title_doctor);
        // For status id 4 the doctor row is relabelled with the referred-by title.
        if (diagnosis.getStatus_id() == 4 && view != null) {
            view.setText(R.string.title_referred_by);

        }

        String actionName = diagnosis.getActionName(this);

        // A negative status or an empty action name shows "-", which hideDiagnosisSectionIfEmpty
        // counts as empty.
        if (!(diagnosis.getStatus_id() < 0) && !actionName.isEmpty()) {
            setTitleView(R.id.title_action, R.id.text_action, actionName);
        } else {
            setTitleView(R.id.title_action, R.id.text_action, "-");
        }

        // A biopsy type that is null, empty or the literal string "null" hides both biopsy rows
        // instead of showing them.
        if (diagnosis.getBiopsy_type() == null || diagnosis.getBiopsy_type().equals("") || diagnosis.getBiopsy_type().equals("null")) {
            findViewById(R.id.title_biopsy_type).setVisibility(View.GONE);
            findViewById(R.id.text_biopsy_type).setVisibility(View.GONE);
        } else {
            setTitleView(R.id.title_biopsy_type, R.id.text_biopsy_type, diagnosis.getBiopsy_type());
        }

        String interval = null;
        // Codes 1, 2, 3, 6 and 12 pick the month and year texts, and 21 to 23 pick the week texts.
        // Any other code leaves interval null, so the custom follow-up date is used, or "-" when
        // that is missing too.
        switch (diagnosis.getInterval()) {
            case 1:
                interval = getString(R.string.followUp_1month);
                break;
            case 2:
                interval = getString(R.string.followUp_2months);
                break;
            case 3:
                interval = getString(R.string.followUp_3months);
                break;
            case 6:
                interval = getString(R.string.followUp_6months);
                break;
            case 12:
                interval = getString(R.string.followUp_1year);
                break;
            case 21:
                interval = getString(R.string.followUp_1week);
                break;
            case 22:
                interval = getString(R.string.followUp_2weeks);
                break;
            case 23:
                interval = getString(R.string.followUp_3weeks);
                break;
        }

        if (interval != null) {
            setTitleView(R.id.title_interval, R.id.text_interval, interval);
        } else if (diagnosis.getCustomFollowupDate() != null && !diagnosis.getCustomFollowupDate().isEmpty() && !diagnosis.getCustomFollowupDate().equals("null")) {
            setTitleView(R.id.title_interval, R.id.text_interval, diagnosis.getCustomFollowupDate());
        } else {
            setTitleView(R.id.title_interval, R.id.text_interval, "-");
        }

        // getDiagnosisText gives "-" for a missing name, which keeps these rows detectable as
        // empty.
        setTitleView(R.id.title_primary, R.id.text_primary, getDiagnosisText(diagnosis.getPrimary_diagnosis()));
        setTitleView(R.id.title_secondary, R.id.text_secondary, getDiagnosisText(diagnosis.getSecondary_diagnosis()));
        setTitleView(R.id.title_tertiary, R.id.text_tertiary, getDiagnosisText(diagnosis.getTertiary_diagnosis()));

        // Notes that are null, empty or "null" leave the text view with whatever its layout holds.
        if (diagnosis.getNotes() != null && !diagnosis.getNotes().equals("") && !diagnosis.getNotes().equals("null")) {
            ((TextView) findViewById(R.id.text_notes)).setText(diagnosis.getNotes());
        }

        // The prescription header and text stay hidden unless the diagnosis has prescriptions.
        if (diagnosis.getPrescriptions() != null && !diagnosis.getPrescriptions().isEmpty()) {
            findViewById(R.id.header_erx).setVisibility(View.VISIBLE);
            findViewById(R.id.text_erx).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_erx)).setText(diagnosis.getPrescriptions());
        }

        // The report header and its view are revealed only for a real access token, which rules
        // out null, empty and "null".
        if (diagnosis.getAccess_token() != null && !diagnosis.getAccess_token().equals("") && !diagnosis.getAccess_token().equals("null")) {
            findViewById(R.id.header_report).setVisibility(View.VISIBLE);
            findViewById(R.id.text_view_report).setVisibility(View.VISIBLE);
        }

        // Must run after all the rows are set, because it decides from their displayed text.
        hideDiagnosisSectionIfEmpty();


        MixpanelUtil.diagnosisViewed(diagnosis.getDiagnosis_type());

        MixpanelUtil.teledermResultSeen();

	}

    /**
     * Returns the type's name, or "-" when the type or its name is null, empty or the string
     * "null".
     */
    private String getDiagnosisText(DiagnosisType diagnosisType) {
        String text = "-";

        if (diagnosisType != null && diagnosisType.getName() != null && !diagnosisType.getName().equals("") && !diagnosisType.getName().equals("null")) {
            text = diagnosisType.getName();
        }

        return text;
    }

    /**
     * Decodes the bytes and scales them to a size × size square without keeping the aspect ratio;
     * for example, a 640×480 image becomes size×size. With a null view it creates a padded view,
     * appends it to the layout and tags it with ssid. A view passed in is reused and keeps its
     * tag. Empty or undecodable bytes set a null bitmap, and updateContent later retries that
     * view.
     */
    public ImageView addDiagnosisImage(ImageView view, byte[] bytes, int ssid) {
        Bitmap bitmap = null;
        if (bytes != null && bytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            }
        }

        if (view == null) {
            view = new ImageView(this);
            view.setPadding(padding, padding, padding, padding);
            imagesLayout.addView(view);

            view.setTag(ssid);
        }

        view.setImageBitmap(bitmap);
        return view;
    }

    public void viewExternalReport(View v){
        // The URL is the authorize-token format string with the diagnosis ssid filled in.
        String url = String.format(getString(R.string.url_authorize_token_diagnosis), diagnosis.getSsid());
        RetrievePDFStream retrievePDFStream = new RetrievePDFStream(this, this.diagnosis, url);
        retrievePDFStream.execute();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.previous_diagnoses, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation drawer gets the first chance at the item; only items it does not consume
        // fall through to the default handling.
        if (menuDrawer.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

	/**
	 * A tap on the patient row opens patient information only for the doctor role, and a tap on
	 * the mole row opens WoundActivity. Any other view id starts nothing.
	 */
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.title_patient_info:
		case R.id.text_patient_info:
            if (LoginActivity.getRole() == User.Role.DOCTOR) {
                intent = new Intent(this, PatientInformationActivity.class);
            }
			break;
		case R.id.title_mole_info:
		case R.id.text_mole_info:
			intent = new Intent(this, WoundActivity.class);
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

    /**
     * Walks the image views and skips any that still hold a bitmap or have no tag. For the rest,
     * it parses the tag as an image ssid and redraws the view from the full-size bytes, or from
     * the thumbnail if there are none. For example, a view tagged 42 whose bitmap onStop recycled
     * is redrawn from image 42.
     */
    @Override
    public void updateContent() {
        ImageView img;
        try{
            for (int i = 0; i < imagesLayout.getChildCount(); i++) {
                img = (ImageView) imagesLayout.getChildAt(i);
                Image image;

                if ((img.getDrawable() != null && img.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) img.getDrawable()).getBitmap() != null) || img.getTag() == null) {
                    continue;
                }

                // addDiagnosisImage stores the ssid as an Integer tag, so its string form parses
                // back to the same number.
                int imageId = Integer.parseInt(img.getTag().toString());
                image = ImageDatabaseHandler.getInstance(this).getImage(imageId);
                if (image != null && image.getFullsize() != null && image.getFullsize().length > 0) {
                    addDiagnosisImage(img, image.getFullsize(), imageId);
                } else if (image != null && image.getThumbnail() != null && image.getThumbnail().length > 0) {
                    addDiagnosisImage(img, image.getThumbnail(), imageId);
                }
            }
        } catch (NumberFormatException nfe){
            // Because the try surrounds the whole loop, one bad tag stops the remaining views from
            // being refilled; the exception is logged as a read action.
            ParseUtils.log(this, nfe, this.getClass(),
                    "caught NumberFormatException while getting image ssid from image view tag in updateContent func in "
                            + "PreviousDiagnosesActivity. Exception is: " + nfe.getMessage(),
                    -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
        }
    }

    /**
     * Hides the diagnosis header and its five rows when every row's text is "-" or counts as
     * missing for UserDatabaseUtil.isMissing. Any other text leaves the whole section visible, and
     * views that are not found are skipped.
     */
    private void hideDiagnosisSectionIfEmpty() {

        // The section is hidden only in the WelleLor app.
        if(!WelleLorApplication.isWelleLorApp()){
            return;
        }

        // The header list has one more id than the text list: the section header itself, which has
        // no text to check.
        int[] headerViewIds = new int[] {R.id.header_diagnosis, R.id.title_primary, R.id.title_secondary, R.id.title_tertiary, R.id.title_action, R.id.title_interval};
        int[] textViewIds = new int[] {R.id.text_primary, R.id.text_secondary, R.id.text_tertiary, R.id.text_action, R.id.text_interval};

        // Check if Diagnosis View is empty
        for(int id: textViewIds){
            TextView textView = (TextView) findViewById(id);
            if(textView!=null){
                String text = textView.getText().toString();
                if(!text.equals("-") && !UserDatabaseUtil.isMissing(text)){
                    return;    // One of the input fields is non-empty, so don't hide section
                }
            }
        }

        // All fields are empty, so hide diagnosis section
        for(int id: headerViewIds){
            hideView(id);
        }

        for(int id: textViewIds){
            hideView(id);
        }
    }

    /**
     * Sets the view to GONE if it exists; an id with no view does nothing.
     */
    private void hideView(int id){
        View view = findViewById(id);
        if(view!=null){
            view.setVisibility(View.GONE);
        }
    }
}
