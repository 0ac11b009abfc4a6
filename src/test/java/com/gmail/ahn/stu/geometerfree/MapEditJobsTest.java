/*
 * Drives the map screen through taps, drags and button clicks, then checks the routes, selection
 * and camera that result. Each test starts the app and builds routes by tapping map positions. It
 * then reads the shared state in G (selected route and node, edit mode, settings flags) along with
 * the map's markers and camera. Steps run in the order written, so each one acts on the routes and
 * selection left by the step before.
 */
package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

/** Jobs 2 to 9 and 12: editing routes on the map, the route toolbar, the view and the toolbox. */
public class MapEditJobsTest extends AppTestBase {

    @Test
    public void tapsMeasureARoute() {
        startAtOrigin();
        // With no route yet, the first tap starts route 0 at the tapped point and the second tap
        // makes its destination.
        tap(ORIGIN);
        tap(EAST_1KM);
        assertEquals(1, G.uiManager.getNumRoutes());
        Route route = route(0);
        assertEquals(2, route.size());
        assertEquals(NodeType.Origin, route.getOrigin().type);
        assertEquals(NodeType.Destination, route.getDestination().type);
        // Distances are checked to within 5 m of the 1000 m leg.
        assertEquals(1000, route.distance, 5);
        // With no via point the single segment covers the whole route, so its distance equals the
        // route total.
        assertEquals(1000, route.segments.get(0).distance, 5);
        // the segment label sits half way, the total label at the destination
        assertNear(new LatLng(0, EAST_1KM.longitude / 2), route.segments.get(0).distanceLabel.getPosition());
        assertNear(EAST_1KM, route.routeDistanceMarker.getPosition());
        assertTrue(route.routeDistanceMarker.isVisible());
    }

    @Test
    public void insertModeAddsViaAndBendPointsWhereTheRouteGrowsLeast() {
        startAtOrigin();
        LatLng end = new LatLng(0, 0.01);
        tap(ORIGIN);
        tap(end);
        // Edit mode brings up the mode button; each click moves the mode one step, here Append to
        // Insert, and below Insert to Bend and Bend back to Append.
        click(ButtonType.Edit);
        click(ButtonType.Append);
        assertEquals(ButtonType.Insert, G.path_edit_mode);
        // In Insert mode the tap at (0.001, 0.005) goes in between origin and end as via point 1,
        // splitting the route into two segments while the end stays the destination.
        tap(new LatLng(0.001, 0.005));
        Route route = route(0);
        assertEquals(3, route.size());
        assertEquals(NodeType.ViaPt, route.getNode(1).type);
        assertEquals(2, route.segments.size());
        assertNear(end, route.getDestination().latLng);

        click(ButtonType.Insert);
        assertEquals(ButtonType.Bend, G.path_edit_mode);
        // In Bend mode the point (0.001, 0.008) lies beside the second leg, so it goes in at index
        // 2 as a bend point; the segment count stays 2, and the second segment now spans the via
        // point, the bend and the destination, three nodes.
        tap(new LatLng(0.001, 0.008));
        assertEquals(4, route.size());
        assertEquals(NodeType.BendPt, route.getNode(2).type);
        assertEquals(2, route.segments.size());
        assertEquals(3, route.segments.get(1).size);
        // The total is the sum of all three legs, so a bend point counts toward the distance like
        // any other node.
        double legs = G.distance(route.getNode(0), route.getNode(1)) + G.distance(route.getNode(1), route.getNode(2))
                + G.distance(route.getNode(2), route.getNode(3));
        assertEquals(legs, route.distance, 0.01);

        click(ButtonType.Bend);
        assertEquals(ButtonType.Append, G.path_edit_mode);
    }

