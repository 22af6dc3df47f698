// Stand-in for android-gpx-parser's Gpx (see GPXParser): what one GPX document holds.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * Holds only the three lists; the real Gpx also carries the document's version and creator.
 */
public class Gpx {
    private final List<WayPoint> wayPoints;
    private final List<Route> routes;
    private final List<Track> tracks;

    public Gpx(List<WayPoint> wayPoints, List<Route> routes, List<Track> tracks) {
        this.wayPoints = wayPoints;
        this.routes = routes;
        this.tracks = tracks;
    }

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
