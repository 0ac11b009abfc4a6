/*
 * Checks a route's cached data against values recomputed from its nodes, through random edits and
 * restores of routes longer than 100 nodes. assertConsistent walks one route's node array, its
 * linked list of groups and its segment list. It requires each cached distance, base index, group
 * link, bound and segment span to match a fresh sum of G.distance over neighbouring nodes. The
 * tests change routes with appendNode, restore, insertNode, deleteNode and moveNode, and run this
 * check after each change.
 */
package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Random;

/** Distances, groups and segments of routes through every kind of edit, past 100 nodes. */
public class RouteRulesTest extends AppTestBase {

    /** The cached distances, group links and segment spans agree with the nodes themselves. */
    static void assertConsistent(Route route) {
        Route.Data data = route.getData();
        double total = 0;
        for (int i = 1; i < data.nodes.length; i++) total += G.distance(data.nodes[i - 1], data.nodes[i]);
        // The tolerance is 1e-6 of (1 + the sum), so rounding over hundreds of legs still passes
        // while a missing leg fails.
        assertEquals(total, route.distance, 1e-6 * (1 + total));

        int base = 0;
        double groups = 0;
        // Groups form a doubly linked list; each group's iBase must equal the number of nodes in
        // the groups before it, and each group holds 1 to GroupSize nodes.
        for (Group group = route.head; group != null; group = group.next) {
            assertEquals(base, group.iBase);
            assertTrue(group.size() >= 1 && group.size() <= Group.GroupSize);
            if (group.prev != null) {
                assertSame(group, group.prev.next);
                // A group starts from the last node of the group before it, so its distance
                // includes the leg from latLngBase to its own first node; summed over all groups
                // this gives the route total.
                assertEquals(group.prev.getLast().latLng, group.latLngBase);
            }
            double legs = G.distance(group.latLngBase, group.getNode(0).latLng);
            for (int i = 1; i < group.size(); i++) legs += G.distance(group.getNode(i - 1), group.getNode(i));
            assertEquals(legs, group.distance, 1e-6 * (1 + legs));
            for (int i = 0; i < group.size(); i++) assertTrue(group.bounds.contains(group.getNode(i).latLng));
            groups += group.distance;
            base += group.size();
        }
        assertEquals(total, groups, 1e-6 * (1 + total));

        int start = 0;
        double segments = 0;
        for (Segment segment : route.segments) {
            assertEquals(start, segment.index);
            double legs = 0;
            for (int i = segment.index + 1; i <= segment.lastIndex(); i++) legs += G.distance(data.nodes[i - 1], data.nodes[i]);
            assertEquals(legs, segment.distance, 1e-6 * (1 + legs));
            // A segment ends on a via point exactly when it ends before the last node, and the
            // next segment starts on that same node, so neighbouring spans share an end node.
            assertEquals(NodeType.ViaPt == route.getNode(segment.lastIndex()).type, segment.lastIndex() < data.nodes.length - 1);
            segments += segment.distance;
            start = segment.lastIndex();
        }
        // The last segment must end on the last node.
        if (data.nodes.length > 1) assertEquals(data.nodes.length - 1, start);
        assertEquals(total, segments, 1e-6 * (1 + total));
        assertEquals(NodeType.Origin, route.getOrigin().type);
    }

    @Test
    public void distancesHoldThroughRandomEditsPastOneHundredNodes() {
        startAtOrigin();
        // A fixed seed makes the random edits repeat identically on every run.
        Random random = new Random(7);
        G.uiManager.addRoute(0, ORIGIN);
        Route route = route(0);
        // 260 appends after the origin give 261 nodes, enough for at least three groups.
        for (int i = 0; i < 260; i++)
            G.uiManager.appendNode(0, new LatLng(random.nextDouble() * 0.1, random.nextDouble() * 0.1));
        assertEquals(261, route.size());
        assertTrue(route.head.next.next != null);
        assertConsistent(route);

        for (int step = 0; step < 300; step++) {
            int size = route.size();
            LatLng position = new LatLng(random.nextDouble() * 0.1, random.nextDouble() * 0.1);
            switch (random.nextInt(4)) {
                case 0:
                    route.insertNode(random.nextBoolean() ? NodeType.ViaPt : NodeType.BendPt, position);
                    break;
                case 1:
                    // Indices start at 1, so no node goes in before the origin.
                    route.insertNode(1 + random.nextInt(size - 1), random.nextBoolean() ? NodeType.ViaPt : NodeType.BendPt, position);
                    break;
                case 2:
                    // Deletion only runs while more than two nodes remain.
                    if (size > 2) route.deleteNode(random.nextInt(size));
                    break;
                default:
                    route.moveNode(random.nextInt(size), position);
                    break;
            }
            assertConsistent(route);
        }
        // deleting down to a few nodes merges the groups again
        while (route.size() > 3) {
            // Deleting from the middle down to three nodes must merge everything back into the
            // head group.
            route.deleteNode(route.size() / 2);
            assertConsistent(route);
        }
        assertNull(route.head.next);
    }

