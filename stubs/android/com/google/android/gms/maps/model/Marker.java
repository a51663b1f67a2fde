/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (see
 * com.google.android.gms.maps.SupportMapFragment): a marker's position and icon.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
