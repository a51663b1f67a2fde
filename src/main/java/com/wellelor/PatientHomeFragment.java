/*
 * Builds the Home tab of the patient dashboard. After inflation, setupView fills the layout
 * according to the app flag. One branch shows a welcome with the clinic's name and logo from the
 * local clinic database. The other adds check-results, info and continue-submission buttons. The
 * start button launches a new submission, and changeSelectedFragment switches the host's tab
 * directly, using the host's own fragment instances. PatientDashboardActivity.updateContent also
 * calls setupView, so it must tolerate being called when the view or activity is absent.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

public class PatientHomeFragment extends Fragment {

    /**
     * An empty marker; onAttach only checks that the host implements it.
     */
    interface HomeFragmentListener {}

    private HomeFragmentListener mListener;
    private View layout;

    public PatientHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; nothing is read from it in this class.
     */
    public static PatientHomeFragment newInstance() {
        PatientHomeFragment patientHomeFragment = new PatientHomeFragment();

        Bundle args = new Bundle();
        patientHomeFragment.setArguments(args);
        return patientHomeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_patient_home, container, false);
        // setupView runs after layout is assigned, so its null guard passes here.
        setupView(getContext());
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof HomeFragmentListener) {
            mListener = (HomeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement WoundListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    protected void setupView(final Context context) {
        FragmentActivity activity = getActivity();
        // The early return covers calls from updateContent before onCreateView has run or after
        // the fragment has left its activity.
        if (layout == null || context == null || activity == null) return;

        TextView welcomeTextView = layout.findViewById(R.id.welcomeTextView);
        View background_dashboard = layout.findViewById(R.id.background_dashboard);
        View startLayout = layout.findViewById(R.id.startLayout);
        ImageView page_logo = activity.findViewById(R.id.page_logo);

        if(WelleLorApplication.isSkin_app()) {
            String clinicName = context.getString(R.string.app_name);
            ClinicDatabaseHandler clinicDatabaseHandler = new ClinicDatabaseHandler(context);
            // Only the first clinic for the current user supplies the name and logo; with no
            // clinics the welcome uses the app name.
            ArrayList<Clinic> clinics = clinicDatabaseHandler.getClinicList(PageChangeClickListener.Current.getUserId(context));
            if(clinics.size() > 0 && activity != null) {
                Clinic clinic = clinics.get(0);
                clinicName = clinic.getName();
                byte[] logoThumbnail = clinic.getLogoThumbnail();
                // A stored thumbnail is decoded and shown. If there is none but the clinic has a
                // logo URL, the logo is blanked and ClinicDatabaseHandler.setLogoThumbnail is
                // asked to supply one.
                if (logoThumbnail != null) {
                    Bitmap b = BitmapFactory.decodeByteArray(logoThumbnail, 0, logoThumbnail.length);
                    page_logo.setImageBitmap(b);
                } else if (!clinic.getLogoUrl().isEmpty()) {
                    page_logo.setImageBitmap(null);
                    clinicDatabaseHandler.setLogoThumbnail(activity, clinic);
                }
            }
            // The clinic name is substituted into the welcome format string.
            String welcomeText = String.format(context.getString(R.string.welcome_to_skinapp), clinicName);
            welcomeTextView.setText(welcomeText);
            welcomeTextView.setTextColor(Color.WHITE);
            TextView startTextView = layout.findViewById(R.id.startTextView);
            startTextView.setTextColor(Color.WHITE);
            startLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.black_transparent));
            background_dashboard.setVisibility(View.VISIBLE);

            Button buttonStartConsultation = layout.findViewById(R.id.start_consultation);
            buttonStartConsultation.setText(context.getString(R.string.start_consultation));
        } else if(WelleLorApplication.isDermTech()) {
            Resources resources = context.getResources();
            // The logo gets equal padding on all sides from the margin_vertical dimension.
            int padding = resources.getDimensionPixelOffset(R.dimen.margin_vertical);
            page_logo.setPadding(padding, padding, padding, padding);
            String welcomeText = context.getString(R.string.welcome_to_dermtech);
            welcomeTextView.setText(welcomeText);

            Button buttonStartConsultation = layout.findViewById(R.id.start_consultation);
            buttonStartConsultation.setText(context.getString(R.string.submit_images));
            Button buttonCheckResults = layout.findViewById(R.id.check_results);
            buttonCheckResults.setVisibility(View.VISIBLE);
            // Check-results jumps to the notifications tab through changeSelectedFragment.
            buttonCheckResults.setOnClickListener(view -> changeSelectedFragment(PatientDashboardActivity.NOTIFICATIONS));
            // The continue button is shown only when a wound has no diagnosis status yet.
            showContinueSubmissionButton();
            View buttonInfo = layout.findViewById(R.id.button_info);
            buttonInfo.setVisibility(View.VISIBLE);
            // The info button is wired only when the host is the dashboard, since only that host
            // provides showHelp.
            if(getActivity() instanceof PatientDashboardActivity) {
                buttonInfo.setOnClickListener(view -> ((PatientDashboardActivity) getActivity()).showHelp());
            }
        }

        // Under the skin app flag, a submission starts only when a current patient exists and
        // checkMissingProfileInformation returns true. Any other flag starts it directly.
        layout.findViewById(R.id.start_consultation).setOnClickListener(view -> {
            if (WelleLorApplication.isSkin_app()) {
                Patient patient = PageChangeClickListener.Current.getPatient(context);
                if(patient != null && UserDatabaseUtil.checkMissingProfileInformation(context, patient)) {
                    SubmissionUtils.startSubmissionFull(context);
                }
            } else {
                SubmissionUtils.startSubmissionFull(context);
            }
        });

        // The appointment link is hidden outside the skin app, though its click listener is still
        // set below.
        if(!WelleLorApplication.isSkin_app()) {
            layout.findViewById(R.id.bookAnAppointmentTextView).setVisibility(View.GONE);
        }
        layout.findViewById(R.id.bookAnAppointmentTextView).setOnClickListener((view) -> {
            MixpanelUtil.bookAppointmentButtonTapped();
            // Opens the appointment dialog and adds it to the back stack, so Back dismisses it.
            PasswordPolicyFragment passwordDialog = new PasswordPolicyFragment(getActivity(), PasswordPolicyFragment.Type.APPOINTMENT, false);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(passwordDialog, getString(R.string.appointment));
            ft.addToBackStack(getString(R.string.appointment));
            ft.commit();
        });

        Utils.setAppColor(context, layout);
    }

    /**
     * Shows the host's tab at fragment_index and returns that fragment so the caller can configure
     * it. Only RECORDS and NOTIFICATIONS update the bar and title. Selecting the bar item also
     * runs the activity's listener. This method then commits its own replace with addToBackStack,
     * so Back can come back to Home.
     */
    public Fragment changeSelectedFragment(int fragment_index) {
        Activity activity = getActivity();

        if (activity == null){
            return null;
        }

        BottomNavigationView navigation = activity.findViewById(R.id.navigation_menu);
        TextView textTitle = activity.findViewById(R.id.page_title);
        Fragment fragment = null;

        if (activity instanceof PatientDashboardActivity) {
            fragment = ((PatientDashboardActivity) activity).getFragment(fragment_index);
        }

        switch (fragment_index) {
            case PatientDashboardActivity.RECORDS:
                navigation.setSelectedItemId(R.id.navigation_records);
                textTitle.setText(R.string.dashboard_records);
                break;
            case PatientDashboardActivity.NOTIFICATIONS:
                navigation.setSelectedItemId(R.id.navigation_notifications);
                ((TextView) (getActivity().findViewById(R.id.page_title))).setText(R.string.dashboard_notifications);
                break;
        }

        activity.findViewById(R.id.page_logo).setVisibility(View.GONE);

        // The fragment is null when the host is not the dashboard; then no transaction is made and
        // null is returned.
        if (fragment != null) getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        return fragment;
    }

    private void showContinueSubmissionButton() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Patient patient = PageChangeClickListener.Current.getPatient(context);
        if (patient == null || layout == null) {
            return;
        }

        Button button = layout.findViewById(R.id.continue_submission);

        WoundDatabaseHandler woundDatabaseHandler = WoundDatabaseHandler.getInstance(context);
        // The scan stops at the first wound whose last diagnosis status is null. For example,
        // three wounds where the second has none show the button after two lookups.
        ArrayList<Wound> woundList = woundDatabaseHandler.getMoleList(patient);
        boolean hasPendingDraft = false;
        for (Wound wound : woundList) {
            // A wound without any diagnosis status is an unfinished submission
            if (DiagnosisDatabaseHandler.getInstance(context).getLastDiagnosisStatus(wound) == null){
                hasPendingDraft = true;
                break;
            }
        }
        button.setVisibility(hasPendingDraft ? View.VISIBLE : View.GONE);

        // The button opens the records tab and turns on continue-submission mode in the returned
        // wound list.
        button.setOnClickListener(view -> {
            Fragment fragment = changeSelectedFragment(PatientDashboardActivity.RECORDS);

            if(fragment instanceof WoundListFragment) {
                WoundListFragment woundListFragment = (WoundListFragment) fragment;
                woundListFragment.setContinueSubmission(true);
            }
        });
    }
}
