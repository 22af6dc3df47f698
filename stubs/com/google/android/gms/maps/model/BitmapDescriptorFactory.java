// Stand-in for Google Maps' BitmapDescriptorFactory (see com.google.android.gms.maps.MapView).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_BLUE = 240.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
