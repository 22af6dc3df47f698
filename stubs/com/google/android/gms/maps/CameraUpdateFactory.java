// Stand-in for Google Maps' CameraUpdateFactory (see MapView).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /**
     * This stub uses a fixed ceiling, whereas on Google Maps the zoom a camera update can reach is
     * limited by the map's own maximum zoom, which varies with map type and place.
     */
    private static final float MAX_ZOOM = 21;

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((from, w, h) -> new CameraPosition(latLng, from.zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((from, w, h) -> new CameraPosition(latLng, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((from, w, h) -> cameraPosition);
    }

    /** Centres the bounds, north up and flat, with the greatest zoom at which they fit within the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, w, h) -> {
            if (w == 0 || h == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            // Spans as fractions of the 256-pixel world tile of zoom 0 (Web Mercator).
            double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double latSpan = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoom = Math.min(log2((w - 2 * padding) / 256.0 / lngSpan), log2((h - 2 * padding) / 256.0 / latSpan));
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            return new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)), 0, 0);
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
