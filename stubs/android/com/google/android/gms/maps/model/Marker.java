/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (see
 * com.google.android.gms.maps.SupportMapFragment): a marker's position and icon, and the
 * button that shows it on the map, which remove takes off.
 */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

public final class Marker {
    private final LatLng position;
    private BitmapDescriptor icon;
    private final View view;

    public Marker(MarkerOptions options, View view) {
        position = options.getPosition();
        icon = options.getIcon();
        this.view = view;
    }

    public void remove() {
        ((ViewGroup) view.getParent()).removeView(view);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
