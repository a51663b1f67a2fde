/*
 * Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (the rest of
 * play-services-maps 17.0.0 is served). The served map loads its renderer from Google Play services
 * on the device, which can't run under Robolectric on the JVM. This one is a plain view: a column in
 * which GoogleMap lists its markers, each a button that clicks the marker; it hands its map to
 * getMapAsync's callback on the main thread, as the served fragment does once the map is ready.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markers = new LinearLayout(inflater.getContext());
        markers.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(markers);
        return markers;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map != null) callback.onMapReady(map);
        });
    }
}
