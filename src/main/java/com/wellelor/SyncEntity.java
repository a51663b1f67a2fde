package com.wellelor;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.UUID;

/**
 * Base of every object that is synchronised with the server. ssid is the server id (0 until one
 * is known, negative while a queued change holds a temporary one, see NotSyncedObject), uuid the
 * id made on the device, and account_id the clinic the object belongs to (-1 when not known).
 */
public class SyncEntity {

    /**
     * Kinds of synced objects, used to tag log entries and offline changes.
     */
    public enum Type {
        OTHER,
        PATIENT,
        DOCTOR,
        MOLE,
        CHECKUP,
        IMAGE,
        QUESTION,
        DIAGNOSIS,
        DIAGNOSIS_IMAGE,
        SELF_EXAM,
        BODY_PART_IMAGE,
        BODY_PART_MOLE,
        BODY_PART_MOLE_PAIR,
        GALLERY_IMAGE
    }

    /**
     * Stands in for a uuid where none is known, e.g. as the database key of a guest.
     */
    private static final String UUID_PLACEHOLDER = "00000000-0000-0000-0000-000000000000";

    @Expose
    protected int ssid;
    @Expose
    protected String uuid;
    @Expose(serialize = false)
    protected String last_modified;
    @Expose(serialize = false)
    protected boolean is_deleted;
    @Expose(serialize = false)
    protected int account_id = -1;

    public static String getUuidPlaceholder() {
        return UUID_PLACEHOLDER;
    }

    /**
     * @return a new random uuid; it is not stored in this object
     */
    public String newUuid() {
        return UUID.randomUUID().toString();
    }

    public int getSsid() {
        return ssid;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    /**
     * @return the stored account (clinic) id, -1 when none is known
     */
    public int getAccount_id() {
        return account_id;
    }

    /**
     * @return the stored account id, or the current user's selected clinic when none is known
     */
    public int getAccount_id(Context context) {
        if (account_id <= 0 && context != null) {
            return ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context));
        }
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    /**
     * Puts the object into the current user's selected clinic.
     */
    public void setAccount_id(Context context) {
        this.account_id = ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context));
    }
}
