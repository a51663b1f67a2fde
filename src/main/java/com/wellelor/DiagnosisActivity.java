/*
 * Drives the screen where a clinician reviews a wound's checkup images and records a diagnosis.
 * The diagnosis has a visit type (teleconsult, clinical or pathology), up to three diagnosis types
 * picked on a search screen, an action such as referral or biopsy, a follow-up interval, and notes
 * that can be filled from clinic templates. setup() builds the views from the checkup, wound and
 * patient held in PageChangeClickListener.Current. The images of the wound's checkups page through
 * a ViewPager, with an annotation editor hosted in an ActionMode. Submitting goes from
 * addDiagnosis through checkInvalid and checkInOfficeEmpty to submitDiagnosis, which opens a
 * referral questionnaire, hands the diagnosis to CameraTask, or posts it with AddDiagnosisTask.
 * Shared fields such as currentSelection, followupSelection, policy, referredDoctorId and
 * notesTextChangedByUser tie the action radio listener, the warning dialog and the template code
 * together.
 */
package com.wellelor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.wellelor.WelleLorApplication.BASE_URL;
import static com.wellelor.ParseUtils.ActionType.create;
import static com.wellelor.ParseUtils.ActionType.none;
import static com.wellelor.ParseUtils.ActionType.read;
import static com.wellelor.ParseUtils.ActionType.update;
import static com.wellelor.ParseUtils.Level.information;
import static com.wellelor.ParseUtils.Level.warning;
import static com.wellelor.SyncEntity.Type.DIAGNOSIS;
import static com.wellelor.SyncEntity.Type.DIAGNOSIS_IMAGE;
import static com.wellelor.SyncEntity.Type.OTHER;

public class DiagnosisActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener{
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, where
     * each branch also requires RESULT_OK before it reads the returned intent.
     */
    final static int PATHOLOGY_ATTACHMENT_REQUEST = 3;
    final static int REFERRAL_DOCTOR_REQUEST = 1;
    final static int DIAGNOSIS_SEARCH_REQUEST = 2;
    /**
     * Fragment tag used both to show FollowupSelectionFragment in startFollowupSelection and to
     * find it again in setFollowupIntervalSelection so it can be dismissed.
     */
    public final static String FOLLOW_UP_SELECTION_TAG = "followup_selection_tag";
    /**
     * Intent extra read in onCreate. When true, the form opens already expanded and the image area
     * is shrunk to thumbnail height.
     */
    final static String IS_ADD_DIAGNOSIS = "is_add_diagnosis";
    /**
     * Index in the follow-up arrays that stands for a custom date. At this index, code that builds
     * labels uses the chosen date string instead of an entry from followUp_array.
     */
    private final static int CUSTOM_FOLLOWUP_INDEX = 8;

    /**
     * Intent extra read in onCreate. When true, the show and annotate menu items are disabled, and
     * submitDiagnosis may hand a brand-new diagnosis for a checkup with ssid 0 to CameraTask.
     */
    static final String IS_CHECKUP_WITHOUT_IMAGES = "checkup_without_images";

    /**
     * Number of indicator dots per row, computed in showPageIndicators. setPageIndicator reuses it
     * to find dot i at row i / pagePerLine and column i % pagePerLine, so it is only valid after
     * showPageIndicators has run.
     */
    private int pagePerLine;
    private RelativeLayout imageView;
    private LinearLayout annotationView;
    private ImageView showAnnotationView;
    private ViewPager viewPager;
    private ScrollView scrollView;
    private LinearLayout editView;
    /**
     * Images of every checkup of the current wound that has images, in the order the databases
     * return them. Main pager positions index straight into this list.
     */
    private List<Image> list;
    private ImageDatabaseHandler imageDB;
    private DiagnosisDatabaseHandler diagnosisDB;
    /**
     * Filled on a worker thread by showDiagnosisList and also on the UI thread by the
     * AddDiagnosisTask constructor.
     */
    private List<Diagnosis> diagnosisList;
    private AnnotationView annotationImageView;
    private ActionMode editMenu;
    /**
     * True while the annotation editor replaces the scroll view. It hides the annotate menu item
     * and stops annotate() from opening a second editor.
     */
    private boolean annotate;
    /**
     * Set after a successful submission that does not chain a referral; that path also finishes
     * the activity. If the activity restarts instead, onRestart uses this flag to clear the form.
     */
    private boolean resetForm = false;
    /**
     * Ssid of the doctor picked in DoctorListActivity or from the recent referral tiles. It is
     * copied onto the diagnosis only when the status is 4, the referral status.
     */
    private int referredDoctorId;
    private Button addButton;
    private LinearLayout diagnosisLayout;
    private ArrayAdapter<String> referralAdapter;
    private Spinner biopsySelection;
    private RadioGroup diagnosisSelection;
    private AutoCompleteTextView notesEditText;
    private TextView dateBiopsy;
    private TextView dateResult;
    private TextView primaryDiagnosisType;
    private TextView primaryDiagnosisTitle;
    private TextView secondaryDiagnosisType;
    private TextView tertiaryDiagnosisType;
    /**
     * Id of the action radio button last accepted through finishSelection, or -1. The warning
     * dialog's dismiss handler re-checks it to undo a change the user declined.
     */
    private int currentSelection = -1;
    private ProgressBar progressBar;

    /**
     * Replaced in onCreate by the intent extra, which defaults to false there.
     */
    private boolean isCheckupWithoutImages = true;
    // 0: teleconsult, 1: clinical, 2: pathology
    private int diagnosisVisitType;
    private LinearLayout pageIndicatorView;
    private LinearLayout recentReferralDoctors;
    private RelativeLayout recentReferralsTitle;
    private LinearLayout recentReferralsContainer;
    /**
     * Up to two doctors shown as quick referral targets. setSelectedDoctorUI walks this list in
     * parallel with the two fixed thumbnail ids, so its order must match the tiles.
     */
    ArrayList<Doctor> referralDocList;
    private ImageView recentReferralsArrow;
    /**
     * Referral policy of the chosen doctor. A non-empty question list turns the add button into
     * "next" and sends submitDiagnosis to the questionnaire. It is cleared when the visit type
     * changes and after a successful post.
     */
    private SubmissionPolicy policy;
    /**
     * Local paths of attached pathology images, newest first. After a diagnosis is stored,
     * AddDiagnosisFilesTask queues one upload for each entry.
     */
    private List<String> pathologyFiles;
    private ImagePagerAdapter pathologyAdapter;
    List<TemplateNote> templateNoteList;
    ArrayAdapter<TemplateNote> templateNoteArrayAdapter;
    /**
     * Holds the committed follow-up choice and a tentative one awaiting confirmation. It is
     * recreated with interval -1 on a visit type change and on form reset.
     */
    private FollowupSelection followupSelection;
    private Checkup checkup;
    /**
     * Whether the edit form is open for a new diagnosis. It starts from the intent extra and
     * becomes true once addDiagnosis expands the form.
     */
    private boolean isNewDiagnosis = true;
    /**
     * Doctors whose policy was already fetched by GetDoctorPolicyTask in this session. A second
     * tap on the same recent doctor reads the stored policy instead of downloading it again.
     */
    HashSet<Integer> downloadedPolicyDoctorSsid;
    /**
     * Policy ssids refreshed in this session, either reported back by DoctorListActivity or
     * downloaded here. checkIfDiagnosisCanBeSubmitted blocks a paid policy with questions unless
     * its ssid is in this set.
     */
    HashSet<Integer> updatedPoliciesSsids;
    /**
     * Non-null while the referral questionnaire is shown. AddDiagnosisTask then shows progress on
     * the fragment instead of on the submit button's bar, and submitDiagnosis skips reopening it.
     */
    QuestionnaireFragment questionnaireFragment;

