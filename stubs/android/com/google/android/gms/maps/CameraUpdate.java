/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (see SupportMapFragment): the
 * camera position a move leads to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
