// Stand-in for android-gpx-parser's WayPoint (see GPXParser): a <wpt> with its lat, lon and name.
package io.ticofab.androidgpxparser.parser.domain;

public class WayPoint {
    private final Double latitude;
    private final Double longitude;
    private final String name;

    public WayPoint(Double latitude, Double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
