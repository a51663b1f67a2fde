/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (see SupportMapFragment): keeps
 * the camera position and the markers, shows each marker as a button in the stand-in map view, and
 * calls the marker-click listener when one is clicked; when the listener does not consume the
 * click, the camera centres on the marker, as the real map does.
 */
package com.google.android.gms.maps;

import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final LinearLayout view;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(LinearLayout view) {
        this.view = view;
    }

    public final Marker addMarker(MarkerOptions options) {
        Button button = new Button(view.getContext());
        Marker marker = new Marker(options, button);
        LatLng position = options.getPosition();
        button.setText(options.getTitle() != null ? options.getTitle() : position.latitude + ", " + position.longitude);
        button.setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
            }
        });
        view.addView(button);
        return marker;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }
}
