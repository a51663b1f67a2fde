/*
 * Holds an ssid, a spot count, a currency string and a float price, each read and written only
 * through its own getter and setter; nothing here checks, converts or links the values, and unset
 * fields stay zero or null.
 */
package com.wellelor;

/**
 * The price of a submission package of a doctor's policy, for a number of spots.
 */
public class BundlePrice {
    private int ssid;
    private int number_of_moles;
    private String currency;
    /**
     * A float, so amounts carry float rounding; the price holds no unit of its own and is read
     * together with currency.
     */
    private float price;

    public int getSsid() {
        return ssid;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

    public int getNumber_of_moles() {
        return number_of_moles;
    }

    public void setNumber_of_moles(int number_of_moles) {
        this.number_of_moles = number_of_moles;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
