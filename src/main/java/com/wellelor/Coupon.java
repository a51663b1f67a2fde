package com.wellelor;

/**
 * A discount code of a doctor's submission policy: the code the patient types and the discount in
 * percent of the price.
 */
public class Coupon {
    private int ssid;
    private String code;
    private float discount_percent;

    public int getSsid() {
        return ssid;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public float getDiscount_percent() {
        return discount_percent;
    }

    public void setDiscount_percent(float discount_percent) {
        this.discount_percent = discount_percent;
    }
}
