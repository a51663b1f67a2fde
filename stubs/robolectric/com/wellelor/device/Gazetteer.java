/*
 * Stand-in for the device's geocoding service (android.location.Geocoder, which asks Google's
 * online service on a device; Robolectric's own shadow answers nothing). Reverse geocoding is
 * computed from the coordinates: the nearest of a small list of places, within 150 km, gives the
 * address (city, state or province, country); farther from all of them there is no address.
 * Registered in robolectric.properties.
 */
package com.wellelor.device;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class Gazetteer {

    /** City, state or province, country code, latitude, longitude. */
    private static final String[][] PLACES = {
            {"Austin", "Texas", "US", "30.27", "-97.74"}, {"Houston", "Texas", "US", "29.76", "-95.37"},
            {"New York", "New York", "US", "40.71", "-74.01"}, {"Los Angeles", "California", "US", "34.05", "-118.24"},
            {"San Francisco", "California", "US", "37.77", "-122.42"}, {"Chicago", "Illinois", "US", "41.88", "-87.63"},
            {"Miami", "Florida", "US", "25.76", "-80.19"}, {"Seattle", "Washington", "US", "47.61", "-122.33"},
            {"Denver", "Colorado", "US", "39.74", "-104.99"}, {"Boston", "Massachusetts", "US", "42.36", "-71.06"},
            {"Toronto", "Ontario", "CA", "43.65", "-79.38"}, {"Vancouver", "British Columbia", "CA", "49.28", "-123.12"}};
    private static final double MAX_KM = 150;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
            throw new IllegalArgumentException("latitude or longitude out of range");
        String[] nearest = null;
        double best = MAX_KM;
        for (String[] place : PLACES) {
            double km = distance(latitude, longitude, Double.parseDouble(place[3]), Double.parseDouble(place[4]));
            if (km <= best) {
                best = km;
                nearest = place;
            }
        }
        List<Address> addresses = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.US);
            address.setLocality(nearest[0]);
            address.setAdminArea(nearest[1]);
            address.setCountryCode(nearest[2]);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            addresses.add(address);
        }
        return addresses;
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
