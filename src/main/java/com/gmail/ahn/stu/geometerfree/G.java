/*
 * Holds app-wide static state for the map app: request codes, display sizes derived from the
 * screen, colors, user settings, the shared GoogleMap and manager handles, and selection indices.
 * It also supplies geometry helpers: ground distances through Location.distanceBetween, a signed
 * point-to-line distance, 2D rotation and interpolation along a Mercator straight line.
 * init(Activity) fills density and the size fields. Until then density is 0, so iDP and fDP return
 * 0, and ColorTheme.setTheme, which sizes strokes with iDP, should run after init.
 */
package com.gmail.ahn.stu.geometerfree;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class G {

    // global variables which are independent of map finalisation

    static AdSize adSize = AdSize.BANNER;

    /**
     * Request codes all have distinct values from 1 to 5, so one code can never be mistaken for
     * another.
     */
    static final int REQUEST_PLACE_SEARCH = 3;
    static final int REQUEST_SEND_FILE = 4;
    static final int REQUEST_SEND_CURRENT = 5;
    static final int REQUEST_LOCATION_SERVICE_PERMISSION = 1;
    static final int REQUEST_LOCATION_SERVICE_RESOLUTION = 2;

    // scaling factor to translate from device-independent pixels to screen pixels
    static float density;

    static float button_padding_ratio = 0.25f;
    /**
     * Set by init to the smaller of a fixed dp size and one seventh of the screen's short edge, in
     * pixels.
     */
    static int button_size;

    // true => magnitude of children buttons exceed that of master buttons
    static boolean wide_mode;

    // true => layout direction is specified to be Right to Left
    static boolean rtl = false;

    // Used to tell Fragments where to find owner Activities
    static UiManager uiManager;

    // Used to tell Fragments where to find the location service
    static LocationServiceManager locationServiceManager;

    static AdManager adManager; // Used to tell Fragments where to find AdView instance

    static GoogleMap map;
    /**
     * These four are set by init; min_map_padding is a tenth of the short screen edge in pixels.
     */
    static int min_map_padding;
    static int marker_pick_radius_finger;
    static int marker_pick_radius_stylus;
    static float slop_threshold;

    // state variables and default settings
    static boolean edit_mode = false;
    static boolean add_route_mode = false;
    static ButtonType path_edit_mode = ButtonType.Append;

    // display related
    static int icon_size;
    static float icon_stroke_width;
    static int text_size;

    static Location lastLocation; // last location pinpointed by the system (GPS etc.)

    // last saved map parameters
    static LatLng lastCameraPosition = new LatLng(0, 0);

    // actual map parameters
    static float zoom = 1.0f;

    static float bearing = 0;
    static float tilt = 0;
    /**
     * Starts at 2 and is only raised by getNextZIndex, so its first call returns 3.
     */
    static float zIndex = 2.0f;

    /**
     * Alpha 232 of 255 leaves the toolbar and map buttons slightly see-through.
     */
    static int toolbar_background_color = Color.argb(232, 239, 255, 239);
    static int button_icon_color = Color.rgb(0, 64, 176);
    static int edit_button_icon_color = Color.rgb(0, 96, 64);
    static int route_control_button_icon_color = Color.rgb(128, 64, 0);
    static int map_button_background_color = Color.argb(232, 255, 248, 248);
    static int checked_button_color = Color.argb(160, 128, 208, 255);
    static int button_ripple_color = Color.GRAY;
    static int map_button_perimeter_color = Color.rgb(160, 160, 160);

    /**
     * Starts at -1, below any valid list index.
     */
    static int iSelectedRoute = -1; // Routes derived from polylines

    // Nodes derived from markers
    static int iSelectedNode = -1;

    static final double EOF_SIGNATURE = 1.234567800e+90;

    static int screen_orientation = 4;
    static boolean fUseRtl = true;
    static LocationServiceStatus locationService = LocationServiceStatus.Disabled;

    /**
     * Each entry converts meters into the unit named beside it, e.g. 1000 m × 0.000621371 ≈ 0.621
     * miles and 1000 m × 0.001 = 1 km.
     */
    static final double[] distance_unit_conversion_rates = {
            0.000621371, // Mile
            1.09361, // Yard
            3.28084, // Feet
            0.001, // Kilometer
            1.0, // Meter
    };

    static MapStyle map_style = MapStyle.Normal;
    static DistanceUnit distance_unit = DistanceUnit.Mile;
    static ViewOptimizationDirection viewOptimizationDirection = ViewOptimizationDirection.Destination;
    static ViewOptimizationMode viewOptimizationMode = ViewOptimizationMode.Multi;
    static boolean fViewOptimizationIncludeMyLocation = true;
    static boolean fStrictEditMode = false;
    static boolean fShowZoomControl = true;

    static boolean fShowPathSelection = true;
    static boolean fShowNodeSelection = true;
    static boolean fShowTotalDistance = true;
    static boolean fShowSegmentDistance = true;
    static boolean fShowBendNode = true;
    static boolean fShowRnToolbar = true;

    static RouteNavMode routeNavMode = RouteNavMode.Multi;
    static RouteSeq routeSeq = RouteSeq.Number;

    static String fileName = "";

    static OptimizeViewState optimizeViewState = OptimizeViewState.OFF;
    static boolean fMigrating = false;

    static int maxMarkerSize = 64;
    static int maxTextSize = 64;
    /**
     * init overwrites both defaults with 20 on smaller screens and 24 on larger ones.
     */
    static int defaultMarkerSize = 20;
    static int defaultTextSize = 20;
    static int TimeTickPerSecond = 16;

    static int marker_size;

    /**
     * Lookup from array position to a GoogleMap map type constant, in the order satellite, normal,
     * hybrid, terrain.
     */
    static int[] googleMapType = new int[] {
            GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_HYBRID,
            GoogleMap.MAP_TYPE_TERRAIN
    };

    /**
     * Integer math: with density 2 and marker_size 20, iDP gives 40, then 40 / 8 + 1 = 6 px.
     */
    static int getPolylineWidth() {
        // adjust the polyline width according to marker size
        return G.iDP(G.marker_size) / 8 + 1;
    }

    //noinspection SameParameterValue
    static int iDP(float fDP) {
        // Casting truncates toward zero, e.g. density 2.625 × 20 = 52.5 becomes 52.
        return (int) (density * fDP);
    }

    static float getNextZIndex() {
        // Pre-increment stores and returns the raised value, so each caller gets a z-index above
        // every earlier one.
        return ++G.zIndex;
    }

    /**
     * Theme colors and stroke widths, all static, written only by setTheme; widths are in pixels
     * via iDP.
     */
    static class ColorTheme {
        static int colorPolyline;
        static int colorMarkerSelectionFrom;
        static int colorMarkerSelectionTo;
        static int markerSelectionSize;
        static int colorPolylineSelection;
        static int polylineSelectionWidth;
        static int colorMarkerOrigin;
        static int colorMarkerViaPt;
        static int colorMarkerBendPt;
        static int colorMarkerDestination;
        static int colorMarkerLocation;
        static int colorMarkerSearch;
        static int colorTextSegmentDistance;
        static int colorShadowSegmentDistance;
        static int colorGlowSegmentDistance;
        static int colorTextTotalDistance;
        static int colorShadowTotalDistance;
        static int colorGlowTotalDistance;
        static int widthShadowSegmentDistance;
        static int widthShadowTotalDistance;
        static int widthGlowSegmentDistance;
        static int widthGlowTotalDistance;

        static void setTheme(ColorThemeType themeType) {

            IconBuilder.resetBitmapSize();

            // The switch has a case for each of the two ColorThemeType values, so every field is
            // assigned for either theme.
            switch (themeType) {

                case Light:

                    colorPolyline = Color.rgb(0x40, 0x80, 0xff);
                    colorMarkerSelectionFrom = Color.argb(0xff, 0xff, 0xa0, 0x00);
                    // Alpha 0 makes the selection gradient fade from opaque orange to fully
                    // transparent.
                    colorMarkerSelectionTo = Color.argb(0, 0xff, 0x60, 0x00);
                    markerSelectionSize = iDP(8);
                    colorPolylineSelection = Color.argb(0x80, 0xff, 0x40, 0x00);
                    polylineSelectionWidth = iDP(6);
                    colorMarkerOrigin = Color.BLUE;
                    colorMarkerViaPt = Color.GREEN;
                    colorMarkerBendPt = Color.WHITE;
                    colorMarkerDestination = Color.RED;
                    colorMarkerLocation = Color.BLUE;
                    colorMarkerSearch = Color.YELLOW;
                    colorTextSegmentDistance = Color.BLACK;
                    colorShadowSegmentDistance = Color.WHITE;
                    colorGlowSegmentDistance = Color.argb(0x80, 0xff, 0xff, 0xff);
                    colorTextTotalDistance = Color.BLUE;
                    colorShadowTotalDistance = Color.argb(0xff, 0x80, 0xff, 0x00);
                    colorGlowTotalDistance = Color.argb(0x40, 0x80, 0xff, 0x00);
                    widthShadowSegmentDistance = iDP(2);
                    widthShadowTotalDistance = iDP(2);
                    widthGlowSegmentDistance = iDP(2);
                    widthGlowTotalDistance = iDP(2);

                    break;

                case Dark:

                    colorPolyline = Color.rgb(0x00, 0xff, 0xb0);
                    colorMarkerSelectionFrom = Color.argb(0xff, 0xff, 0xa0, 0x00);
                    colorMarkerSelectionTo = Color.argb(0, 0xff, 0x60, 0x00);
                    markerSelectionSize = iDP(8);
                    colorPolylineSelection = Color.argb(0xe0, 0xff, 0x60, 0x00);
                    polylineSelectionWidth = iDP(6);
                    colorMarkerOrigin = Color.BLUE;
                    colorMarkerViaPt = Color.GREEN;
                    colorMarkerBendPt = Color.WHITE;
                    colorMarkerDestination = Color.RED;
                    colorMarkerLocation = Color.BLUE;
                    colorMarkerSearch = Color.YELLOW;
                    colorTextSegmentDistance = Color.YELLOW;
                    colorShadowSegmentDistance = Color.BLACK;
                    colorGlowSegmentDistance = Color.argb(0x80, 0x00, 0x00, 0x00);
                    colorTextTotalDistance = Color.GREEN;
                    colorShadowTotalDistance = Color.BLACK;
                    colorGlowTotalDistance = Color.argb(0x80, 0x00, 0x00, 0x00);
                    widthShadowSegmentDistance = iDP(2);
                    widthShadowTotalDistance = iDP(2);
                    widthGlowSegmentDistance = iDP(3);
                    widthGlowTotalDistance = iDP(3);

                    break;
            }
        }
    }

    enum ColorThemeType {
        Dark, Light,
    }

    static float getMaxZIndex(int iFixedLayer) {
        // Integer.MAX_VALUE / 256 = 8388607, which is below 2^24, so the float result is exact;
        // layer 1 gives 8388606.
        return Integer.MAX_VALUE / 256 - iFixedLayer;
    }

    /**
     * Location.distanceBetween writes the ellipsoidal distance in meters into fResult[0].
     */
    static double distance(Node node1, Node node2) {
        float[] fResult = new float[1];
        Location.distanceBetween(node1.latLng.latitude, node1.latLng.longitude,
                node2.latLng.latitude, node2.latLng.longitude, fResult);
        return fResult[0];
    }

    static double distance(LatLng latLng1, LatLng latLng2) {
        float[] fResult = new float[1];
        Location.distanceBetween(latLng1.latitude, latLng1.longitude,
                latLng2.latitude, latLng2.longitude, fResult);
        return fResult[0];
    }

    /**
     * Signed perpendicular distance from pointD to the infinite line through pointDFm and
     * pointDTo; the sign tells the side. Example: point (0,1), line (0,0) to (1,0) gives (0 - 1 +
     * 0 - 0) / 1 = -1. The denominator is the Fm–To length, so the two ends must differ.
     */
    static double distance(PointD pointD, PointD pointDFm, PointD pointDTo) {
        return (pointD.x * (pointDTo.y - pointDFm.y) - pointD.y * (pointDTo.x - pointDFm.x) +
                pointDTo.x * pointDFm.y - pointDTo.y * pointDFm.x) /
                Math.sqrt((pointDTo.y - pointDFm.y) * (pointDTo.y - pointDFm.y) +
                        (pointDTo.x - pointDFm.x) * (pointDTo.x - pointDFm.x));
    }

    /**
     * Sums the walking distance from node iFmNode to node iToNode, both route indices. The first
     * branch adds consecutive node gaps inside groupFm only. The other branch adds the rest of
     * groupFm, then each whole group's stored distance up to groupTo, then groupTo's part measured
     * from latLngBase up to node iToNode. The while loop follows next links and expects groupTo to
     * be reached from groupFm.
     */
    static double distance(Group groupFm, int iFmNode, Group groupTo, int iToNode) {

        double fDistance = 0;

        // determine if the node to distance is within the fm Group
        if (groupFm.iBase + groupFm.size() > iToNode) {
            // Example: iBase 0, size 5, iFmNode 0, iToNode 3 sums the gaps 0–1, 1–2 and 2–3.
            for (int i = iFmNode - groupFm.iBase; i < iToNode - groupFm.iBase; i++)
                fDistance += distance(groupFm.getNode(i), groupFm.getNode(i + 1));
        } else {
            double fDistanceFm = 0, fDistanceTo = 0, fDistanceBetween = 0;
            // Runs to the last node of groupFm, since i + 1 must stay below size().
            for (int i = iFmNode - groupFm.iBase; i < groupFm.size() - 1; i++)
                fDistanceFm += distance(groupFm.getNode(i), groupFm.getNode(i + 1));
            Group group = groupFm.next;
            // A group ending at or before iToNode is wholly passed, so its stored distance is
            // added and the walk moves on.
            while (group.iBase + group.size() <= iToNode) {
                fDistanceBetween += group.distance;
                group = group.next;
            }
            LatLng latLng = groupTo.latLngBase;
            // Uses <= so node iToNode itself is reached; each step measures from the previous
            // point, starting at latLngBase.
            for (int i = 0; i <= iToNode - groupTo.iBase; i++) {
                fDistanceTo += distance(latLng, groupTo.getNode(i).latLng);
                latLng = groupTo.getNode(i).latLng;
            }
            fDistance = fDistanceFm + fDistanceBetween + fDistanceTo;
        }

        return fDistance;
    }

    /**
     * Rotates about the origin, counterclockwise for positive degrees with y up; (1, 0) by 90
     * gives about (0, 1).
     */
    static PointD rotate(double fx, double fy, double fDegree) {
        double fAngle = Math.toRadians(fDegree);
        double fcos = Math.cos(fAngle), fsin = Math.sin(fAngle);
        return new PointD(fx * fcos - fy * fsin, fx * fsin + fy * fcos);
    }

    /**
     * Shifts the point so rotateCenter sits at the origin, rotates, then shifts back.
     */
    static PointD rotate(double fx, double fy, double fDegree, PointD rotateCenter) {
        double fAngle = Math.toRadians(fDegree);
        double fcos = Math.cos(fAngle), fsin = Math.sin(fAngle);
        return new PointD((fx - rotateCenter.x) * fcos - (fy - rotateCenter.y) * fsin + rotateCenter.x,
                (fx - rotateCenter.x) * fsin + (fy - rotateCenter.y) * fcos + rotateCenter.y);
    }

    static LatLng midPoint(LatLng latLngFm, LatLng latLngTo, double fParam) {

        // param = 0 : latLngFm
        // param = 0.5 : midpoint
        // param = 1 : latLngTo

        double lat1 = Math.toRadians(latLngFm.latitude);
        double lon1 = latLngFm.longitude;
        // Mercator y = ln(tan φ + sec φ); it grows without bound near ±90° latitude.
        double mercator1 = Math.log(Math.tan(lat1) + 1 / Math.cos(lat1));
        double lat2 = Math.toRadians(latLngTo.latitude);
        double lon2 = latLngTo.longitude;
        double mercator2 = Math.log(Math.tan(lat2) + 1 / Math.cos(lat2));

        // midpoint
        double lonDelta = lon2 - lon1;
        // Both longitude and Mercator y are interpolated linearly in fParam, so the points lie on
        // a straight Mercator line, a rhumb line.
        double lonIntermediate = lon1 + lonDelta * fParam;
        // Example: lon1 170, lon2 -170 gives lonDelta -340, so the short way is +20; fParam 0.5
        // gives 180, and fParam 0.75 gives 185, wrapped to -175.
        if (lon1 * lon2 < 0) { // pay attention to the 180 longitude crossing case
            if (lonDelta < -180) { // at least partially across 180 degrees longitude
                // place the midpoint within 360 degrees longitude 
                lonIntermediate = lon1 + (lonDelta + 360) * fParam;
                // keep the midpoint within +/-180 degrees longitude 
                if (lonIntermediate > 180)
                    lonIntermediate -= 360;
            } else if (lonDelta > 180) { // at least partially across 180 degrees longitude
                // place the midpoint within 360 degrees longitude 
                lonIntermediate = lon1 + (lonDelta - 360) * fParam;
                // keep the midpoint within +/-180 degrees longitude 
                if (lonIntermediate < -180)
                    lonIntermediate += 360;
            }
        }
        // atan(sinh(y)) inverts the Mercator formula back to latitude in radians.
        double lat3 = Math.toDegrees(Math.atan(Math.sinh(mercator1 + fParam * (mercator2 - mercator1))));
        return new LatLng(lat3, lonIntermediate);
    }

    //noinspection SameParameterValue
    static float fDP(float fDP) {
        // Same as iDP but keeps the fraction.
        return G.density * fDP;
    }

    static void init(Activity activity) {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // Short edge in pixels, whatever the orientation.
        int iShortEdge = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
        // Short edge in dp decides the size class; 1080 px at density 2.625 is about 411 dp, so
        // button_size = min(147, 154) = 147.
        if (iShortEdge / metrics.density < 728) {
            button_size = Math.min(iDP(56), iShortEdge / 7);
            defaultTextSize
                    = defaultMarkerSize
                    = 20;
        } else {
            button_size = Math.min(iDP(64), iShortEdge / 7);
            defaultTextSize
                    = defaultMarkerSize
                    = 24;
        }
        // density × (button_size / density / 56) is button_size / 56 in pixels, about 2.6 for a
        // 147 px button.
        icon_stroke_width = fDP(button_size / metrics.density / 56f);
        // Wide mode needs the screen width to hold more than twelve buttons.
        wide_mode = metrics.widthPixels > 12 * button_size;

        // Usable width in dp; in landscape, seven buttons plus 16 dp are taken off first.
        int iMinWidth = (int) (metrics.widthPixels / metrics.density); // in dips
        if (metrics.widthPixels > metrics.heightPixels)
            iMinWidth -= 7 * button_size / metrics.density + 16;

        // 468 and 728 dp are the widths of FULL_BANNER and LEADERBOARD, so the largest banner that
        // fits is chosen, otherwise BANNER.
        adSize = AdSize.BANNER;
        if (iMinWidth >= 468)
            adSize = AdSize.FULL_BANNER;
        if (iMinWidth >= 728)
            adSize = AdSize.LEADERBOARD;

        // map is cleared here and stays null until assigned elsewhere.
        map = null;
        // Marker and text sizes restart from the defaults just chosen for this screen class.
        marker_size = G.defaultMarkerSize;
        text_size = G.defaultTextSize;
        min_map_padding = iShortEdge / 10;
        marker_pick_radius_finger = iDP(24);
        marker_pick_radius_stylus = iDP(10);
        slop_threshold = fDP(5);
        icon_size = iDP(20);

    }

    //noinspection RedundantIfStatement
    public static String getFilenameBase(String filename) {

        // The strict > returns a bare ".geometer" unchanged; "trip.geometer" becomes "trip". The
        // match is case-sensitive.
        if (filename.length() > ".geometer".length()) {
            if (filename.substring(filename.length() - ".geometer".length(),
                    filename.length()).equals(".geometer")) {
                filename = filename.substring(0, filename.length() - ".geometer".length());
            }
        }

        return filename;
    }

    static void showAlertDialog(AlertDialog alertDialog) {
        // show() must come first, since the message view is only found once the dialog has been
        // shown.
        alertDialog.show();
        // Set alert message to r2l as appropriate
        TextView textViewAlert = alertDialog.findViewById(android.R.id.message);
        // setTextDirection exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            textViewAlert.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    }
}
