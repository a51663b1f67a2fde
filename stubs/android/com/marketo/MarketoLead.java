/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo;

import com.marketo.errors.MktoException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The person using the app, as a lead of the marketing service. A null value leaves the field
 * unset.
 */
public class MarketoLead {

    private final JSONObject fields = new JSONObject();

    public void setEmail(final String email) throws MktoException {
        setCustomField("email", email);
    }

    public void setFirstName(final String firstName) throws MktoException {
        setCustomField("firstName", firstName);
    }

    public void setLastName(final String lastName) throws MktoException {
        setCustomField("lastName", lastName);
    }

    public void setAddress(final String address) throws MktoException {
        setCustomField("address", address);
    }

    public void setCity(final String city) throws MktoException {
        setCustomField("city", city);
    }

    public void setState(final String state) throws MktoException {
        setCustomField("state", state);
    }

    public void setPostalCode(final String postalCode) throws MktoException {
        setCustomField("postalCode", postalCode);
    }

    public void setGender(final String gender) throws MktoException {
        setCustomField("gender", gender);
    }

    public void setBirthDay(final String birthDay) throws MktoException {
        setCustomField("dateOfBirth", birthDay);
    }

    /**
     * Throws when the field has no name.
     */
    public void setCustomField(final String name, final String value) throws MktoException {
        try {
            fields.put(name, value);
        } catch (JSONException e) {
            throw new MktoException("Invalid lead field " + name, e);
        }
    }

    public JSONObject getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
