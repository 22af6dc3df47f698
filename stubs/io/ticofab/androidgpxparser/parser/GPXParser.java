// Stand-in for ticofab's android-gpx-parser, which no Maven repository here serves: reads a GPX
// document with XmlPullParser into its waypoints (lat, lon, name), routes and tracks.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GPXParser {

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "gpx");
            List<WayPoint> wayPoints = new ArrayList<>();
            List<Route> routes = new ArrayList<>();
            List<Track> tracks = new ArrayList<>();
            // lat and lon of the open <wpt>, null outside one; its <name> may follow.
            Double lat = null, lon = null;
            String name = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "wpt":
                            // Only lat, lon and name are kept, while the real library's waypoint
                            // also carries elevation, time and description when present.
                            lat = coordinate(parser, "lat");
                            lon = coordinate(parser, "lon");
                            name = null;
                            break;
                        case "name":
                            if (lat != null) name = parser.nextText();
                            break;
                        case "rte":
                            // Records an empty Route and skips its contents; the real library
                            // fills in each route's and track's name and points.
                            routes.add(new Route());
                            break;
                        case "trk":
                            tracks.add(new Track());
                            break;
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("wpt")) {
                    wayPoints.add(new WayPoint(lat, lon, name));
                    lat = null;
                    lon = null;
                }
            }
            return new Gpx(wayPoints, routes, tracks);
        } finally {
            in.close();
        }
    }

    private static Double coordinate(XmlPullParser parser, String attribute) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, attribute);
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException | NullPointerException e) {
            throw new XmlPullParserException("wpt without a valid " + attribute + ": " + value, parser, e);
        }
    }
}
