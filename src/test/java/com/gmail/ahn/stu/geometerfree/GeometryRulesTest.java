/*
 * Checks the geometry helpers the route code rests on: G.midPoint and G.distance, UiManager's
 * longitude normalization, its cartesian projection around a chosen center, and its private bounds
 * overlap test. The G helpers are called directly, while the UiManager ones need a started
 * activity so that G.uiManager exists, and overlap is reached by reflection. Most cases sit at the
 * 180 meridian, where longitudes wrap.
 */
package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import java.lang.reflect.Method;

/** The geometry the jobs rest on: midpoints, longitudes, the cartesian plane and bounds across 180. */
public class GeometryRulesTest extends AppTestBase {

    @Test
    public void midPointTakesTheShortWayAcross180() {
        // From 170 to -170 is 20 degrees east across 180, not 340 west: halfway is 180 (either
        // sign), three quarters is 185, written -175, and the reverse direction gives 175.
        assertEquals(180, Math.abs(G.midPoint(new LatLng(0, 170), new LatLng(0, -170), 0.5).longitude), 1e-9);
        assertEquals(-175, G.midPoint(new LatLng(0, 170), new LatLng(0, -170), 0.75).longitude, 1e-9);
        assertEquals(175, G.midPoint(new LatLng(0, -170), new LatLng(0, 170), 0.75).longitude, 1e-9);
        assertEquals(5, G.midPoint(new LatLng(0, 0), new LatLng(0, 10), 0.5).longitude, 1e-9);
        // latitude moves on the Mercator line, so the midpoint of 0 and 60 lies above 30
        assertTrue(G.midPoint(new LatLng(0, 0), new LatLng(60, 0), 0.5).latitude > 30);
        // The distance is signed: these three points give -1 rather than 1.
        assertEquals(-1, G.distance(new PointD(0, 1), new PointD(0, 0), new PointD(1, 0)), 1e-12);
    }

    @Test
    public void longitudesNormalizeAndTheCartesianPlaneRoundTrips() {
        start();
        UiManager ui = G.uiManager;
        // Results fall in (-180, 180]: 190 becomes -170, 540 becomes 180, and -180 itself comes
        // back as 180.
        assertEquals(-170, ui.normalizedLongitude(190), 1e-9);
        assertEquals(170, ui.normalizedLongitude(-190), 1e-9);
        assertEquals(180, ui.normalizedLongitude(540), 1e-9);
        assertEquals(180, ui.normalizedLongitude(-180), 1e-9);

        // With the center at 179, longitude -179 lies 2 degrees east of it rather than 358 west,
        // so x is 2 × 256 / 360 × G.density, about 1.42 × G.density, and toSpherical undoes it
        // exactly.
        ui.setProjectionCenter(179);
        PointD east = ui.toCartesian(new LatLng(10, -179));
        assertEquals(2 * 256 / 360.0 * G.density, east.x, 1e-9);
        LatLng back = ui.toSpherical(east);
        assertEquals(10, back.latitude, 1e-9);
        assertEquals(-179, back.longitude, 1e-9);
        assertEquals(0, ui.toCartesian(new LatLng(0, 179)).y, 1e-9);
    }

    @Test
    public void boundsOverlapAcross180() throws Exception {
        start();
        // overlap is private, so it is made accessible and called by reflection.
        Method overlap = UiManager.class.getDeclaredMethod("overlap", LatLngBounds.class, LatLngBounds.class);
        overlap.setAccessible(true);
        LatLngBounds across = new LatLngBounds(new LatLng(0, 170), new LatLng(10, -170));
        // A southwest longitude above the northeast one is how LatLngBounds marks a box that
        // crosses 180.
        assertTrue(across.southwest.longitude > across.northeast.longitude);
        LatLngBounds east = new LatLngBounds(new LatLng(5, -175), new LatLng(6, -172));
        LatLngBounds west = new LatLngBounds(new LatLng(5, 172), new LatLng(6, 175));
        LatLngBounds far = new LatLngBounds(new LatLng(5, 0), new LatLng(6, 10));
        LatLngBounds north = new LatLngBounds(new LatLng(20, 172), new LatLng(30, 175));
        LatLngBounds otherAcross = new LatLngBounds(new LatLng(5, 179), new LatLng(6, -179));
        // Boxes on either side of 180 overlap the crossing box, two crossing boxes overlap each
        // other, and a box far away or further north does not; east and west, each beside 180, do
        // not overlap each other.
        assertTrue((Boolean) overlap.invoke(G.uiManager, across, east));
        assertTrue((Boolean) overlap.invoke(G.uiManager, west, across));
        assertTrue((Boolean) overlap.invoke(G.uiManager, across, otherAcross));
        assertFalse((Boolean) overlap.invoke(G.uiManager, across, far));
        assertFalse((Boolean) overlap.invoke(G.uiManager, far, across));
        assertFalse((Boolean) overlap.invoke(G.uiManager, across, north));
        assertFalse((Boolean) overlap.invoke(G.uiManager, east, west));
    }
}
