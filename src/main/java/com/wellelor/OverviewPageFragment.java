/*
 * Shows the final order summary for a submission and sends it. The summary covers the chosen
 * doctor, the price or insurance payment line, an optional coupon, the spot's body-map and photo
 * thumbnails, and the patient's e-prescription details. The SubmissionPolicy comes from the
 * three-argument constructor or, after recreation, from saved state as Gson JSON; the mole and
 * several submission values are read from the hosting activity's intent. onCreateView wires the
 * listeners, computes the set of doctors owed a free retake, and then fills the fields, where
 * showPrice uses that set to set totalAmount. Submitting asks for confirmation and then passes the
 * policy and totalAmount to a SubmissionTask through HttpRequest.
 */
package com.wellelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that shows mole images and information about the submission.
 */
public class OverviewPageFragment extends Fragment implements View.OnClickListener {

    /**
     * Key for the mole's Gson JSON, used both in the fragment arguments and in the activity
     * intent.
     */
    private static final String ARG_MOLE = "mole";

    private Wound mole;
    private SubmissionPolicy policy;
    private View view;
    private ArrayList<Image> images;
    /**
     * Doctor ids whose first recorded diagnosis for this mole had status 1; showPrice makes the
     * order free when the policy's doctor is in this set.
     */
    private HashSet<Integer> freeRetakeDoctorSsids;
    private Context context;
    private RelativeLayout progress_layout;
    /**
     * Last price computed by showPrice after the coupon and free-retake rules; it decides whether
     * the add-coupon link appears and is sent with the submission.
     */
    private float totalAmount;
    private EditText enterCouponEditText;
    private TextView applyButtonTextView, addCouponTextView, updateEPrescriptionTextView, updatePaymentMethodTextView, drugAllergiesTexViewResult, currentMedicationResult, pharmacyInfoTextView;
    private LinearLayout couponCodeLayout;
    /**
     * Chooses insurance or credit card, both for the payment line and for what the update-payment
     * link opens.
     */
    private boolean useInsurance;
    private Patient patient;
    private static final int INSURANCE_CARD_REQUEST_CODE = 106;
    private static final String STATE_POLICY = "overview policy";
    private static final String STATE_USE_INSURANCE = "overview use insurance";

    /**
     * No-argument constructor for when the system recreates the fragment; the policy then comes
     * only from saved state.
     */
    public OverviewPageFragment() {
    }

    public OverviewPageFragment(SubmissionPolicy policy, Context context, boolean useInsurance) {
        this.policy = policy;
        // onAttach replaces this with the application context.
        this.context = context;
        this.useInsurance = useInsurance;
    }