    @Test
    public void dragMovesANodeAndStrictEditModeStopsEdits() {
        startAtOrigin();
        tap(ORIGIN);
        tap(EAST_1KM);
        Route route = route(0);
        // Dragging the destination 50 px up the screen moves it north past latitude 0.004, keeps
        // two nodes, selects it, lengthens the route, and moves the total label along with it.
        drag(EAST_1KM, 0, -50);
        assertEquals(2, route.size());
        assertTrue(route.getDestination().latLng.latitude > 0.004);
        assertEquals(1, G.iSelectedNode);
        assertTrue(route.distance > 1000);
        assertEquals(route.getDestination().latLng, route.routeDistanceMarker.getPosition());

        // a touch on the origin selects it
        tap(ORIGIN);
        assertEquals(0, G.iSelectedNode);

        // The strict edit switch sits in the toolbox, which has to be opened first.
        click(ButtonType.Toolbox);
        click(ButtonType.StrictEditMode);
        assertTrue(G.fStrictEditMode);
        LatLng destination = route.getDestination().latLng;
        // With strict edit on and edit mode off, a drag that starts on a node leaves that node in
        // place.
        drag(destination, -60, 0);
        assertEquals(destination, route.getDestination().latLng);
        // the pan began on a node; a later tap on empty map selects nothing new
        tap(new LatLng(0.003, 0.003));
        assertEquals(2, route.size());
        assertEquals(0, G.iSelectedNode);
        // outside edit mode a tap on a node still selects it
        tap(destination);
        assertEquals(1, G.iSelectedNode);

        // Once edit mode is on, the same empty-map tap adds a node, making three.
        click(ButtonType.Edit);
        tap(new LatLng(0.003, 0.003));
        assertEquals(3, route.size());
    }

    @Test
    public void deleteNodeRouteAndAllThenAddARoute() {
        startAtOrigin();
        tap(ORIGIN);
        tap(EAST_1KM);
        // Without edit mode a third tap still adds a node; DeleteNode then removes the selected
        // last node, and the selection steps back to index 1.
        tap(new LatLng(0.005, 0.005));
        click(ButtonType.Edit);
        click(ButtonType.DeleteNode);
        assertEquals(2, route(0).size());
        assertEquals(1, G.iSelectedNode);

        // AddRoute arms add-route mode only until the next tap, which starts route 1 at that point
        // and selects it.
        click(ButtonType.AddRoute);
        assertTrue(G.add_route_mode);
        tap(new LatLng(-0.003, 0.002));
        assertEquals(2, G.uiManager.getNumRoutes());
        assertEquals(1, G.iSelectedRoute);
        assertFalse(G.add_route_mode);
        tap(new LatLng(-0.003, 0.006));
        assertEquals(2, route(1).size());

        // Deleting selected route 1 moves the selection back to route 0; deleting all leaves -1,
        // meaning no route is selected, and disables the button.
        click(ButtonType.DeleteRoute);
        assertEquals(1, G.uiManager.getNumRoutes());
        assertEquals(0, G.iSelectedRoute);

        click(ButtonType.DeleteAllRoutes);
        assertEquals(0, G.uiManager.getNumRoutes());
        assertEquals(-1, G.iSelectedRoute);
        assertFalse(button(ButtonType.DeleteAllRoutes).isEnabled());
    }

    @Test
    public void undoAndRedoRestoreEachEdit() {
        startAtOrigin();
        // Four edits make the history: start the route, add the destination, drag it, delete it.
        tap(ORIGIN);
        tap(EAST_1KM);
        drag(EAST_1KM, 0, -40);
        LatLng moved = route(0).getDestination().latLng;
        click(ButtonType.Edit);
        click(ButtonType.DeleteNode);
        assertEquals(1, route(0).size());

        // Undo takes edits back newest first: the deletion, then the drag (the destination returns
        // to within 5 m of EAST_1KM), then the destination, then the route; after that Undo is
        // disabled.
        click(ButtonType.Undo);
        assertEquals(moved, route(0).getDestination().latLng);
        click(ButtonType.Undo);
        assertNear(EAST_1KM, route(0).getDestination().latLng);
        assertEquals(1000, route(0).distance, 5);
        click(ButtonType.Undo);
        click(ButtonType.Undo);
        assertEquals(0, G.uiManager.getNumRoutes());
        assertFalse(button(ButtonType.Undo).isEnabled());

        // Three redos replay the route, the destination and the drag, restoring the exact moved
        // position; the fourth replays the deletion and empties the redo history.
        click(ButtonType.Redo);
        click(ButtonType.Redo);
        click(ButtonType.Redo);
        assertEquals(moved, route(0).getDestination().latLng);
        click(ButtonType.Redo);
        assertEquals(1, route(0).size());
        assertFalse(button(ButtonType.Redo).isEnabled());
    }

