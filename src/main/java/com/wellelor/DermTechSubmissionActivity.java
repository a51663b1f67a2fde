/*
 * Shows the images of one mole, lets the user add photos through CameraXActivity, and sends the
 * mole on to SubmissionActivity. The mole is looked up by integer id first and by uuid if that
 * finds nothing. The mole and lastModified are handed to each new DermtechSubmissionList.
 * currentFragment records which fragment is showing, so the cancel button and updateContent can
 * act on it. In the DermTech build, onCreate can skip the list and go straight to a retake or to
 * submission.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

public class DermTechSubmissionActivity extends BaseActivity implements DermtechSubmissionList.DermTechSubmissionListListener {
    /**
     * Marks the SubmissionActivity launch, whether started here or through
     * checkLocationPermission, so onActivityResult can tell a cancelled submission apart from
     * other results.
     */
    private static final int REQUEST_CODE_SUBMISSION = 2;

    public static final int RESULT_CODE_ADD_IMAGES = 9;
    private Wound mole;
    private String lastModified;

    private static final String ARG_MOLE = "mole";

    /**
     * Set only by startFragment; the cancel button and updateContent branch on its runtime type.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_derm_tech_submission);

        Toolbar toolbar = (Toolbar) findViewById(R.id.customToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        WoundDatabaseHandler database = WoundDatabaseHandler.getInstance(this);
        // Defaults to -1 when the extra is absent, so the lookup below then falls back to the
        // uuid.
        int moleId = getIntent().getIntExtra(getString(R.string.mole_id), -1);
        String moleUuid = getIntent().getStringExtra(getString(R.string.mole_uuid));
        mole = database.getMole(moleId);
        if (mole == null) {
            mole = database.getMole(getString(R.string.uuid), moleUuid);
        }
        // Passed to the list fragment, which shows only images after this value unless the intent
        // says they come from the camera.
        lastModified = getIntent().getStringExtra(getString(R.string.last_modified));
        startFragment(DermtechSubmissionList.newInstance(this, mole, lastModified));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // The current custom view is kept and set back once the display flags below are changed.
        View v = getSupportActionBar().getCustomView();
        final TextView shareOption = (TextView) findViewById(R.id.cancel_submission_option);
        final ImageButton addButton = (ImageButton) findViewById(R.id.add_a_photo);
        // The skin app centers the title and pads its end by the toolbar title dimension.
        if (WelleLorApplication.isSkin_app()) {
            TextView titleText = findViewById(R.id.titleText);
            titleText.setGravity(Gravity.CENTER);
            titleText.setPadding(0, 0, (int) getResources().getDimension(R.dimen.padding_toolbar_title), 0);
        }
        final DermTechSubmissionActivity context = this;
        shareOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelUtil.submissionCancelled();
                // While the questionnaire is showing, cancel goes back to a fresh image list
                // instead of leaving the activity.
                if (currentFragment instanceof QuestionnaireFragment) {
                    startFragment(DermtechSubmissionList.newInstance(context, mole, lastModified));
                } else {
                    // onBackPressed also sets SUBMISSION_CANCEL before the default back handling.
                    onBackPressed();
                }
            }
        });

        // The popup is anchored to the add button; onMenuItemClick maps each chosen item to an
        // image type.
        final PopupMenu menu = new PopupMenu(this, addButton);
        Menu popupMenu = menu.getMenu();
        MenuInflater menuInflater = menu.getMenuInflater();
        menuInflater.inflate(R.menu.submission_add_image_type, popupMenu);
        MenuCompat.setGroupDividerEnabled(popupMenu, true);
        menu.setOnMenuItemClickListener(item -> context.onMenuItemClick(item));
        // The WelleLor app lets the user pick dermoscopic or clinical from the popup. Other apps
        // go straight to a clinical capture. The capture event is logged either way, with the id
        // from the intent, which may be -1.
        addButton.setOnClickListener(v1 -> {
            if (WelleLorApplication.isWelleLorApp()) {
                menu.show();
            } else {
                addPhoto(GalleryImage.Type.CLINICAL.ordinal());
            }
            MarketoUtil.captureAdditionalImages(moleId);
        });

        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);

        // Resuming from a saved point happens only in the DermTech build.
        if (WelleLorApplication.isDermTech()) {
            continueFromSavedPoint();
        }
    }

    /**
     * A retake takes priority: if shouldRetakeImage has already opened the camera, nothing else
     * runs. Otherwise a stored policy answer for the mole's ssid means the earlier steps are done,
     * so submission starts straight away.
     */
    private void continueFromSavedPoint() {
        if (shouldRetakeImage()) {
            return;
        }

        if (mole != null) {
            CheckupDatabaseHandler helper = CheckupDatabaseHandler.getInstance(this);
            if (helper.getPolicyAnswer(mole.getSsid()) != null) {
                continueWithSubmission();
            }
        }
    }

    /**
     * Returns true only after it has started a camera capture. In the submission app, the last
     * clinical image counts as current if either its date or its last_modified is recent;
     * otherwise a two-image capture opens. In the WelleLor app, checkImagesStatus on the latest
     * diagnosis decides, and the camera opens with image type -1. In any other app it returns
     * false.
     */
    private boolean shouldRetakeImage() {
        if (WelleLorApplication.isSubmissionApp()) {
            Image lastImage = ImageDatabaseHandler.getInstance(this).getLastImage(mole.getSsid(), GalleryImage.Type.CLINICAL.ordinal());
            if (lastImage != null && (SubmissionUtils.isRecentDate(lastImage.getDate()) || SubmissionUtils.isRecentDate(lastImage.getLast_modified()))) {
                return false;
            }
            addPhoto(GalleryImage.Type.CLINICAL.ordinal(), CameraXActivity.TASK.DERMTECH_2_IMAGES);
            return true;
        } else if (WelleLorApplication.isWelleLorApp()) {
            Diagnosis latestDiagnosis = DiagnosisDatabaseHandler.getInstance(this).getLastDiagnosisStatus(mole);
            if (SubmissionUtils.checkImagesStatus(this, mole, latestDiagnosis)) {
                addPhoto(-1, CameraXActivity.TASK.DERMTECH_2_IMAGES);
                return true;
            }
        }
        return false;
    }

    /**
     * The dermoscopic item maps to MICROIMAGE and every other item to CLINICAL; returning true
     * marks the click as handled.
     */
    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.image_type_dermoscopic) {
            addPhoto(GalleryImage.Type.MICROIMAGE.ordinal());
        } else {
            addPhoto(GalleryImage.Type.CLINICAL.ordinal());
        }
        return true;
    }


    /**
     * method to add photo for wounds
     */
    public void addPhoto(int imageType) {
        addPhoto(imageType, CameraXActivity.TASK.DERMTECH_SINGLE_IMAGE);
    }

    /**
     * Every capture gets the mole's ssid, uuid and spot type. A two-image task adds only a per-app
     * flag (instructions for DermTech, the submission-image flag for WelleLor) and passes neither
     * the task nor imageType. Any other task passes both. For example,
     * addPhoto(CLINICAL.ordinal()) sends DERMTECH_SINGLE_IMAGE plus the clinical ordinal. The
     * camera is started without expecting a result.
     */
    public void addPhoto(int imageType, CameraXActivity.TASK task) {
        Intent intent = new Intent(this, CameraXActivity.class);
        intent.putExtra(getString(R.string.mole_id), mole.getSsid());
        intent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
        intent.putExtra(getString(R.string.intent_spot_type), mole.getType());
        if (task == CameraXActivity.TASK.DERMTECH_2_IMAGES) {
            if (WelleLorApplication.isDermTech()) {
                intent.putExtra(getString(R.string.show_instructions), true);
            } else if (WelleLorApplication.isWelleLorApp()) {
                intent.putExtra(getString(R.string.wellelor_submission_image), true);
            }
        } else {
            intent.putExtra(getString(R.string.type), task);
            intent.putExtra(getString(R.string.intent_image_type), imageType);
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The flag is set before super.onBackPressed so it is already in place when the default
        // handling finishes the activity.
        SUBMISSION_CANCEL = true;
        super.onBackPressed();
    }

    /**
     * currentFragment is updated before the transaction is committed, so later clicks see the new
     * fragment. The replace swaps out whatever the container held, using slide animations.
     */
    private void startFragment(Fragment fragment) {
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    /**
     * Called by the list's continue button and by continueFromSavedPoint. It checks for a retake
     * again first. The condition key and value are taken from this activity's own intent, and the
     * mole is also sent as JSON under "mole". The skin app routes the launch through
     * checkLocationPermission with the same request code.
     */
    @Override
    public void continueWithSubmission() {

        if (shouldRetakeImage()) {
            return;
        } else {

            String conditionKey = getIntent().getStringExtra(getString(R.string.selectedConditionKey));
            String conditionValue = getIntent().getStringExtra(getString(R.string.selectedConditionValue));

            Gson gson = new Gson();
            Intent i = new Intent(this, SubmissionActivity.class);
            i.putExtra(getString(R.string.mole_id), mole.getSsid());
            i.putExtra(getString(R.string.mole_uuid), mole.getUuid());
            i.putExtra(getString(R.string.selectedConditionKey), conditionKey);
            i.putExtra(getString(R.string.selectedConditionValue), conditionValue);
            i.putExtra(ARG_MOLE, gson.toJson(mole));
            if (WelleLorApplication.isSkin_app()) {
                SubmissionUtils.checkLocationPermission(this, i, REQUEST_CODE_SUBMISSION);
            } else {
                startActivityForResult(i, REQUEST_CODE_SUBMISSION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled submission rebuilds the list from the stored mole and lastModified; any
        // other result leaves the screen as it is.
        if (requestCode == REQUEST_CODE_SUBMISSION) {
            if (resultCode == Activity.RESULT_CANCELED) {
                startFragment(DermtechSubmissionList.newInstance(this, mole, lastModified));
            }
        }
    }

    @Override
    protected void updateContent() {
        if (currentFragment instanceof DermtechSubmissionList)
            ((DermtechSubmissionList) currentFragment).updateContent();
    }
}
