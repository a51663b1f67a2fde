/*
 * Turns a server response into submission policies a user can choose from when sending a case.
 * getPolicies walks the policies array and hands each entry to getPolicy. getPolicy fills one
 * SubmissionPolicy with the best-fitting bundle price, coupons, doctor and clinic, questions,
 * questionnaire and intake forms, consent form and payment flags. getQuestionnaireData builds a
 * Form with its sections and fields for both the questionnaire and the intake form, and
 * setDoctorClinic copies clinic data into the doctor. Every JSON key comes from a string resource,
 * so each parse needs a Context, and most parse errors are swallowed or logged, so callers get
 * partly filled objects rather than exceptions.
 */
package com.wellelor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one policy's parsed terms; fields start null or false and are filled by getPolicy, except
 * coupon, which getPolicy never sets and which callers fill through setCoupon.
 */
public class SubmissionPolicy extends SyncEntity {

    /**
     * The coupon chosen for this submission; SubmissionTask sends its ssid, or 0 when it is null.
     */
    private Coupon coupon;
    /**
     * The single bundle picked by getPolicy for the mole count; it stays null when no bundle fits.
     */
    private BundlePrice bundle_price;
    /**
     * getPolicy sets this twice: first from the flat questions array, then with the
     * questionnaire's questions, which replace the first set.
     */
    private Question[] questions;
    private Doctor doctor;
    private Coupon[] coupons;
    private Form form;
    /**
     * Set only when the consent form object is present and non-empty.
     */
    private ConsentForm consentForm;
    /**
     * Only the Form part of the intake questionnaire is kept; its flat question list is not
     * stored.
     */
    private Form intakeForm;
    /**
     * Both payment flags default to false, and getPolicy only ever switches them on, for active
     * payment methods.
     */
    private boolean hasPaymentMethodCreditCard;
    private boolean hasPaymentMethodInsurance;


    public SubmissionPolicy() {
    }


