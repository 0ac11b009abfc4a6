/*
 * Holds one run of at most GroupSize nodes of an ordered route, linked to neighbouring runs
 * through prev and next, so that edits touch a short list plus the index offsets of later groups.
 * Each group caches distance, which is the path length from latLngBase (normally the previous
 * group's last node) through all its nodes. It also caches bounds around those points. Adding
 * nodes splits a group that grows past GroupSize, and removing nodes rebalances or merges a group
 * that drops below half. computeMinMax and findInsertionPoint share the static upperBound and
 * iInsertionPoint to search every group for the cheapest place to insert a point.
 */
package com.gmail.ahn.stu.geometerfree;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

class Group {
    /**
     * Largest node count a group keeps; add splits it on reaching GroupSize + 1.
     */
    static final int GroupSize = 100;
    /**
     * A removal that leaves fewer than 50 nodes triggers rebalancing with a neighbour.
     */
    private static final int BalanceThreshold = GroupSize / 2;
    /**
     * Neighbours with fewer than 95 nodes combined (100 * 19 / 20) merge into one group instead of
     * sharing nodes.
     */
    private static final int MergeThreshold = GroupSize * 19 / 20;

    Group prev = null;
    Group next = null;
    ArrayList<Node> nodes = new ArrayList<>(GroupSize);
    /**
     * Sum of legs from latLngBase through every node in order, adjusted incrementally by each edit
     * rather than recomputed.
     */
    double distance = 0;
    /**
     * Index of nodes.get(0) within the whole route; edits here shift it in every later group.
     */
    int iBase;
    LatLng latLngBase;
    /**
     * Covers latLngBase and every node; computeMinMax reads its corners to bound detours.
     */
    LatLngBounds bounds;

    /**
     * Starts with a single node, so distance is just the leg from the base to n.
     */
    Group(Node n, int iBase, LatLng latLngBase) {
        this.iBase = iBase;
        this.latLngBase = latLngBase;
        nodes.add(n);
        distance = G.distance(latLngBase, n.latLng);
        bounds = new LatLngBounds(latLngBase, latLngBase).including(n.latLng);
    }

    /**
     * Sums the legs in order, reusing the local latLngBase as the running point: with base B and
     * nodes P, Q, distance is |BP| + |PQ|. The field keeps the original base.
     */
    Group(List<Node> nodes, int iBase, LatLng latLngBase) {
        this.iBase = iBase;
        this.latLngBase = latLngBase;
        this.nodes.addAll(nodes);
        LatLngBounds.Builder builder = LatLngBounds.builder().include(latLngBase);
        for (Node node : nodes) {
            distance += G.distance(latLngBase, node.latLng);
            builder.include(node.latLng);
            latLngBase = node.latLng;
        }
        bounds = builder.build();
    }

    /**
     * Only the first leg depends on the base, so distance gains the new leg minus the old one.
     */
    void setLatLngBase(LatLng latLngBase) {
        Node node = nodes.get(0);
        distance += G.distance(latLngBase, node.latLng) - G.distance(this.latLngBase, node.latLng);
        this.latLngBase = latLngBase;
        rebuildLatLngBounds();
    }

    void clear() {
        for (Node n : nodes) {
            n.clear();
        }
    }

    int size() {
        return nodes.size();
    }

    /**
     * An index past the end gives null instead of throwing.
     */
    Node getNode(int i) {
        if (i < nodes.size())
            return nodes.get(i);
        return null;
    }

    Node getLast() {
        if (nodes.size() > 0)
            return nodes.get(nodes.size() - 1);
        else
            return null;
    }

    /**
     * Appends at the end, adding the leg from the current last node to n.
     */
    void add(Node n) {
        distance += G.distance(getLast(), n);
        if (next != null) {
            // The next group enters from this group's last node, so its base moves to n, and
            // every later group starts one index further on.
            next.setLatLngBase(n.latLng);
            for (Group group = next; group != null; group = group.next)
                group.iBase++;
        }
        nodes.add(n);
        bounds = bounds.including(n.latLng);
        // Splitting at 101 nodes keeps 50 here and moves 51 into a new next group.
        if (nodes.size() > GroupSize)
            split();
    }

