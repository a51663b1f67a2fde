/*
 * Holds one marked spot for a patient as a synced entity, and turns its stored fields into display
 * text, icons and JSON. getBody_site(Context) is the main path: it fills in body_site_main, works
 * out body_side from facing and x, rewrites body_site, and returns a localized label. The icon
 * string drives three things: getDiagnosisImage picks a drawable from it,
 * setIconFromDiagnosisStatus sets it from a numeric status, and getDiagnosisType turns it back
 * into a diagnosis name. toJson serializes the fields for sync, and getLastUpdateDate takes the
 * latest date from this spot, its last checkup and its last diagnosis.
 */
package com.wellelor;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ssid, the uuid accessors, getLast_modified and getAccount_id are not declared here, so they come
 * from SyncEntity; toJson and getLastUpdateDate depend on them.
 */
public class Mole extends SyncEntity {
    /**
     * Values for the type field, matching its comment; setType does not check them, so any int can
     * be stored and serialized.
     */
    static public final int TYPE_MOLE = 0;
    static public final int TYPE_HAIR = 1;
    static public final int TYPE_GENERAL = 2;

    private String color; // mole default color or custom color
    private String color_label; // mole default color or custom color label
    private boolean is_custom_color; // mole has a custom color
    /**
     * getBody_site(Context) compares x with half of the bodymap_width_actual integer to choose
     * body_side.
     */
    private float x;
    private float y;
    private float x3d;
    private float y3d;
    private float z3d;
    private float xn;
    private float yn;
    private float zn;
    /**
     * Only 0 and 1 get orientation labels in getBody_site(Context); any other value leaves both
     * labels empty and ends in the final else, which sets body_side to 1.
     */
    private int facing;
    /**
     * getBody_site(Context) overwrites this from facing and x, so a value set through setBody_side
     * lasts only until that method is next called.
     */
    private int body_side; // 0 - left, 1- right
    private int type; // 0 - mole, 1 - hair, 2- general
    private String tag;
    private int id;
    private int patient_id;
    /**
     * Holds either the stored full label or the label that getBody_site(Context) rebuilt;
     * getBody_site_main() parses it when body_site_main is empty.
     */
    private String body_site;
    private String body_site_main;
    private int spot_order;
    private String creation_date;
    /**
     * Compared against resource strings in getDiagnosisImage and getDiagnosisType, and written by
     * setIconFromDiagnosisStatus.
     */
    private String icon;
    private String skin_condition;
    private String skin_condition_other;
    private boolean can_edit;
    private String creator;

