// Stand-in for Google Maps' BitmapDescriptor (see com.google.android.gms.maps.MapView): a marker
// icon, here the hue of the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
