/*
 * Holds a referral between two doctors, identified by their ssids, plus the last referral time
 * kept as an unparsed string and an office-visit flag. All constructors and accessors are
 * package-private. The no-argument constructor leaves both ids at 0, the string null and the flag
 * false.
 */
package com.wellelor;

public class Referral {
    private int doctor_a_ssid;
    private int doctor_b_ssid;
    private String last_referred_on;
    private boolean is_office_visit;

    Referral() {
    }


    Referral(int doctor_a_ssid, int doctor_b_ssid, String last_referred_on, boolean is_office_visit) {
        this.doctor_a_ssid = doctor_a_ssid;
        this.doctor_b_ssid = doctor_b_ssid;
        this.last_referred_on = last_referred_on;
        this.is_office_visit = is_office_visit;
    }


    int getDoctor_a_ssid() {
        return doctor_a_ssid;
    }


    void setDoctor_a_ssid(int doctor_a_ssid) {
        this.doctor_a_ssid = doctor_a_ssid;
    }


    int getDoctor_b_ssid() {
        return doctor_b_ssid;
    }


    void setDoctor_b_ssid(int doctor_b_ssid) {
        this.doctor_b_ssid = doctor_b_ssid;
    }


    String getLast_referred_on() {
        return last_referred_on;
    }


    void setLast_referred_on(String last_referred_on) {
        this.last_referred_on = last_referred_on;
    }


    boolean getIs_office_visit() {
        return is_office_visit;
    }


    void setIs_office_visit(boolean is_office_visit) {
        this.is_office_visit = is_office_visit;
    }
}