    public Coupon[] getCoupons() {
        return coupons;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public BundlePrice getBundle_price() {
        return bundle_price;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public Form getForm() {
        return form;
    }


    public void setCoupons(Coupon[] coupons) {
        this.coupons = coupons;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public void setBundle_price(BundlePrice bundle_price) {
        this.bundle_price = bundle_price;
    }

    public void setQuestions(Question[] questions) {
        this.questions = questions;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    ConsentForm getConsentForm() {
        return consentForm;
    }

    void setConsentForm(ConsentForm consentForm) {
        this.consentForm = consentForm;
    }

    public Form getIntakeForm() {
        return intakeForm;
    }

    public void setIntakeForm(Form intakeForm) {
        this.intakeForm = intakeForm;
    }

    public boolean hasPaymentMethodCreditCard() {
        return hasPaymentMethodCreditCard;
    }

    public void setPaymentMethodCreditCard(boolean hasPaymentMethodCreditCard) {
        this.hasPaymentMethodCreditCard = hasPaymentMethodCreditCard;
    }

    public boolean hasPaymentMethodInsurance() {
        return hasPaymentMethodInsurance;
    }

    public void setPaymentMethodInsurance(boolean hasPaymentMethodInsurance) {
        this.hasPaymentMethodInsurance = hasPaymentMethodInsurance;
    }


    /**
     * Reads the object entry of the response, then its policies array, and parses each entry with
     * the same mole count. An empty array comes back when the object entry is missing (the
     * JSONException is swallowed) or when policies is missing or empty, so callers can loop over
     * the result without a null check.
     */
    public static SubmissionPolicy[] getPolicies(Context context, JSONObject response, int numberOfMoles) {
        SubmissionPolicy adapter[] = new SubmissionPolicy[0];
        JSONArray responsePolicies;

        try {
            JSONObject responseObject = response.getJSONObject(context.getString(R.string.object));
            responsePolicies = responseObject.optJSONArray(context.getString(R.string.policies));
            if (responsePolicies != null && responsePolicies.length() > 0) {
                adapter = new SubmissionPolicy[responsePolicies.length()];
                for (int i = 0; i < responsePolicies.length(); i++) {
                    SubmissionPolicy result = getPolicy(context, responsePolicies.getJSONObject(i), numberOfMoles);
                    adapter[i] = result;
                }
            }

        } catch (JSONException e) {
            //Nothing to do.
        }
        return adapter;
    }

    public static SubmissionPolicy getPolicy(Context context, JSONObject JSONdata, int numberOfMoles) {
        SubmissionPolicy data = null;
        try {

            JSONArray coupons;
            JSONArray questions;
            JSONArray bundlePrices;
            JSONArray paymentMethods;

            data = new SubmissionPolicy();
            // optInt gives 0 when ssid is missing.
            data.setSsid(JSONdata.optInt(context.getString(R.string.ssid)));


            // Picks the package with the largest number_of_moles that does not exceed
            // numberOfMoles, and each better match overwrites the earlier one. With sizes 1, 3 and
            // 5 and 4 moles, 1 is taken, then 3, and 5 is skipped, so the result is 3. A package
            // of 0 moles never matches because biggestMatchMoles starts at 0, and between equal
            // sizes the first one wins.
            bundlePrices = JSONdata.optJSONArray(context.getString(R.string.bundle_prices));
            int biggestMatchMoles = 0;
            if (bundlePrices != null) {
                // A non-object entry throws out of the loop, which ends the scan but keeps the
                // best match found so far.
                try {
                    for (int i = 0; i < bundlePrices.length(); i++) {
                        JSONObject bundlePrice = bundlePrices.getJSONObject(i);
                        int numberOfMolesInPackage = bundlePrice.optInt(context.getString(R.string.number_of_moles));
                        if (numberOfMoles >= numberOfMolesInPackage && numberOfMolesInPackage > biggestMatchMoles) {
                            BundlePrice result = new BundlePrice();
                            result.setNumber_of_moles(numberOfMolesInPackage);
                            result.setSsid(bundlePrice.optInt(context.getString(R.string.ssid)));
                            result.setCurrency(bundlePrice.optString(context.getString(R.string.currency)));
                            // A missing price defaults to 1.0, not 0.
                            result.setPrice((float) bundlePrice.optDouble(context.getString(R.string.price), 1.0));
                            data.setBundle_price(result);
                            biggestMatchMoles = numberOfMolesInPackage;
                        }
                    }

                } catch (JSONException e) {
                    //Nothing to do.
                }
            }

            // Every array slot gets a Coupon. An entry that is not an object leaves a blank Coupon
            // in its slot instead of being dropped, so indexes match the JSON array. A missing
            // code becomes an empty string and a missing discount becomes 0.
            coupons = JSONdata.optJSONArray(context.getString(R.string.coupons));
            if (coupons != null && coupons.length() > 0) {
                Coupon[] adapterCoupons = new Coupon[coupons.length()];
                for (int i = 0; i < coupons.length(); i++) {
                    Coupon result = new Coupon();
                    try {
                        JSONObject coupon = coupons.getJSONObject(i);
                        result.setSsid(coupon.optInt(context.getString(R.string.ssid)));
                        result.setCode(coupon.optString(context.getString(R.string.code), ""));
                        result.setDiscount_percent((float) coupon.optDouble(context.getString(R.string.discount_percent), 0));
                    } catch (JSONException e) {
                        //Nothing to do.
                    }
                    adapterCoupons[i] = result;
                }
                data.setCoupons(adapterCoupons);
            }


            // A Doctor is created even when there is no doctor object; it then carries only clinic
            // data, or nothing.
            Doctor doctor = new Doctor();
            JSONObject doctorObject = JSONdata.optJSONObject(context.getString(R.string.doctor));
            // The doctor is filled only when is_deleted is absent or reads as the string false.
            // Android's getString turns a JSON boolean false into "false" as well, so both forms
            // pass.
            if (doctorObject != null && (!doctorObject.has(context.getString(R.string.is_deleted)) ||
                    doctorObject.getString(context.getString(R.string.is_deleted)).equals("false"))) {
                GetUserTask getUserTask = new GetUserTask(context);
                getUserTask.getUserInfo(doctor, doctorObject);
                getUserTask.getDoctorInfo(doctor, doctorObject);
            }
            // Clinic data comes from the policy's own clinic object, not from the doctor object,
            // and is applied whether or not the doctor was filled.
            setDoctorClinic(context, doctor, JSONdata);
            data.setDoctor(doctor);


            // Each slot gets a Question even when its entry fails to parse. Choices default to an
            // empty array when question_choices is missing, and every answer starts as an empty
            // string.
            questions = JSONdata.optJSONArray(context.getString(R.string.questions));
            if (questions != null && questions.length() > 0) {
                Question[] adapterQuestions = new Question[questions.length()];
                for (int i = 0; i < questions.length(); i++) {
                    Question result = new Question();
                    try {
                        JSONObject question = questions.getJSONObject(i);
                        result.setSsid(question.optInt(context.getString(R.string.ssid)));
                        result.setIs_mandatory(question.optBoolean(context.getString(R.string.question_is_mandatory)));
                        int type = question.optInt(context.getString(R.string.question_type));
                        result.setType(type);

                        // Type 3 from this array is stored as 4, so getType never returns 3 for
                        // these questions.
                        if (result.getType() == 3) {
                            result.setType(4);
                        }

                        result.setDescription(question.optString(context.getString(R.string.description)));

                        String type_str = null;
                        JSONArray type_arr = question.optJSONArray(context.getString(R.string.question_choices));
                        if (type_arr == null) type_arr = new JSONArray();
                        String[] answer = new String[type_arr.length()];
                        for (int j = 0; j < type_arr.length(); j++) {
                            type_str = type_arr.optString(j);
                            answer[j] = type_str;
                        }
                        result.setChoices(answer);
                        result.setAnswer("");
                    } catch (JSONException e) {
                        //Nothing to do.
                    }
                    adapterQuestions[i] = result;
                }
                data.setQuestions(adapterQuestions);
            }

            // The questionnaire's form and questions are applied here, and its questions replace
            // those parsed from the questions array above.
            QuestionnaireData questionnaire = getQuestionnaireData(context, JSONdata.optJSONObject(context.getString(R.string.questionnaire)));
            data.setForm(questionnaire.getForm());
            data.setQuestions(questionnaire.getQuestions());

            // Only a non-empty consent object is parsed; otherwise consentForm stays null.
            JSONObject consentForm = JSONdata.optJSONObject(context.getString(R.string.consent_form_key));
            if (consentForm != null && consentForm.length() > 0) {
                ConsentForm consent = ConsentForm.getConsentForm(context, consentForm);
                data.setConsentForm(consent);
            }

            JSONObject intakeFormObj = JSONdata.optJSONObject(context.getString(R.string.patient_intake_form));
            // optBoolean gives false when the flag is missing, so a missing flag counts as not
            // required.
            boolean required = JSONdata.optBoolean(context.getString(R.string.patient_intake_form_required));

            // The intake form is kept only when it is present, non-empty and flagged required, and
            // WelleLorApplication.isDermTech() is false.
            if (intakeFormObj != null && intakeFormObj.length() > 0 && required &&
                    !WelleLorApplication.isDermTech()) {
                // Only the Form is kept; the question array built alongside it is discarded.
                QuestionnaireData intakeFormData = getQuestionnaireData(context, intakeFormObj);
                data.setIntakeForm(intakeFormData.getForm());
            }


            // Each active entry whose id matches the credit-card or insurance resource turns that
            // flag on. Inactive or unknown entries change nothing, and a duplicate only sets the
            // same flag again.
            paymentMethods = JSONdata.optJSONArray(context.getString(R.string.payment_methods));
            if (paymentMethods != null && paymentMethods.length() > 0) {
                for (int i = 0; i < paymentMethods.length(); i++) {
                    JSONObject paymentMethod = paymentMethods.optJSONObject(i);
                    boolean isActive = paymentMethod.optBoolean(context.getString(R.string.payment_active));
                    if (isActive) {
                        String paymentId = paymentMethod.optString(context.getString(R.string.id));
                        if (paymentId.equals(context.getString(R.string.payment_method_credit_card))) {
                            data.setPaymentMethodCreditCard(true);
                        } else if (paymentId.equals(context.getString(R.string.payment_method_insurance))) {
                            data.setPaymentMethodInsurance(true);
                        }
                    }
                }
            }


        } catch (JSONException e) {
            // After logging, the policy is returned as filled so far rather than as null.
            ParseUtils.log(context, e, SubmissionPolicy.class, "caught JSONException at getPolicy in SubmissionPolicy. Exception message: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        return data;
    }


    /**
     * Returns an empty QuestionnaireData when the JSON is null or has no sections array; only in
     * those cases are form and questions left unset. Each parsed field goes into two lists at
     * once, its section's fields and a flat list for the whole form, so both hold the same
     * Question objects and a change made through one shows in the other. Sections keep their JSON
     * order; their order values are stored but not used for sorting.
     */
    public static QuestionnaireData getQuestionnaireData(Context context, JSONObject jsonQuestionnaire) {
        QuestionnaireData questionnaire = new QuestionnaireData();
        if (jsonQuestionnaire != null) {
            Form form = new Form();
            form.setTitle(jsonQuestionnaire.optString(context.getString(R.string.title)));
            form.setId(jsonQuestionnaire.optInt(context.getString(R.string.id)));
            form.setSlug(jsonQuestionnaire.optString(context.getString(R.string.slug)));

            List<Question> formQuestions = new ArrayList<>();
            List<FormSection> formSections = new ArrayList<>();

            JSONArray sections = jsonQuestionnaire.optJSONArray(context.getString(R.string.sections));
            if (sections != null) {
                for (int i = 0; i < sections.length(); i++) {
                    try {
                        JSONObject sectionObj = sections.getJSONObject(i);
                        FormSection section = new FormSection();
                        section.setId(sectionObj.optInt(context.getString(R.string.id)));
                        section.setUuid(sectionObj.optString(context.getString(R.string.form_uuid)));
                        section.setTitle(sectionObj.optString(context.getString(R.string.title)));
                        section.setOrder(sectionObj.optInt(context.getString(R.string.order)));

                        JSONArray fields = sectionObj.optJSONArray(context.getString(R.string.fields));
                        // A section with no fields array is left out of the form entirely, while
                        // one with an empty array is kept with no fields.
                        if (fields != null) {
                            List<Question> sectionQuestions = new ArrayList<>();
                            for (int k = 0; k < fields.length(); k++) {
                                try {
                                    JSONObject fieldObj = fields.getJSONObject(k);
                                    Question question = new Question();
                                    question.setSsid(fieldObj.optInt(context.getString(R.string.id)));
                                    question.setUuid(fieldObj.optString(context.getString(R.string.form_uuid)));
                                    question.setIs_mandatory(fieldObj.optBoolean(context.getString(R.string.is_required)));
                                    int type = fieldObj.optInt(context.getString(R.string.type));
                                    question.setType(type);
                                    // Field type 9 is stored as 4.
                                    if (question.getType() == 9) {
                                        question.setType(4);
                                    }
                                    question.setDescription(fieldObj.optString(context.getString(R.string.title)));
                                    question.setAllows_other(fieldObj.optBoolean(context.getString(R.string.allows_other)));

                                    JSONArray type_arr = fieldObj.optJSONArray(context.getString(R.string.field_options));
                                    // When field_options is missing, choices and field options
                                    // stay unset for this question.
                                    if (type_arr != null) {
                                        List<FormOption> formOptions = new ArrayList<>();
                                        // One extra slot is reserved when allows_other is set, so
                                        // the other option always sits last. With three options
                                        // and allows_other, answer has length 4 and the other
                                        // value goes into index 3.
                                        String[] answer = new String[type_arr.length() + (question.getAllows_other() ? 1 : 0)];
                                        for (int j = 0; j < type_arr.length(); j++) {
                                            // getJSONObject throws on a non-object option, which
                                            // sends this whole field to the catch below.
                                            JSONObject optionObj = type_arr.getJSONObject(j);
                                            FormOption formOption = new FormOption();
                                            formOption.setId(optionObj.optInt(context.getString(R.string.id)));
                                            formOption.setValue(optionObj.optString(context.getString(R.string.value)));
                                            formOption.setOrder(optionObj.optInt(context.getString(R.string.order)));
                                            formOptions.add(formOption);
                                            answer[j] = formOption.getValue();
                                        }
                                        if (question.getAllows_other()) {
                                            FormOption formOption = new FormOption();
                                            // Id -1 marks the added other option, which has no
                                            // server id.
                                            formOption.setId(-1);
                                            formOption.setValue(context.getString(R.string.form_other));
                                            formOptions.add(formOption);
                                            answer[answer.length - 1] = formOption.getValue();
                                        }
                                        question.setChoices(answer);
                                        question.setField_options(formOptions);
                                    }
                                    question.setAnswer("");
                                    question.setOrder(fieldObj.optInt(context.getString(R.string.order)));
                                    question.setInternal_name(fieldObj.optString(context.getString(R.string.internal_name)));

                                    // The dependency is copied as it stands; its rule is kept as a
                                    // number for the form code to interpret.
                                    JSONObject dependency = fieldObj.optJSONObject(context.getString(R.string.dependency));
                                    if (dependency != null) {
                                        FormDependency formDependency = new FormDependency();
                                        formDependency.setField_id(dependency.optInt(context.getString(R.string.field_id)));
                                        formDependency.setField_uuid(dependency.optString(context.getString(R.string.field_uuid)));
                                        formDependency.setSection_id(dependency.optInt(context.getString(R.string.section_id)));
                                        formDependency.setSection_uuid(dependency.optString(context.getString(R.string.section_uuid)));
                                        formDependency.setValue(dependency.optString(context.getString(R.string.value)));
                                        formDependency.setRule(dependency.optInt(context.getString(R.string.rule)));
                                        question.setDependency(formDependency);
                                    }

                                    formQuestions.add(question);
                                    sectionQuestions.add(question);

                                } catch (JSONException e) {
                                    // A bad field is logged and skipped; the other fields of its
                                    // section still load.
                                    ParseUtils.log(context, e, SubmissionPolicy.class, "caught JSONException at getPolicy in SubmissionPolicy. Exception message: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                                }
                            }
                            section.setFields(sectionQuestions);
                            formSections.add(section);
                        }

                    } catch (JSONException e) {
                        // A bad section entry is logged and skipped, together with all of its
                        // fields.
                        ParseUtils.log(context, e, SubmissionPolicy.class, "caught JSONException at getPolicy in SubmissionPolicy. Exception message: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                    }
                }
                form.setSections(formSections);
                questionnaire.setForm(form);
                // The flat array lists questions section by section, in the order they were
                // parsed.
                questionnaire.setQuestions(formQuestions.toArray(new Question[formQuestions.size()]));
            }
        }
        return questionnaire;
    }

    /**
     * Copies the clinic's id into the doctor's account id and its name into the clinic; with no
     * clinic object the doctor is left unchanged. SubmissionTask sends that account id as the
     * clinic id. Any exception is logged together with the full policy JSON instead of being
     * thrown.
     */
    public static void setDoctorClinic(Context context, Doctor doctor, JSONObject JSONdata) {
        try {
            JSONObject clinic = JSONdata.optJSONObject(context.getString(R.string.clinic));
            if (clinic != null) {
                doctor.setAccount_id(clinic.optInt(context.getString(R.string.id)));
                doctor.setClinic(clinic.optString(context.getString(R.string.name)));
            }
        } catch (Exception e) {
            ParseUtils.log(context, e, SubmissionPolicy.class, "Exception in setDoctorClinic " + e.getMessage(), "", ParseUtils.ActionType.none, JSONdata.toString(), "");
        }

    }

}