    @Test
    public void restoreSplitsLongSegmentsIntoGroups() {
        startAtOrigin();
        LatLng[] nodes = new LatLng[230];
        for (int i = 0; i < nodes.length; i++) nodes[i] = new LatLng(Math.sin(i) * 0.01, i * 0.001);
        // Segments of 150 and 81 nodes share node 149, so 150 + 81 - 1 = 230 nodes, with the via
        // point at 149 and the destination at 229.
        Route route = Route.restore(0, nodes, new int[]{150, 81});
        assertEquals(230, route.size());
        assertEquals(NodeType.ViaPt, route.getNode(149).type);
        assertEquals(NodeType.Destination, route.getNode(229).type);
        assertConsistent(route);
    }

    /** Walking distances, and indices after an append or a removal, at the ends of groups. */
    @Test
    public void groupsKeepIndicesAndWalkingDistancesAtTheirEnds() {
        startAtOrigin();
        LatLng[] nodes = new LatLng[230];
        for (int i = 0; i < nodes.length; i++) nodes[i] = new LatLng(Math.sin(i) * 0.01, i * 0.001);
        Route route = Route.restore(0, nodes, new int[]{230});
        Group second = route.head.next, third = second.next;
        // Restore fills the head group with 100 nodes, so the second group begins at index 100.
        assertEquals(100, second.iBase);
        // G.distance between two (group, index) pairs must equal the plain leg sum, whether the
        // span stays in one group, crosses one boundary or crosses two.
        assertEquals(walk(nodes, 120, 140), G.distance(second, 120, second, 140), 1e-6);
        assertEquals(walk(nodes, 10, 140), G.distance(route.head, 10, second, 140), 1e-6);
        assertEquals(walk(nodes, 10, 200), G.distance(route.head, 10, third, 200), 1e-6);

        // an append at the end of the head group moves every later group one index on
        route.head.add(route.head.size(), new Node(NodeType.BendPt, new LatLng(0, -0.001)));
        int base = 0;
        for (Group group = route.head; group != null; group = group.next) {
            assertEquals(base, group.iBase);
            base += group.size();
        }

        Route single = Route.restore(1, new LatLng[]{ORIGIN}, new int[0]);
        // The head group of a one-node route can be emptied to size 0.
        single.head.remove(0);
        assertEquals(0, single.head.size());
    }

    /**
     * Sums the legs from index from to index to; the result is 0 when from is not below to.
     */
    static double walk(LatLng[] nodes, int from, int to) {
        double sum = 0;
        for (int i = from + 1; i <= to; i++) sum += G.distance(nodes[i - 1], nodes[i]);
        return sum;
    }

    @Test
    public void insertionGoesWhereTheRouteGrowsLeast() {
        startAtOrigin();
        LatLng[] nodes = {ORIGIN, new LatLng(0, 0.01), new LatLng(0.01, 0.01)};
        Route route = Route.restore(0, nodes, new int[]{3});
        // The bend (0.0002, 0.005) lies beside the first leg and goes in at index 1; the via point
        // (0.005, 0.0102) lies beside the leg now running from index 2 to 3, goes in at index 3,
        // and splits the route into two segments.
        assertEquals(1, route.insertNode(NodeType.BendPt, new LatLng(0.0002, 0.005)));
        assertEquals(3, route.insertNode(NodeType.ViaPt, new LatLng(0.005, 0.0102)));
        assertEquals(NodeType.ViaPt, route.getNode(3).type);
        assertEquals(2, route.segments.size());
        assertConsistent(route);

        Route single = Route.restore(1, new LatLng[]{ORIGIN}, new int[0]);
        // A route of only an origin has no destination; insertNode then puts the node at index 1
        // as the destination, though a via point was asked for.
        assertNull(single.getDestination());
        assertEquals(1, single.insertNode(NodeType.ViaPt, EAST_1KM));
        assertEquals(NodeType.Destination, single.getNode(1).type);
        assertEquals(1000, single.distance, 5);
    }
}
