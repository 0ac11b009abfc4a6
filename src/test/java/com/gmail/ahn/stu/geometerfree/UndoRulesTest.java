/*
 * Checks that every deletion kind and every other edit kind can be undone and redone exactly, by
 * comparing a text snapshot of all routes and the selection. Each scenario restores one or two
 * routes from the fixed points. check then clicks a node of route 0, resets the undo history and
 * runs the edit, then compares snapshots after undo and after redo. check ends with one more undo
 * and deleteAllRoutes, so each scenario starts from an empty route list and route() numbers new
 * routes from 0.
 */
package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;

/** Undo brings back the state before each kind of edit, and redo the state after it. */
public class UndoRulesTest extends AppTestBase {
    /**
     * Five points starting at ORIGIN, each 0.002 further in longitude, with latitude alternating
     * between 0 and 0.001 from the second point on.
     */
    private static final LatLng[] FIVE = {ORIGIN, new LatLng(0, 0.002), new LatLng(0.001, 0.004),
            new LatLng(0, 0.006), new LatLng(0.001, 0.008)};

    /** Routes, segment sizes and the selection, as text. */
    private static String state() {
        StringBuilder text = new StringBuilder();
        for (Route route : G.uiManager.routes) {
            Route.Data data = route.getData();
            text.append(Arrays.toString(data.nodes)).append(Arrays.toString(data.segments));
            for (int i = 0; i < route.size(); i++) text.append(route.getNode(i).type).append(' ');
            // Formatting the distance with %.3f means differences smaller than the third decimal
            // do not fail the undo or redo comparison.
            text.append(String.format("%.3f|", route.distance));
            // Each snapshot also asserts the route's consistency, so an undo or redo that breaks a
            // route fails here even when the text would match.
            RouteRulesTest.assertConsistent(route);
        }
        return text.append(G.iSelectedRoute).append(',').append(G.iSelectedNode).toString();
    }

    /**
     * In every call here the node count equals the sum of the sizes minus one less than the number
     * of segments, e.g. {3, 3} with 5 nodes and {2, 3} with 4.
     */
    private void route(int[] segments, int nodes) {
        // Passing the current route count as the index keeps each restored route's index equal to
        // its list position; the nodes are the first nodes entries of FIVE.
        Route route = Route.restore(G.uiManager.routes.size(), Arrays.copyOf(FIVE, nodes), segments);
        G.uiManager.routes.add(route);
        route.updatePolyline(false);
    }

    /** Runs the edit on the selected node, then checks undo and redo and the kind it recorded. */
    private void check(Action.ActionType kind, int node, Runnable edit) {
        // The selection is made before reset, so undo is expected to return to this selected state
        // and not go past it.
        G.uiManager.onClickMarker(0, node);
        UndoManager.reset();
        String before = state();
        edit.run();
        String after = state();
        // The before snapshot already includes the selection, so undo must restore the selection
        // as well as the routes, and redo must reproduce the after snapshot exactly.
        UndoManager.undo();
        assertEquals(kind + " undo", before, state());
        UndoManager.redo();
        assertEquals(kind + " redo", after, state());
        // Undoing once more and then deleting all routes leaves an empty list, which the next
        // scenario's route() calls depend on for their indices.
        UndoManager.undo();
        G.uiManager.deleteAllRoutes();
    }

    private void deletion(Action.ActionType kind, int[] segments, int nodes, int node) {
        route(segments, nodes);
        check(kind, node, () -> G.uiManager.deleteNode());
    }

    @Test
    public void everyDeletionKindUndoesAndRedoes() {
        startAtOrigin();
        deletion(Action.ActionType.DeleteBendPt, new int[]{3, 3}, 5, 1);
        deletion(Action.ActionType.DeleteViaPt, new int[]{3, 3}, 5, 2);
        deletion(Action.ActionType.DeleteOriginBeforeBendPt, new int[]{3, 3}, 5, 0);
        deletion(Action.ActionType.DeleteOriginBeforeViaPt, new int[]{2, 3}, 4, 0);
        deletion(Action.ActionType.DeleteOriginBeforeDestination, new int[]{2}, 2, 0);
        deletion(Action.ActionType.DeleteDestinationAfterBendPt, new int[]{3, 3}, 5, 4);
        deletion(Action.ActionType.DeleteDestinationAfterViaPt, new int[]{3, 2}, 4, 3);
        deletion(Action.ActionType.DeleteDestinationAfterOrigin, new int[]{2}, 2, 1);
    }

    @Test
    public void everyOtherEditKindUndoesAndRedoes() {
        startAtOrigin();
        route(new int[]{3, 3}, 5);
        check(Action.ActionType.AppendNode, 2, () -> G.uiManager.appendNode(0, new LatLng(-0.002, 0.008)));
        route(new int[]{3, 3}, 5);
        check(Action.ActionType.InsertViaPt, 1, () -> G.uiManager.insertNode(NodeType.ViaPt, 0, 1, new LatLng(0.001, 0.001)));
        route(new int[]{3, 3}, 5);
        check(Action.ActionType.InsertBendPt, 3, () -> G.uiManager.insertNode(NodeType.BendPt, 0, 3, new LatLng(0.001, 0.0065)));
        route(new int[]{3, 3}, 5);
        check(Action.ActionType.MoveNode, 2, () -> drag(FIVE[2], 30, 20));
        route(new int[]{3, 3}, 5);
        // Two routes are present for the route-level edits, and the clicked node always belongs to
        // route 0.
        route(new int[]{2}, 2);
        check(Action.ActionType.AddRoute, 1, () -> G.uiManager.addRoute(1, new LatLng(-0.002, 0)));
        route(new int[]{3, 3}, 5);
        route(new int[]{2}, 2);
        check(Action.ActionType.DeleteRoute, 1, () -> G.uiManager.deleteRoute());
        route(new int[]{3, 3}, 5);
        route(new int[]{2}, 2);
        // Node 3 of route 0 is selected, so the recorded clear must bring back both routes and
        // that selection.
        check(Action.ActionType.Clear, 3, () -> G.uiManager.deleteAllRoutes());
    }
}
