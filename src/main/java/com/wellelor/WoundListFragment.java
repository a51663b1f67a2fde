/*
 * Shows the current patient's wounds in a sortable, sectioned list and keeps that list in step
 * with the local database and the server. onCreate reads the patient, picks the default sort and
 * collects wounds tied to the selected quick-snap image so they can be left out. onCreateView
 * wires the widgets, starts a server fetch through WoundListTask and builds the first list. Each
 * rebuild goes through showList, which reloads wounds for the chosen sort and fills the shared
 * items list with headers and rows for the adapter. The hosting activity must implement
 * WoundListFragmentListner, which onAttach enforces.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WoundListFragment extends Fragment {

    /* Sort types */
    private static final int SORT_DIAGNOSIS_STATUS = 0;
    private static final int SORT_LOCATION = 1;
    private static final int SORT_DATE_CREATED = 2;
    private static final int SORT_LAST_MODIFIED = 3;
    private static final int SORT_SPOT_COLOR = 4;

    private static final String PATIENT_ARG = "patient_arg";

    private View layout;

    private Patient patient;
    /**
     * Wounds last loaded from the database in the order of the current sort; each showList call
     * replaces it.
     */
    private List<Wound> list;
    private PatientDatabaseHandler patientDB;
    private ListViewAdapter adapter;
    private ListView listView;

    /**
     * The same list object the adapter was built on, so the sort builders append to it in place
     * and return it, and the assignments in showList keep the adapter pointing at it.
     */
    private List<Item> items;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int currentSortType;
    /**
     * Ssids of wounds linked to the selected quick-snap image; every list builder skips them until
     * showAllMoles clears the set.
     */
    private HashSet<Integer> mappedMoles;

    private WoundListFragmentListner mListener;

    private Activity context;
    /**
     * When set, the submission app scrolls the rebuilt list to continueSubmissionPosition. Swipe
     * refresh and sort changes clear it.
     */
    private boolean continueSubmission;
    /**
     * Row index of the "not submitted yet" header, recorded by sortDiagnosisStatus.
     */
    private int continueSubmissionPosition;
    private String[] sort_titles;

    interface WoundListFragmentListner {
        void invalidateOptionsMenu();
        void startSmartSnap();
    }

    public static WoundListFragment newInstance() {
        return new WoundListFragment();
    }

    public WoundListFragment() { }

    public void setContinueSubmission(boolean continueSubmission) {
        this.continueSubmission = continueSubmission;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        patient = PageChangeClickListener.Current.getPatient(context);
        // Indexed by the SORT_ constants, so this order must match their values.
        sort_titles = new String[] {
                getString(R.string.sort_diagnosis_status),
                getString(R.string.sort_location),
                getString(R.string.sort_date_created),
                getString(R.string.sort_last_modified),
                getString(R.string.sort_spot_color)
        };

        /* Default sort type */
        currentSortType = (WelleLorApplication.isSubmissionApp()) ? SORT_DIAGNOSIS_STATUS : SORT_LOCATION;

        // The set must exist before findMappedMoles adds to it.
        mappedMoles = new HashSet<>();
        findMappedMoles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_wound_list, container, false);
        setup();
        // setup must run first, because showList returns early while swipeRefreshLayout is null.
        showList(currentSortType);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the quick-snap view is gone, the filter from onCreate is dropped and every wound is
        // shown again.
        if (!QuickSnapProfileView.isShowing() && mappedMoles.size() > 0) showAllMoles();
        updateWoundList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting here means later callbacks can reach the activity without checks while attached.
        if (context instanceof WoundListFragmentListner) mListener = (WoundListFragmentListner) context;
        else throw new RuntimeException(context.toString() + " must implement WoundListFragmentListner");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Release each list row before the fragment loses its activity, then empty the list the
        // adapter still holds.
        if (items != null) {
            for (Item item : items) {
                if (item instanceof ListItem) ((ListItem) item).finish();
            }
            items.clear();
        }
    }

    /* Widgets */

    private void setup() {
        swipeRefreshLayout = layout.findViewById(R.id.swipeRefreshLayout);
        Button dermtech_submitButton = layout.findViewById(R.id.button_dermtech_submit);
        if (WelleLorApplication.isWelleLorApp()) {
            layout.findViewById(R.id.bottom_button_container).setVisibility(View.VISIBLE);
            dermtech_submitButton.setOnClickListener(v -> SubmissionUtils.checkSubmissionAvailable(getActivity()));
        }

        items = new ArrayList<>();
        // Initial location-ordered load; showList reloads it for whatever sort is active.
        list = WoundDatabaseHandler.getInstance(context).getMoleList(patient);
        patientDB = new PatientDatabaseHandler(context);
        adapter = new ListViewAdapter(context, R.layout.list_item, items);
        // A static flag, so this resets the delete mode for every ListViewAdapter, not just this
        // one.
        ListViewAdapter.showDelete = false;
        listView = layout.findViewById(R.id.listView);

        if (LoginActivity.getRole() == User.Role.DOCTOR) {
            View view = layout.findViewById(R.id.smart_snap_header);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(v -> mListener.startSmartSnap());
        }

        listView.setAdapter(adapter);
        // Rows handed back for reuse lose any delete button they were showing.
        listView.setRecyclerListener(ListViewAdapter.ViewHolder::removeDeleteButton);
        setupSortHeader();

        /* Fetch the wound list from the server */
        HttpRequest.connectServer(context, new WoundListTask(context, swipeRefreshLayout, false, adapter));

        // A manual refresh drops the pending scroll to the submission section before fetching
        // again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            setContinueSubmission(false);
            HttpRequest.connectServer(context, new WoundListTask(context, swipeRefreshLayout, true, adapter));
        });
    }

    private void showList(int sortType) {
        showList(sortType, context);
    }

    private void showList(int currentSortType, Activity context) {
        // Nothing is rebuilt before setup has run, without an activity, or while a swipe refresh
        // is in progress, so a rebuild asked for during a refresh is dropped.
        if (context == null || swipeRefreshLayout == null || swipeRefreshLayout.isRefreshing()) return;
        if (this.context == null) this.context = context;
        this.currentSortType = currentSortType;
        // Every sort other than location is logged.
        if (currentSortType != SORT_LOCATION) ParseUtils.log(context, "wound list activity, spot order sort type: " + currentSortType);
        if (items == null) this.items = new ArrayList<>();
        items.clear();

        // Each case reloads wounds in a different order and then builds rows. Diagnosis status and
        // last modified share the same date-ordered query.
        switch (currentSortType) {
            case SORT_DIAGNOSIS_STATUS:
                list = WoundDatabaseHandler.getInstance(context).getMoleListByDate(patient);
                items = sortDiagnosisStatus();
                break;
            case SORT_DATE_CREATED:
                list = WoundDatabaseHandler.getInstance(context).getMoleListByDateCreated(patient);
                items = sort();
                break;
            case SORT_LOCATION:
                list = WoundDatabaseHandler.getInstance(context).getMoleList(patient);
                items = sortLocation();
                break;
            case SORT_LAST_MODIFIED:
                list = WoundDatabaseHandler.getInstance(context).getMoleListByDate(patient);
                items = sort();
                break;
            case SORT_SPOT_COLOR:
                list = WoundDatabaseHandler.getInstance(context).getMoleListBySpotColor(patient);
                items = sort();
        }

        /* If there are no moles for the selected list, add a placeholder to the list and update the last date of the patient to NULL */
        if (list.size() == 0 && patient != null && patientDB != null) {
            patient = patientDB.getPatient(patient);
            patient.setLast_date(null);
            patientDB.editPatient(patient);
            patientDB.close();
            items.add(new PlaceholderListItem(context, context.getString(R.string.placeholder_mole)));
        }

        if (mListener != null) mListener.invalidateOptionsMenu();
        if (adapter != null) adapter.notifyDataSetChanged();
        // In the submission app a new adapter is attached on the same items list, which resets
        // scrolling before the optional jump to the saved section.
        if (listView != null && WelleLorApplication.isSubmissionApp()) {
            adapter = new ListViewAdapter(context, R.layout.list_item, items);
            listView.setAdapter(adapter);
            if (continueSubmission) listView.setSelectionFromTop(continueSubmissionPosition, 0);
        }
    }

    private List<Item> sortLocation() {
        String lastBodySite = "";
        // A header is added whenever the body site differs from the previous wound's, so the list
        // must be grouped by site. Example: sites A, A, B, A give headers A, B, A.
        for (Wound wound : list) {
            if (!mappedMoles.contains(wound.getSsid())) {
                String currentBodySite = wound.getBody_site_main(context);
                if (!currentBodySite.equals(lastBodySite)) {
                    items.add(new Header(currentBodySite));
                    lastBodySite = currentBodySite;
                }
                items.add(new MoleListItem(context, wound));
            }
        }
        return items;
    }

    private List<Item> sort() {
        return sort(list);
    }

    private List<Item> sort(List<Wound> list) {
        // Appends rows to the shared items list; callers may ignore the returned reference.
        for (Wound wound : list) {
            if (!mappedMoles.contains(wound.getSsid())) items.add(new MoleListItem(context, wound));
        }
        return items;
    }

    /**
     * Each wound lands in exactly one section: no diagnosis means not submitted, a diagnosis type
     * equal to the result-available string comes next, and otherwise the last status id picks the
     * section.
     */
    private List<Item> sortDiagnosisStatus() {
        List<Wound> physicalExamList = new ArrayList<>();
        List<Wound> dermtechResultList = new ArrayList<>(), doctorReviewList = new ArrayList<>();
        List<Wound> dermtechList = new ArrayList<>();
        List<Wound> submittedList = new ArrayList<>(), notSubmittedList = new ArrayList<>();
        DiagnosisDatabaseHandler db = DiagnosisDatabaseHandler.getInstance(context);

        /* Assign a mole spot to a category based on most current diagnosis */
        for (Wound wound : list) {
            if (mappedMoles.contains(wound.getSsid())) continue;
            Diagnosis diagnosis = db.getLastDiagnosisStatus(wound);
            if (diagnosis == null) {
                notSubmittedList.add(wound);
                continue;
            }

            /* If the diagnosis type is "DermTech result available", add wound to the dermtech reports available category */
            if (wound.getDiagnosisType(context).equals(context.getString(R.string.dermtech_result_available))) {
                dermtechResultList.add(wound);
                continue;
            }

            // Status -1 goes to submitted, 2 to physical exam, 7 to the dermtech list, and any
            // other id to doctor review.
            switch(diagnosis.getStatus_id()) {
                case -1:
                    submittedList.add(wound);
                    break;
                case 2:
                    physicalExamList.add(wound);
                    break;
                case 7:
                    dermtechList.add(wound);
                    break;
                default:
                    doctorReviewList.add(wound);
                    break;
            }
        }

        // These calls fix the order in which the sections appear.
        addStatusCategory(R.string.diagnosis_physicalExam, physicalExamList);
        addStatusCategory(R.string.dermtech_result_available, dermtechResultList);
        addStatusCategory(R.string.doctor_review_available, doctorReviewList);
        addStatusCategory(R.string.diagnosis_dermtech, dermtechList);
        addStatusCategory(R.string.submitted, submittedList);
        // Example: two physical-exam wounds and one submitted wound give two headers plus three
        // rows, so the position is 5.
        continueSubmissionPosition = items.size(); /* Position of the "not submitted yet" section */
        addStatusCategory(R.string.not_submitted_yet, notSubmittedList);

        return items;
    }

    /* Adds a 'section' header and all the moles that belong to that section */
    private void addStatusCategory(int status, List<Wound> statusList) {
        // Empty categories add neither a header nor rows.
        if (statusList.size() > 0) {
            items.add(new Header(context.getString(status)));
            sort(statusList);
        }
    }

    private void setupSortHeader() {
        View sortHeader = layout.findViewById(R.id.sort_header);
        sortHeader.setFocusable(false);
        sortHeader.setClickable(false);
        TextView currentSort = sortHeader.findViewById(R.id.current_sort_type);
        // Shows the title of the sort the fragment starts with.
        currentSort.setText(String.format(getString(R.string.sort_by), sort_titles[currentSortType]));
        RadioGroup sortTypeRadioGroup = sortHeader.findViewById(R.id.sortTypeRadioGroup);
        ImageButton sortButton = sortHeader.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(v -> {
            // The sort button toggles the radio group open or closed.
            if (sortTypeRadioGroup.getVisibility() == View.GONE) Utils.expandView(sortTypeRadioGroup);
            else Utils.collapseView(sortTypeRadioGroup);
            Utils.setAppColor(context, sortTypeRadioGroup);
        });

        ImageButton colorLegendButton = sortHeader.findViewById(R.id.colorLegendButton);
        // Patients get neither the color legend nor the spot-color sort.
        if (LoginActivity.getRole() == User.Role.PATIENT) {
            colorLegendButton.setVisibility(View.GONE);
            sortHeader.findViewById(R.id.sort_spot_color_radio_btn).setVisibility(View.GONE);
        }
        else colorLegendButton.setOnClickListener(v -> showSpotColorLegend());

        /* The diagnosis status sort is only available in the submission app */
        if (!WelleLorApplication.isSubmissionApp()) sortHeader.findViewById(R.id.sort_diagnosis_status_radio_btn).setVisibility(View.GONE);

        // Uses the sort constant as a child index, so the radio buttons must be laid out in
        // constant order. Hidden buttons still count as children.
        RadioButton checkedBtn = (RadioButton) sortTypeRadioGroup.getChildAt(currentSortType);
        checkedBtn.setChecked(true);

        sortTypeRadioGroup.setOnCheckedChangeListener((group2, checkedId) -> sortCheckedChanged(checkedId));
    }

    private void sortCheckedChanged(int checkedId) {
        // An id matching no branch leaves the sort unchanged, but the label still refreshes and
        // the group still collapses.
        setContinueSubmission(false);
        if (checkedId == R.id.sort_location_radio_btn) showList(SORT_LOCATION);
        else if (checkedId == R.id.sort_date_created_radio_btn) showList(SORT_DATE_CREATED);
        else if (checkedId == R.id.sort_last_modified_radio_btn) showList(SORT_LAST_MODIFIED);
        else if (checkedId == R.id.sort_spot_color_radio_btn) showList(SORT_SPOT_COLOR);
        else if (checkedId == R.id.sort_diagnosis_status_radio_btn) showList(SORT_DIAGNOSIS_STATUS);

        TextView currentSort = layout.findViewById(R.id.current_sort_type);
        // Reads the field set by showList, so if that call returned early during a refresh, the
        // label keeps showing the previous sort.
        currentSort.setText(String.format(getString(R.string.sort_by), sort_titles[currentSortType]));
        Utils.collapseView(layout.findViewById(R.id.sortTypeRadioGroup));
    }

    private void showSpotColorLegend() {
        // Requires the host activity to be a FragmentActivity.
        FragmentActivity activity = (FragmentActivity) context;
        SpotColorLegendFragment fragment = new SpotColorLegendFragment();
        fragment.show(activity.getSupportFragmentManager(), "spot_color_fragment");
    }

    private void findMappedMoles() {
        /* Find the moles that are attached to the currently selected quick-snap */
        if (QuickSnapProfileView.isShowing() && QuickSnapProfileView.getSelection().size() > 0 && QuickSnapProfileView.getSelection().get(0) instanceof BodyPartMole) {
            BodyPartMole currentPart = (BodyPartMole) QuickSnapProfileView.getSelection().get(0);
            BodyPartDatabaseHandler bodyPartDB = BodyPartDatabaseHandler.getInstance(getContext());
            // A BodyPartImage carrying only the ssid is built as the key for the mole lookup.
            BodyPartImage bodyPartImage = new BodyPartImage();
            bodyPartImage.setSsid(currentPart.getImage_id());

            for (BodyPartMole mole : bodyPartDB.getMoleList(bodyPartImage)) {
                // Ids of zero or below mean no wound link and are skipped.
                if (mole.getMole_id() > 0) mappedMoles.add(mole.getMole_id());
            }
        }
    }

    /* ---------- Package methods ---------- */

    void updateWoundList() {
        // getActivity can return null once detached, in which case showList does nothing.
        showList(currentSortType, getActivity());
    }

    /**
     * For callers that pass their own activity, which also fills in the stored context if that is
     * still unset.
     */
    void updateWoundList(Activity context) {
        showList(currentSortType, context);
    }

    void showAllMoles() {
        // Clears the quick-snap filter and rebuilds the list in the current sort.
        mappedMoles.clear();
        showList(currentSortType);
    }

    void delete() {
        if (adapter != null) {
            // Removes the selected rows through the adapter, then redraws them and refreshes the
            // options menu.
            adapter.delete();
            adapter.notifyDataSetChanged();
            mListener.invalidateOptionsMenu();
        }
    }

    void reset() {
        // Stops the refresh spinner and clears delete state before fetching the list from the
        // server again.
        swipeRefreshLayout.setRefreshing(false);
        adapter.resetDelete();
        HttpRequest.connectServer(getActivity(), new WoundListTask(getActivity(), swipeRefreshLayout, false, adapter));
    }
}
