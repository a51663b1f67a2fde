package com.wellelor;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An account holder: the profile shared by patients and doctors. dob is kept as text in the
 * dob_format ("yyyy-MM-dd"); gender is 1 for male and 0 for female; profile picture and consent
 * signature are kept both as bytes (local copy) and as the server url.
 */
public class User extends SyncEntity {

    public enum Role {PATIENT, DOCTOR}

    /**
     * The form dob is stored and sent in; it matches R.string.dob_format.
     */
    private static final String DOB_FORMAT = "yyyy-MM-dd";

    protected Role role;

    private int id;
    @Expose
    private String username;
    @Expose
    protected String email;
    @Expose
    protected String first_name;
    @Expose
    protected String last_name;
    @Expose
    private int gender;
    @Expose
    private String dob;
    @Expose
    private String address;
    @Expose
    private String country;
    @Expose
    private String province;
    @Expose
    private String city;
    @Expose
    private String postal_code;
    @Expose
    private String personal_phone;
    @Expose
    private String work_phone;
    @Expose
    private String serial_number;
    @Expose(serialize = false)
    private int is_activated;
    @Expose(serialize = false)
    private boolean has_temp_pw;
    @Expose(serialize = false)
    private boolean total_body;
    @Expose(serialize = false)
    private boolean total_body_2;
    @Expose(serialize = false)
    private int permission;
    private byte[] profile_picture = new byte[0];
    @Expose(serialize = false)
    private String profile_picture_url;
    private byte[] consent_signature = new byte[0];
    @Expose(serialize = false)
    private String consent_signature_url;

    public Role getRole() {
        return role;
    }

    /**
     * @return first and last name
     */
    public String getName() {
        return first_name + " " + last_name;
    }

    /**
     * @return the age in whole years from dob: 0 when dob is missing or unreadable, negative for a
     * date of birth in the future
     */
    public int getAge() {
        Date birth = parseDob(dob);
        if (birth == null)
            return 0;

        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)))
            age--;
        return age;
    }

    /**
     * Reads a date of birth in the stored form, or else as shown to the user (the device
     * language's medium date).
     */
    private static Date parseDob(String dob) {
        if (dob == null || dob.isEmpty() || dob.equals("null"))
            return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(DOB_FORMAT, Locale.US);
            format.setLenient(false);
            return format.parse(dob);
        } catch (ParseException e) {
            try {
                Locale locale = new Locale(Locale.getDefault().getLanguage());
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).parse(dob);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    /**
     * Users are the same account when their ssids match.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof User))
            return false;
        return ssid == ((User) object).ssid;
    }

    @Override
    public int hashCode() {
        return ssid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostal_code() {
        return postal_code;
    }

    public void setPostal_code(String postal_code) {
        this.postal_code = postal_code;
    }

    public String getPersonal_phone() {
        return personal_phone;
    }

    public void setPersonal_phone(String personal_phone) {
        this.personal_phone = personal_phone;
    }

    public String getWork_phone() {
        return work_phone;
    }

    public void setWork_phone(String work_phone) {
        this.work_phone = work_phone;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    /**
     * @return 1 when the account is activated (e.g. by a device serial number), else 0
     */
    public int getIs_activated() {
        return is_activated;
    }

    public void setIs_activated(int is_activated) {
        this.is_activated = is_activated;
    }

    /**
     * @return true while the account still has a temporary password to be changed
     */
    public boolean getHas_temp_pw() {
        return has_temp_pw;
    }

    public void setHas_temp_pw(boolean has_temp_pw) {
        this.has_temp_pw = has_temp_pw;
    }

    /**
     * @return true when full-body imaging is enabled for the account
     */
    public boolean getTotal_body() {
        return total_body;
    }

    public void setTotal_body(boolean total_body) {
        this.total_body = total_body;
    }

    /**
     * @return true when the template based full-body imaging (TBP 2) is enabled
     */
    public boolean getTotal_body_2() {
        return total_body_2;
    }

    public void setTotal_body_2(boolean total_body_2) {
        this.total_body_2 = total_body_2;
    }

    /**
     * @return what the logged-in user may do with this record (the PermissionsDatabaseHandler
     * permission values)
     */
    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public byte[] getProfile_picture() {
        return profile_picture;
    }

    public void setProfile_picture(byte[] profile_picture) {
        this.profile_picture = profile_picture;
    }

    public String getProfile_picture_url() {
        return profile_picture_url;
    }

    public void setProfile_picture_url(String profile_picture_url) {
        this.profile_picture_url = profile_picture_url;
    }

    public byte[] getConsent_signature() {
        return consent_signature;
    }

    public void setConsent_signature(byte[] consent_signature) {
        this.consent_signature = consent_signature;
    }

    public String getConsent_signature_url() {
        return consent_signature_url;
    }

    public void setConsent_signature_url(String consent_signature_url) {
        this.consent_signature_url = consent_signature_url;
    }
}
