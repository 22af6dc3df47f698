// Stand-in for android-gpx-parser's Track (see GPXParser): one <trk>. The app only counts them.
package io.ticofab.androidgpxparser.parser.domain;

public class Track {
}