    @Test
    public void routeToolbarSelectsAndReordersRoutes() {
        startAtOrigin();
        click(ButtonType.Edit);
        // In edit mode the first tap starts route 0; each later AddRoute plus tap starts another
        // one-node route 0.002 degrees further north, leaving route 2 selected.
        for (int i = 0; i < 3; i++) {
            if (i > 0) click(ButtonType.AddRoute);
            tap(new LatLng(0.002 * i, 0));
        }
        Route first = route(0), last = route(2);
        // The route toolbar is the button's grandparent view; its iRoute tracks G.iSelectedRoute.
        RnNavToolBar toolbar = (RnNavToolBar) button(ButtonType.RnFirst).getParent().getParent();
        assertEquals(2, G.iSelectedRoute);
        click(ButtonType.RnFirst);
        assertEquals(0, G.iSelectedRoute);
        assertEquals(0, toolbar.iRoute);
        click(ButtonType.RnNext);
        assertEquals(1, G.iSelectedRoute);
        click(ButtonType.RnLast);
        assertEquals(2, G.iSelectedRoute);
        click(ButtonType.RnPrev);
        assertEquals(1, toolbar.iRoute);

        // RnDown moves the selected route one place later, so route 0 goes to index 1 and takes
        // route number 1, and the selection follows it; RnUp from the last route likewise moves it
        // to index 1.
        click(ButtonType.RnFirst);
        click(ButtonType.RnDown);
        assertSame(first, route(1));
        assertEquals(1, first.getRouteNumber());
        assertEquals(1, G.iSelectedRoute);
        click(ButtonType.RnLast);
        click(ButtonType.RnUp);
        assertSame(last, route(1));
        assertEquals(1, G.iSelectedRoute);
        assertFalse(button(ButtonType.RnUp).isEnabled() && G.iSelectedRoute == 0);
    }

    @Test
    public void autoFitFitsTheRoutesFacingTheChosenDirection() {
        // Here the camera is placed by hand at zoom 9 before the nodes are tapped.
        start();
        G.map.moveCamera(CameraUpdateFactory.newLatLngZoom(ORIGIN, 9));
        tap(new LatLng(0.2, 0.05));
        tap(new LatLng(0.35, 0.3));
        click(ButtonType.AddRoute);
        tap(new LatLng(-0.2, -0.25));
        // Two taps make route 0 with two nodes, and AddRoute plus one tap makes one-node route 1,
        // three nodes in all.
        assertEquals(3, G.uiManager.getNumNodes());
        click(ButtonType.ASF);
        assertEquals(OptimizeViewState.ON, G.optimizeViewState);
        // The fit is applied on a tick, so the camera is only checked after onTick.
        G.uiManager.onTick(1);
        for (Route route : G.uiManager.routes)
            for (int i = 0; i < route.size(); i++) assertOnMap(route.getNode(i).latLng);
        assertEquals(G.zoom, G.map.getCameraPosition().zoom, 1e-3);
        assertTrue(G.zoom > 8);

        // single route facing from its origin to its destination
        click(ButtonType.Toolbox);
        click(ButtonType.ASF_SingleRoute);
        click(ButtonType.RnFirst);
        G.uiManager.onTick(1);
        float zoomSingle = G.map.getCameraPosition().zoom;
        assertTrue(zoomSingle > G.zoom - 1e-3 || zoomSingle > 9);
        // Route 0 runs from (0.2, 0.05) to (0.35, 0.3), 0.15 degrees north and 0.25 east, so
        // atan2(0.25, 0.15) gives a bearing of about 59 degrees, checked to within 1 degree.
        double azimuth = Math.toDegrees(Math.atan2(0.25, 0.15));
        assertEquals(azimuth, G.map.getCameraPosition().bearing, 1);

        // ToNorth resets the bearing to 0, and the origin of route 0 must still be on screen.
        click(ButtonType.ASF_ToNorth);
        G.uiManager.onTick(1);
        assertEquals(0, G.map.getCameraPosition().bearing, 1e-3);
        assertOnMap(new LatLng(0.2, 0.05));
    }

    private static void assertOnMap(LatLng position) {
        // Fails, reporting the position and its pixel, unless the point falls strictly inside the
        // UI manager's width and height.
        Point p = screen(position);
        assertTrue(position + " at " + p, p.x > 0 && p.x < G.uiManager.getWidth() && p.y > 0 && p.y < G.uiManager.getHeight());
    }