    public int getId() {
        return id;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getFacing() {
        return facing;
    }

    public int getBody_side() {
        return body_side;
    }

    public String getBody_site() {
        return body_site;
    }

    /**
     * @param context
     * @return the localized body site text, with the side of the body and the
     * front/back orientation where applicable
     */
    public String getBody_site(Context context) {
        // The division is integer division, done before the comparison with the float x; for
        // example, a width of 501 gives 250, so x = 250.0 already counts as the second half.
        final int bodymap_width = context.getResources().getInteger(
                R.integer.bodymap_width_actual);
        getBody_site_main(context);
        body_site = body_site_main;

        // These are localized strings compared directly with body_site_main, so a site is treated
        // as a limb only when its stored main value equals one of these texts exactly.
        String[] limbs = {context.getString(R.string.foot),
                context.getString(R.string.leg), context.getString(R.string.thigh),
                context.getString(R.string.hand), context.getString(R.string.forearm),
                context.getString(R.string.arm), context.getString(R.string.shoulder),
                context.getString(R.string.finger), context.getString(R.string.toe),
                context.getString(R.string.ear)};

        String[] twoSided = {context.getString(R.string.eyelid),
                context.getString(R.string.buttock)};

        String[] notSided = {context.getString(R.string.neck),
                context.getString(R.string.scalp),};

        // gender receives the orientation text that is appended to the returned label, and side
        // receives the front/back text that is appended to the rewritten body_site field.
        String gender = "";
        String side = "";

        // orientation label, depending on the role
        if (facing == 0) {
            // Patients get a plain front label, while other roles get anatomical wording, with a
            // special case for hand and finger.
            if(LoginActivity.getRole() == User.Role.PATIENT) {
                gender = context.getString(R.string.body_site_front);
            }else {
                if (body_site_main.equals(context.getString(R.string.hand))
                        || body_site_main.equals(context.getString(R.string.finger)))
                    gender = context.getString(R.string.body_site_palmar);
                else {
                    gender = context.getString(R.string.body_site_anterior);
                }
            }
            side = context.getString(R.string.body_site_front);

        } else if (facing == 1) {
            if(LoginActivity.getRole() == User.Role.PATIENT) {
                gender = context.getString(R.string.body_site_back);
            }else {
                if (body_site_main.equals(context.getString(R.string.foot))
                        || body_site_main.equals(context.getString(R.string.toe)))
                    gender = context.getString(R.string.body_site_plantar);
                else
                    gender = context.getString(R.string.body_site_posterior);
            }

            side = context.getString(R.string.body_site_back);
        }

        // With facing 0, a spot on the left half of the map is recorded as side 1. For example,
        // with a width of 500, facing 0 and x 100: 100 < 250, so body_side is 1 and the right
        // label is used. With facing 1, the same x gives side 0.
        if (facing == 0 && x < bodymap_width / 2) { // left side
            body_side = 1;

        } else if (facing == 0 && x >= bodymap_width / 2) { // right side
            body_side = 0;

        } else if (facing == 1 && x < bodymap_width / 2) { // left back
            body_side = 0;

        } else { // right side
            body_side = 1;
        }

        // lr is later used as a String.format pattern with body_site_main as its argument, so the
        // left and right strings are expected to hold a placeholder; without one, the result is lr
        // unchanged.
        String lr = "";
        if (body_side == 0) { // left side
            lr = context.getString(R.string.left);
        } else {
            lr = context.getString(R.string.right);
        }

        // check if it's a not sided part of the body
        for (String notSidedBodySite : notSided) {
            if (body_site_main.equals(notSidedBodySite)) {
                body_site = this.body_site_main + " - " + side;
                return getBody_site_main(context) + " - " + gender;
            }
        }

        // check if it's a two-sided part of the body. if so assign a side
        for (String limb : twoSided) {
            if (body_site_main.equals(limb)) {
                body_site = String.format(lr, this.body_site_main);
                return getBodySiteWithSide(context, body_site);
            }
        }

        // check if it's a limb. if so assign a side
        for (String limb : limbs) {
            if (body_site_main.equals(limb)) {
                body_site = String.format(lr, this.body_site_main);
                String bodySiteArm = getBodySiteWithSide(context, body_site);
                bodySiteArm = bodySiteArm + " - " + gender;
                body_site = body_site + " - " + side;
                return bodySiteArm;
            }
        }

        // A site that matches none of the lists is stored and shown without any side or
        // orientation.
        body_site = body_site_main;
        return getBody_site_main(context);
    }

    /**
     * Runs only when body_site_main is null, empty or the literal text "null". The result is
     * cached in the field, so later changes to body_site have no effect until setBody_site_main
     * clears it. Example: "Left Arm - Front" contains "Left", so the text after it is " Arm -
     * Front", which is cut at the dash to " Arm " and trimmed to "Arm".
     */
    public String getBody_site_main() {
        if(body_site_main == null || body_site_main.isEmpty() || body_site_main.equals("null")) {
            // If body_site is also null, the empty or null main value is returned unchanged.
            if(body_site != null) {
                // Only the English words "Left" and "Right" are matched, and "Left" is tested
                // first; a label without them is kept whole except for the dash cut.
                if (body_site.contains("Left")) {
                    body_site_main = body_site.substring(body_site.indexOf("Left") + "Left".length());
                } else if (body_site.contains("Right")) {
                    body_site_main = body_site.substring(body_site.indexOf("Right") + "Right".length());
                } else {
                    body_site_main = body_site;
                }

                // skip the side body site.
                if (body_site_main.contains("-")) {
                    // The cut is at the first dash, so anything after it is dropped, including
                    // part of a name that itself contains a dash.
                    body_site_main = body_site_main.substring(0, body_site_main.indexOf("-"));
                }
                body_site_main = body_site_main.trim();
            }
        }
        return body_site_main;
    }

    /**
     * The two resource arrays are parallel: the position of the stored value in the values array
     * picks the display text at the same position. An unknown value, or a position past the end of
     * the display array, falls back to the raw main value.
     */
    public String getBody_site_main(Context context) {
        String[] bodySiteArray = context.getResources().getStringArray(R.array.mole_body_site_array);
        String[] bodySiteValuesArray = context.getResources().getStringArray(R.array.mole_body_site_array_values);

        int index = Arrays.asList(bodySiteValuesArray).indexOf(getBody_site_main());

        if(index < 0 || index >= bodySiteArray.length) {
            return getBody_site_main();
        }

        return bodySiteArray[index];
    }

    /**
     * Works like getBody_site_main(Context) but uses the sides arrays; on a miss it returns the
     * main site with no side, not the bodySite argument.
     */
    private String getBodySiteWithSide(Context context, String bodySite) {
        String[] bodySiteSideArray = context.getResources().getStringArray(R.array.mole_body_site_sides_array);
        String[] bodySiteSideValuesArray = context.getResources().getStringArray(R.array.mole_body_site_sides_array_values);

        int index = Arrays.asList(bodySiteSideValuesArray).indexOf(bodySite);

        if(index < 0 || index >= bodySiteSideArray.length) {
            return getBody_site_main();
        }

        return bodySiteSideArray[index];
    }

    public String getTag() {
        return tag;
    }

    public float getX3d() {
        return x3d;
    }

    public float getY3d() {
        return y3d;
    }

    public float getZ3d() {
        return z3d;
    }

    public float getXn() {
        return xn;
    }

    public float getYn() {
        return yn;
    }

    public float getZn() {
        return zn;
    }

    public int getType() {
        return type;
    }

    public int getSpot_order() {
        return spot_order;
    }

    public String getCreation_date() {
        return creation_date;
    }

    public String getColor() {
        return color;
    }

    public String getColor_label() {
        return color_label;
    }

    public boolean isIs_custom_color() {
        return is_custom_color;
    }

    public String getIcon() {
        return icon;
    }

    public void setId(int i) {
        this.id = i;
    }

    public void setPatient_id(int patientId) {
        this.patient_id = patientId;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setBody_side(int body_side) {
        this.body_side = body_side;
    }

    public void setBody_site(String body_site) {
        this.body_site = body_site;
    }

    public void setBody_site_main(String bsm) {
        this.body_site_main = bsm;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setX3d(float x3d) {
        this.x3d = x3d;
    }

    public void setY3d(float y3d) {
        this.y3d = y3d;
    }

    public void setZ3d(float z3d) {
        this.z3d = z3d;
    }

    public void setXn(float xn) {
        this.xn = xn;
    }

    public void setYn(float yn) {
        this.yn = yn;
    }

    public void setZn(float zn) {
        this.zn = zn;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSpot_order(int spot_order) {
        this.spot_order = spot_order;
    }

    public void setCreation_date(String dateString) {
        this.creation_date = dateString;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setColor_label(String color_label) {
        this.color_label = color_label;
    }

    public void setIs_custom_color(boolean isCustomColor) {
        this.is_custom_color = isCustomColor;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSkin_condition() {
        return skin_condition;
    }

    public void setSkin_condition(String skin_condition) {
        this.skin_condition = skin_condition;
    }

    /**
     * Choosing the localized "other" option moves the value into skin_condition_other as
     * prelimDefault and clears skin_condition; any other choice clears the other text, so at most
     * one of the two fields is set. skin_condition must not be null, because equals is called on
     * it.
     */
    public void setSkin_condition(Context context, String skin_condition, String prelimDefault) {
        // if selected other option in the skin condition radio field then set skin condition other to the name and reset the skin condition
        if(skin_condition.equals(context.getString(R.string.field_option_other))) {
            this.skin_condition = null;
            this.skin_condition_other = prelimDefault;
        }else {
            this.skin_condition = skin_condition;
            this.skin_condition_other = null;
        }
    }

    public String getSkin_condition_other() {
        return skin_condition_other;
    }

    public void setSkin_condition_other(String skin_condition_other) {
        this.skin_condition_other = skin_condition_other;
    }

    public boolean isCan_edit() {
        return can_edit;
    }

    public void setCan_edit(boolean can_edit) {
        this.can_edit = can_edit;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Returns -1 for an empty or null icon, or when no branch matches. The first chain applies to
     * every role; in the skin app, every non-empty icon maps to ic_dx there.
     */
    public int getDiagnosisImage(Context context) {
        int diagnosisIcon = -1;

        if (icon == null || icon.length() == 0)
            return diagnosisIcon;

        if (WelleLorApplication.isSkin_app()) {
            diagnosisIcon = R.drawable.ic_dx;
        } else if (icon.equals(context.getString(R.string.ic_referral))) {
            diagnosisIcon = R.drawable.ic_diagnosis_referral;
        } else if (icon.equals(context.getString(R.string.ic_normal))) {
            diagnosisIcon = R.drawable.ic_diagnosis_normal;
        } else if (icon.equals(context.getString(R.string.ic_implicit_other))) {
            diagnosisIcon = R.drawable.ic_diagnosis_implicit_other;
        } else if (icon.equals(context.getString(R.string.ic_explicit_other))) {
            diagnosisIcon = R.drawable.ic_diagnosis_explicit_other;
        } else if (icon.equals(context.getString(R.string.ic_diagnosis_is_pathology))) {
            diagnosisIcon = R.drawable.ic_diagnosis_pathology_action;
        } else if (icon.equals(context.getString(R.string.ic_physical_exam))) {
            diagnosisIcon = R.drawable.ic_diagnosis_physical_exam;
        } else if (icon.equals(context.getString(R.string.ic_retake))) {
            diagnosisIcon = R.drawable.ic_diagnosis_low_image_quality;
        } else if (icon.equals(context.getString(R.string.ic_biopsied))
                || icon.equals(context.getString(R.string.ic_biopsied_pathology))) {
            diagnosisIcon = R.drawable.ic_diagnosis_biopsy_excision;
        } else if (icon.equals(context.getString(R.string.diagnosis_followUp))) {
            diagnosisIcon = R.drawable.ic_diagnosis_followup;
        } else if (icon.equals(context.getString(R.string.ic_dermtech_assay_result))) {
            diagnosisIcon = R.drawable.app_icon;
        }

        // patient cannot see and actions
        if(LoginActivity.getRole() == User.Role.PATIENT)
            return diagnosisIcon;

        // For non-patient roles, a procedure icon replaces whatever the first chain picked, even
        // in the skin app.
        if (icon.equals(context.getString(R.string.ic_procedure))) {
            diagnosisIcon = R.drawable.ic_procedure;
        } else if (icon.equals(context.getString(R.string.ic_cryotherapy))) {
            diagnosisIcon = R.drawable.ic_procedure_cryotherapy;
        } else if (icon.equals(context.getString(R.string.ic_curettage_biopsy))) {
            diagnosisIcon = R.drawable.ic_procedure_curettage_biopsy;
        } else if (icon.equals(context.getString(R.string.ic_excision))) {
            diagnosisIcon = R.drawable.ic_procedure_excision;
        } else if (icon.equals(context.getString(R.string.ic_photodynamic_therapy))) {
            diagnosisIcon = R.drawable.ic_procedure_photodynamic_therapy;
        } else if (icon.equals(context.getString(R.string.ic_punch_biopsy))) {
            diagnosisIcon = R.drawable.ic_procedure_punch_biopsy;
        } else if (icon.equals(context.getString(R.string.ic_shave_saucerization_biopsy))) {
            diagnosisIcon = R.drawable.ic_procedure_shave_saucerization_biopsy;
        } else if (icon.equals(context.getString(R.string.ic_sutures))) {
            diagnosisIcon = R.drawable.ic_procedure_sutures;
        } else if (icon.equals(context.getString(R.string.ic_tropical_therapy))) {
            diagnosisIcon = R.drawable.ic_procedure_tropical_therapy;
        } else if (icon.equals(context.getString(R.string.ic_wound_check))) {
            diagnosisIcon = R.drawable.ic_procedure_wound_check;
        }

        return diagnosisIcon;
    }

    /**
     * Status codes 0 to 7 and -2 each set one icon string; any other status leaves icon as it was.
     */
    void setIconFromDiagnosisStatus(Context context, int status) {
        if (status == 0) {
            icon = context.getString(R.string.diagnosis_followUp);
        } else if (status == 1) {
            icon = context.getString(R.string.ic_retake);
        } else if (status == 2) {
            icon = context.getString(R.string.ic_physical_exam);
        } else if (status == 3) {
            icon = context.getString(R.string.ic_normal);
        } else if (status == 4) {
            icon = context.getString(R.string.ic_referral);
        } else if (status == 5) {
            icon = context.getString(R.string.ic_biopsied_pathology);
        } else if (status == 6) {
            icon = context.getString(R.string.ic_explicit_other);
        } else if (status == 7) {
            icon = context.getString(R.string.ic_dermtech);
        } else if (status == -2) {
            icon = context.getString(R.string.ic_implicit_other);
        }
    }

    /**
     * This roughly reverses setIconFromDiagnosisStatus. For example, status 4 sets ic_referral,
     * which maps back to 4. Both biopsied strings map to 5, and any unmatched icon, including
     * ic_implicit_other, gives -2, which matches the -2 status. The assay-result icon returns its
     * own text instead of a diagnosis name. icon must not be null.
     */
    String getDiagnosisType(Context context) {
        int diagnosis_type = -2;

        if (icon.equals(context.getString(R.string.diagnosis_followUp))) {
            diagnosis_type = 0;
        } else if (icon.equals(context.getString(R.string.ic_retake))) {
            diagnosis_type = 1;
        } else if (icon.equals(context.getString(R.string.ic_physical_exam))) {
            diagnosis_type = 2;
        } else if (icon.equals(context.getString(R.string.ic_normal))) {
            diagnosis_type = 3;
        } else if (icon.equals(context.getString(R.string.ic_referral))) {
            diagnosis_type = 4;
        } else if (icon.equals(context.getString(R.string.ic_biopsied))
                || icon.equals(context.getString(R.string.ic_biopsied_pathology))) {
            diagnosis_type = 5;
        } else if (icon.equals(context.getString(R.string.ic_explicit_other))) {
            diagnosis_type = 6;
        } else if (icon.equals(context.getString(R.string.ic_dermtech))) {
            diagnosis_type = 7;
        } else if(icon.equals(context.getString(R.string.ic_dermtech_assay_result))) {
            return context.getString(R.string.dermtech_result_available);
        }

        return Diagnosis.getDiagnosisName(context, diagnosis_type);
    }

    /**
     * return the json object of the mole
     */
    public String toJson(Context context, int place) throws JSONException {
        JSONObject mappedObject = new JSONObject();

        if (place == BodyMapActivity.ADD) { // ADDING NEW MOLE

            // -1 marks the spot as not yet known to the server; existing spots send their own ssid
            // and no creation_date.
            mappedObject.accumulate(context.getString(R.string.ssid), -1); // this means this is new mole
            setUuid(newUuid());
            setCreation_date(DateUtil.getDate(0));
            mappedObject.accumulate(context.getString(R.string.creation_date), getCreation_date());

        } else { // existing mole

            mappedObject.accumulate(context.getString(R.string.ssid), ssid);
        }

        if (getTag() != null)
            mappedObject.accumulate(context.getString(R.string.tag), tag);

        mappedObject.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
        mappedObject.accumulate(context.getString(R.string.account_id), getAccount_id(context));
        mappedObject.accumulate(context.getString(R.string.patient_id), patient_id);
        mappedObject.accumulate(context.getString(R.string.x), x);
        mappedObject.accumulate(context.getString(R.string.y), y);
        mappedObject.accumulate(context.getString(R.string.facing), facing);
        // body_site and body_site_main are sent as they stand, so whatever getBody_site(Context)
        // last wrote into them is what gets serialized.
        mappedObject.accumulate(context.getString(R.string.body_site), body_site);
        mappedObject.accumulate(context.getString(R.string.body_site_main), body_site_main);
        mappedObject.accumulate(context.getString(R.string.x3d), x3d);
        mappedObject.accumulate(context.getString(R.string.y3d), y3d);
        mappedObject.accumulate(context.getString(R.string.z3d), z3d);
        mappedObject.accumulate(context.getString(R.string.xn), xn);
        mappedObject.accumulate(context.getString(R.string.yn), yn);
        mappedObject.accumulate(context.getString(R.string.zn), zn);
        mappedObject.accumulate(context.getString(R.string.mole_type), type);
        mappedObject.accumulate(context.getString(R.string.last_modified), getLast_modified());
        mappedObject.accumulate(context.getString(R.string.uuid), getUuid());
        mappedObject.accumulate(context.getString(R.string.color_label), getColor_label());
        mappedObject.accumulate(context.getString(R.string.is_custom_color), isIs_custom_color());
        mappedObject.accumulate(context.getString(R.string.color), getColor());
        mappedObject.accumulate(context.getString(R.string.mole_skin_condition), skin_condition);
        mappedObject.accumulate(context.getString(R.string.mole_skin_condition_other), skin_condition_other);

        return mappedObject.toString();
    }

    /**
     * Starts from this spot's own last_modified and returns it directly when there is no context
     * to open the databases.
     */
    public String getLastUpdateDate(Context context) {
        String modifiedDate = getLast_modified();
        if (context == null)
            return modifiedDate;
        // Looks up the latest checkup by this spot's ssid; the date moves forward only when
        // DateUtil.isDateAfter reports the newer value as later.
        Checkup lastCheckup = CheckupDatabaseHandler.getInstance(context).getLastCheckup(ssid);

        if (lastCheckup != null) {
            if (DateUtil.isDateAfter(lastCheckup.getLast_modified(), modifiedDate)) {
                modifiedDate = lastCheckup.getLast_modified();
            }

            // The diagnosis date is checked only inside the checkup branch, so a spot with no
            // checkup never takes its diagnosis date.
            Diagnosis lastDiagnosis = DiagnosisDatabaseHandler.getInstance(context).getLastDiagnosisStatus(this);
            if (lastDiagnosis != null) {
                if (DateUtil.isDateAfter(lastDiagnosis.getLast_modified(), modifiedDate)) {
                    modifiedDate = lastDiagnosis.getLast_modified();
                }
            }
        }

        return modifiedDate;
    }
}
