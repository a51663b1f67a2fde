/*
 * Keeps one pharmacy search result as plain mutable fields behind getters and setters, with no
 * checks or derived values; each setter stores its argument as given, null included.
 */
package com.wellelor;

import java.io.Serializable;

/**
 * A pharmacy found by the e-prescription pharmacy search: its id, name, address, map position and
 * phone. Serializable, so the chosen pharmacy can be returned in an Intent.
 */
public class PharmacyInfo implements Serializable {

    /**
     * Held as a String, so compare ids with equals rather than ==.
     */
    private String pharmacyID;
    private String storeName;
    private String address1;
    private String city;
    private String state;
    private String zipCode;
    /**
     * Latitude and longitude default to 0.0 until set, so an unset position reads as 0,0 rather
     * than as missing.
     */
    private double latitude;
    private double longitude;
    private String primaryPhone;

    public String getPharmacyID() {
        return pharmacyID;
    }

    public void setPharmacyID(String pharmacyID) {
        this.pharmacyID = pharmacyID;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * No range check here: any double, NaN included, is stored.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPrimaryPhone() {
        return primaryPhone;
    }

    /**
     * Stored as given, with no formatting or validation.
     */
    public void setPrimaryPhone(String primaryPhone) {
        this.primaryPhone = primaryPhone;
    }
}