    /**
     * Inserts before position i; an index at or past the end goes through add(n) so the next
     * group's base is moved too.
     */
    void add(int i, Node n) {
        if (i >= nodes.size()) {
            add(n);
            return;
        }
        // Swaps the leg into old node i for two legs through n: if base to A is 5, base to n is 3
        // and n to A is 4, distance grows by 3 + 4 - 5 = 2.
        if (i == 0) {
            distance += G.distance(latLngBase, n.latLng) + G.distance(n, nodes.get(0)) - G.distance(latLngBase, nodes.get(0).latLng);
        } else {
            distance += G.distance(nodes.get(i - 1), n) + G.distance(n, nodes.get(i)) - G.distance(nodes.get(i - 1), nodes.get(i));
        }
        nodes.add(i, n);
        bounds = bounds.including(n.latLng);
        // Each following group's first node now sits one place later in the route.
        for (Group group = next; group != null; group = group.next)
            group.iBase++;
        if (nodes.size() > GroupSize)
            split();
    }

    void remove(int i) {
        if (size() < 1)
            return;
        Node node = nodes.get(i);
        if (i == 0) {
            // Removing the only node unlinks this group, and the next group inherits its base so
            // the path still enters from the same point.
            if (size() == 1) {
                node.clear();
                nodes.clear();
                if (prev != null)
                    prev.next = next;
                if (next != null) {
                    next.setLatLngBase(latLngBase);
                    next.prev = prev;
                    for (Group g = next; g != null; g = g.next)
                        g.iBase--;
                }
                return;
            }

            // A head group has no incoming leg, so its base moves onto the new first node and only
            // the leg from the removed node to it is subtracted.
            if (prev == null) {
                latLngBase = nodes.get(1).latLng;
                distance -= G.distance(latLngBase, node.latLng);
            } else {
                distance -= G.distance(latLngBase, node.latLng) + G.distance(node, nodes.get(1)) - G.distance(latLngBase, nodes.get(1).latLng);
            }
        } else if (i == nodes.size() - 1) {
            distance -= G.distance(nodes.get(i - 1), node);
            // The next group entered from the removed last node, so its base steps back to the new
            // last node.
            if (next != null)
                next.setLatLngBase(nodes.get(i - 1).latLng);
        } else {
            distance -= G.distance(nodes.get(i - 1), node) + G.distance(node, nodes.get(i + 1)) - G.distance(nodes.get(i - 1), nodes.get(i + 1));
        }
        node.clear();
        nodes.remove(i);
        for (Group g = next; g != null; g = g.next)
            g.iBase--;
        // With both neighbours present it balances with next when prev holds no more nodes than
        // next, otherwise with prev; a group with no neighbours only refreshes its bounds.
        if (nodes.size() < BalanceThreshold) {
            if (prev != null) {
                if (next != null && prev.nodes.size() <= next.nodes.size())
                    balanceWithNext();
                else
                    balanceWithPrev();
            } else if (next != null) {
                balanceWithNext();
            } else
                rebuildLatLngBounds();
        } else
            rebuildLatLngBounds();
    }


    /**
     * Moves the upper half into a new group linked right after this one, based at node i-1 with
     * iBase + i as its start index.
     */
    private void split() {
        int i = nodes.size() / 2;
        Group g1 = new Group(nodes.subList(i, nodes.size()), iBase + i, nodes.get(i - 1).latLng);
        g1.prev = this;
        g1.next = next;
        if (next != null)
            next.prev = g1;
        next = g1;

        // The new group's legs start at node i-1, so subtracting its distance leaves exactly the
        // legs up to node i-1 here.
        distance -= g1.distance;
        // Clearing the sublist view removes the moved nodes and must come after the constructor
        // has copied them.
        nodes.subList(i, nodes.size()).clear();
        rebuildLatLngBounds();
    }

    /**
     * This group's first leg already starts at prev's last node, so the distances simply add; no
     * node changes position, so no iBase moves.
     */
    private void mergeWithPrev() {
        prev.nodes.addAll(nodes);
        nodes.clear();
        prev.distance += distance;
        prev.next = next;
        if (next != null)
            next.prev = prev;
        prev.rebuildLatLngBounds();
    }