    @Test
    public void zoomButtonsCompassAndGesture() {
        startAtOrigin();
        // One ZoomIn from the start view gives zoom 15.
        click(ButtonType.ZoomIn);
        assertEquals(15, G.map.getCameraPosition().zoom, 1e-3);
        // From 20.5 a further ZoomIn stops at the map's maximum zoom and disables ZoomIn; ZoomOut
        // enables it again.
        G.map.moveCamera(CameraUpdateFactory.newLatLngZoom(ORIGIN, 20.5f));
        click(ButtonType.ZoomIn);
        assertEquals(G.map.getMaxZoomLevel(), G.map.getCameraPosition().zoom, 1e-3);
        assertFalse(button(ButtonType.ZoomIn).isEnabled());
        click(ButtonType.ZoomOut);
        assertTrue(button(ButtonType.ZoomIn).isEnabled());

        // Camera at zoom 14, tilt 30, bearing 45; G.bearing follows the camera, and Compass resets
        // both bearing and tilt to 0.
        G.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ORIGIN, 14, 30, 45)));
        assertEquals(45, G.bearing, 1e-3);
        click(ButtonType.Compass);
        assertEquals(0, G.map.getCameraPosition().bearing, 1e-3);
        assertEquals(0, G.map.getCameraPosition().tilt, 1e-3);

        click(ButtonType.ASF);
        assertEquals(OptimizeViewState.ON, G.optimizeViewState);
        // A user pan turns view fitting off and moves the camera, and a drag on empty map adds no
        // route.
        drag(new LatLng(0.001, 0.001), 80, 30);
        assertEquals(OptimizeViewState.OFF, G.optimizeViewState);
        assertNotEquals(ORIGIN, G.map.getCameraPosition().target);
        assertEquals(0, G.uiManager.getNumRoutes());
    }

    @Test
    public void toolboxSettingsChangeTheMapAndLabels() {
        startAtOrigin();
        tap(ORIGIN);
        tap(EAST_1KM);
        click(ButtonType.AddRoute);
        tap(new LatLng(0.004, 0));
        click(ButtonType.Toolbox);

        click(ButtonType.MapSatellite);
        // Switching the map to satellite leaves the route polyline in the theme's polyline colour,
        // whose value is pinned by the next check.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, G.map.getMapType());
        assertEquals(G.ColorTheme.colorPolyline, route(0).polyline.getColor());
        assertEquals(0xff00ffb0, G.ColorTheme.colorPolyline);

        // The unit buttons act as a group: checking kilometres unchecks miles.
        click(ButtonType.UnitKiloMeters);
        assertEquals(DistanceUnit.Kilometer, G.distance_unit);
        assertTrue(button(ButtonType.UnitKiloMeters).isChecked());
        assertFalse(button(ButtonType.UnitMiles).isChecked());

        // Each of these clicks turns a shown item off: the total label, the segment label, the
        // zoom buttons and the route toolbar.
        click(ButtonType.ShowTotal);
        assertFalse(route(0).routeDistanceMarker.isVisible());
        click(ButtonType.ShowSegment);
        assertFalse(route(0).segments.get(0).distanceLabel.isVisible());
        click(ButtonType.ShowZoomControl);
        assertEquals(View.GONE, button(ButtonType.ZoomIn).getVisibility());
        click(ButtonType.RnShowToolbar);
        assertEquals(View.GONE, ((View) button(ButtonType.RnFirst).getParent().getParent()).getVisibility());

        // Single mode also sets single-route view fitting and hides every route but the selected
        // one, route 1.
        click(ButtonType.RnSingle);
        assertEquals(RouteNavMode.Single, G.routeNavMode);
        assertEquals(ViewOptimizationMode.Single, G.viewOptimizationMode);
        assertFalse(route(0).isVisible());
        assertTrue(route(1).isVisible());

        click(ButtonType.RnSeqAlphabet);
        assertEquals(RouteSeq.Alphabet, G.routeSeq);
        click(ButtonType.ShowBendNode);
        assertFalse(G.fShowBendNode);
        click(ButtonType.ShowSelectedPath);
        assertFalse(Route.polylineRouteSelectionIndicator.isVisible());
        // Route 1 has a single node, so it has an origin marker but no destination.
        assertNotNull(route(1).getOrigin().marker);
        assertNull(route(1).getDestination());
    }
}