    /**
     * Callback for the action mode opened by annotate(). It forwards menu preparation and item
     * clicks to the annotation view and tears the editor down when the mode ends.
     */
    private ActionMode.Callback editMenuCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // With no annotation view the menu still counts as prepared, so the mode stays open.
            return annotationImageView == null || annotationImageView.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = annotationImageView == null || annotationImageView.onActionItemClicked(mode, item);
            // The menu is redrawn after every click so its items reflect the annotation view's new
            // state.
            invalidateContextMenu();
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before cancel() runs, so cancel takes the branch that removes the editor
            // instead of trying to finish this mode again.
            editMenu = null;
            cancel();
        }
    };

    /**
     * Reads the screen's flags from the intent and the checkup from the app-wide current
     * selection. It builds the screen only when that checkup exists, is not deleted and has a
     * current wound; otherwise the activity closes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        // Created before setup because onActivityResult and setReferralDoctorPolicy add to this
        // set.
        updatedPoliciesSsids = new HashSet<>();
        menuDrawer = NavigationMenu.setup(this);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        imageDB = ImageDatabaseHandler.getInstance(this);
        diagnosisDB = DiagnosisDatabaseHandler.getInstance(this);
        isNewDiagnosis = getIntent().getBooleanExtra(IS_ADD_DIAGNOSIS, false);
        isCheckupWithoutImages = getIntent().getBooleanExtra(IS_CHECKUP_WITHOUT_IMAGES, false);
        // Interval -1 means no follow-up chosen; AddDiagnosisTask then sends -1 as the interval.
        followupSelection = new FollowupSelection(-1, "");
        checkup = PageChangeClickListener.Current.getCheckup(DiagnosisActivity.this);
        if(checkup != null && !checkup.getIs_deleted() && PageChangeClickListener.Current.getWound(DiagnosisActivity.this) != null){
            setup();
        } else {
            finish();
        }
    }

    /**
     * Frees the bitmaps of the pager's live pages and of the annotation preview when the screen
     * leaves view. On return, updateContent refills pages whose bitmap is gone by looking up the
     * image ssid kept in each page's tag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        for(int i = 0; i < viewPager.getChildCount(); i++) {
            recycleImageView((ImageView) viewPager.getChildAt(i));
        }
        recycleImageView(showAnnotationView);
    }

    @Override
    public void onDrawerOpened(View v){
        menuDrawer.onDrawerOpened(v);
        if (editMenu != null){
            editMenu.finish();
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        updateContent();
        if(resetForm){
            addButton.setClickable(true);
            addButton.setTextColor(Color.WHITE);
            editView.setVisibility(View.GONE);
            setAddButtonEnabled(true);
            diagnosisSelection.clearCheck();
            followupSelection = new FollowupSelection(-1, "");
            referralAdapter.clear();
            ((RadioButton) findViewById(R.id.referral)).setText(getString(R.string.diagnosis_referral));
            // Written through setNotesText so the reset does not count as a user edit when the
            // next template arrives.
            setNotesText("");
            scrollView.scrollTo(0,0);
            resetForm = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.diagnosis, menu);
        // While annotating, the annotate item is hidden because the action mode supplies the
        // editor's own tools.
        menu.findItem(R.id.annotationButton).setVisible(!annotate);

        int color = R.color.iconColorDisabled;
        if(isCheckupWithoutImages){
            menu.findItem(R.id.showButton).setEnabled(false);
            menu.findItem(R.id.annotationButton).setEnabled(false);
            NavigationMenu.tint(menu, R.id.showButton, R.color.iconColorDisabled);
            NavigationMenu.tint(menu, R.id.annotationButton, R.color.iconColorDisabled);
        } else {
            // The pager's current item decides which image is checked. With no images, or before
            // setup has created the pager, the icons keep the disabled colour.
            if (list != null && list.size() > 0 && viewPager != null) {
                Image image = list.get(viewPager.getCurrentItem());
                Image fullImage = imageDB.getImage(image);
                if ((fullImage.getAnnotation_image() != null && !fullImage.getAnnotation_image().equals("") &&
                        !fullImage.getAnnotation_image().equals("null")) || (fullImage.getAnnotation() != null && fullImage.getAnnotation().length > 0)) {
                    color = R.color.iconColor;
                }
            }
            findViewById(R.id.annotationColorMenu).setVisibility(View.GONE);
            NavigationMenu.tint(menu, R.id.showButton, color);
            NavigationMenu.tint(menu, R.id.annotationButton, color);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(menuDrawer.onOptionsItemSelected(item)) return true;
        switch(item.getItemId()){
            case R.id.showButton:
                show();
                break;
            case R.id.annotationButton:
                annotate();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the screen in this order: image pager, pathology pager, annotation views, diagnosis
     * type rows, visit type, dates, notes, patient header, background loads of questions and
     * earlier diagnoses, and the recent referral doctors. setDiagnosisVisitType runs before
     * notesEditText and referralAdapter exist, which is why it null-checks them. It must run after
     * diagnosisSelection is found, because showActions configures that group.
     */
    private void setup() {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        diagnosisLayout = (LinearLayout) findViewById(R.id.linearLayout);
        imageView = (RelativeLayout) findViewById(R.id.imageView);
        // The image area is a square as wide as the screen. imageThumbnailSize is the reduced
        // height used while the edit form is open.
        imageSize = getResources().getDisplayMetrics().widthPixels;
        imageThumbnailSize = (int) getResources().getDimension(R.dimen.diagnosis_thumbnail_size);
        imageView.getLayoutParams().width = imageSize;
        imageView.getLayoutParams().height = imageSize;

        viewPager = (ViewPager) findViewById(R.id.pager);
        recentReferralDoctors = (LinearLayout) findViewById(R.id.recent_referral_doctors);
        recentReferralsTitle = (RelativeLayout) findViewById(R.id.recent_referrals_title);
        recentReferralsContainer = (LinearLayout) findViewById(R.id.recent_referrals_container);
        recentReferralsArrow = (ImageView) findViewById(R.id.arrow_recent_referrals);

        setImageList();
        // With no images a placeholder fills the square and the main pager gets no adapter. Later
        // code checks list.isEmpty() or list.size() before touching the pager's pages.
        if(list.isEmpty()) {
            list = new ArrayList<>();
            ImageView noImage = new ImageView(this);
            noImage.setImageDrawable(getDrawable(R.drawable.no_image_placeholder));
            noImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            imageView.addView(noImage);
        } else {
            CheckupDatabaseHandler checkupDB = CheckupDatabaseHandler.getInstance(this);
            // The jump to this checkup's first image is posted with a short delay so it runs after
            // the adapter set just below has populated the pager.
            final int position = checkupDB.getFirstImagePosition(checkup);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(position, false);
                }
            }, 10L);
            viewPager.setAdapter(new ImagePagerAdapter());
            viewPager.addOnPageChangeListener(new PageListener());
            setViewPagerTouchListener(viewPager);
            pageIndicatorView = (LinearLayout) findViewById(R.id.pageIndicatorView);
            showPageIndicators(pageIndicatorView, list);
        }

        // setup pathology images
        pathologyFiles = new ArrayList<>();
        ViewPager pathologyPager = (ViewPager) findViewById(R.id.pathologyImagePager);
        // Same adapter class as the main pager; getCount tells the two apart by comparing itself
        // with pathologyAdapter.
        pathologyAdapter = new ImagePagerAdapter();
        final LinearLayout pathologyPageIndicatorView = (LinearLayout) findViewById(R.id.pathologyPageIndicatorView);
        pathologyPager.setAdapter(pathologyAdapter);
        // The dots are rebuilt on every scroll callback because pathologyFiles can grow between
        // scrolls once an attachment is added.
        pathologyPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pathologyPageIndicatorView.removeAllViews();
                showPageIndicators(pathologyPageIndicatorView, pathologyFiles);
                setPageIndicator(pathologyPageIndicatorView, pathologyFiles, position);
            }
        });
        setViewPagerTouchListener(pathologyPager);
        showPageIndicators(pathologyPageIndicatorView, pathologyFiles);

        annotationView = (LinearLayout) findViewById(R.id.annotationView);
        annotationView.setVisibility(View.GONE);
        showAnnotationView = (ImageView) findViewById(R.id.showAnnotationView);

        addButton = (Button) findViewById(R.id.addButton);
        primaryDiagnosisType = (TextView) findViewById(R.id.primary);
        primaryDiagnosisTitle = (TextView) findViewById(R.id.title_primary);
        secondaryDiagnosisType = (TextView) findViewById(R.id.secondary);
        tertiaryDiagnosisType = (TextView) findViewById(R.id.tertiary);
        // Only the primary row's title starts visible. The secondary and tertiary rows are
        // revealed one at a time through the add link below.
        setDiagnosisTitle(R.id.title_primary, true,  R.id.primary, "");
        setDiagnosisTitle(R.id.title_secondary, false, R.id.secondary, "");
        setDiagnosisTitle(R.id.title_tertiary, false, R.id.tertiary, "");

        final TextView addDiagnosisType = (TextView) findViewById(R.id.addDiagnosisType);
        // Reveals the next diagnosis row and opens its search at once. A row is added only when
        // the previous row has text, the next one is hidden, and the link's label matches that
        // step. Pathology visits stop after the secondary row and hide the link; other visit types
        // go on to tertiary.
        addDiagnosisType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(primaryDiagnosisType.getText().toString())
                        && secondaryDiagnosisType.getVisibility() == View.GONE
                        && ((TextView)view).getText().equals(getString(R.string.add_diagnosis_secondary))){
                    setDiagnosisTitle(R.id.title_secondary, true,  R.id.secondary, "");
                    secondaryDiagnosisType.performClick();
                    if(diagnosisVisitType != 2){
                        addDiagnosisType.setText(R.string.add_diagnosis_tertiary);
                    } else {
                        addDiagnosisType.setVisibility(View.GONE);
                    }

                } else if(diagnosisVisitType != 2 &&
                        !TextUtils.isEmpty(secondaryDiagnosisType.getText().toString())
                        && tertiaryDiagnosisType.getVisibility() == View.GONE
                        && ((TextView)view).getText().equals(getString(R.string.add_diagnosis_tertiary))){
                    setDiagnosisTitle(R.id.title_tertiary, true,  R.id.tertiary, "");
                    tertiaryDiagnosisType.performClick();
                    addDiagnosisType.setVisibility(View.GONE);

                }
            }
        });

        diagnosisSelection = (RadioGroup) findViewById(R.id.diagnosisSelection);

        // The screen starts in teleconsult mode only when this checkup's last diagnosis has status
        // 4 or -1 and is not an office visit. Every other case, including no diagnosis at all,
        // starts in clinical mode.
        Diagnosis lastDiagnosis = diagnosisDB.getLastDiagnosis(checkup.getSsid());
        if(lastDiagnosis != null && (lastDiagnosis.getStatus_id() == 4 || lastDiagnosis.getStatus_id() == -1) &&
                !lastDiagnosis.getIs_office_visit()) {
            setDiagnosisVisitType(findViewById(R.id.toggleTeleconsult));
        } else {
            setDiagnosisVisitType(findViewById(R.id.toggleClinical));
        }

        // Every touch on a date field is consumed so the keyboard never opens there. On finger up
        // the field takes focus first, because onDateSet writes into whatever view is focused, and
        // then the picker opens.
        final View.OnTouchListener dateTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.requestFocus();
                    setDate(view);
                }
                return true;
            }
        };

        // Both pathology date fields start from the last stored biopsy date of this checkup.
        String biopsyDate = diagnosisDB.getLastDateBiopsyDiagnosis(checkup);
        dateBiopsy = (TextView) findViewById(R.id.date_biopsy);
        dateBiopsy.setText(biopsyDate);
        dateBiopsy.setOnTouchListener(dateTouchListener);

        dateResult = (TextView) findViewById(R.id.date_result);
        dateResult.setText(biopsyDate);
        dateResult.setOnTouchListener(dateTouchListener);

        notesEditText = (AutoCompleteTextView) findViewById(R.id.notesEditText);
        notesEditText.setMaxLines(Integer.MAX_VALUE);
        notesEditText.addTextChangedListener(this);
        notesEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // When the notes overflow their maximum lines, the outer scroll view stops
                // intercepting so the notes field can scroll itself. Returning false leaves the
                // touch to normal editing.
                boolean isExpandable = notesEditText.getLineCount() > TextViewCompat.getMaxLines(notesEditText);
                scrollView.requestDisallowInterceptTouchEvent(isExpandable);
                return false;
            }
        });
        notesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(view.hasFocus()) {
                    // The scroll is posted so it runs after the layout changes that focus brings,
                    // such as the keyboard opening.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, notesEditText.getTop());
                        }
                    });
                }
            }
        });
        // The same list object backs the adapter; updateSearchList mutates it in place and
        // notifies the adapter.
        templateNoteList = new ArrayList<>();
        templateNoteArrayAdapter = createNotesSearchAdapter(templateNoteList);
        notesEditText.setAdapter(templateNoteArrayAdapter);

        editView = (LinearLayout) findViewById(R.id.editView);
        // A new diagnosis opens with the image area shrunk to thumbnail height. The change is
        // posted so it applies after the first layout pass.
        if(isNewDiagnosis) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize,
                            imageThumbnailSize));
                }
            });
            primaryDiagnosisType.requestFocus();
            addButton.setText(R.string.submit_diagnosis);
        } else {
            editView.setVisibility(View.GONE);
        }

        if(!list.isEmpty() && isNewDiagnosis) {
            // The pager is resized and its pages rebuilt, because instantiateItem pads images
            // differently at thumbnail height.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageThumbnailSize));
                    viewPager.getAdapter().notifyDataSetChanged();
                    scrollView.smoothScrollTo(0, 0);
                }
            });
        }

        ViewGroup patientInfoGroup = findViewById(R.id.patient_info_group);
        TextView nameTV = findViewById(R.id.name);
        ImageView genderIV = findViewById(R.id.genderIcon);
        TextView ageTV = findViewById(R.id.age);
        Patient mPatient = PageChangeClickListener.Current.getPatient(this);
        if(mPatient != null) {
            String age;
            // Age shows "-" when no date of birth is stored.
            if(mPatient.getDob() != null && !mPatient.getDob().isEmpty()) {
                age = String.valueOf(mPatient.getAge());
            } else {
                age = "-";
            }

            // Gender values above 0 show the male icon; all others show the female icon.
            Drawable gender = ContextCompat.getDrawable(this, mPatient.getGender() > 0 ? R.drawable.ic_male : R.drawable.ic_female);

            nameTV.setText(mPatient.getName());
            ageTV.setText(String.format(getString(R.string.patientAge), age));
            genderIV.setImageDrawable(gender);
            genderIV.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteTransparent));
        }

        patientInfoGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DiagnosisActivity.this, PatientInformationActivity.class);
                startActivity(intent);
            }
        });

        // Sets the date and the current image for position 0 before the delayed jump moves the
        // pager to this checkup's own first image.
        if(list.size() > 0) {
            setImage(0);
        }
        showQuestionList();
        showDiagnosisList();

        setupReferralDoctorsLayout();
    }

    /**
     * Decides per gesture whether a pager or the outer scroll view owns the touch. It also turns a
     * second finger on the main pager into an annotate request.
     */
    private void setViewPagerTouchListener(final ViewPager mViewPager) {
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            int dragthreshold = 30;
            int downX;
            int downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        int distanceX = Math.abs((int) event.getRawX() - downX);
                        int distanceY = Math.abs((int) event.getRawY() - downY);

                        // Mostly vertical drags go to the scroll view. For example, 5 px across
                        // and 40 px down gives 0.125, below 0.25, and 40 exceeds the 30 px
                        // threshold. Anything else keeps the pager in charge. A distanceY of 0
                        // gives an infinite or NaN ratio, and neither is below 0.25.
                        if (distanceX * 1f / distanceY < 0.25 && distanceY > dragthreshold) {
                            mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Finger up releases both interception locks and forwards a click to the
                        // pager.
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger on the main pager presses the annotate menu item by its
                        // view id, but only while the edit form is hidden.
                        if(mViewPager.getId() == R.id.pager && editView.getVisibility() == View.GONE) {
                            findViewById(R.id.annotationButton).performClick();
                        }
                        break;
                }
                // Returning false lets the pager still handle its own paging.
                return false;
            }
        });
    }

    private void selectReferralDoctor() {
        Intent intent = new Intent(DiagnosisActivity.this, DoctorListActivity.class);
        startActivityForResult(intent, REFERRAL_DOCTOR_REQUEST);
    }

    /**
     * onClick target for a diagnosis type row, whether the title or the value is tapped. Title ids
     * are mapped to their value views. The search screen receives the row's current text, its tag
     * (the type id) and the value view's id, which comes back to say which row the answer belongs
     * to.
     */
    public void setDiagnosisType(View view){
        // Clears the required-field error that checkInvalid may have put on the primary title, and
        // takes back the focusability it granted for that error.
        primaryDiagnosisTitle.setError(null);
        primaryDiagnosisTitle.setFocusable(false);
        primaryDiagnosisTitle.setFocusableInTouchMode(false);

        switch (view.getId()){
            case R.id.title_primary:
                view = findViewById(R.id.primary);
                break;
            case R.id.title_secondary:
                view = findViewById(R.id.secondary);
                break;
            case R.id.title_tertiary:
                view = findViewById(R.id.tertiary);
                break;
        }
        Intent intent = new Intent(DiagnosisActivity.this, DiagnosisActivitySearch.class);
        try {
            intent.putExtra(getString(R.string.diagnosis_type_name),((TextView)view).getText().toString());
            // The tag holds the type id written in onActivityResult. If the tag is not an integer,
            // the failure is logged and the search opens with only the name.
            if(view.getTag() != null) {
                intent.putExtra(getString(R.string.diagnosis_type_id), Integer.parseInt(view.getTag().toString()));
            }
        } catch(Exception e) {
            String causeMsg = e.getMessage();
            ParseUtils.log(DiagnosisActivity.this, e, DiagnosisActivity.class, "Exception while adding view tag to key 'id' in intent at setDiagnosisType in DiagnosisActivity: " + causeMsg, -1, "", none, OTHER);
        }
        intent.putExtra(getString(R.string.type), view.getId());
        startActivityForResult(intent, DIAGNOSIS_SEARCH_REQUEST);
    }

    /**
     * Opens the camera screen marked for a pathology image; the returned file path is prepended to
     * pathologyFiles in onActivityResult.
     */
    public void addPathologyImage(View v) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(getString(R.string.image_type), GalleryImage.Type.PATHOLOGY.ordinal());
        startActivityForResult(intent, PATHOLOGY_ATTACHMENT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A doctor picked in DoctorListActivity: store its id and record the policies the doctor
        // list refreshed, which checkIfDiagnosisCanBeSubmitted then treats as current.
        if(requestCode == REFERRAL_DOCTOR_REQUEST && resultCode == RESULT_OK) {
            referredDoctorId = data.getIntExtra(getString(R.string.referred_doctor_id), -1);
            HashSet<Integer> updatedSsids = (HashSet<Integer>) data.getSerializableExtra("updatedPoliciesSsids");
            updatedPoliciesSsids.addAll(updatedSsids);
            String doctorName = data.getStringExtra(getString(R.string.doctor_name));

            // The doctor's name goes into referralAdapter. This fires the observer registered in
            // showActions, which checks the referral radio and shows the office visit box. The
            // recent referral panel then collapses.
            if(referredDoctorId > 0 && doctorName != null){
                    referralAdapter.clear();
                    referralAdapter.add(doctorName);
                    referralAdapter.notifyDataSetChanged();
                    ((RadioButton) findViewById(R.id.referral))
                            .setText(String.format(getString(R.string.diagnosis_referral_and_doctor), "\n" + doctorName));
                    setSelectedDoctorUI();
                    showReferralView(false);
                }

            DoctorDatabaseHandler doctorDB = new DoctorDatabaseHandler(DiagnosisActivity.this);
            // The chosen doctor's stored policy decides whether the add button reads "next", for a
            // questionnaire, or "submit".
            policy = doctorDB.getPolicy(referredDoctorId);

            if(policy != null && policy.getQuestions() != null && policy.getQuestions().length > 0){
                addButton.setText(R.string.action_next);
            } else {
                addButton.setText(R.string.submit_diagnosis);
            }
            checkIfDiagnosisCanBeSubmitted();

        } else if (requestCode == DIAGNOSIS_SEARCH_REQUEST && resultCode == RESULT_OK) {
            String name = data.getStringExtra(getString(R.string.diagnosis_type_name));
            int id = data.getIntExtra(getString(R.string.diagnosis_type_id), -1);
            int type = data.getIntExtra(getString(R.string.type), 0);
            // Picks the row to fill. A result for a later row moves up into the first empty
            // earlier row; for example, a tertiary pick while primary is empty fills primary.
            if(name != null){
                TextView textView;
                switch (type){
                    case R.id.primary:
                        textView = primaryDiagnosisType;
                        break;
                    case R.id.secondary:
                        if(primaryDiagnosisType.getText().toString().trim().equals("")){
                            textView = primaryDiagnosisType;
                        }else {
                            textView = secondaryDiagnosisType;
                        }
                        break;
                    case R.id.tertiary:
                        if(primaryDiagnosisType.getText().toString().trim().equals("")){
                            textView = primaryDiagnosisType;
                        }else {
                            if(secondaryDiagnosisType.getText().toString().trim().equals("")){
                                textView = secondaryDiagnosisType;
                            }else{
                                textView = tertiaryDiagnosisType;
                            }
                        }
                        break;
                    default:
                        textView = primaryDiagnosisType;
                }

                // Maps the chosen value view back to its title id so setDiagnosisTitle can show
                // both.
                int textViewId = 0;
                switch (textView.getId()) {
                    case R.id.primary:
                        textViewId = R.id.title_primary;
                        break;
                    case R.id.secondary:
                        textViewId = R.id.title_secondary;
                        break;
                    case R.id.tertiary:
                        textViewId = R.id.title_tertiary;
                        break;
                }

                // The tag keeps the type id, -1 when the search returned none, for
                // getDiagnosisType to read on submit.
                setDiagnosisTitle(textViewId, true, textView.getId(), name);
                textView.setTag(id);

                TextView txtTitle = (TextView) findViewById(textViewId);
                txtTitle.setTextSize(getResources().getInteger(R.integer.small_font_size_sp));
                txtTitle.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabled));

                // An empty name clears the row. Clearing primary also hides secondary and tertiary
                // and resets the add link to secondary. Clearing secondary hides tertiary and
                // shows the tertiary link, except on pathology visits.
                if(name.isEmpty()){
                    switch (textView.getId()){
                        case R.id.primary:
                            setDiagnosisTitle(R.id.title_secondary, false, R.id.secondary, "");
                            setDiagnosisTitle(R.id.title_tertiary, false, R.id.tertiary, "");
                            findViewById(R.id.addDiagnosisType).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.addDiagnosisType)).setText(R.string.add_diagnosis_secondary);
                            break;
                        case R.id.secondary:
                            setDiagnosisTitle(R.id.title_tertiary, false, R.id.tertiary, "");
                            if(diagnosisVisitType != 2) {
                                findViewById(R.id.addDiagnosisType).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.addDiagnosisType)).setText(R.string.add_diagnosis_tertiary);
                            }else {
                                findViewById(R.id.addDiagnosisType).setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            }
        } else if (requestCode == PATHOLOGY_ATTACHMENT_REQUEST && resultCode == RESULT_OK) {
            // New attachments go to the front of the list, so the pathology pager shows the newest
            // first.
            String path = data.getStringExtra(getString(R.string.diagnosis_attachment));
            if(path != null && !path.equals("")){
                pathologyFiles.add(0, path);
            }
            pathologyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One adapter class serves both the checkup image pager and the pathology pager. It picks its
     * data by comparing itself with each pager's adapter, and its drawing by the container's id.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount(){
            // An adapter attached to neither pager reports no pages.
            if(this.equals(viewPager.getAdapter())) return list.size();
            if(this.equals(pathologyAdapter)) return pathologyFiles.size();
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // An ImageView is created for every position. For an unknown container or an empty
            // list it is added blank.
            ImageView image = new ImageView(DiagnosisActivity.this);
            if(container.getId() == R.id.pager && list.size() > 0) {
                image.setScaleType(ImageView.ScaleType.FIT_START);

                // At thumbnail height the square image is padded on both sides to sit centred. For
                // example, imageSize 1080 and thumbnail 360 give 360 px of padding on each side.
                if(viewPager.getLayoutParams().height == imageThumbnailSize){
                    int padding = (int) ((imageSize - imageThumbnailSize) * 0.5f);
                    image.setPadding(padding, 0, padding, 0);
                }
                Image item = list.get(position);
                // Reloads the full image record. If its full-size bytes are not stored yet,
                // ImageViewTask fetches them while progressBar shows. The page's tag holds the
                // image ssid so updateContent can refill the page later.
                item = imageDB.getImage(item);
                if(item != null) {
                    image.setTag(item.getSsid());
                    if(item.getFullsize() == null || item.getFullsize().length <= 0){
                        HttpRequest.connectServer(DiagnosisActivity.this,
                                new ImageViewTask(DiagnosisActivity.this, progressBar, item, image));
                    } else {
                        setImageView(image, item);
                    }
                }

            } else if (container.getId() == R.id.pathologyImagePager && pathologyFiles.size() > 0) {
                // The first pathology page raises the pathology area to thumbnail height and
                // notifies the adapter, so every page is rebuilt at that size.
                ViewGroup group = findViewById(R.id.pathologyImageView);
                if(group.getLayoutParams().height != imageThumbnailSize){
                    group.getLayoutParams().height = imageThumbnailSize;
                    image.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageThumbnailSize));
                    container.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageThumbnailSize));
                    notifyDataSetChanged();
                }
                int padding = (int) ((imageSize - imageThumbnailSize) * 0.5f);
                image.setPadding(padding, 0, padding, 0);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String file = pathologyFiles.get(position);
                Bitmap bitmap;
                try {
                    // Decodes in two passes: bounds only first, then with a sample size that
                    // brings the width near the target before exact scaling. For example, a
                    // 4000x3000 file at target height 360 gives width 480 and inSampleSize 8. That
                    // decodes 500x375, which is then scaled to 480x360.
                    int heightWidth = imageThumbnailSize;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file, options);
                    int width = (int) (options.outWidth * 1f / options.outHeight * heightWidth);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = (int) ((options.outWidth * 1f)/ width);
                    bitmap = BitmapFactory.decodeFile(file, options);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, heightWidth, true);
                    image.setImageBitmap(bitmap);
                } catch(Exception e) {
                    String causeMsg = e.getMessage();
                    ParseUtils.log(DiagnosisActivity.this, e, getClass(), "Exception while creating scaled bitmap at instantiateItem in ImagePagerAdapter: " + causeMsg, -1, "", none, OTHER);
                }
            }
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A page leaving the pager has its bitmap recycled immediately before removal.
            ImageView image = (ImageView) object;
            recycleImageView(image);
            container.removeView(image);
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            return (view == object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * Follows scrolling of the main image pager: it updates the date, the current image and the
     * indicator dot, and reloads the earlier diagnoses when the checkup ssid has changed.
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Ssid of the checkup whose diagnoses were last loaded. It starts at 0, so the first
         * scroll reloads unless the checkup ssid is 0.
         */
        private int checkupSsid;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            // Acts only while the page at position covers at least half the view, so the date and
            // dot follow the page that is mostly visible.
            if(positionOffset < 0.5) {
                setImage(position);
                setPageIndicator(pageIndicatorView, list, position);

                if (checkup.getSsid() != this.checkupSsid) {
                    this.checkupSsid = checkup.getSsid();
                    showDiagnosisList();
                    if (!isNewDiagnosis) {
                        editView.setVisibility(View.GONE);
                    }
                    // Adding is enabled only when the checkup is the one of the first listed
                    // image, or when the screen was opened for a checkup without images.
                    setAddButtonEnabled(checkup.getSsid() == list.get(0).getCheckup_id() || isCheckupWithoutImages);
                }
            }
        }
    }

    /**
     * Adds one dim dot per item, wrapping into centred rows of pagePerLine dots. For example,
     * screen width 1080, padding 16, dot 24 and margin 4 give (1080 - 32) / (24 + 8) = 32 dots per
     * row.
     */
    private void showPageIndicators(LinearLayout pageIndicatorView, List<?> list) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int size = (int) getResources().getDimension(R.dimen.diagnosis_page_indicator_size);
        int margin = (int) getResources().getDimension(R.dimen.border_size);
        int padding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        // The indicator container gets square layout params as wide as the screen.
        pageIndicatorView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth));
        pagePerLine = (int) ((screenWidth - padding * 2) / (size + margin * 2));

        int pageIndex = 0;
        LinearLayout line = null;
        while(pageIndex < list.size()){
            if(pageIndex % pagePerLine == 0){
                line = new LinearLayout(this);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setGravity(Gravity.CENTER);
                pageIndicatorView.addView(line);
            }
            ImageView indicator = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin * 2);
            indicator.setLayoutParams(params);
            indicator.setImageResource(R.drawable.circle_empty);
            indicator.setColorFilter(ContextCompat.getColor(this, R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);
            indicator.setAlpha(0.5f);
            // Index 0 always starts a row, so line is set before any dot is added.
            if(line == null) break;
            line.addView(indicator);
            pageIndex ++;
        }
    }

    /**
     * Full opacity marks the dot at position and all others go to half. This relies on the rows
     * built by showPageIndicators with the same pagePerLine.
     */
    private void setPageIndicator(LinearLayout pageIndicatorView, List<?> list, int position) {
        for(int i = 0; i < list.size(); i ++) {
            LinearLayout currentLayout = (LinearLayout) pageIndicatorView.getChildAt(i / pagePerLine);
            if(i == position) {
                currentLayout.getChildAt(i % pagePerLine).setAlpha(1f);
            } else {
                currentLayout.getChildAt(i % pagePerLine).setAlpha(0.5f);
            }
        }
    }

    /**
     * Loads the checkup's questions on the calling thread. The thread started below only posts the
     * view building back to the UI thread.
     */
    private void showQuestionList(){
        final ViewGroup questionsLayout = (ViewGroup) findViewById(R.id.questionsLayout);

        final List<Question> questions = CheckupDatabaseHandler.getInstance(this).getQuestionsList(checkup);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        questionsLayout.removeAllViews();
                        if(questions.size() > 0) {
                            findViewById(R.id.title_question).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.title_question).setVisibility(View.GONE);
                        }
                        String answered  = "";
                        for (Iterator<Question> iterator = questions.iterator(); iterator.hasNext(); ) {
                            Question question = iterator.next();
                            // The accumulated text only decides whether the "questions answered"
                            // log line is written.
                            answered += "Question: " + question.getDescription() + "\nAnswer: " + question.getAnswer() + "\n";

                            TextView questionItem = new TextView(DiagnosisActivity.this);
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            // Each question shows at 80% size above its answer.
                            SpannableString questionString = new SpannableString(question.getDescription());
                            questionString.setSpan(new RelativeSizeSpan(0.8f), 0, questionString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            builder.append(questionString);
                            builder.append(new SpannableString("\n" + question.getAnswer()));
                            questionItem.setText(builder);

                            questionItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.medium_font_size_sp));
                            questionItem.setTextColor(ContextCompat.getColor(DiagnosisActivity.this, R.color.darkgrey));
                            int padding = (int) getResources().getDimension(R.dimen.border_size);
                            questionItem.setPadding(padding, padding, padding, padding);

                            questionsLayout.addView(questionItem);
                        }
                        if(answered.length() > 0) {
                            ParseUtils.log(DiagnosisActivity.this, "DiagnosisActivity questions answered");
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Loads the checkup's diagnoses on a worker thread and rebuilds the previous-diagnoses list on
     * the UI thread. Only entries whose status is not -1 and whose doctor and date are set, and
     * not the text "null", are listed.
     */
    private void showDiagnosisList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                diagnosisList = diagnosisDB.getDiagnosisList(checkup);
                runOnUiThread(new Runnable() {
                    public void run() {
                        diagnosisLayout.removeAllViews();
                        boolean visible = false;
                        for (final Iterator<Diagnosis> iterator = diagnosisList.iterator(); iterator.hasNext(); ) {
                            final Diagnosis diagnosis = iterator.next();
                            if(diagnosis.getStatus_id() != -1 && diagnosis.getDoctor() != null
                                    && diagnosis.getDate() != null && !diagnosis.getDoctor().equals("null") && !diagnosis.getDate().equals("null")) {

                                TextView diagnosisItem = new TextView(DiagnosisActivity.this);
                                Drawable drawable = ResourcesCompat.getDrawable(getResources(), diagnosis.getDiagnosisImage(), null);
                                if(drawable != null) {
                                    drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.icon_size), (int) getResources().getDimension(R.dimen.icon_size));
                                }
                                diagnosisItem.setCompoundDrawables(drawable, null, null, null);
                                diagnosisItem.setCompoundDrawablePadding((int) (getResources().getDimension(R.dimen.text_margin)));

                                String[] diagnosisValues = getResources().getStringArray(R.array.diagnosis_array);
                                String doctorName = diagnosisDB.getDoctorName(diagnosis);
                                String diagnosisType = "";
                                // The label is the primary type's name. Failing that, it is the
                                // status label from diagnosis_array when the status indexes that
                                // array; otherwise it is empty.
                                if(diagnosis.getPrimary_diagnosis() != null) {
                                    diagnosisType = diagnosis.getPrimary_diagnosis().getName();
                                } else if(diagnosis.getStatus_id() >= 0 && diagnosis.getStatus_id() < diagnosisValues.length) {
                                    diagnosisType = diagnosisValues[diagnosis.getStatus_id()];
                                }
                                SpannableStringBuilder builder = new SpannableStringBuilder(diagnosisType);
                                SpannableString dateDoctor = new SpannableString("\n" + DateUtil.getDate(diagnosis) + " - " + doctorName);
                                dateDoctor.setSpan(new RelativeSizeSpan(0.8f), 0, dateDoctor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                builder.append(dateDoctor);
                                diagnosisItem.setText(builder);
                                diagnosisItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.medium_font_size_sp));
                                diagnosisItem.setTextColor(ContextCompat.getColor(DiagnosisActivity.this, R.color.darkgrey));
                                int padding = (int) getResources().getDimension(R.dimen.border_size);
                                diagnosisItem.setPadding(padding, padding, padding, padding);

                                // Tapping an entry makes it the current diagnosis and opens
                                // PreviousDiagnosesActivity.
                                diagnosisItem.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PageChangeClickListener.Current.setDiagnosis(DiagnosisActivity.this, diagnosis);
                                        Intent intent = new Intent(DiagnosisActivity.this, PreviousDiagnosesActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                diagnosisLayout.addView(diagnosisItem);
                                visible = true;
                            }
                        }
                        // The section header is hidden when no diagnosis qualified.
                        findViewById(R.id.previousDiagnoses).setVisibility(visible
                                ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Makes the image at position the app-wide current image, shows its date, hides any annotation
     * preview, and rebuilds the menu so its icons match this image.
     */
    public void setImage(int position){
        Image image = list.get(position);
        PageChangeClickListener.Current.setImage(this, image);

        ((TextView) findViewById(R.id.date)).setText(DateUtil.getDate(image));
        recycleImageView(showAnnotationView);
        invalidateOptionsMenu();
    }

    /**
     * Opens the annotation editor for the current image. It does so only when images exist, no
     * download progress is showing, no session is open, and the image's full-size bytes are
     * stored.
     */
    public void annotate(){
        if(list.size() > 0 && progressBar.getVisibility() == View.GONE && !annotate) {
            Image image = list.get(viewPager.getCurrentItem());
            Image fullImage = imageDB.getImage(image.getSsid());
            if(fullImage.getImage() != null && fullImage.getFullsize() != null && fullImage.getFullsize().length > 0) {
                editView.setVisibility(View.GONE);
                setAddButtonEnabled(false);
                annotationImageView = new AnnotationView(this, fullImage);
                annotationView.addView(annotationImageView, 0);
                int[] pos = new int[] {0,0};
                viewPager.getLocationInWindow(pos);
                // The editor's vertical offset is the larger of the pager's window position and
                // the scroll view plus pager position plus one edit field height.
                int y = (int) (scrollView.getY() + viewPager.getY() + getResources().getDimension(R.dimen.height_text_edit));
                annotationImageView.setScrollOffset(Math.max(pos[1], y));
                annotationView.setVisibility(View.VISIBLE);
                recycleImageView(showAnnotationView);
                scrollView.setVisibility(View.GONE);
                annotate = true;
                if(editMenu == null) {
                    // The action mode hosts the editor's tools. Its destroy callback calls
                    // cancel(), which removes the editor again.
                    editMenu = startSupportActionMode(editMenuCallback);
                }
            }
        }
    }

    /**
     * Toggles the annotation preview. Inside the editor it delegates to the editor. Otherwise a
     * visible preview is hidden, or the current image's annotation is shown: decoded from stored
     * bytes, or fetched with ShowAnnotationTask when only an annotation image reference exists.
     */
    public void show(){
        // The preview takes the pager's layout params so it covers the same area.
        showAnnotationView.setLayoutParams(viewPager.getLayoutParams());
        if(annotationImageView != null) {
            annotationImageView.show();
        } else {
            if(showAnnotationView.getVisibility() == View.VISIBLE) {
                recycleImageView(showAnnotationView);
            } else {
                Image image = list.get(viewPager.getCurrentItem());
                Image fullImage = imageDB.getImage(image.getSsid());
                if((fullImage.getAnnotation_image() != null && !fullImage.getAnnotation_image().equals("") &&
                        !fullImage.getAnnotation_image().equals("null")) ||
                        (fullImage.getAnnotation() != null && fullImage.getAnnotation().length > 0)){
                    // decode annotated image
                    if(fullImage.getAnnotation() != null && fullImage.getAnnotation().length != 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(fullImage.getAnnotation(), 0, fullImage.getAnnotation().length);
                        // Stored annotation bytes are scaled to a square of the pager's height.
                        bitmap = Bitmap.createScaledBitmap(bitmap, viewPager.getHeight(), viewPager.getHeight(), true);
                        showAnnotationView.setImageBitmap(bitmap);
                        showAnnotationView.setVisibility(View.VISIBLE);

                    } else { // download annotated image
                        HttpRequest.connectServer(DiagnosisActivity.this, new ShowAnnotationTask(this, fullImage));
                    }
                }
            }
        }
    }

    /**
     * With the action mode open, this only finishes the mode. The mode's destroy callback clears
     * editMenu and calls cancel again, and that second call removes the editor, restores the
     * scroll view and re-enables adding.
     */
    public void cancel(){
        if(this.editMenu != null) {
                editMenu.finish();
        } else if (annotationImageView != null) {
            // Adding is re-enabled only when the checkup is the one of the first listed image.
            boolean entireCheckup = checkup.getSsid() == list.get(0).getCheckup_id();
            setAddButtonEnabled(entireCheckup);
            // An editor that is still saving is not told to finish; it is only detached from the
            // screen.
            if(!annotationImageView.isSaving()) {
                annotationImageView.finish();
            }
            annotationImageView = null;
            annotationView.removeViewAt(0);
            annotationView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            annotate = false;
            invalidateOptionsMenu();
            if(isNewDiagnosis) {
                editView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void invalidateContextMenu(){
        if(editMenu != null) {
            editMenu.invalidate();
        }
    }

    /**
     * Add button handler with two stages. With the form hidden, it shrinks the images to thumbnail
     * height, scrolls to them and opens the form as a new diagnosis. With the form open, it hides
     * the keyboard, trims the notes and submits if validation passes.
     */
    public void addDiagnosis(View v) {
        if(editView.getVisibility() == View.GONE) {

            if(imageView.getLayoutParams().height != imageThumbnailSize) {
                imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize,
                        imageThumbnailSize));
                viewPager.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageThumbnailSize));
                if(viewPager.getAdapter() != null) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }
            scrollView.smoothScrollTo(0, imageView.getTop());
            editView.setVisibility(View.VISIBLE);
            primaryDiagnosisType.requestFocus();
            isNewDiagnosis = true;
            addButton.setText(R.string.submit_diagnosis);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(notesEditText.getWindowToken(), 0);
            // Written back through setNotesText so trimming does not count as a user edit.
            setNotesText(notesEditText.getText().toString().trim());

            // checkInOfficeEmpty may show a confirmation dialog and return true; the dialog's
            // submit button then calls submitDiagnosis itself.
            if(!checkInvalid() && !checkInOfficeEmpty()) {
                submitDiagnosis();
            }
        }
    }

    /**
     * The button label follows isNewDiagnosis. When not new, the image area returns to the full
     * square and the pager pages are rebuilt at that size. Disabling hides the whole button row.
     */
    private void setAddButtonEnabled(boolean enabled) {
        if (isNewDiagnosis){
            addButton.setText(getString(R.string.submit_diagnosis));
        } else {
            addButton.setText(R.string.addDiagnosis);
            if (imageView.getLayoutParams().height != imageSize) {
                imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
                viewPager.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }

        addButton.setEnabled(enabled);
        ViewGroup buttonLayout = findViewById(R.id.buttonLayout);
        if(enabled) {
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For a clinical visit with an action other than retake and an empty primary diagnosis, asks
     * the user to confirm. Returns true when the decision is left to the dialog.
     */
    private boolean checkInOfficeEmpty(){
        String primary = primaryDiagnosisType.getText().toString();

        if(diagnosisVisitType == 1 &&
                diagnosisSelection.getCheckedRadioButtonId() != R.id.retake && primary.trim().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage(R.string.warning_diagnosis_empty);
            builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    submitDiagnosis();
                }
            });
            builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Hides the platform dialog's title divider, looked up by resource name, when
                    // that view exists.
                    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                    View divider = ((AlertDialog) dialogInterface).findViewById(dividerId);
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                }
            });
            alert.show();
            return true;
        }

        return false;
    }

    /**
     * Validates the form by visit type and returns true when submission must stop. Errors are
     * cleared first, and the last failing field found takes focus.
     */
    private boolean checkInvalid() {
        RadioButton referral = (RadioButton) findViewById(R.id.referral);
        boolean cancel = false;
        View focusView = null;

        referral.setError(null);
        primaryDiagnosisTitle.setError(null);
        notesEditText.setError(null);

        // Teleconsult requires an action. A referral also needs a chosen doctor. Every image of
        // the checkup must have its full-size copy synced; otherwise a toast is shown and
        // submission stops.
        if(diagnosisVisitType == 0){
            int checkedId = diagnosisSelection.getCheckedRadioButtonId();

            if(checkedId == -1){
                referral.setError(getString(R.string.error_diagnosis));
                findViewById(R.id.referral).setFocusable(true);
                findViewById(R.id.referral).setFocusableInTouchMode(true);
            } else {
                referral = (RadioButton) findViewById(checkedId);
                String selection = referral.getText().toString();
                // A referral without a doctor shows up as the radio still carrying the bare
                // referral label while referralAdapter is empty.
                if (selection.equals(getString(R.string.diagnosis_referral)) && referralAdapter.isEmpty()) {
                    referral.setError(getString(R.string.error_referral));
                } else if (checkedId == R.id.referral) {
                    for(Image image: imageDB.getImageListAll(checkup)){
                        if(!SyncDatabaseHandler.getInstance(this).checkImageFullsizeSynced(image.getSsid())){
                            Toast.makeText(this, getString(R.string.error_image_fullsize_download), Toast.LENGTH_LONG).show();
                            cancel = true;
                            break;
                        }
                    }
                }
            }

            // With no action checked, referral still points at the referral radio, so its error
            // gets focus.
            if (referral.getError() != null) {
                focusView = referral;
                cancel = true;
            }
        } else if(diagnosisVisitType == 2) {
            // check diagnosis fields
            String primary = primaryDiagnosisType.getText().toString();

            // Pathology requires a primary diagnosis. The title is made focusable only so the
            // error can take focus.
            if(primary.trim().equals("")){
                primaryDiagnosisTitle.setFocusable(true);
                primaryDiagnosisTitle.setFocusableInTouchMode(true);
                primaryDiagnosisTitle.setError(String.format(getString(R.string.error_field_required), getString(R.string.diagnosis_primary)));
                focusView = primaryDiagnosisTitle;
                cancel = true;
            }
        }

        // Notes are required while the button reads "submit", except for retake. While it reads
        // "next" for a questionnaire, notes are not checked here.
        if(TextUtils.isEmpty(notesEditText.getText().toString()) && addButton.getText().toString().equals(getString(R.string.submit_diagnosis))
                && diagnosisSelection.getCheckedRadioButtonId() != R.id.retake) {
            notesEditText.setError(getString(R.string.error_notes_required));
            focusView = notesEditText;
            cancel = true;
        }

        if (focusView != null) {
            focusView.requestFocus();
        }

        return cancel;
    }

    /**
     * Chooses one of three routes. The questionnaire opens when the doctor's policy has questions.
     * CameraTask receives the diagnosis for a non-pathology checkup dated today, or for a new
     * diagnosis on a checkup with ssid 0 opened without images. Every other case posts the
     * diagnosis through AddDiagnosisTask.
     */
    private void submitDiagnosis() {
        // True when the checkup's date falls after today's midnight.
        boolean checkupDateToday = DateUtil.isDateAfter(checkup.getDate(), DateUtil.getMidnightDateToday());

        if (addButton.getText().toString().equals(getString(R.string.next)) && diagnosisLayout.getVisibility() == View.VISIBLE
                && questionnaireFragment == null && policy != null && policy.getQuestions() != null && policy.getQuestions().length > 0) {

            findViewById(R.id.questionaire_layout).setVisibility(View.VISIBLE);
            questionnaireFragment = new QuestionnaireFragment(policy, QuestionnaireFragment.Task.Referral);
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.questionaire_layout, questionnaireFragment).addToBackStack(null);
            fragmentTransaction.commit();
            // Pan mode keeps the keyboard from resizing the layout under the questionnaire;
            // removeQuestionnaireFragment restores resize mode.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else if((diagnosisVisitType != 2 && checkupDateToday) ||
                (isCheckupWithoutImages && isNewDiagnosis && checkup.getSsid() == 0)) {
            // the diagnosis is handed to CameraTask instead of being posted directly
            Diagnosis diagnosis = new AddDiagnosisTask().getDiagnosis();
            Wound ul = WoundDatabaseHandler.getInstance(this).getMole(checkup.getMole_id());
            // The button is locked and tinted while CameraTask runs, and the soft input mode is
            // switched to pan as for the questionnaire.
            addButton.setClickable(false);
            addButton.setTextColor(ContextCompat.getColor(this, R.color.teal));
            new CameraTask(this, ul, diagnosis).execute();

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            // Runs a task whose constructor reads the form at this moment, so the form must not
            // change between validation and this call.
            HttpRequest.connectServer(DiagnosisActivity.this, new AddDiagnosisTask());
        }
    }

    /**
     * Also called from onBackPressed after the back stack has popped the fragment. It clears the
     * reference so a later submit may open the questionnaire again.
     */
    public void removeQuestionnaireFragment() {
        questionnaireFragment = null;
        findViewById(R.id.questionaire_layout).setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Entry point for the questionnaire: store the policy its answers belong to and run submission
     * again. Because questionnaireFragment is still set, the questionnaire branch is skipped.
     */
    public void submitDiagnosis(SubmissionPolicy submissionPolicy) {
        policy = submissionPolicy;
        submitDiagnosis();
    }

    /**
     * Only one picker is shown at a time, keyed by its fragment tag. The pending transaction is
     * executed at once so an immediate second tap finds the fragment and does nothing.
     */
    public void setDate(View v) {
        if (getSupportFragmentManager().findFragmentByTag("timePicker") == null) {
            DialogFragment dialogFragment = new DateUtil();
            Bundle bundle = new Bundle();
            bundle.putInt(getString(R.string.id), v.getId());
            dialogFragment.setArguments(bundle);
            dialogFragment.show(getSupportFragmentManager(), "timePicker");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Writes the picked date into the focused field, which the date touch listener focused before
     * opening the picker. The month arrives zero-based, so 1 is added and values below 10 are
     * zero-padded; for example, month 2 and day 5 become "-03-05".
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if(getCurrentFocus() != null){
            TextView textView = (TextView) getCurrentFocus();

            String formattedDate = "";

            if( (month+1) > 9 && dayOfMonth > 9){
                formattedDate = year + "-" + (month+1) + "-" + dayOfMonth;
            } else if((month+1) <= 9 && dayOfMonth > 9) {
                formattedDate = year + "-0" + (month+1) + "-" + dayOfMonth;
            } else if((month+1) > 9 && dayOfMonth <= 9) {
                formattedDate = year + "-" + (month+1) + "-0" + dayOfMonth;
            } else if((month+1) <= 9 && dayOfMonth <= 9) {
                formattedDate = year + "-0" + (month+1) + "-0" + dayOfMonth;
            }
            textView.setText(DateUtil.getDatePickerDateFormatted(formattedDate));
            textView.setError(null);
        }
    }

    public void setImageView(ImageView imageView, Image item){
        setImageView(imageView, item, true);
    }

    /**
     * Full-size bytes are shown top-aligned, thumbnails centre-cropped. A portrait bitmap is cut
     * to its top square first; for example, 900x1200 becomes 900x900.
     */
    public void setImageView(ImageView imageView, Image item, boolean fullSize){
        byte[] imageBits;
        if (fullSize) {
            imageBits = item.getFullsize();
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            imageBits = item.getThumbnail();
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBits, 0, imageBits.length);
        if(bitmap != null && bitmap.getHeight() > bitmap.getWidth()) {
            bitmap = Bitmap.createBitmap(bitmap, 0,0 , bitmap.getWidth(), bitmap.getWidth());
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Rebuilds list from every checkup of the wound that has images, in the order checkupDB lists
     * them. When the wound is missing, the list stays empty.
     */
    private void setImageList() {
        list = new ArrayList<>();
        CheckupDatabaseHandler checkupDB = CheckupDatabaseHandler.getInstance(this);
        if(WoundDatabaseHandler.getInstance(this).getMole(checkup.getMole_id()) != null){
            for (Checkup item : checkupDB.getCheckupList(WoundDatabaseHandler.getInstance(this).getMole(checkup.getMole_id()))) {
                if(checkupDB.checkupHasImage(item.getSsid())) {
                    list.addAll(imageDB.getImageListAll(item));
                }
            }
        }
    }

    /**
     * Recycles the view's bitmap and clears the view. The annotation preview is also hidden so
     * show() treats it as closed afterwards.
     */
    private void recycleImageView(ImageView v){
        if(v != null){
            if (v.getDrawable() != null && v.getDrawable() instanceof BitmapDrawable &&
                    ((BitmapDrawable) v.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) v.getDrawable()).getBitmap().recycle();
                v.setImageBitmap(null);
            }
            if(v.getId() == R.id.showAnnotationView){
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean characterAllowed(char c){
        return " -'.:,?!()/\"".contains(Character.toString(c));
    }

    @Override
    protected void showHelp() {
        GuideActivity.getHelpPromptForMenu(this, getString(R.string.help_annotate), findViewById(R.id.annotationButton), GuideActivity.ArrowPosition.right);
        if(editView.getVisibility() == View.VISIBLE) {
            Rect rect = new Rect();
            scrollView.getHitRect(rect);
            if (editView.getLocalVisibleRect(rect)) {
                float y = editView.getY() + (rect.bottom - rect.top);
                int width = getResources().getDisplayMetrics().widthPixels / 2;
                GuideActivity.getHelpPrompt(this, getString(R.string.help_diagnosis), width, y, GuideActivity.ArrowPosition.center);
            }
        }
    }

    @Override
    protected void updateContent(){
        if(!isNewDiagnosis && !isCheckupWithoutImages){
            checkup = CheckupDatabaseHandler.getInstance(this).getCheckup(checkup);
        }
        if (checkup != null && !checkup.getIs_deleted()) {
            setImageList();
            showDiagnosisList();
            if(list.size() > 0) {
                Image image = list.get(viewPager.getCurrentItem());
                PageChangeClickListener.Current.setImage(DiagnosisActivity.this, imageDB.getImage(image));

                // Refills pages whose bitmap was recycled, for example in onStop, using the image
                // ssid kept in each page's tag. A tag that is not an integer is logged and that
                // page stays empty.
                for(int i = 0; i < viewPager.getChildCount(); i ++) {
                    ImageView imageView = (ImageView) viewPager.getChildAt(i);
                    int tag;
                    if(imageView != null && (imageView.getDrawable() == null || ((BitmapDrawable)
                            imageView.getDrawable()).getBitmap() == null)) {
                        try {
                            tag = Integer.parseInt(imageView.getTag().toString());
                            Image fullImage = imageDB.getImage(tag);
                            if(fullImage != null) {
                                setImageView(imageView, fullImage);
                            }
                        } catch (NumberFormatException e) {
                            String errorMsg = e.getMessage();
                            ParseUtils.log(DiagnosisActivity.this, e, getClass(), "NumberFormatException while getting tag(from imageView) at updateContent in DiagnosisActivity: " + errorMsg, -1, "", none, OTHER);
                        }
                    }
                }
            }

            // An open editor reloads its image and refreshes its menu.
            if(annotationImageView != null){
                annotationImageView.updateImage();
                invalidateContextMenu();
            }
        } else {
            finish();
        }
    }

    /**
     * Configures the action radio group for the current visit type. The order of actionId does not
     * matter, because only membership decides visibility. Teleconsult shows all six actions,
     * clinical shows referral, biopsy and other, and pathology shows none and hides follow-up.
     */
    public void showActions(){
        List<Integer> actionId = new ArrayList<>();
        // actions and dividers are parallel arrays; each action's divider shares its index.
        final Integer actions[] = {R.id.retake, R.id.normal, R.id.physicalExam, R.id.referral, R.id.biopsied, R.id.other};
        int dividers[] = {R.id.divider_retake, R.id.divider_normal, R.id.divider_physicalExam, R.id.divider_referral, R.id.divider_biopsied, R.id.divider_other};
        findViewById(R.id.followUpLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            startFollowupSelection();
            }
        });
        if(diagnosisVisitType == 0) {
            actionId = Arrays.asList(actions[3], actions[0], actions[2], actions[1], actions[4], actions[5]);

            findViewById(R.id.followUpLayout).setVisibility(View.VISIBLE);
        } else if(diagnosisVisitType == 1) {
            actionId = Arrays.asList(actions[3], actions[4], actions[5]);

            findViewById(R.id.followUpLayout).setVisibility(View.VISIBLE);
        } else if(diagnosisVisitType == 2) {
            actionId = Arrays.asList();  /* Pathology selection has no actions */

            findViewById(R.id.followUpLayout).setVisibility(View.GONE);
        }

        View title = findViewById(R.id.title_action);
        if(actionId.isEmpty()) {
            title.setVisibility(View.GONE);
            diagnosisSelection.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            diagnosisSelection.setVisibility(View.VISIBLE);
        }

        for(int i = 0; i < actions.length; i++) {
            int actionViewId = actions[i];
            View actionView = findViewById(actionViewId);

            int position = Arrays.asList(actions).indexOf(actionViewId);
            int dividerId = dividers[position];
            if(actionView != null) {
                if(actionId.contains(actionViewId)) {
                    actionView.setVisibility(View.VISIBLE);
                    findViewById(dividerId).setVisibility(View.VISIBLE);
                } else {
                    findViewById(dividerId).setVisibility(View.GONE);
                    actionView.setVisibility(View.GONE);
                }
            }
        }

        final CheckBox inOfficeVisitCheckbox = (CheckBox) findViewById(R.id.check_in_office_visit);
        // A fresh empty adapter is built on every call. Once a doctor name is added, its observer
        // checks the referral radio and shows the office visit box.
        referralAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        ((RadioButton)findViewById(R.id.referral)).setText(getString(R.string.diagnosis_referral));
        referralAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if(!referralAdapter.isEmpty()) {
                    diagnosisSelection.check(R.id.referral);
                    inOfficeVisitCheckbox.setVisibility(View.VISIBLE);
                }
            }
        });

        biopsySelection = (Spinner) findViewById(R.id.biopsySelection);
        // Spinner item 0 is a placeholder. Its dropdown row is a hidden zero-height view so it
        // cannot be picked from the list.
        final ArrayAdapter<CharSequence> biopsyAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.biopsy_array)) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if(position <= 0){
                    TextView unselectableView = new TextView(DiagnosisActivity.this);
                    unselectableView.setHeight(0);
                    unselectableView.setVisibility(View.GONE);
                    return unselectableView;
                }
                return super.getDropDownView(position, null, parent);
            }

        };
        biopsyAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        biopsySelection.setAdapter(biopsyAdapter);
        biopsySelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a real biopsy type writes it into the biopsy radio's label and checks
                // that radio, which runs the checked-change handler below.
                if(position > 0) {
                    ((RadioButton) findViewById(R.id.biopsied)).setText(String.format(getString(R.string.diagnosis_biopsy_and_selected), "\n" + biopsyAdapter.getItem(position)));
                    diagnosisSelection.check(R.id.biopsied);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                diagnosisSelection.clearCheck();
                ((RadioButton) findViewById(R.id.biopsied)).setText(getString(R.string.diagnosis_biopsy));
            }
        });

        // Tapping the already checked biopsy radio on a clinical visit reopens the type spinner,
        // unless a warning dialog is open.
        findViewById(R.id.biopsied).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(diagnosisSelection.getCheckedRadioButtonId() == R.id.biopsied &&
                        diagnosisVisitType == 1 &&
                        ! showingWarningAlert) {
                    biopsySelection.performClick();
                }
            }
        });

        // Applies the notes template for a newly checked action. When the user has typed notes, it
        // asks before replacing them.
        diagnosisSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Spinner position at the last accepted biopsy choice. Re-checking biopsy with the
            // type unchanged is accepted without another warning.
            private int biopsySelectedItem;

            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
                RadioButton radio = (RadioButton) group.findViewById(checkedId);
                // A cleared group (-1) passes this test. For a real id, only the newly checked
                // button passes, not the one being unchecked.
                boolean checked = checkedId == -1 || radio.isChecked();

                if(checkedId != currentSelection && checked) {
                    final String message = getTemplate(checkedId);

                    // With no stored templates, or none that apply, the change is accepted without
                    // touching the notes.
                    if(message == null) {
                        setCheckedChanged(checkedId);
                        return;
                    }

                    // Referral without a doctor, or clinical biopsy without a type: warn if the
                    // notes were typed, otherwise apply the change. Either way the check is
                    // cleared until checkedChanged or the dialog obtains a doctor or a type.
                    if((checkedId == R.id.referral && referralAdapter.isEmpty()) ||
                            (checkedId == R.id.biopsied && diagnosisVisitType == 1 &&
                                    biopsySelection.getSelectedItemPosition() <= 0)) {
                        if(!notesEditText.getText().toString().isEmpty() && notesTextChangedByUser) {
                            showWarning(checkedId, message);
                        } else {
                            setCheckedChanged(checkedId);
                        }
                        diagnosisSelection.clearCheck();
                    } else {
                        // User-typed notes are only replaced after confirmation in showWarning.
                        // Untyped notes are replaced at once through finishSelection.
                        if(!notesEditText.getText().toString().isEmpty() && notesTextChangedByUser) {
                            if(checkedId == R.id.biopsied && diagnosisVisitType == 1 &&
                                    biopsySelectedItem == biopsySelection.getSelectedItemPosition()) {
                                biopsySelectedItem = biopsySelection.getSelectedItemPosition();
                                setCheckedChanged(checkedId);
                            } else {
                                showWarning(checkedId, message);
                            }
                        } else {
                            finishSelection(checkedId, message);
                            if(checkedId == R.id.biopsied && diagnosisVisitType == 1) {
                                biopsySelectedItem = biopsySelection.getSelectedItemPosition();
                            }
                            setCheckedChanged(checkedId);
                        }
                    }
                }
            }

            public void setCheckedChanged(int checkedId) {
                checkedChanged(checkedId);
            }
        });

        inOfficeVisitCheckbox.setVisibility(View.GONE);
        // An action still checked but hidden for the new visit type is unchecked.
        View checked = findViewById(diagnosisSelection.getCheckedRadioButtonId());
        if(checked != null && checked.getVisibility() == View.GONE) {
            diagnosisSelection.clearCheck();
        }

        findViewById(R.id.referral).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Tapping the referral radio while it is checked opens the doctor list again,
                // unless a warning dialog is open.
                if(((RadioButton) findViewById(R.id.referral)).isChecked() && !showingWarningAlert) {
                    selectReferralDoctor();
                }
            }
        });
    }

    /**
     * Updates the UI after an accepted action: the referral label and office visit box, the biopsy
     * spinner, and the button's label and click handler. A referral without a doctor clears the
     * check and opens the doctor list. A clinical biopsy without a type opens the spinner and
     * clears the check.
     */
    void checkedChanged(int checkedId){
        findViewById(R.id.referral).setFocusable(false);
        findViewById(R.id.referral).setFocusableInTouchMode(false);
        ((RadioButton)findViewById(R.id.referral)).setError(null);
        final CheckBox inOfficeVisitCheckbox = (CheckBox) findViewById(R.id.check_in_office_visit);
        addButton.setText(R.string.submit_diagnosis);
        if(checkedId == R.id.referral) {
            if(referralAdapter.isEmpty()) {
                 diagnosisSelection.clearCheck();
                 selectReferralDoctor();
            } else {
                ((RadioButton)findViewById(R.id.referral)).setText(String.format(getString(R.string.diagnosis_referral_and_doctor), "\n" + referralAdapter.getItem(0)));
                inOfficeVisitCheckbox.setVisibility(View.VISIBLE);

                // With a doctor already chosen, the button reads "next" when that doctor's policy
                // has questions.
                if (policy != null && policy.getQuestions() != null && policy.getQuestions().length > 0) {
                    addButton.setText(R.string.action_next);
                } else {
                    addButton.setText(R.string.submit_diagnosis);
                }
            }
        } else if (checkedId == R.id.biopsied && diagnosisVisitType == 1) {
            ((RadioButton)findViewById(R.id.referral)).setText(getString(R.string.diagnosis_referral));
            inOfficeVisitCheckbox.setVisibility(View.GONE);

            if(biopsySelection.getSelectedItemPosition() <= 0) {
                biopsySelection.performClick();
                diagnosisSelection.clearCheck();
                ((RadioButton) findViewById(R.id.biopsied)).setText(getString(R.string.diagnosis_biopsy));
            } else {
                ((RadioButton) findViewById(R.id.biopsied)).setText(String.format(getString(R.string.diagnosis_biopsy_and_selected), "\n" + biopsySelection.getSelectedItem().toString()));
            }
        } else {
            ((RadioButton)findViewById(R.id.referral)).setText(getString(R.string.diagnosis_referral));
            inOfficeVisitCheckbox.setVisibility(View.GONE);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(notesEditText.getWindowToken(), 0);
        notesEditText.setError(null);

        // For a referral, the click handler set by checkIfDiagnosisCanBeSubmitted stays in place.
        if(checkedId != R.id.referral) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addDiagnosis(null);
                }
            });
        }

        // Leaving biopsy resets its label and returns the spinner to the placeholder.
        if(checkedId != R.id.biopsied) {
            ((RadioButton) findViewById(R.id.biopsied)).setText(getString(R.string.diagnosis_biopsy));
            biopsySelection.setSelection(0);
        }
    }

    /**
     * Posts one diagnosis. The no-argument constructor builds it from the form on the UI thread;
     * the other wraps a diagnosis built elsewhere, here the pending referral. onPreExecute
     * serialises it to JSON, doInBackground posts it or queues it for sync, and onPostExecute
     * stores it locally and chains follow-up work.
     */
    public class AddDiagnosisTask extends AsyncTask<Void, Void, Boolean> {

        private Activity context;
        private Diagnosis diagnosis;
        private String json;
        private String url;
        /**
         * Shadows the activity's field. False when this post updates the user's own pending
         * diagnosis (status -1) on this checkup.
         */
        private boolean isNewDiagnosis;
        private ProgressBar progressBar;
        private String message;
        /**
         * Ssid stored locally with the diagnosis: the pending entry's, the server's on success, or
         * the queued sync object's for a new diagnosis.
         */
        private int ssid;

        public AddDiagnosisTask() {
            this.context = DiagnosisActivity.this;

            // Also replaces the activity's diagnosisList with a fresh read.
            diagnosisList = diagnosisDB.getDiagnosisList(checkup);
            User user = PageChangeClickListener.Current.getUser(context);
            diagnosis = new Diagnosis();
            isNewDiagnosis = true;

            diagnosis.setCheckup_id(PageChangeClickListener.Current.getCheckup(context).getSsid());
            diagnosis.setDoctor_id(user.getSsid());
            // If the user has a pending status -1 diagnosis on this checkup, such as a referral
            // addressed to them, the submission updates that record and keeps its id, ssid and
            // parent.
            for (Diagnosis d : diagnosisList) {
                if(d.getStatus_id() == -1 && d.getDoctor_id() == PageChangeClickListener.Current.getUserId(context)){
                    isNewDiagnosis = false;
                    diagnosis.setId(d.getId());
                    ssid = d.getSsid();
                    diagnosis.setSsid(d.getSsid());
                    diagnosis.setParent_diagnosis_id(d.getParent_diagnosis_id());
                }
            }

            // find selected diagnosis status
            RadioButton status = (RadioButton) context.findViewById(diagnosisSelection.getCheckedRadioButtonId());
            // The status is the index of the last diagnosis_array label the radio text starts
            // with, so labels with an appended doctor or biopsy type still match. No checked radio
            // gives -2.
            if(status != null) {
                String statusStr = status.getText().toString();
                String[] values = getResources().getStringArray(R.array.diagnosis_array);
                for (int i = 0; i < values.length; i++) {
                    if (statusStr.startsWith(values[i])) {
                        diagnosis.setStatus_id(i);
                    }
                }
            } else {
                diagnosis.setStatus_id(-2);
            }

            // The interval comes from followUp_array_values at the chosen index, and the custom
            // index also stores the chosen date. No choice gives -1.
            int tempInterval = followupSelection.interval;
            if( tempInterval == CUSTOM_FOLLOWUP_INDEX) {
                diagnosis.setInterval(getResources().getIntArray(R.array.followUp_array_values)[CUSTOM_FOLLOWUP_INDEX]);
                diagnosis.setCustomFollowupDate(followupSelection.customFollowupDate);
            } else if (tempInterval >= 0) {
                diagnosis.setInterval(getResources().getIntArray(R.array.followUp_array_values)[tempInterval]);
            } else {
                diagnosis.setInterval(-1);
            }

            // Status 4 carries the referred doctor and the office visit flag. Status 5 with a real
            // biopsy type stores the matching value; the values array has no placeholder, so
            // spinner position 2 reads values[1].
            if(diagnosis.getStatus_id() == 4) {
                diagnosis.setReferred_doctor_id(referredDoctorId);
                CheckBox inOfficeVisitCheckbox = (CheckBox) findViewById(R.id.check_in_office_visit);
                diagnosis.setIs_office_visit(inOfficeVisitCheckbox.isChecked());
            } else if (diagnosis.getStatus_id() == 5 && biopsySelection.getSelectedItemPosition() > 0) {
                String biopsyType = biopsySelection.getSelectedItem().toString();
                if(biopsyType != null && !biopsyType.equals("null") && !biopsyType.equals("")) {
                    String[] values = getResources().getStringArray(R.array.biopsy_array_values);
                    diagnosis.setBiopsy_type(values[biopsySelection.getSelectedItemPosition() - 1]);
                }
            }
            diagnosis.setDoctor(user.getName());
            diagnosis.setNotes(notesEditText.getText().toString());
            diagnosis.setDate(DateUtil.getDate(0));
            diagnosis.setLast_modified(DateUtil.getDate(0));

            diagnosis.setDiagnosis_type(diagnosisVisitType);
            diagnosis.setPrimary_diagnosis(getDiagnosisType(primaryDiagnosisType));
            diagnosis.setSecondary_diagnosis(getDiagnosisType(secondaryDiagnosisType));
            diagnosis.setTertiary_diagnosis(getDiagnosisType(tertiaryDiagnosisType));

            // Biopsy and result dates are sent only for pathology visits with a date entered.
            String biopsyDate = dateBiopsy.getText().toString();
            if(diagnosisVisitType == 2 && !TextUtils.isEmpty(biopsyDate)) {
                diagnosis.setBiopsy_date(DateUtil.getDatePickerDate(biopsyDate));
            }

            String resultDate = dateResult.getText().toString();
            if(diagnosisVisitType == 2 && !TextUtils.isEmpty(resultDate)) {
                diagnosis.setResult_date(DateUtil.getDatePickerDate(resultDate));
            }
        }

        /**
         * Converts a diagnosis row into a DiagnosisType. An empty row gives null; the id comes
         * from the tag and becomes -1 when the tag is not an integer.
         */
        private DiagnosisType getDiagnosisType(TextView textView){
            String text = textView.getText().toString();
            if(!TextUtils.isEmpty(text)){
                DiagnosisType diagnosisType = new DiagnosisType();
                diagnosisType.setName(text);
                try {
                    int id = Integer.parseInt(textView.getTag().toString());
                    diagnosisType.setId(id);
                } catch (NumberFormatException e) {
                    diagnosisType.setId(-1);
                }
                return diagnosisType;
            }
            return null;
        }

        /**
         * Wraps an already built diagnosis, such as the pending referral, and always posts it as
         * new.
         */
        public AddDiagnosisTask(Diagnosis diagnosis) {
            this.context = DiagnosisActivity.this;
            this.diagnosis = diagnosis;
            isNewDiagnosis = true;
        }

        public Diagnosis getDiagnosis() {
            return diagnosis;
        }

        /**
         * Locks the button, shows progress and builds the JSON body. If building the JSON throws,
         * json stays "" and that empty body is what doInBackground posts.
         */
        @Override
        protected void onPreExecute() {
            progressBar = (ProgressBar) findViewById(R.id.progressBarSubmitButton);
            addButton.setClickable(false);
            addButton.setTextColor(ContextCompat.getColor(context, R.color.teal));
            if(questionnaireFragment == null) {
                HttpRequest.showProgress(progressBar, true);
            } else {
                questionnaireFragment.showProgressBar(true);
            }
            try {
                json = "";
                JSONObject obj = new JSONObject();
                // New diagnoses post ssid -1 with a fresh uuid; updates post the existing ssid.
                if (isNewDiagnosis) {
                    obj.accumulate(context.getString(R.string.ssid), -1);
                    diagnosis.setUuid(diagnosis.newUuid());
                } else {
                    obj.accumulate(getString(R.string.ssid), diagnosis.getSsid());
                }
                obj.accumulate(getString(R.string.checkup_id), diagnosis.getCheckup_id());
                obj.accumulate(getString(R.string.doctor_id), diagnosis.getDoctor_id());
                obj.accumulate(getString(R.string.status_id), diagnosis.getStatus_id());
                if(diagnosis.getStatus_id() == 4){
                    obj.accumulate(getString(R.string.is_office_visit), diagnosis.getIs_office_visit());
                }
                // Referred doctor, parent and biopsy type are sent only when set: a positive id, a
                // non-zero parent, a non-null type.
                if(diagnosis.getReferred_doctor_id() > 0) {
                    obj.accumulate(getString(R.string.referred_doctor_id), diagnosis.getReferred_doctor_id());
                }
                if(diagnosis.getParent_diagnosis_id() != 0) {
                    obj.accumulate(getString(R.string.parent_diagnosis_id), diagnosis.getParent_diagnosis_id());
                }
                if(diagnosis.getBiopsy_type() != null) {
                    obj.accumulate(getString(R.string.biopsy_type), diagnosis.getBiopsy_type());
                }
                obj.accumulate(getString(R.string.interval), diagnosis.getInterval());
                obj.accumulate(getString(R.string.custom_date_key), diagnosis.getCustomFollowupDate());
                obj.accumulate(getString(R.string.doctor), diagnosis.getDoctor());

                if(diagnosis.getNotes() != null){
                    // Ampersands and semicolons are removed from the notes before sending.
                    obj.accumulate(getString(R.string.notes), diagnosis.getNotes().replaceAll("[&;]", ""));
                }
                obj.accumulate(getString(R.string.date), diagnosis.getDate());
                obj.accumulate(getString(R.string.last_modified), diagnosis.getLast_modified());
                obj.accumulate(getString(R.string.user_id), PageChangeClickListener.Current.getUserId(DiagnosisActivity.this));
                obj.accumulate(context.getString(R.string.account_id), diagnosis.getAccount_id(context));
                obj.accumulate(context.getString(R.string.uuid), diagnosis.getUuid());
                obj.accumulate(getString(R.string.diagnosis_visit_type_post), diagnosis.getDiagnosis_type());
                obj.accumulate(getString(R.string.biopsy_date), diagnosis.getBiopsy_date());
                obj.accumulate(getString(R.string.result_date), diagnosis.getResult_date());
                DiagnosisType primary_diagnosis = diagnosis.getPrimary_diagnosis();

                // Secondary and tertiary types are sent only nested under a primary type.
                if(primary_diagnosis != null){
                    JSONObject diagnosisType = new JSONObject();
                    diagnosisType.accumulate(context.getString(R.string.primary), primary_diagnosis.getName());
                    diagnosisType.accumulate(context.getString(R.string.primary_id), primary_diagnosis.getId());
                    DiagnosisType secondary_diagnosis = diagnosis.getSecondary_diagnosis();
                    if(secondary_diagnosis != null) {
                        diagnosisType.accumulate(context.getString(R.string.secondary),
                                secondary_diagnosis.getName());
                        diagnosisType.accumulate(context.getString(R.string.secondary_id),
                                secondary_diagnosis.getId());
                    }
                    DiagnosisType tertiary_diagnosis = diagnosis.getTertiary_diagnosis();
                    if(tertiary_diagnosis != null){
                        diagnosisType.accumulate(context.getString(R.string.tertiary),
                                tertiary_diagnosis.getName());
                        diagnosisType.accumulate(context.getString(R.string.tertiary_id),
                                tertiary_diagnosis.getId());
                    }
                    obj.accumulate(context.getString(R.string.diagnosis_type), diagnosisType);
                }

                // With a policy form, the body also carries the policy, its bundle price, the
                // coupon (0 when none) and the questionnaire answers, with the form and patient
                // ids as meta.
                if(policy != null && policy.getForm() != null){
                    Form form = policy.getForm();
                    obj.accumulate(getString(R.string.policy_id), policy.getSsid());
                    if(policy.getBundle_price() != null){
                        obj.accumulate(getString(R.string.price_item_id), policy.getBundle_price().getSsid());
                    }
                    if(policy.getCoupon() != null) {
                        obj.accumulate(getString(R.string.coupon_id), policy.getCoupon().getSsid());
                    } else {
                        obj.accumulate(getString(R.string.coupon_id), 0);
                    }
                    JSONObject formAnswers = QuestionnaireFragment.getJSONForm(context, form, getClass());
                    JSONObject meta = new JSONObject();
                    meta.accumulate(getString(R.string.form_id), form.getId());
                    meta.accumulate(getString(R.string.patient_id), PageChangeClickListener.Current.getPatient(context).getSsid());
                    formAnswers.accumulate(getString(R.string.meta), meta);
                    obj.accumulate(getString(R.string.questionnaire_answers), formAnswers);

                    json = obj.toString();
                } else {
                    json = obj.toString();
                }
            } catch (JSONException e) {
            }
        }

        /**
         * Posts the JSON. A server reply sets complete from its result field. No reply, or the
         * microscopic-image message, queues the request in the sync database and still counts as
         * complete.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean complete = false;
            try {
                url = BASE_URL + getString(R.string.url_diagnosis);

                ParseUtils.log(DiagnosisActivity.this, "AddDiagnosisTask", json, url,
                        create, DIAGNOSIS, information, "success", false);
                Log.i("malforTest", json);

                String resultStr = HttpRequest.post(DiagnosisActivity.this, url, json, null);

                if(resultStr != null){
                    JSONObject objJSON = new JSONObject(resultStr)
                            .getJSONObject(getString(R.string.response));
                    complete = objJSON.getString(getString(R.string.result))
                            .equals(getString(R.string.success));

                    String result = objJSON.getString(getString(R.string.result));
                    String messageJSON = objJSON.getString(getString(R.string.message));

                    // This server message is handled like no response, so the diagnosis is queued
                    // for sync instead of being reported as an error.
                    if(messageJSON.contains("You can only make a diagnosis based on microscopic images")){
                        complete = false;
                        resultStr = null;
                    } else {
                        if (!complete) {
                            message = messageJSON;
                        } else {
                            ssid = objJSON.getInt(getString(R.string.ssid));
                        }
                    }
                    ParseUtils.log(context, messageJSON, json, url, create, DIAGNOSIS, information, result, true);
                }

                // Without a reply the request is stored as a NotSyncedObject. A message is shown
                // only when HttpRequest.shouldConnect reports no connection.
                if(resultStr == null){
                    if(!HttpRequest.shouldConnect(context)){
                        message = getString(R.string.diagnosis_not_submitted);
                    }
                    NotSyncedObject obj = new NotSyncedObject(url, json, null, DIAGNOSIS);
                    if(isNewDiagnosis) {
                        // A queued new diagnosis takes the sync object's ssid as its local ssid.
                        ssid = obj.getSsid();
                    }
                    SyncDatabaseHandler syncDB = SyncDatabaseHandler.getInstance(context);
                    syncDB.addObject(obj);
                    complete = true;

                    ParseUtils.log(context, message, json, url, create, DIAGNOSIS, warning, "failure", true);
                }
            } catch (JSONException e) {
                // If parsing fails after complete was already read as true, that value stands.
                // Otherwise the "not submitted" message is shown.
                if (!complete) {
                    message = getString(R.string.diagnosis_not_submitted);
                }
            }
            return complete;
        }

        /**
         * Shows any message, then on success stores the diagnosis and its types locally and queues
         * the pathology files. Unless the status is -1, the wound's icon is updated. A referral
         * chains a second post; any other status closes the screen.
         */
        @Override
        protected void onPostExecute(final Boolean complete) {
            boolean diagnosing = true;
            if(message != null) {
                // Messages over 100 characters get the long toast duration.
                int length = message.length() > 100 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                Toast.makeText(context, message, length).show();
            }

            if (complete) {
                policy = null;
                diagnosis.setSsid(ssid);
                diagnosisDB.addDiagnosis(diagnosis, isNewDiagnosis);

                if(diagnosis.getPrimary_diagnosis() != null){
                    diagnosisDB.addDiagnosisType(diagnosis.getPrimary_diagnosis());
                }
                if(diagnosis.getSecondary_diagnosis() != null){
                    diagnosisDB.addDiagnosisType(diagnosis.getSecondary_diagnosis());
                }
                if(diagnosis.getTertiary_diagnosis() != null){
                    diagnosisDB.addDiagnosisType(diagnosis.getTertiary_diagnosis());
                }

                new AddDiagnosisFilesTask(diagnosis).execute();

                if(diagnosis.getStatus_id() != -1) {
                    if(checkup == null) {
                        checkup = PageChangeClickListener.Current.getCheckup(context);
                    }
                    WoundDatabaseHandler woundDB = WoundDatabaseHandler.getInstance(DiagnosisActivity.this);
                    Wound mole = woundDB.getMole(checkup.getMole_id());
                    mole.setIconFromDiagnosisStatus(context, diagnosis.getStatus_id());
                    woundDB.addMole(mole);
                }

                // A referral creates a pending status -1 diagnosis for the referred doctor, as a
                // child of this one. It is marked clinical when this was an office visit,
                // otherwise teleconsult, and is posted by a new task. The referral is also stored
                // for the recent referral list. That chained task's own onPostExecute closes the
                // screen, since its status is not 4.
                if(diagnosis.getStatus_id() == 4) {
                    Diagnosis referral = new Diagnosis();
                    referral.setStatus_id(-1);
                    referral.setCheckup_id(diagnosis.getCheckup_id());
                    referral.setDoctor_id(diagnosis.getReferred_doctor_id());
                    DoctorDatabaseHandler doctorDB = new DoctorDatabaseHandler(context);
                    referral.setDoctor(doctorDB.getDoctor(referral.getDoctor_id()).getName());
                    referral.setParent_diagnosis_id(ssid);
                    referral.setDate(diagnosis.getDate());
                    referral.setLast_modified(diagnosis.getLast_modified());
                    referral.setDiagnosis_type(diagnosis.getIs_office_visit() ? 1 : 0);
                    diagnosis = referral;

                    HttpRequest.connectServer(DiagnosisActivity.this, new AddDiagnosisTask(diagnosis));
                    MixpanelUtil.diagnosisAdded(diagnosis.getDiagnosis_type());


                    Referral patientReferral = new Referral();
                    patientReferral.setDoctor_a_ssid(PageChangeClickListener.Current.getUser(context).ssid);
                    patientReferral.setDoctor_b_ssid(referral.getDoctor_id());
                    patientReferral.setLast_referred_on(DateUtil.getDate(0));
                    CheckBox inOfficeVisit = (CheckBox) findViewById(R.id.check_in_office_visit);
                    patientReferral.setIs_office_visit(inOfficeVisit.isChecked());
                    new DoctorReferralDatabase(context).addReferral(patientReferral);

                } else {
                    finish();
                    resetForm = true;
                    diagnosing = false;
                }
                if(diagnosis.getStatus_id() != -1) {
                    MixpanelUtil.diagnosisAdded(diagnosis.getDiagnosis_type());
                }
            } else {
                // On failure the button is unlocked so the user can retry.
                addButton.setClickable(true);
                addButton.setTextColor(Color.WHITE);
                diagnosing = false;
            }

            // Progress stays visible while a chained referral post is still running.
            if(questionnaireFragment == null) {
                HttpRequest.showProgress(progressBar, diagnosing);
            } else {
                questionnaireFragment.showProgressBar(diagnosing);
            }
        }

        @Override
        protected void onCancelled() {
        }
     }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(questionnaireFragment != null) {
            removeQuestionnaireFragment();
        }
    }

    /**
     * Set in setup from the screen width and the thumbnail dimension, before any pager page is
     * built.
     */
    private int imageThumbnailSize;
    private int imageSize;

    /**
     * onClick for the three visit type toggles, also called from setup. Changing the type clears
     * the diagnosis rows, policy, referral doctor, notes, action and biopsy choice. Pathology
     * shows the attachment area and hides the tertiary row. Every call rebuilds the actions and
     * resets the follow-up.
     */
    public void setDiagnosisVisitType(View v){
        ToggleButton teleconsult = (ToggleButton) findViewById(R.id.toggleTeleconsult);
        ToggleButton inOffice = (ToggleButton) findViewById(R.id.toggleClinical);
        ToggleButton pathology = (ToggleButton) findViewById(R.id.togglePathology);
        ViewGroup pathologyLayout = findViewById(R.id.pathologyLayout);

        // diagnosisVisitType starts at 0, so the first call from setup with teleconsult counts as
        // no change and skips the clearing.
        int currentVisitType = diagnosisVisitType;
        switch (v.getId()){
            case R.id.toggleTeleconsult:
                diagnosisVisitType = 0;
                toggle(teleconsult, inOffice, pathology);
                pathologyLayout.setVisibility(View.GONE);
                break;
            case R.id.toggleClinical:
                diagnosisVisitType = 1;
                toggle(inOffice, teleconsult, pathology);
                pathologyLayout.setVisibility(View.GONE);
                break;
            case R.id.togglePathology:
                diagnosisVisitType = 2;
                toggle(pathology, teleconsult, inOffice);
                pathologyLayout.setVisibility(View.VISIBLE);
                tertiaryDiagnosisType.setText("");
                findViewById(R.id.title_tertiary).setVisibility(View.GONE);
                tertiaryDiagnosisType.setVisibility(View.GONE);
                break;
        }
        if(currentVisitType != diagnosisVisitType){
            primaryDiagnosisType.setText("");
            secondaryDiagnosisType.setText("");
            tertiaryDiagnosisType.setText("");
            ((TextView) findViewById(R.id.addDiagnosisType)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.addDiagnosisType)).setText(R.string.add_diagnosis_secondary);
            findViewById(R.id.title_secondary).setVisibility(View.GONE);
            findViewById(R.id.title_tertiary).setVisibility(View.GONE);
            primaryDiagnosisType.setVisibility(View.GONE);
            secondaryDiagnosisType.setVisibility(View.GONE);
            tertiaryDiagnosisType.setVisibility(View.GONE);
            policy = null;
            if(referralAdapter != null) {
                referralAdapter.clear();
            }

            if(notesEditText != null) {
                setNotesText("");
            }

            diagnosisSelection.clearCheck();
            ((RadioButton) findViewById(R.id.biopsied)).setText(getString(R.string.diagnosis_biopsy));
            if(biopsySelection != null) {
                biopsySelection.setSelection(0);
            }
        }
        showActions();
        primaryDiagnosisTitle.setError(null);
        followupSelection = new FollowupSelection(-1, "");
        findViewById(R.id.followup_selection_text).setVisibility(View.GONE);
    }

    /**
     * Finds the notes template for an action id or a follow-up index and fills in the patient
     * names and follow-up text. Returns null when no templates are stored, when the list is empty
     * or missing, when an inactive entry is reached before a match, or when parsing fails. Returns
     * "" when active entries exist but none matches.
     */
    public String getTemplate(int checkedId) {
        String sharedPrefs = getString(R.string.shared_preferences);
        String templates = getSharedPreferences(sharedPrefs, 0).getString(getString(R.string.key_diagnosis_template), "");
        if(templates.isEmpty()) {
            return null;
        }

        JSONObject templateDataJson = new JSONObject();
        int templateOption;
        // Action ids map to template options 1 to 6. Any other id from 1 to 8 is taken as a
        // follow-up index, option 0, since setFollowupIntervalSelection passes the interval index
        // here.
        if(checkedId == R.id.referral) {
            templateOption = 4;
        } else if (checkedId == R.id.retake) {
            templateOption = 1;
        } else if(checkedId == R.id.physicalExam) {
            templateOption = 2;
        } else if(checkedId == R.id.normal) {
            templateOption = 3;
        } else if(checkedId == R.id.biopsied) {
            templateOption = 5;
        } else if(checkedId == R.id.other) {
            templateOption = 6;
        } else {
            if(checkedId > 0 && checkedId <= 8) {
                templateOption = 0; // followup
            } else {
                templateOption = -1;
            }
        }

        try {
            int tempInterval = followupSelection.tempInterval;
            String followupText;
            // The follow-up placeholder becomes the formatted custom date, the label of a positive
            // index, or empty.
            if( tempInterval == CUSTOM_FOLLOWUP_INDEX) {
                followupText = DateUtil.getDatePickerDateFormatted(followupSelection.tempCustomStringInterval);

            } else if (tempInterval > 0) {
                followupText = getResources().getStringArray(R.array.followUp_array)[tempInterval];
            } else {
                followupText = "";
            }

            // Without a current patient, the name placeholders are replaced with empty text.
            Patient patient = PageChangeClickListener.Current.getPatient(DiagnosisActivity.this);
            if(patient == null) {
                patient = new Patient();
                patient.setFirst_name("");
                patient.setLast_name("");
            }
            templateDataJson = new JSONObject(templates).optJSONObject(getString(R.string.object));
            JSONArray templatesMapJson = templateDataJson.optJSONArray(getString(R.string.templates));
            if(templatesMapJson != null && templatesMapJson.length() != 0) {
                for (int i = 0; i < templatesMapJson.length(); i++) {
                    JSONObject valueObject = templatesMapJson.getJSONObject(i);
                    if (!valueObject.optBoolean(getString(R.string.template_is_active))) {
                        return null;
                    }

                    int option = valueObject.optInt(getString(R.string.template_option), -1);
                    if (option == templateOption) {
                        String str = valueObject.optString(getString(R.string.template));
                        str = str.replace(getString(R.string.template_first_name), patient.getFirst_name());
                        str = str.replace(getString(R.string.template_last_name), patient.getLast_name());
                        str = str.replace(getString(R.string.template_follow_up_duration), followupText);
                        return str;
                    }
                }
                return "";
            }
        } catch (JSONException e) {
            ParseUtils.log(DiagnosisActivity.this, e, getClass(), "JSONException at getTemplate in DiagnosisActivity: " + e.getMessage(), -1, "", none, OTHER, templateDataJson.toString(), "");
        }
        return null;
    }

    /**
     * Records whether this change was typed, since setNotesText tags its own writes. It then takes
     * the word before the cursor: if it starts with '#' and has at least two more characters, a
     * clinic template search starts, and shorter ones clear the suggestions. For example, "see
     * #der" with the cursor at the end searches "der".
     */
    @Override
    public void afterTextChanged(Editable s) {
        notesTextChangedByUser = notesEditText.getTag() == null;

        if(!s.toString().isEmpty()) {
            int end = notesEditText.getSelectionEnd();
            int current = end - 1;
            String text = notesEditText.getText().toString().substring(0, end);
            while(current >= 0 && text.charAt(current) != ' ' && text.charAt(current) != '\n' && text.charAt(current) != '#'){
                current --;
            }

            if(current >= 0 && text.charAt(current) == '#') {
                String searchText = text.substring(current + 1);
                if(searchText.length() >= 2) {
                    new ClinicTemplateNotesTask(searchText).execute();
                } else {
                    templateNoteList.clear();
                    templateNoteArrayAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*****
     * Get notes template from clinic
     */
    public class ClinicTemplateNotesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the worker thread and handed to updateSearchList on the UI thread; it stays
         * empty when the request or parsing fails.
         */
        private List<TemplateNote> searchedTemplatesList;
        private String searchText;

        public ClinicTemplateNotesTask(String text) {
            this.searchText = text;
        }

        @Override
        protected void onPreExecute() {}

        /**
         * GETs the clinic templates with the search text URL-encoded as the q parameter. Entries
         * are parsed with defaults for missing fields, and entries the list already contains are
         * skipped.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            String urlPart = getString(R.string.url_clinic_template_notes);
            String url = WelleLorApplication.BASE_URL + urlPart;
            String urlText = url + "?q=" + Uri.encode(searchText);
            boolean complete = false;
            JSONObject object = HttpRequest.get(DiagnosisActivity.this, urlText);
            searchedTemplatesList = new ArrayList<>();
            if(object != null) {
                ParseUtils.log(DiagnosisActivity.this, "Downloading template notes in ClinicTemplateNotesTask", object.toString(), urlText, read, OTHER, information, "", true);
                try {
                    JSONArray templateNoteJsonArray = object.getJSONObject(getString(R.string.object)).getJSONArray(getString(R.string.notes_templates));

                    for (int j = 0; j < templateNoteJsonArray.length(); j++) {
                        JSONObject templateNoteObject = templateNoteJsonArray.getJSONObject(j);
                        TemplateNote templateNote = new TemplateNote();
                        templateNote.setDescription(templateNoteObject.optString(getString(R.string.description), ""));
                        templateNote.setCreation_date(templateNoteObject.optString(getString(R.string.creation_date), ""));
                        templateNote.setId(templateNoteObject.optInt(getString(R.string.id), -1));
                        templateNote.setLast_modified(templateNoteObject.optString(getString(R.string.last_modified), ""));
                        templateNote.setTag(templateNoteObject.optString(getString(R.string.tag), ""));
                        templateNote.setUsername(templateNoteObject.optString(getString(R.string.user), ""));
                        if(!searchedTemplatesList.contains(templateNote)) {
                            searchedTemplatesList.add(templateNote);
                        }
                    }
                    complete = true;
                } catch (JSONException e) {
                    ParseUtils.log(DiagnosisActivity.this, e, getClass(),
                            "Caught exception while parsing the json in ClinicTemplateNotesTask in DiagnosisActivity",
                            -1, "", read, OTHER, "", urlText);
                }
            }
            return complete;
        }

        @Override
        protected void onPostExecute(final Boolean complete) {
            updateSearchList(searchedTemplatesList);
        }
    }

    /**
     * True when the last notes change was typed. Template replacement then needs confirmation
     * through showWarning.
     */
    private boolean notesTextChangedByUser;
    /**
     * setText runs the text watcher synchronously, so the tag is seen as set during the call and
     * afterTextChanged records a programmatic change; it is cleared again afterwards.
     */
    private void setNotesText(String text) {
        notesEditText.setTag("text changed programmatically");
        notesEditText.setText(text);
        notesEditText.setTag(null);
    }

    /**
     * Builds an adapter that lists template tags. Its filter does no filtering, since results come
     * from ClinicTemplateNotesTask, and only turns a picked note into the full notes text.
     */
    private ArrayAdapter<TemplateNote> createNotesSearchAdapter(final List<TemplateNote> notes) {
        Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                TemplateNote template = (TemplateNote) resultValue;
                String noteText = template.getDescription();
                Patient patient = PageChangeClickListener.Current.getPatient(DiagnosisActivity.this);
                int interval = followupSelection.tempInterval;
                String followUp;
                if(interval == CUSTOM_FOLLOWUP_INDEX) {
                    // The custom follow-up is inserted as the raw date string here, whereas
                    // getTemplate formats it.
                    followUp = followupSelection.tempCustomStringInterval;
                } else if(interval >= 0) {
                    followUp = getResources().getStringArray(R.array.followUp_array)[interval];
                } else {
                    followUp = "";
                }

                // Replaces everything from the '#' before the cursor up to the cursor with the
                // filled template. For example, "see #der" with the template "Dermatology" becomes
                // "see Dermatology". Without a '#', the scan stops at index 0 and the replacement
                // starts there.
                String currentText = notesEditText.getText().toString();
                int start = notesEditText.getSelectionEnd() - 1;
                while(start > 0 && currentText.charAt(start) != '#') {
                    start--;
                }
                String tag = currentText.substring(start, notesEditText.getSelectionEnd());
                noteText = noteText.replace(getString(R.string.template_first_name), patient.getFirst_name());
                noteText = noteText.replace(getString(R.string.template_last_name), patient.getLast_name());
                noteText = noteText.replace(getString(R.string.template_follow_up_duration), followUp);
                String result = currentText.substring(0, start) + noteText + currentText.substring(start + tag.length());
                return result;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // no local filtering; results come from ClinicTemplateNotesTask
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

            }
        };

        return new ArrayAdapter<TemplateNote>(DiagnosisActivity.this, android.R.layout.simple_list_item_1, notes) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TemplateNote note = notes.get(position);
                TextView textView = ((TextView) super.getView(position, convertView, parent));
                textView.setText(note.getTag());

                return textView;
            }

            @Override
            public Filter getFilter() {
                return filter;
            }
        };
    }

    /**
     * With more than two suggestions, the dropdown is capped at two rows' height; otherwise it
     * wraps its content.
     */
    public void updateSearchList(List<TemplateNote> templateNotes) {
        templateNoteList.clear();
        templateNoteList.addAll(templateNotes);
        templateNoteArrayAdapter.notifyDataSetChanged();
        if(templateNoteArrayAdapter.getCount() > 2) {
            notesEditText.setDropDownHeight((int) getResources().getDimension(R.dimen.simple_list_item_1_height) * 2);
        } else {
            notesEditText.setDropDownHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * True while the template warning is open; the referral and biopsy click handlers check it so
     * they do not open pickers behind the dialog.
     */
    private boolean showingWarningAlert = false;
    /**
     * Asks before replacing typed notes with a template. OK applies the selection and checks the
     * radio; a clinical biopsy then opens the type spinner and clears the check until a type is
     * chosen. The dismiss handler, which runs after either button, discards a tentative follow-up,
     * re-checks the previous action, or clears the check.
     */
    public void showWarning(final int checkedId, final String message) {
        // messageShown blocks a second dialog while one is showing; the dismiss handler resets it.
        if(messageShown) {
            return;
        }

        showingWarningAlert = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(DiagnosisActivity.this, R.style.AlertDialogStyle);
        builder.setMessage(R.string.warning_diagnosis_template);

        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                showingWarningAlert = false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finishSelection(checkedId, message);

                if(checkedId != R.id.followUp) {
                    diagnosisSelection.check(checkedId);
                }

                checkedChanged(checkedId);

                showingWarningAlert = false;

                if(diagnosisVisitType == 1 &&
                        checkedId == R.id.biopsied) {
                    biopsySelection.performClick();
                    diagnosisSelection.clearCheck();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = ((AlertDialog) dialogInterface).findViewById(dividerId);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(checkedId == R.id.followUp) {
                    followupSelection.discard();
                } else if(currentSelection > -1 && currentSelection != checkedId){
                    diagnosisSelection.check(currentSelection);
                } else if(followupSelection.interval != followupSelection.tempInterval && currentSelection != checkedId){
                    diagnosisSelection.clearCheck();
                }
                messageShown = false;
            }
        });
        alert.show();
        messageShown = true;
    }
    private boolean messageShown;

    /**
     * Commits an action or follow-up choice and writes the template into the notes; a clinical
     * biopsy without a type gets empty notes. Any action other than referral reopens the recent
     * referral panel and drops the chosen doctor's name.
     */
    public void finishSelection(int checkedId, String message) {
        if(checkedId == R.id.followUp) {
            followupSelection.finishSelection();
        } else {
            currentSelection = checkedId;
        }

        if(checkedId == R.id.biopsied && diagnosisVisitType == 1 &&
                biopsySelection.getSelectedItemPosition() <= 0) {
            setNotesText("");
        } else {
            setNotesText(message);
        }

        if(checkedId != R.id.referral) {
            showReferralView(true);
            referralAdapter.clear();
        }
    }

    /**
     * Queues one upload per pathology file in the sync database. Each upload is a new file record
     * with its own uuid that points at the diagnosis ssid. A JSON error skips that file.
     */
    public class AddDiagnosisFilesTask extends AsyncTask<Void, Void, Boolean> {
        private Diagnosis diagnosis;

        public AddDiagnosisFilesTask(Diagnosis diagnosis) {
            this.diagnosis = diagnosis;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            SyncDatabaseHandler syncDB = SyncDatabaseHandler.getInstance(DiagnosisActivity.this);

            String url = BASE_URL + getString(R.string.url_diagnosis_file);
            for(String file: pathologyFiles) {
                // A negative ssid, as a queued diagnosis may have, is replaced by reloading the
                // diagnosis from the local database.
                if(diagnosis.getSsid() < 0){
                    diagnosis = diagnosisDB.getDiagnosis(diagnosis);
                }

                JSONObject obj = new JSONObject();
                try {
                    obj.accumulate(DiagnosisActivity.this.getString(R.string.ssid), -1);
                    obj.accumulate(DiagnosisActivity.this.getString(R.string.uuid), new Diagnosis().newUuid());
                    obj.accumulate(DiagnosisActivity.this.getString(R.string.last_modified), DateUtil.getDate(0));
                    obj.accumulate(DiagnosisActivity.this.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(DiagnosisActivity.this));
                    obj.accumulate(DiagnosisActivity.this.getString(R.string.diagnosis_id), diagnosis.getSsid());

                    String json = obj.toString();
                    ParseUtils.log(DiagnosisActivity.this, "adding diagnosis files to sync database", json, url, update, DIAGNOSIS, information, "success", false);
                    syncDB.addObject(new NotSyncedObject(url, json, file, DIAGNOSIS_IMAGE));
                } catch (JSONException e) {}
            }
            return null;
        }
    }

    /*****
     * Follow up selection
     */
    private class FollowupSelection {
        /**
         * Committed follow-up index, -1 for none. The temp fields hold the fragment's choice until
         * finishSelection commits it or discard drops it.
         */
        private int interval;
        private String customFollowupDate;
        private int tempInterval;
        private String tempCustomStringInterval;

        FollowupSelection(int interval, String customFollowupDate) {
            this.interval = interval;
            this.customFollowupDate = customFollowupDate;
        }

        void tryFollowupSelection(int tempInterval, String tempCustomStringInterval) {
            this.tempInterval = tempInterval;
            this.tempCustomStringInterval = tempCustomStringInterval;
        }

        /**
         * Copies the tentative choice into the committed one and shows its label; the custom index
         * shows the date string. It assumes a tentative index of 0 or more, since the label array
         * is indexed directly.
         */
        void finishSelection() {
            interval = tempInterval;
            customFollowupDate = tempCustomStringInterval;
            String text = "";
            if(interval != CUSTOM_FOLLOWUP_INDEX) {
                text = getResources().getStringArray(R.array.followUp_array)[interval];
            } else {
                text = customFollowupDate;
            }
            TextView txtSelection = ((TextView) findViewById(R.id.followup_selection_text));
            txtSelection.setVisibility(View.VISIBLE);
            txtSelection.setText(text);
        }

        /**
         * Drops the tentative choice after a declined warning; the committed choice stays.
         */
        void discard() {
            tempInterval = -1;
            tempCustomStringInterval = "";
        }
    }

    /*****
     * Referral / recent referrals
     */
    private void setupReferralDoctorsLayout() {
        // Picks up to two doctors, in the order getReferralDoctorList returns them, and shows them
        // as tiles with name and picture. Each tile selects its doctor, fetches or reuses the
        // doctor's policy and fills the referral.
        DoctorDatabaseHandler doctorDB = new DoctorDatabaseHandler(this);
        ArrayList<Doctor> list = (ArrayList<Doctor>) doctorDB.getReferralDoctorList(-1);

        referralDocList = new ArrayList<>();

        Checkup checkup = PageChangeClickListener.Current.getCheckup(this);

        int currentIndex = 0;
        while(referralDocList.size() < 2 && currentIndex < list.size()) {
            // referral has to be allowed in both directions between the user and the doctor
            Doctor doctor = list.get(currentIndex);
            boolean canRefer = diagnosisDB.checkReferralAllowed(PageChangeClickListener.Current.getUserId(this), doctor.getSsid(), checkup) &&
                    diagnosisDB.checkReferralAllowed(doctor.getSsid(), PageChangeClickListener.Current.getUserId(this), checkup);
            if (canRefer){
                referralDocList.add(doctor);
            }
            currentIndex ++;
        }

        downloadedPolicyDoctorSsid = new HashSet<>();

        if(referralDocList.size() > 0) {
            recentReferralsContainer.setVisibility(View.VISIBLE);
            int[][] viewId = {
                    {R.id.referral_doc1_container, R.id.referral_doc1_thumbnail_image_view, R.id.referral_doc1_name_text_view, R.id.referral_doc1_thumbnail_progress_view},
                    {R.id.referral_doc2_container, R.id.referral_doc2_thumbnail_image_view, R.id.referral_doc2_name_text_view, R.id.referral_doc2_thumbnail_progress_view}
            };
            for(int i = 0; i < referralDocList.size(); i ++) {
                final Doctor referralDoc = referralDocList.get(i);
                LinearLayout container = (LinearLayout) findViewById(viewId[i][0]);
                final ImageView thumbnailImageView = (ImageView) findViewById(viewId[i][1]);
                TextView txtName = (TextView) findViewById(viewId[i][2]);
                final ProgressBar progressBar = (ProgressBar) findViewById(viewId[i][3]);

                txtName.setText(referralDoc.getName());

                container.setVisibility(View.VISIBLE);

                // A newly selected doctor either downloads its policy, with the button disabled
                // until setReferralDoctorPolicy re-enables it, or reuses the stored one. The name
                // goes into referralAdapter in every case, which checks the referral radio.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(referralDoc.getSsid() != referredDoctorId) {
                            referredDoctorId = referralDoc.getSsid();
                            setSelectedDoctorUI();

                            if (!downloadedPolicyDoctorSsid.contains(referralDoc.getSsid())) {
                                new GetDoctorPolicyTask(DiagnosisActivity.this,
                                        progressBar, referredDoctorId).execute();
                                addButton.setEnabled(false);
                            } else {
                                setReferralDoctorPolicy(false, referralDoc.getSsid());
                                showReferralView(false);
                            }
                        }

                        String name = referralDoc.getName();
                        referralAdapter.clear();
                        referralAdapter.add(name);
                        referralAdapter.notifyDataSetChanged();
                        ((RadioButton) findViewById(R.id.referral))
                                .setText(String.format(getString(R.string.diagnosis_referral_and_doctor), "\n" + name));
                    }
                });

                // The profile picture, or a placeholder, is scaled to a square of
                // doctor_profile_size and set as the background; setSelectedDoctorUI sets a ring
                // drawable on top.
                int size = (int) getResources().getDimension(R.dimen.doctor_profile_size);
                byte[] bitmapBits = referralDoc.getProfile_picture();

                Bitmap bitmap;
                if(bitmapBits != null && bitmapBits.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(bitmapBits, 0, bitmapBits.length);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_placeholder);
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);

                BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                background.setGravity(Gravity.START);
                thumbnailImageView.setBackground(background);
            }

            recentReferralsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the title toggles the tile panel open or closed.
                    showReferralView(recentReferralDoctors.getVisibility() == View.GONE);
                }
            });
        } else {
            recentReferralsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the selected doctor's tile the active ring and the others the disabled ring. It then
     * presets the office visit box from the most recent referral between the user and that doctor,
     * if one exists.
     */
    private void setSelectedDoctorUI() {
        int[] imageViewIds = {R.id.referral_doc1_thumbnail_image_view, R.id.referral_doc2_thumbnail_image_view};
        for(int j = 0; j < referralDocList.size(); j ++) {
            ImageView imageView = (ImageView) findViewById(imageViewIds[j]);
            if(referralDocList.get(j).getSsid() == referredDoctorId) {
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_border));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_border_disabled));
            }
        }

        DoctorReferralDatabase referralDB = new DoctorReferralDatabase(this);
        List<Referral> referralList = referralDB.getLastReferrals(PageChangeClickListener.Current.getUser(this).getSsid(), referredDoctorId);
        if(referralList.size() > 0) {
            Referral referral = referralList.get(0);
            boolean isOfficeVisit = referral.getIs_office_visit();

            CheckBox checkbox = (CheckBox) findViewById(R.id.check_in_office_visit);
            checkbox.setChecked(isOfficeVisit);
        }
    }

    /**
     * Expands or collapses the tile panel only when its visibility differs from the request, and
     * turns the arrow to match.
     */
    private void showReferralView(boolean show) {
        if(show && recentReferralDoctors.getVisibility() == View.GONE) {
            Utils.expandView(recentReferralDoctors);
            recentReferralsArrow.setRotation(180f);
        } else if (!show && recentReferralDoctors.getVisibility() == View.VISIBLE) {
            Utils.collapseView(recentReferralDoctors);
            if(recentReferralDoctors.getVisibility() == View.VISIBLE) {
                recentReferralsArrow.setRotation(0f);
            }
        }
    }

    /**
     * Called once a doctor's policy is available; isNew is true right after a download. The policy
     * is read for referredDoctorId, and mDoctorSsid only feeds the downloaded set.
     */
    public void setReferralDoctorPolicy(boolean isNew, int mDoctorSsid) {
        DoctorDatabaseHandler doctorDB = new DoctorDatabaseHandler(this);
        policy = doctorDB.getPolicy(referredDoctorId);

        if(policy != null && policy.getQuestions() != null && policy.getQuestions().length > 0) {
            addButton.setText(R.string.action_next);
        } else {
            addButton.setText(R.string.submit_diagnosis);
        }

        showReferralView(false);
        addButton.setEnabled(true);

        if(policy != null){
            if(isNew) {
                updatedPoliciesSsids.add(policy.getSsid());
            }
        }
        if(isNew) {
            downloadedPolicyDoctorSsid.add(mDoctorSsid);
        }

        checkIfDiagnosisCanBeSubmitted();
    }

    /**
     * Showing with an empty type shows only the title, with the value hidden until a name arrives.
     * Hiding also clears the value text.
     */
    private void setDiagnosisTitle(int titleId, boolean show, int id, String type) {
        View title = findViewById(titleId);
        TextView txtType = (TextView) findViewById(id);

        if(title != null && txtType != null) {
            if(show) {
                title.setVisibility(View.VISIBLE);
                if(!type.isEmpty()) {
                    txtType.setVisibility(View.VISIBLE);
                } else {
                    txtType.setVisibility(View.GONE);
                }
                txtType.setText(type);
            } else {
                title.setVisibility(View.GONE);
                txtType.setText("");
                txtType.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A paid policy (bundle price above 0) with questions that was not refreshed in this session
     * makes the add button show only a connection toast. Any other case lets the button submit.
     */
    private void checkIfDiagnosisCanBeSubmitted() {
        if(policy != null && policy.getQuestions() != null && policy.getQuestions().length > 0 &&
                policy.getBundle_price() != null && policy.getBundle_price().getPrice() > 0 &&
                !updatedPoliciesSsids.contains(policy.getSsid())) {

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(DiagnosisActivity.this, R.string.error_connection_referral, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDiagnosis(null);
                }
            });
        }
    }

    /**
     * Opens the follow-up picker preloaded with the committed choice; its answer returns through
     * setFollowupIntervalSelection.
     */
    private void startFollowupSelection() {
        FollowupSelectionFragment followupSelectionFragment = new FollowupSelectionFragment(followupSelection.interval, followupSelection.customFollowupDate);
        followupSelectionFragment.show(getSupportFragmentManager(), FOLLOW_UP_SELECTION_TAG);
    }

    /**
     * Callback from the follow-up picker: stores the choice as tentative and dismisses the picker.
     * For an index of 0 or more, it then follows the same path as the actions: warn over typed
     * notes, or write the template, or commit without one when no template applies.
     */
    void setFollowupIntervalSelection(int interval, String date) {
        followupSelection.tryFollowupSelection(interval, date);
        FollowupSelectionFragment followupFragment = (FollowupSelectionFragment) getSupportFragmentManager().findFragmentByTag(FOLLOW_UP_SELECTION_TAG);
        followupFragment.dismiss();

        if(followupSelection.tempInterval >= 0) {
            String message = getTemplate(followupSelection.tempInterval);
            if(message != null && !notesEditText.getText().toString().isEmpty() && notesTextChangedByUser) {
                    showWarning(R.id.followUp, message);
            } else if (message != null){
                finishSelection(R.id.followUp, message);
            } else {
                followupSelection.finishSelection();
            }
        }
    }
}