    private void mergeWithNext() {
        nodes.addAll(next.nodes);
        next.nodes.clear();
        distance += next.distance;
        if (next.next != null)
            next.next.prev = this;
        next = next.next;
        rebuildLatLngBounds();
    }

    /**
     * Merges a small pair, otherwise moves nodes across the boundary toward an even split: with 40
     * here and 70 in prev (110 in all), prev keeps 55 and its last 15 move here.
     */
    private void balanceWithPrev() {
        double d = 0;
        int total = nodes.size() + prev.nodes.size();
        if (total < MergeThreshold) {
            mergeWithPrev();
        } else if (prev.nodes.size() > nodes.size()) {
            int i = total / 2;
            int size = prev.nodes.size();
            if (size > i) {
                nodes.addAll(0, prev.nodes.subList(i, size));
                iBase -= size - i;
                // d sums the legs from prev's new last node i-1 through the moved nodes; prev
                // loses them, and this group's old first leg stays valid because it started at
                // prev's old last node.
                Node n1, n2 = prev.nodes.get(i - 1);
                latLngBase = n2.latLng;
                for (Node n : prev.nodes.subList(i, size)) {
                    n1 = n2;
                    n2 = n;
                    d += G.distance(n1, n2);
                }
                prev.nodes.subList(i, size).clear();
                prev.distance -= d;
                distance += d;
                prev.rebuildLatLngBounds();
            }
        } else {
            // With 49 here and 47 in prev (96 in all), i = 49 - 48 = 1 node moves back to prev; d
            // sums legs from the old base through the moved nodes, and the base becomes the last
            // one moved.
            int i = size() - total / 2;
            if (i > 0) {
                prev.nodes.addAll(nodes.subList(0, i));
                iBase += i;
                LatLng ll1, ll2 = latLngBase;
                latLngBase = nodes.get(i - 1).latLng;
                for (Node n : nodes.subList(0, i)) {
                    ll1 = ll2;
                    ll2 = n.latLng;
                    d += G.distance(ll1, ll2);
                }
                nodes.subList(0, i).clear();
                prev.distance += d;
                distance -= d;
                prev.rebuildLatLngBounds();
            }
        }

        rebuildLatLngBounds();
    }

    private void balanceWithNext() {
        double d = 0;
        int total = nodes.size() + next.nodes.size();
        if (total < MergeThreshold) {
            mergeWithNext();
        } else if (next.nodes.size() > nodes.size()) {
            // With 40 here and 70 in next (110 in all), i = 70 - 55 = 15 nodes move from next's
            // front to here, and d sums the legs from next's old base through them.
            int i = next.size() - total / 2;
            if (i > 0) {
                nodes.addAll(next.nodes.subList(0, i));
                LatLng ll1, ll2 = next.latLngBase;
                next.latLngBase = next.nodes.get(i - 1).latLng;
                for (Node n : next.nodes.subList(0, i)) {
                    ll1 = ll2;
                    ll2 = n.latLng;
                    d += G.distance(ll1, ll2);
                }
                next.nodes.subList(0, i).clear();
                next.iBase += i;
                next.distance -= d;
                distance += d;
                next.rebuildLatLngBounds();
            }
        } else {
            // Moves this group's nodes past index total / 2 to the front of next, whose base
            // becomes node i-1, where those legs start.
            int i = total / 2;
            int size = nodes.size();
            if (size > i) {
                next.nodes.addAll(0, nodes.subList(i, size));
                next.iBase -= size - i;
                LatLng ll1, ll2 = nodes.get(i - 1).latLng;
                next.latLngBase = ll2;
                for (Node n : nodes.subList(i, size)) {
                    ll1 = ll2;
                    ll2 = n.latLng;
                    d += G.distance(ll1, ll2);
                }
                nodes.subList(i, size).clear();
                next.distance += d;
                distance -= d;
                next.rebuildLatLngBounds();
            }
        }

        rebuildLatLngBounds();
    }