    private static final int CODE_UPDATE_EPRESCRIPTION = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // From attachment onward, the field holds the application context rather than the activity
        // passed to the constructor or here.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (policy != null) {
            // The policy is stored as Gson JSON so onCreate can rebuild it after recreation.
            outState.putString(STATE_POLICY, new Gson().toJson(policy));
        }
        outState.putBoolean(STATE_USE_INSURANCE, useInsurance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        // useInsurance is restored only together with the policy; if the policy was null at save
        // time, the saved flag is ignored and the field keeps its default value.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_POLICY)) {
            policy = gson.fromJson(savedInstanceState.getString(STATE_POLICY), SubmissionPolicy.class);
            useInsurance = savedInstanceState.getBoolean(STATE_USE_INSURANCE);
        }
        if (getArguments() != null) {
            // onCreateView later overwrites this with the mole from the activity intent under the
            // same key.
            mole = gson.fromJson(getArguments().getString(ARG_MOLE), Wound.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_overview_page, container, false);
        Gson gson = new Gson();
        // The mole that is displayed, and the images loaded for it, come from the hosting
        // activity's intent, not from the fragment arguments.
        Intent intent = getActivity().getIntent();
        String moleJson = intent.getStringExtra(ARG_MOLE);
        patient = PageChangeClickListener.Current.getPatient(context);
        mole = gson.fromJson(moleJson, Wound.class);
        ImageDatabaseHandler imageDatabaseHandler = ImageDatabaseHandler.getInstance(context);
        // The raw cast requires the handler's list to be an ArrayList at runtime.
        images = (ArrayList) imageDatabaseHandler.getImageListAll(mole);

        (view.findViewById(R.id.showDrugAllergiesOverview)).setOnClickListener(this);
        (view.findViewById(R.id.showCurrentMedicationOverview)).setOnClickListener(this);
        (view.findViewById(R.id.showPharmacyOverview)).setOnClickListener(this);
        (view.findViewById(R.id.submitButton)).setOnClickListener(this);
        drugAllergiesTexViewResult = (view.findViewById(R.id.resultDrugAllergiesTextView));
        currentMedicationResult = (view.findViewById(R.id.resultCurrentMedicationTextView));
        pharmacyInfoTextView = (view.findViewById(R.id.pharmacyInfoTextView));
        addCouponTextView = (TextView) view.findViewById(R.id.addCouponButton);
        couponCodeLayout = (LinearLayout) view.findViewById(R.id.addCouponLayout);
        enterCouponEditText = (EditText) view.findViewById(R.id.couponCodeEditText);
        applyButtonTextView = (TextView) view.findViewById(R.id.applyCouponButton);
        progress_layout = (RelativeLayout) view.findViewById(R.id.progress_layout);

        progress_layout.setVisibility(View.GONE);
        addCouponTextView.setOnClickListener(this);
        applyButtonTextView.setOnClickListener(this);

        // The pharmacy section is shown only when the patient's country equals the united_states
        // string, ignoring case; setUpERxFields may hide it again.
        if (!getString(R.string.united_states).equalsIgnoreCase(patient.getCountry())) {
            view.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.VISIBLE);
        }

        // Clinic settings can hide e-prescription sections; without a clinic, every section stays
        // as laid out.
        Clinic clinic = new Clinic().getClinic(context);
        if (clinic != null) {
            setUpERxFields(clinic);
        }
        updateEPrescriptionTextView = view.findViewById(R.id.updateEPrescription);
        // Both update links pass themselves to edit, which picks its branch by comparing view
        // identity with these fields.
        updateEPrescriptionTextView.setOnClickListener(resource -> edit(updateEPrescriptionTextView));
        updatePaymentMethodTextView = view.findViewById(R.id.updatePaymentMethod);
        updatePaymentMethodTextView.setOnClickListener(resource -> edit(updatePaymentMethodTextView));
        // This must run before fillFields, because fillFields calls showPrice, which reads this
        // set.
        freeRetakeDoctorSsids = findRetakeDoctorSsids();
        fillFields();
        Utils.setAppColor(context, view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the e-prescription editor returns, all three sections are refilled from the patient
        // object loaded in onCreateView, whatever the result code.
        if (requestCode == CODE_UPDATE_EPRESCRIPTION) {
            fillEPrescription(patient.getDrugAllergyItemsString(), 0);
            fillEPrescription(patient.getCurrentMedicationString(), 1);
            fillEPrescription(patient.getPharmacyString(), 2);
        }
    }


    protected void setUpERxFields(Clinic clinic) {
        // A status of 1 hides that section; each check is separate, so any combination of sections
        // can be hidden.
        if (clinic.getDrug_allergies_status(context) == 1) {
            view.findViewById(R.id.drug_allergy_layout).setVisibility(View.GONE);
        }

        if (clinic.getCurrent_medications_status(context) == 1) {
            view.findViewById(R.id.current_medication_layout).setVisibility(View.GONE);
        }

        if (clinic.getPreferred_pharmacy_status(context, patient.getCountry()) == 1) {
            view.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.GONE);
        }

        // The section title is hidden only when all three statuses are 1; for example, hiding
        // allergies and medication while pharmacy stays keeps the title.
        if (clinic.getDrug_allergies_status(context) == 1 &&
                clinic.getCurrent_medications_status(context) == 1 &&
                clinic.getPreferred_pharmacy_status(context, patient.getCountry()) == 1) {
            view.findViewById(R.id.ePrescriptionTitle).setVisibility(View.GONE);
        }

    }

    public void edit(View view) {
        // The branch is chosen by reference equality with the two link fields, so any other view
        // does nothing.
        if (view == updateEPrescriptionTextView) {
            Intent intent = new Intent(context, EPrescriptionActivity.class);
            intent.putExtra(getString(R.string.intent_parent_class_patient), true);
            intent.putExtra(getString(R.string.overview_update), true);
            startActivityForResult(intent, CODE_UPDATE_EPRESCRIPTION);
        } else if (view == updatePaymentMethodTextView) {
            // With insurance, this opens card capture with card type 0 and the send-images flag;
            // the result comes back under INSURANCE_CARD_REQUEST_CODE.
            if (useInsurance) {
                Intent intent = new Intent(context, CameraXActivity.class);
                intent.putExtra("card type extra", 0);
                intent.putExtra("send images", true);
                startActivityForResult(intent, INSURANCE_CARD_REQUEST_CODE);
            } else {
                // Otherwise the payment card is fetched and PaymentCardInfoFragment replaces the
                // whole activity content; it is added to the back stack so Back returns here.
                PaymentCardFragment.getPaymentCard(getActivity());
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, new PaymentCardInfoFragment(), getString(R.string.payment_method_credit_card))
                        .addToBackStack(null)
                        .commit();
            }
        }

    }

    private void fillFields() {
        // This requires a non-null policy, so the fragment must have been built with the
        // three-argument constructor or restored from saved state.
        Doctor doctor = policy.getDoctor();
        ListViewHelper.setTextView((TextView) view.findViewById(R.id.doctor_name_text_view), doctor.getName());
        ListViewHelper.setTextView((TextView) view.findViewById(R.id.doctor_speciality_text_view), doctor.getSpecialty(context));
        String location = "";
        // For example, city Boston and province MA give "Boston, MA". A missing city gives "MA",
        // and a missing province leaves "Boston, " with the trailing separator.
        location += UserDatabaseUtil.isMissing(doctor.getCity()) ? "" : doctor.getCity() + ", ";
        location += UserDatabaseUtil.isMissing(doctor.getProvince()) ? "" : doctor.getProvince();
        ListViewHelper.setTextView((TextView) view.findViewById(R.id.doctor_clinic_location_text_view), location);

        ListViewHelper.setTextView((TextView) view.findViewById(R.id.doctor_clinic_text_view), doctor.getClinic());

        if (useInsurance) {
            TextView textView = (view.findViewById(R.id.paymentMethodRadioButton));
            textView.setText(context.getString(R.string.medical_insurance));
        } else {
            // For card payment, showPrice sets totalAmount before the coupon branch below reads
            // it.
            showPrice();
            // A coupon already on the policy is shown locked, in the applied state. Otherwise the
            // add-coupon link appears only for a positive total, so a free order, such as a free
            // retake, offers no coupon entry.
            if (policy.getCoupon() != null) {
                couponCodeLayout.setVisibility(View.VISIBLE);
                enterCouponEditText.setText(policy.getCoupon().getCode());
                enterCouponEditText.setEnabled(false);
                applyButtonTextView.setText(getString(R.string.button_coupon_applied));
                applyButtonTextView.setTextColor(getResources().getColor(R.color.tbp_mapping_tip_title_color));
            } else if (totalAmount > 0.0f) {
                addCouponTextView.setVisibility(View.VISIBLE);
            }
        }

        if (mole != null) {
            // The spot header and thumbnails need both a mole and at least one image, so setImages
            // never receives an empty list from here.
            if (images != null && images.size() > 0) {
                String spot_name = String.format(context.getString(R.string.spot_header), mole.getSpot_order(), mole.getBody_site(context));
                TextView spotTypeTextView = (TextView) view.findViewById(R.id.spotTypeTextView);
                spotTypeTextView.setText(spot_name);
                setImages(view);
            }
        }

        // E-prescription content is filled only in the skin app; otherwise its title and layout
        // are hidden.
        if (WelleLorApplication.isSkin_app()) {
            fillEPrescription(patient.getDrugAllergyItemsString(), 0);
            fillEPrescription(patient.getCurrentMedicationString(), 1);
            fillEPrescription(patient.getPharmacyString(), 2);
        } else {
            view.findViewById(R.id.ePrescriptionTitle).setVisibility(View.GONE);//Hide e-prescription
            view.findViewById(R.id.ePrescriptionLayout).setVisibility(View.GONE);//Hide e-prescription
        }
    }

    /**
     * Builds the payment line. The parameter shadows the field, and only the argument is formatted
     * with DecimalFormat "0.00" in the default locale; for example, 12.5 gives "12.50".
     */
    protected void setTotalAmount(float totalAmount) {
        DecimalFormat df = new DecimalFormat("0.00");
        String formattedTotalPrice = df.format(totalAmount);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String cardNumber = sharedPref.getString(context.getString(R.string.key_preference_credit_card), "");

        String brandOfCard = "";
        String lastFourCardNumber = "";

        String amount = String.format(context.getString(R.string.credit_card_amount), formattedTotalPrice);

        // Brand and last four digits are appended only when the stored card number is longer than
        // four characters; for example, "123456789" shows "6789". With no stored card, only the
        // amount appears.
        if (cardNumber.length() > 4) {
            lastFourCardNumber = cardNumber.substring(cardNumber.length() - 4);
            brandOfCard = sharedPref.getString(context.getString(R.string.key_preference_credit_card_brand), "");
            amount += " " + String.format(context.getString(R.string.credit_card_overview), brandOfCard, lastFourCardNumber);
        }
        TextView textView = (TextView) (view.findViewById(R.id.paymentMethodRadioButton));
        textView.setText(amount);
    }

    /**
     * Fill in the Overview Page for submission with drug allergies, current medication and pharmacy information
     *
     * @param items pass in a json string
     * @param type  0 for drug allergies, 1 for current medication, 2 for pharmacy
     */
    private void fillEPrescription(String items, int type) {
        // A null value or the literal text "null" leaves the section unchanged; an empty string
        // falls through and also changes nothing.
        if (items == null || items.equalsIgnoreCase("null")) {
            return;
        }
        String locationItem = "";

        if (!items.equalsIgnoreCase("")) {
            switch (type) {
                case 0:
                    try {
                        // Expects an array of objects, each with the name key. Names are joined
                        // one per line with a trailing newline, so entries A and B give "A\nB\n".
                        // A malformed entry throws before setText, so the view keeps its previous
                        // text.
                        JSONArray jsonArrayForDrugAllergy = new JSONArray(items);
                        List<String> listForDrugAllergies = new ArrayList<>();
                        String drugAllergyName = "";
                        for (int i = 0; i < jsonArrayForDrugAllergy.length(); i++) {
                            listForDrugAllergies.add(jsonArrayForDrugAllergy.getJSONObject(i).getString(context.getString(R.string.name_eprescription)));
                            locationItem = jsonArrayForDrugAllergy.getJSONObject(i).getString(context.getString(R.string.name_eprescription)) + "\n";
                            drugAllergyName += locationItem;
                        }
                        drugAllergiesTexViewResult.setText(drugAllergyName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    try {
                        // Same format as allergies: one name per line, and the text is set only if
                        // every entry parsed.
                        JSONArray jsonArrayForCurrentMedication = new JSONArray(items);
                        List<String> listForCurrentMedications = new ArrayList<>();
                        String currentMedicationName = "";

                        for (int i = 0; i < jsonArrayForCurrentMedication.length(); i++) {
                            listForCurrentMedications.add(jsonArrayForCurrentMedication.getJSONObject(i).getString(context.getString(R.string.name_eprescription)));
                            locationItem = jsonArrayForCurrentMedication.getJSONObject(i).getString(context.getString(R.string.name_eprescription)) + "\n";
                            currentMedicationName += locationItem;
                        }
                        currentMedicationResult.setText(currentMedicationName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    try {
                        // The pharmacy is a single object, and all five keys must be present or
                        // the text stays unchanged. The result is the store name, then "address,
                        // city," on the next line, then "state zip, United States".
                        JSONObject jsonObjectForPharmacy = new JSONObject(items);
                        String pharmacyAddress = "";
                        pharmacyAddress += jsonObjectForPharmacy.getString(context.getString(R.string.store_name)) + "\n";
                        pharmacyAddress += jsonObjectForPharmacy.getString(context.getString(R.string.address1)) + ", ";
                        pharmacyAddress += jsonObjectForPharmacy.getString(context.getString(R.string.city_name)) + ",\n";
                        pharmacyAddress += jsonObjectForPharmacy.getString(context.getString(R.string.state_name)) + " ";
                        pharmacyAddress += jsonObjectForPharmacy.getString(context.getString(R.string.zip_code)) + ", United States";
                        pharmacyInfoTextView.setText(pharmacyAddress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }


    private void setImages(View view) {
        ImageView spotImageView = (ImageView) view.findViewById(R.id.spotOnBodyImageView);
        ImageView oneX = (ImageView) view.findViewById(R.id.oneXImageView);
        ImageView twoX = (ImageView) view.findViewById(R.id.twoXImageView);

        // The body-map thumbnail is a square sized by the height_logo dimension, truncated to
        // whole pixels.
        int width = (int) getResources().getDimension(R.dimen.height_logo);
        int height = (int) getResources().getDimension(R.dimen.height_logo);

        Bitmap bodymapBitmap = BodyMapUtils.getBodymapThumbnail(getActivity(), mole, width, height, 1.0F);
        spotImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        spotImageView.setImageBitmap(bodymapBitmap);
        int n = images.size();
        Bitmap[] bitmaps = new Bitmap[n];
        // Every thumbnail is decoded, though only the first two are displayed. Bytes that cannot
        // be decoded yield a null bitmap, which leaves that image view empty.
        for (int i = 0; i < images.size(); i++) {
            byte[] data = images.get(i).getThumbnail();
            bitmaps[i] = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        // With one image, it goes in the first slot with a border and the second slot's border is
        // removed. With two or more, the first two are shown and both are bordered.
        switch (n) {
            case 0:
                break;
            case 1:
                oneX.setImageBitmap(bitmaps[0]);
                oneX.setBackground(getActivity().getDrawable(R.drawable.condition_selection_border));
                twoX.setBackground(null);
                break;
            default:
                oneX.setImageBitmap(bitmaps[0]);
                oneX.setBackground(getActivity().getDrawable(R.drawable.condition_selection_border));
                twoX.setBackground(getActivity().getDrawable(R.drawable.condition_selection_border));
                twoX.setImageBitmap(bitmaps[1]);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Each toggle switches its result text between GONE and VISIBLE and swaps the arrow.
        // findViewById on the clicked view returns that view itself, so each toggle must be an
        // ImageView.
        if (v.getId() == R.id.showDrugAllergiesOverview) {

            if (drugAllergiesTexViewResult.getVisibility() == View.GONE) {
                drugAllergiesTexViewResult.setVisibility(View.VISIBLE);
                ((ImageView) (v.findViewById(R.id.showDrugAllergiesOverview))).setImageResource(R.drawable.ic_arrow_up);
            } else {
                ((ImageView) (v.findViewById(R.id.showDrugAllergiesOverview))).setImageResource(R.drawable.ic_arrow_down);
                drugAllergiesTexViewResult.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.showCurrentMedicationOverview) {
            if (currentMedicationResult.getVisibility() == View.GONE) {
                currentMedicationResult.setVisibility(View.VISIBLE);
                ((ImageView) (v.findViewById(R.id.showCurrentMedicationOverview))).setImageResource(R.drawable.ic_arrow_up);
            } else {
                currentMedicationResult.setVisibility(View.GONE);
                ((ImageView) (v.findViewById(R.id.showCurrentMedicationOverview))).setImageResource(R.drawable.ic_arrow_down);
            }
        } else if (v.getId() == R.id.showPharmacyOverview) {
            if (pharmacyInfoTextView.getVisibility() == View.GONE) {
                pharmacyInfoTextView.setVisibility(View.VISIBLE);
                ((ImageView) (v.findViewById(R.id.showPharmacyOverview))).setImageResource(R.drawable.ic_arrow_up);
            } else {
                pharmacyInfoTextView.setVisibility(View.GONE);
                ((ImageView) (v.findViewById(R.id.showPharmacyOverview))).setImageResource(R.drawable.ic_arrow_down);
            }
        } else if (v.getId() == R.id.submitButton) {
            // Submission stops here, with no further action, when the wizard reports missing
            // profile information.
            if (getActivity() instanceof SubmissionWizardActivity) {
                if (((SubmissionWizardActivity) getActivity()).isMissingProfileInformation()) {
                    return;
                }
            }
            ParseUtils.log(context, "Confirm Order in submission wizard");
            Intent intent = getActivity().getIntent();
            // The mole id defaults to 0 here but to -1 in findRetakeDoctorSsids.
            final int moleId = intent.getIntExtra("mole id extra", 0);
            final ArrayList<Integer> checkups = intent.getIntegerArrayListExtra("checkupIds extra");
            final String moleName = intent.getStringExtra(getString(R.string.mole_uuid));
            // The task receives this local value, read from the intent with a default of false; it
            // shadows the useInsurance field.
            final boolean useInsurance = intent.getBooleanExtra(getString(R.string.use_medical_insurance), false);
            // Confirming disables the submit button and shows progress before the task starts, so
            // the button takes no further clicks; cancelling restores both and dismisses the
            // dialog.
            SubmissionUtils.showConfirmSubmissionDialog(requireActivity(), (DialogInterface dialog, int which) -> {
                v.setEnabled(false);
                progress_layout.setVisibility(View.VISIBLE);
                // totalAmount is whatever showPrice last computed; with insurance, fillFields
                // skips showPrice, so this is 0 unless addCoupon has priced the order.
                HttpRequest.connectServer(context, new SubmissionTask(getActivity(), policy, totalAmount,
                        moleId, moleName, checkups, useInsurance));
            }, (DialogInterface dialog, int which) -> {
                v.setEnabled(true);
                progress_layout.setVisibility(View.GONE);
                dialog.dismiss();
            });
        } else if (v.getId() == R.id.addCouponButton) {
            // Tapping add-coupon swaps the link for the code entry row.
            addCouponTextView.setVisibility(View.GONE);
            couponCodeLayout.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.applyCouponButton) {
            addCoupon();
        }
    }

    private HashSet<Integer> findRetakeDoctorSsids() {
        CheckupDatabaseHandler db = CheckupDatabaseHandler.getInstance(context);
        DiagnosisDatabaseHandler diagnosisDb = DiagnosisDatabaseHandler.getInstance(context);
        HashSet<Integer> doctorSsids = new HashSet<>();
        HashSet<Integer> doctorIds = new HashSet<>();
        Wound mole = new Wound();
        // Checkups are queried with a bare Wound that carries only the intent's mole id, or -1 if
        // the extra is absent.
        final int moleId = getActivity().getIntent().getIntExtra("mole id extra", -1);
        mole.setSsid(moleId);
        List<Checkup> checkups = db.getCheckupList(mole);
        for (Checkup checkup : checkups) {
            List<Diagnosis> diagnoses = diagnosisDb.getDiagnosisList(checkup);
            for (Diagnosis diagnosis : diagnoses) {
                // Only the first diagnosis seen from each doctor counts
                if (!doctorIds.contains(diagnosis.getDoctor_id()) && diagnosis.getStatus_id() == 1) {
                    doctorSsids.add(diagnosis.getDoctor_id());
                }
                // The doctor is recorded after the check, so their later diagnoses are ignored.
                // For example, diagnoses in the order doctor 7 status 1, doctor 7 status 2, doctor
                // 9 status 2, doctor 9 status 1 give {7}.
                doctorIds.add(diagnosis.getDoctor_id());
            }
        }
        // These are doctor ids, which showPrice compares with the policy doctor's ssid.
        return doctorSsids;
    }

    public void addCoupon() {
        String code = enterCouponEditText.getText().toString();
        Coupon[] coupons = policy.getCoupons();
        // When the policy has no coupons, the loop is skipped and any coupon already set stays in
        // place.
        if (coupons != null && coupons.length > 0) {
            for (Coupon coupon : coupons) {
                // Codes are compared ignoring case, so "save10" matches "SAVE10".
                if (coupon.getCode().equalsIgnoreCase(code)) {
                    policy.setCoupon(coupon);
                    enterCouponEditText.setEnabled(false);
                    enterCouponEditText.setTextColor(getResources().getColor(R.color.tbp_mapping_tip_title_color));
                    applyButtonTextView.setText(getString(R.string.button_coupon_applied));
                    applyButtonTextView.setTextColor(getResources().getColor(R.color.tbp_mapping_tip_title_color));
                    break;
                } else {
                    // Each non-matching coupon before a match clears the selection, so after the
                    // loop the coupon is either the match or null.
                    policy.setCoupon(null);
                }
            }
        }
        // An empty code never shows the error.
        if (!code.isEmpty() && policy.getCoupon() == null) {
            enterCouponEditText.setError(getString(R.string.error_discount_code));
        }
        // The price is recomputed only when a coupon is in effect; a rejected code leaves the
        // displayed amount as it was.
        if (policy.getCoupon() != null) {
            showPrice();
        }
    }

    private void showPrice() {
        BundlePrice price = policy.getBundle_price();
        // Without a bundle price, nothing changes: totalAmount keeps its previous value and the
        // payment line is not rewritten.
        if (price != null) {
            float amount = price.getPrice();
            if (policy.getCoupon() != null) {
                // Percentage discount; for example, a price of 50 with 20 percent gives 10 off,
                // for a total of 40.
                float discount = policy.getCoupon().getDiscount_percent() * 0.01f * amount;
                amount -= discount;
            }
            // A free retake overrides everything, coupon included, and sets the total to 0.
            if (freeRetakeDoctorSsids.contains(policy.getDoctor().getSsid())) {
                amount = 0;
            }
            totalAmount = amount;
            setTotalAmount(totalAmount);
        }
    }

}
