/*
 * Checks UiManager's route file format by writing with serialize and reading back with
 * deserialize, whose boolean flag picks the full status form over the plain data form. Routes are
 * built straight from node arrays with Route.restore, settings are put in G, and resetGlobals
 * clears them between writing and reading. legacy writes version 1 and 2 files byte by byte to
 * test that older layouts still load. The broken-input test tells header errors, which make
 * deserialize return false and keep the current routes, from damaged bodies, which throw
 * IOException; readStream turns both into false.
 */
package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ActivityInfo;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** The route file format: round trip, versions 1 and 2, and rejected or broken data. */
public class FormatRulesTest extends AppTestBase {
    /**
     * Each segment count includes the node it shares with the next segment: {3, 2} covers these
     * four nodes as 0 to 2 and 2 to 3, and {4} as one segment.
     */
    private static final LatLng[] NODES = {ORIGIN, new LatLng(0, 0.002), new LatLng(0.001, 0.004), new LatLng(0, 0.006)};

    private static boolean read(byte[] bytes, boolean status) throws IOException {
        return G.uiManager.deserialize(new ByteArrayInputStream(bytes), status);
    }

    @Test
    public void routesSettingsAndStatusSurviveARoundTrip() throws IOException {
        startAtOrigin();
        G.uiManager.routes.add(Route.restore(0, NODES, new int[]{3, 2}));
        G.uiManager.routes.add(Route.restore(1, Arrays.copyOf(NODES, 2), new int[]{2}));
        // Selects route 1, node 1; the plain data form keeps this selection, as the reads below
        // show.
        G.uiManager.onClickMarker(1, 1);
        G.distance_unit = DistanceUnit.Yard;
        G.routeSeq = RouteSeq.Alphabet;
        G.marker_size = 33;
        G.screen_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        G.uiManager.onNewSearchPlace(new LatLng(1, 2));
        byte[] data = serialize(false), status = serialize(true);
        // The status form is longer than the data form, and both begin with the 8-byte
        // filename_signature string.
        assertTrue(status.length > data.length);
        assertEquals(activity.getString(R.string.filename_signature), new String(data, 0, 8));

        resetGlobals();
        assertTrue(read(data, false));
        assertEquals(2, G.uiManager.getNumRoutes());
        assertArrayEquals(NODES, route(0).getData().nodes);
        assertArrayEquals(new int[]{3, 2}, route(0).getData().segments);
        assertEquals(DistanceUnit.Yard, G.distance_unit);
        assertEquals(RouteSeq.Alphabet, G.routeSeq);
        assertEquals(33, G.marker_size);
        assertEquals(1, G.iSelectedRoute);
        assertEquals(1, G.iSelectedNode);
        // Screen orientation is written only in the status form, so the data read leaves the reset
        // value of 4 and only the status read brings back landscape.
        assertEquals(4, G.screen_orientation);

        assertTrue(read(status, true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, G.screen_orientation);
    }

    /** A version 1 or 2 file: no signature, bend nodes marked by latitude + 200, sizes in pixels. */
    private static byte[] legacy(int version) throws IOException {
        // The byte 5 is the length of the version string after it, such as 1.0.0; then come one
        // route and its five nodes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(5);
        out.write((version + ".0.0").getBytes());
        out.writeInt(1);
        out.writeInt(5);
        // Nodes 1 and 2 carry latitude + 200, so they load as bend nodes at 0.001 and 0; node 3 is
        // a via node, which splits the five nodes into segments {4, 2}.
        double[][] nodes = {{0, 0}, {200.001, 0.002}, {200, 0.004}, {0.001, 0.006}, {0, 0.008}};
        for (double[] node : nodes) {
            out.writeDouble(node[0]);
            out.writeDouble(node[1]);
        }
        out.writeDouble(0.5);
        out.writeDouble(0.6);
        out.writeFloat(12);
        out.writeFloat(30);
        out.writeByte(MapStyle.Terrain.ordinal());
        if (version < 2) out.write(new byte[]{9, 9});
        out.writeBoolean(false);
        out.writeBoolean(true);
        // Sizes are stored in pixels and divided by G.density when read, so 14 and 26 come back.
        out.writeFloat(14 * G.density);
        out.writeFloat(26 * G.density);
        out.writeByte(DistanceUnit.Meter.ordinal());
        out.writeByte(ViewOptimizationDirection.North.ordinal());
        out.writeByte(ViewOptimizationMode.Single.ordinal());
        for (int i = 0; i < 5; i++) out.writeBoolean(true);
        // Only version 2 writes this last flag, which turns fShowBendNode off; version 1 leaves it
        // at its reset value of true.
        if (version == 2) out.writeBoolean(false);
        return bytes.toByteArray();
    }

    @Test
    public void versionsOneAndTwoAreRead() throws IOException {
        startAtOrigin();
        for (int version = 1; version <= 2; version++) {
            // Each version starts from G's defaults so that no value left by the previous loop can
            // pass an assertion.
            resetGlobals();
            assertTrue(read(legacy(version), true));
            Route route = route(0);
            assertArrayEquals(new int[]{4, 2}, route.getData().segments);
            assertEquals(0.001, route.getNode(1).latLng.latitude, 1e-9);
            assertEquals(NodeType.BendPt, route.getNode(2).type);
            assertEquals(NodeType.ViaPt, route.getNode(3).type);
            RouteRulesTest.assertConsistent(route);
            assertEquals(new LatLng(0.5, 0.6), G.lastCameraPosition);
            assertEquals(MapStyle.Terrain, G.map_style);
            assertTrue(G.fStrictEditMode);
            assertFalse(G.fShowZoomControl);
            assertEquals(14, G.text_size);
            assertEquals(26, G.marker_size);
            assertEquals(DistanceUnit.Meter, G.distance_unit);
            assertEquals(version == 1, G.fShowBendNode);
            assertEquals(0, G.iSelectedRoute);
            // Legacy files carry no orientation, so it is left at the sensor-based value.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, G.screen_orientation);
        }
    }

    @Test
    public void badHeadersAreRejectedAndBrokenDataFails() throws IOException {
        startAtOrigin();
        G.uiManager.routes.add(Route.restore(0, NODES, new int[]{4}));
        byte[] good = serialize(false);

        // One flipped bit in byte 3 damages the signature, byte 8 changes the length of the
        // version string, byte 9 starts the version with 4, and 7 bytes stop before the signature
        // ends.
        byte[] signature = good.clone();
        signature[3] ^= 1;
        byte[] length = good.clone();
        length[8] = 6;
        byte[] version = good.clone();
        version[9] = '4';
        for (byte[] bad : new byte[][]{signature, length, version, Arrays.copyOf(good, 7)}) {
            // Each bad header makes deserialize return false before any route is touched, so the
            // one route already loaded stays.
            assertFalse(read(bad, false));
            assertEquals(1, G.uiManager.getNumRoutes());
        }
        assertFalse(G.uiManager.readStream(new ByteArrayInputStream(length)));

        // A body missing its last 20 bytes, or with its last byte changed, is rejected only after
        // routes have been read, so deserialize throws instead of returning false.
        byte[] end = good.clone();
        end[end.length - 1] ^= 1;
        for (byte[] broken : new byte[][]{Arrays.copyOf(good, good.length - 20), end}) {
            try {
                read(broken, false);
                fail();
            } catch (IOException expected) {
                // the caller clears the half-read routes
            }
        }
        // readStream loads the good data and then, given the damaged copy, returns false and
        // leaves no routes at all.
        assertTrue(G.uiManager.readStream(new ByteArrayInputStream(good)));
        assertFalse(G.uiManager.readStream(new ByteArrayInputStream(end)));
        assertEquals(0, G.uiManager.getNumRoutes());
    }
}