    /**
     * Needed after nodes leave, since including can only grow bounds; a failing build leaves
     * bounds null.
     */
    void rebuildLatLngBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder().include(latLngBase);
        for (Node node : nodes) {
            builder.include(node.latLng);
        }
        try {
            bounds = builder.build();
        } catch (Exception e) {
            bounds = null;
        }
    }

    /**
     * Best detour found so far across all groups; both search methods only lower it, so it has to
     * start high before a search.
     */
    static double upperBound;
    /**
     * Set by computeMinMax so that findInsertionPoint can skip a group that cannot beat
     * upperBound.
     */
    private double myLowerBound;
    /**
     * Route index at which the best detour found so far would insert the point.
     */
    static int iInsertionPoint;

    // Estimates lower and upper bounds of the detour caused by inserting latLng into this group
    void computeMinMax(LatLng latLng) {
        myLowerBound = 0;

        // s0, s1 and s2 are the top edge, the diagonal and the bottom edge of bounds; u0, the
        // longest, is subtracted from doubled gaps to form lower bounds.
        double a, b,
                s0 = G.distance(new LatLng(bounds.northeast.latitude, bounds.southwest.longitude), bounds.northeast),
                s1 = G.distance(bounds.northeast, bounds.southwest),
                s2 = G.distance(bounds.southwest, new LatLng(bounds.southwest.latitude, bounds.northeast.longitude)),
                u0 = Math.max(s1, Math.max(s0, s2));

        // A point north or south of the box gets a lower bound from twice its latitude gap minus
        // u0, and a bound a from twice its distance to the farther corner on the opposite side.
        // Inside the latitude band a stays at MAX_VALUE.
        if (latLng.latitude > bounds.northeast.latitude) {
            a = G.distance(latLng, new LatLng(bounds.northeast.latitude, latLng.longitude)) * 2 - u0;
            if (myLowerBound < a) myLowerBound = a;
            a = Math.min(Double.MAX_VALUE, Math.max(G.distance(latLng, bounds.southwest), G.distance(latLng, new LatLng(bounds.southwest.latitude, bounds.northeast.longitude))) * 2);
        } else if (latLng.latitude < bounds.southwest.latitude) {
            a = G.distance(latLng, new LatLng(bounds.southwest.latitude, latLng.longitude)) * 2 - u0;
            if (myLowerBound < a) myLowerBound = a;
            a = Math.min(Double.MAX_VALUE, Math.max(G.distance(latLng, bounds.northeast), G.distance(latLng, new LatLng(bounds.northeast.latitude, bounds.southwest.longitude))) * 2);
        } else {
            a = Double.MAX_VALUE;
        }
        // Twice the gap to the nearer side meridian, minus u0, is a further lower bound.
        b = Math.min(G.distance(latLng, new LatLng(latLng.latitude, bounds.southwest.longitude)), G.distance(latLng, new LatLng(latLng.latitude, bounds.northeast.longitude))) * 2 - u0;
        if (myLowerBound < b) myLowerBound = b;

        // Twice the distance to the farthest corner; the smaller of this and a can only lower the
        // shared upperBound.
        b = Math.max(Math.max(G.distance(latLng, bounds.southwest), G.distance(latLng, new LatLng(bounds.northeast.latitude, bounds.southwest.longitude))),
                     Math.max(G.distance(latLng, bounds.northeast), G.distance(latLng, new LatLng(bounds.southwest.latitude, bounds.northeast.longitude)))) * 2;
        b = Math.min(a, b);
        if (upperBound > b) {
            upperBound = b;
        }
    }

    /**
     * Tries the point before each node here, keeping the smallest added length and its route index
     * in the shared statics.
     */
    void findInsertionPoint(LatLng latLng) {
        if (myLowerBound > upperBound) {
            return;
        }
        LatLng from = latLngBase;
        int i;
        // A head group with fewer than two nodes sets index 1, after its first node, without
        // comparing detours.
        if (prev == null && size() < 2) {
            iInsertionPoint = 1;
            return;
        }
        // The head group never inserts before its first node, so it starts at index 1 from node 0;
        // other groups start at 0 from latLngBase.
        if (prev == null) {
            i = 1;
            from = nodes.get(0).latLng;
        } else {
            i = 0;
        }

        for (; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            // For a 10 long leg with the point 6 from each end, d = 6 + 6 - 10 = 2.
            double d = G.distance(from, latLng) + G.distance(latLng, node.latLng) - G.distance(from, node.latLng);
            if (d < upperBound) {
                upperBound = d;
                iInsertionPoint = iBase + i;
            }
            from = node.latLng;
        }
    }
}
