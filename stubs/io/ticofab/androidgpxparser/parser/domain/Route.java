// Stand-in for android-gpx-parser's Route (see GPXParser): one <rte>. The app only counts them.
package io.ticofab.androidgpxparser.parser.domain;

public class Route {
}
