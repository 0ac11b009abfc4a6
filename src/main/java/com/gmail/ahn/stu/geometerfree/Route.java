/*
 * Route stores a map route as a chain of node groups, linked by next/prev, where each group's
 * iBase is the global index of its first node. Beside the chain it keeps a list of segments that
 * split the node indices between origin, via points and destination; two adjacent segments both
 * count the via point they share. Editing methods change the group chain first, then patch segment
 * sizes and start indices, then recompute the total distance, which also moves the total-distance
 * marker to the destination. Drawing methods push positions, icons, visibility and z-order to the
 * map objects owned by nodes, segments and the route. serialize writes segment sizes and node
 * coordinates, and deserialize reads them back and rebuilds the route through restore.
 */
package com.gmail.ahn.stu.geometerfree;

import com.gmail.ahn.stu.geometerfree.Action.ActionType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static com.gmail.ahn.stu.geometerfree.Action.ActionType.DeleteDestinationAfterBendPt;
import static com.gmail.ahn.stu.geometerfree.Action.ActionType.DeleteNode;
import static com.gmail.ahn.stu.geometerfree.Action.ActionType.DeleteOriginBeforeBendPt;
import static com.gmail.ahn.stu.geometerfree.LabelType.Total;
import static com.gmail.ahn.stu.geometerfree.NodeType.BendPt;
import static com.gmail.ahn.stu.geometerfree.NodeType.Destination;
import static com.gmail.ahn.stu.geometerfree.NodeType.Origin;
import static com.gmail.ahn.stu.geometerfree.NodeType.ViaPt;

public class Route
{
    /**
     * Route number; it is passed to origin and destination nodes when they are retyped and used
     * when their icons are drawn.
     */
    int             index;
    /**
     * First group of the chain; getOrigin reads its node 0, and its base position starts as the
     * origin itself.
     */
    Group           head;
    Polyline        polyline;
    Marker          routeDistanceMarker;
    /**
     * Shared by all routes: a wide line drawn under the route lines (zIndex 0 against 1), whose
     * points come from whichever route last called updatePolyline(true).
     */
    static Polyline polylineRouteSelectionIndicator;

    /**
     * Segments in route order; each records its start node index and its node count including both
     * end nodes, so a via point is counted by both segments that meet there.
     */
    ArrayList<Segment> segments = new ArrayList<>();
    /**
     * Sum of segment distances, forced to 0 while the route has no destination.
     */
    double             distance;
    boolean            fVisible = false;

    /**
     * The route starts as one group holding only the origin; no segment exists until a second node
     * is appended.
     */
    Route(final int index, final Node nodeOrigin)
    {
        this.index = index;
        head = new Group(nodeOrigin, 0, nodeOrigin.latLng);
    }

    /**
     * Removes the map objects of every group and segment, the route polyline and the total marker,
     * and empties the segment list; the shared selection indicator is left in place.
     */
    void clear()
    {
        Group group = head;
        while (group != null)
        {
            group.clear();
            group = group.next;
        }

        for (Segment segment : segments)
            segment.clear();
        segments.clear();

        if (polyline != null) polyline.remove();
        if (routeDistanceMarker != null) routeDistanceMarker.remove();
    }

    /**
     * Rebuilds a route from flat arrays: nodes lists every position in route order and segments
     * gives each segment's node count including both ends. Each segment adds size - 1 new nodes,
     * because its first node is the last node of the previous segment. Example: segments {3, 2}
     * with four nodes: segment 0 starts at 0 and adds nodes 1 and 2, then segment 1 starts at 2
     * and adds node 3. New nodes are made as bend points and retyped afterwards.
     */
    static Route restore(final int routeNumber, LatLng[] nodes, int[] segments)
    {
        final int nSeg = segments.length;

        Node nodeOrigin = new Node(Origin, nodes[0], routeNumber);
        LatLng latLngPrev = nodeOrigin.latLng;

        int nCurr = 1;
        Route route = new Route(routeNumber, nodeOrigin);
        Group group = route.head;
        double routeDist = 0.0;
        for (int nSegCurr = 0; nSegCurr < nSeg; nSegCurr++)
        {
            final int size = segments[nSegCurr];
            // The segment starts at the node added last, which it shares with the previous segment
            // or the origin.
            Segment segment = new Segment(route, nCurr - 1, size);
            route.segments.add(segment);
            // Nodes still to add for this segment; nCurr - segment.index is 1 here, so this is
            // size - 1.
            int s = size - (nCurr - segment.index);

            double segDist = 0.0;

            for (; ; )
            {
                // The restore loop never fills a group past GroupSize nodes. Overflow fills this
                // group to GroupSize, then opens the next group with one node and goes round again.
                if (s > Group.GroupSize - group.size())
                {
                    int g = group.size();
                    for (; g < Group.GroupSize; g++)
                    {
                        Node node = new Node(BendPt, nodes[nCurr]);
                        group.nodes.add(node);

                        double d = G.distance(latLngPrev, node.latLng);

                        group.distance += d;
                        segDist += d;

                        latLngPrev = node.latLng;
                        nCurr++;
                        s--;
                    }

                    // Bounds are rebuilt once the group is full, since no more nodes go into it.
                    group.rebuildLatLngBounds();

                    // first node of the next group
                    Node node = new Node(BendPt, nodes[nCurr]);
                    // The previous node becomes the new group's base, and the distance the new
                    // group starts with is counted into this segment.
                    Group groupNext = new Group(node, nCurr, latLngPrev);

                    segDist += groupNext.distance;

                    latLngPrev = node.latLng;
                    nCurr++;

                    s--;
                    group.next = groupNext;
                    groupNext.prev = group;
                    group = groupNext;

                    // Leaves when the segment ends exactly on the new group's first node;
                    // otherwise the remaining count is checked again against the new group.
                    if (s <= 0) break;
                }
                else
                {
                    while (s > 0)
                    {
                        Node node = new Node(BendPt, nodes[nCurr]);
                        group.nodes.add(node);

                        double d = G.distance(latLngPrev, node.latLng);

                        group.distance += d;
                        segDist += d;

                        latLngPrev = node.latLng;
                        nCurr++;
                        s--;
                    }
                    break;
                }
            }
            // Every segment end is first marked as a via point; the very last one is retyped
            // below.
            group.getLast().setType(ViaPt);
            segment.setDistance(segDist);
            routeDist += segDist;
        }
        group.rebuildLatLngBounds();
        // With no segments only the origin exists and keeps the Origin type; otherwise the last
        // node becomes the destination.
        group.getLast().setType(route.size() == 1 ? Origin : Destination, routeNumber);
        route.setDistance(routeDist);

        return route;
    }

    /**
     * Adds a node after the current end and returns its index, which equals the old node count.
     * With only the origin present it creates the first segment, of size 2, whose distance runs
     * from origin to the new point; otherwise the old destination becomes a bend point and the
     * last segment grows by one.
     */
    int appendNode(final LatLng latLng)
    {
        Group group = head;
        // Starts as the head's size and, in the else branch, gains each later group's size, ending
        // as the total node count.
        int iNewIndex = group.size();
        if (head.size() < 2)
        {
            final Node newNodeEnd = new Node(Destination, latLng, index);
            group.add(newNodeEnd);

            Segment segment = new Segment(this, 0, 2);
            segments.add(segment);
            final LatLng latLngOrigin = getOrigin().latLng;
            segment.setDistance(G.distance(latLngOrigin, latLng));
            setDistance(segment.distance);
        }
        else
        {
            while (group.next != null)
            {
                group = group.next;
                iNewIndex += group.size();
            }

            group.getLast().setType(NodeType.BendPt);
            final Node newNodeEnd = new Node(Destination, latLng, this.index);
            group.add(newNodeEnd);

            // find a segment covering a new end point index
            final Segment segment = findSegment(iNewIndex - 1);
            segment.appendNode();

            setDistance();
        }

        return iNewIndex;
    }

    /**
     * Inserts a node at global index iNewIndex, shifting later nodes up by one. The segment lookup
     * uses segment bounds from before the insert, so it finds the segment the new node falls in. A
     * via point splits that segment and the new part goes right after it; a bend point only
     * lengthens it. An index at or past the node count falls through to appendNode, which ignores
     * type and makes the node the destination.
     */
    void insertNode(final int iNewIndex, final NodeType type, final LatLng latLng)
    {
        Group groupCurr = head;

        // The group holding the old node at iNewIndex takes the new one at the matching local
        // offset.
        for (; groupCurr != null; groupCurr = groupCurr.next)
            if (groupCurr.iBase + groupCurr.size() > iNewIndex)
            {
                groupCurr.add(iNewIndex - groupCurr.iBase, new Node(type, latLng));

                int i = findSegmentIndex(iNewIndex);
                if (type == ViaPt)
                {
                    Segment segmentNew = segments.get(i).splitSegment(iNewIndex);
                    i++;
                    segments.add(i, segmentNew);
                }
                else
                    segments.get(i).bendNode(iNewIndex);

                // adjust segment index
                for (int j = i + 1; j < segments.size(); j++)
                {
                    final Segment segment = segments.get(j);
                    segment.index++;
                }

                setDistance();
                return;
            }

        // index beyond the end of the route
        appendNode(latLng);
    }

    /**
     * Insert a node into a route
     *
     * @return returns an index of new node
     */
    int insertNode(final NodeType type, final LatLng latLng)
    {
        // The index comes from the groups' geometry around latLng.
        final int iNewIndex = findInsertionPoint(latLng);
        insertNode(iNewIndex, type, latLng);
        return iNewIndex;
    }

    /**
     * Delete a node from a route
     *
     * @return returns the kind of deletion performed
     */
    ActionType deleteNode(final int iNodeToDelete)
    {
        // Stays DeleteNode only when the index lies past the end, in which case nothing changes.
        ActionType deletedNodeType = DeleteNode;
        if (iNodeToDelete == 0)
        {
            // delete the route origin
            Group group = head;
            group.remove(0);

            // Whatever its previous type, the node after the old origin becomes the origin.
            Node node = group.getNode(0);
            node.setType(Origin, index);

            // adjust segment info
            for (int i = 1; i < segments.size(); i++)
            {
                final Segment segment = segments.get(i);
                --segment.index;
            }

            final Segment segment = segments.get(0);
            // Size 2 means the new origin was segment 0's far end, so the segment has no span
            // left. Example: sizes {2, 4} over five nodes; removing the origin drops segment 0 and
            // leaves one segment of 4 starting at the old via point, now index 0.
            if (segment.size <= 2)
            {
                // deletes the entire segment including the via point
                deleteSegment(0);
                if (segments.size() > 0) deletedNodeType = ActionType.DeleteOriginBeforeViaPt;
                else deletedNodeType = ActionType.DeleteOriginBeforeDestination;
            }
            else
            {
                segment.size--;
                segment.setDistance();
                deletedNodeType = DeleteOriginBeforeBendPt;
            }

            setDistance();
            return deletedNodeType;
        }

        // normal case
        Group groupCurr = head;
        while (groupCurr != null)
        {
            if (groupCurr.iBase + groupCurr.size() > iNodeToDelete) break;
            else
                groupCurr = groupCurr.next;
        }

        // index beyond the end of the route
        if (groupCurr == null) return deletedNodeType;

        // deleting the route end
        if (groupCurr.next == null && groupCurr.iBase + groupCurr.size() - 1 == iNodeToDelete)
        {
            // new destination after deletion
            if (iNodeToDelete > 1)
            {
                if (groupCurr.size() > 1)
                {
                    Node node = groupCurr.getNode(groupCurr.size() - 2);
                    node.setType(Destination, index);
                }
                else
                {
                    // The destination sits alone in its group, so the previous group's last node
                    // becomes the destination.
                    Node node = groupCurr.prev.getLast();
                    node.setType(Destination, index);
                }
            }

            groupCurr.remove(iNodeToDelete - groupCurr.iBase);

            final Segment segment = segments.get(segments.size() - 1);
            // A last segment of size 2 spans only from its start node to the destination, so it is
            // dropped and its start node becomes the route end.
            if (segment.size <= 2)
            {
                // deletes the last segment including the via point
                deleteSegment(segments.size() - 1);
                if (iNodeToDelete == 1) deletedNodeType = ActionType.DeleteDestinationAfterOrigin;
                else deletedNodeType = ActionType.DeleteDestinationAfterViaPt;
            }
            else
            {
                segment.size--;
                segment.setDistance();
                deletedNodeType = DeleteDestinationAfterBendPt;
            }
        }
        else
        {
            // some node in the middle of the route but not the end

            final int i = findSegmentIndex(iNodeToDelete);
            final Segment segment = segments.get(i);

            final Node node = groupCurr.getNode(iNodeToDelete - groupCurr.iBase);
            final NodeType nodeType = node.type;
            groupCurr.remove(iNodeToDelete - groupCurr.iBase);

            if (nodeType == NodeType.ViaPt)
            {
                // merge the next segment into this one
                segment.size += segments.get(i + 1).size - 2;
                deletedNodeType = ActionType.DeleteViaPt;
                deleteSegment(i + 1);
            }
            else
            {
                segment.size--;
                deletedNodeType = ActionType.DeleteBendPt;
            }

            // adjust segment index
            for (int j = i + 1; j < segments.size(); j++)
            {
                final Segment segmentNext = segments.get(j);
                --segmentNext.index;
            }

            segment.setDistance();
        }

        setDistance();
        return deletedNodeType;
    }

    /**
     * Moves node iNode to latLng. Its group's distance is patched by the change in the edge from
     * the previous position, which is the group base for a group's first node, and for a node
     * inside the group by the change in the edge to the next node; for a group's last node the
     * next group's base is moved instead. The segment holding the node is then recomputed, plus
     * the segment it starts when it is a via point. An index past the end does nothing.
     */
    void moveNode(int iNode, LatLng latLng)
    {
        Group group = head;
        while (group != null)
        {
            if (group.iBase + group.size() > iNode)
            {
                // node in this group
                final int insPt = iNode - group.iBase;
                final Node nodeSelected = group.getNode(insPt);

                LatLng latLngPrev = insPt == 0 ? group.latLngBase : group.getNode(insPt - 1).latLng;

                group.distance += G.distance(latLngPrev, latLng) - G.distance(latLngPrev, nodeSelected.latLng);

                if (insPt < group.size() - 1)
                {
                    // middle node
                    final LatLng latLngNext = group.getNode(insPt + 1).latLng;
                    group.distance += G.distance(latLng, latLngNext) - G.distance(nodeSelected.latLng, latLngNext);
                }
                else if (group.next != null)
                    // last point of this group
                    group.next.setLatLngBase(latLng);

                nodeSelected.setPosition(latLng);
                if (iNode == 0) group.setLatLngBase(latLng);
                group.rebuildLatLngBounds();
                // Redraws the route line and the shared selection indicator with the new
                // positions.
                updatePolyline(true);

                final int i = findSegmentIndex(iNode);
                // -1 when only the origin exists, so there are no segments to update.
                if (i >= 0)
                {
                    final Segment segment = segments.get(i);
                    segment.setDistance();

                    if (nodeSelected.type == ViaPt)
                    {
                        // a via point also ends the following segment
                        segments.get(i + 1).setDistance();
                    }

                    setDistance();
                }
                return;
            }
            group = group.next;
        }
    }

    /**
     * Walks the whole chain on each call.
     */
    int size()
    {
        int iSize = 0;
        Group group = head;
        while (group != null)
        {
            iSize += group.nodes.size();
            group = group.next;
        }
        return iSize;
    }

    /**
     * Keeps the total-distance marker in step with the route: with fewer than two nodes the total
     * is forced to 0 and the marker removed; otherwise the marker is created or moved to the
     * destination and its icon redrawn with the distance.
     */
    void setDistance(final double distance)
    {
        this.distance = distance;
        Node nodeRouteDestination = getDestination();
        if (nodeRouteDestination == null)
        {
            this.distance = 0;
            if (routeDistanceMarker != null)
            {
                routeDistanceMarker.remove();
                routeDistanceMarker = null;
            }
            return;
        }
        if (routeDistanceMarker == null)
            // total route distance label marker
            routeDistanceMarker = G.uiManager.addLabelMarker(Total, nodeRouteDestination.getPosition());
        else
            routeDistanceMarker.setPosition(nodeRouteDestination.getPosition());
        routeDistanceMarker.setIcon(IconBuilder.getIcon(Total, G.iDP(G.text_size), this.distance));
    }

    /**
     * The total is summed from segment distances only; group distances are not used here.
     */
    void setDistance()
    {
        double dTotDistance = 0.0;
        for (Segment segment : segments)
            dTotDistance += segment.distance;

        setDistance(dTotDistance);
    }

    int getRouteNumber()
    {
        return index;
    }

    void setRouteNumber(final int i)
    {
        index = i;
    }

    /**
     * Returns null when jNode is at or past the node count.
     */
    Node getNode(final int jNode)
    {
        Group group = head;
        while (group != null)
        {
            if (group.iBase + group.size() > jNode) return group.getNode(jNode - group.iBase);
            else
                group = group.next;
        }
        return null;
    }

    Node getOrigin()
    {
        return head.nodes.get(0);
    }

    /**
     * Null while only the origin exists; otherwise the last node of the last group.
     */
    Node getDestination()
    {
        if (head.size() < 2) return null;

        Group group = head;
        while (group.next != null)
            group = group.next;
        return group.getLast();
    }

    void updatePolyline(boolean fShowRouteIndicator)
    {
        // Every node position is flattened into one point list in route order.
        ArrayList<LatLng> latLngList = new ArrayList<>(size());

        Group group = head;
        while (group != null)
        {
            for (Node node : group.nodes)
                latLngList.add(node.latLng);
            group = group.next;
        }

        if (fShowRouteIndicator)
        {
            // Created on first use for all routes and shown according to G.fShowPathSelection.
            if (polylineRouteSelectionIndicator == null)
            {
                PolylineOptions polylineOptionsSelPath = new PolylineOptions().zIndex(0.f);
                polylineRouteSelectionIndicator = G.map.addPolyline(polylineOptionsSelPath);
                polylineRouteSelectionIndicator.setVisible(G.fShowPathSelection);
            }
            polylineRouteSelectionIndicator.setColor(G.ColorTheme.colorPolylineSelection);
            polylineRouteSelectionIndicator.setPoints(latLngList);
            // The selection line is twice the route line's width, or the theme width if that is
            // larger.
            polylineRouteSelectionIndicator.setWidth(Math.max(G.getPolylineWidth() * 2, G.ColorTheme.polylineSelectionWidth));
        }

        if (polyline == null)
        {
            PolylineOptions polylineOptions = new PolylineOptions().color(G.ColorTheme.colorPolyline).zIndex(1.f);
            polyline = G.map.addPolyline(polylineOptions);
        }
        polyline.setColor(G.ColorTheme.colorPolyline);
        polyline.setPoints(latLngList);
        polyline.setWidth(G.getPolylineWidth());
    }

    boolean isVisible()
    {
        return fVisible;
    }

    /**
     * A route is visible in Multi mode or when it is the selected route. Non-bend nodes follow
     * that; a bend point also needs G.fShowBendNode or to be the selected node of the selected
     * route while node selection is shown. Segment labels and the total marker also need their own
     * show flags.
     */
    void syncVisibility()
    {
        boolean isSelectedRoute = getRouteNumber() == G.iSelectedRoute;
        fVisible = G.routeNavMode == RouteNavMode.Multi || isSelectedRoute;

        // Global node index, compared with G.iSelectedNode.
        int iNode = 0;
        Group group = head;
        while (group != null)
        {
            for (Node node : group.nodes)
            {
                if (node.type == NodeType.BendPt)
                {
                    boolean f = G.fShowBendNode || (isSelectedRoute && G.iSelectedNode == iNode && G.fShowNodeSelection);
                    node.setVisible(fVisible && f);
                }
                else
                    node.setVisible(fVisible);
                ++iNode;
            }
            group = group.next;
        }

        for (Segment segment : segments)
            segment.distanceLabel.setVisible(fVisible && G.fShowSegmentDistance);

        if (routeDistanceMarker != null)
            routeDistanceMarker.setVisible(fVisible && G.fShowTotalDistance);

        if (polyline != null)
            polyline.setVisible(fVisible);
    }

    /**
     * Redraws only the origin and destination icons, highlighting either one when it is the
     * selected node of a selected route.
     */
    void reDrawEndMarkers(boolean fSelectedRoute)
    {
        getOrigin().setIcon(index, fSelectedRoute && G.fShowNodeSelection && G.iSelectedNode == 0);

        Node node = getDestination();
        if (node != null)
            node.setIcon(index, fSelectedRoute && G.fShowNodeSelection && G.iSelectedNode == size() - 1);
    }

    /**
     * Redraws every node icon; i runs as the global node index.
     */
    void reDrawMarkers(boolean fMultiSelectedRoute)
    {
        int i = 0;
        for (Group group = head; group != null; group = group.next)
            for (Node node : group.nodes)
            {
                node.setIcon(index, fMultiSelectedRoute && G.fShowNodeSelection && i == G.iSelectedNode);
                i++;
            }
    }

    void reDrawLabels()
    {
        for (Segment segment : segments)
            segment.reDraw();

        if (routeDistanceMarker != null)
            routeDistanceMarker.setIcon(IconBuilder.getIcon(Total, G.iDP(G.text_size), distance));
    }

    /**
     * Refreshes colours and widths only; points come from updatePolyline.
     */
    void reDrawPolyline(boolean isSelectedRoute)
    {
        if (isSelectedRoute)
        {
            if (polylineRouteSelectionIndicator != null)
            {
                // only effective when route selection indicator is on
                polylineRouteSelectionIndicator.setColor(G.ColorTheme.colorPolylineSelection);
                polylineRouteSelectionIndicator.setWidth(Math.max(G.getPolylineWidth() * 2, G.ColorTheme.polylineSelectionWidth));
            }

            if (G.fShowNodeSelection) showSelectedNode(G.iSelectedNode);
        }

        if (polyline != null)
        {
            polyline.setColor(G.ColorTheme.colorPolyline);
            polyline.setWidth(G.getPolylineWidth());
        }
    }

    /**
     * Highlights the node, shows it even when it is a hidden bend point, and raises its marker
     * above others. getNode returns null past the end, so iNode must be a valid index.
     */
    void showSelectedNode(int iNode)
    {
        Node node = getNode(iNode);
        node.setIcon(index, true);

        if (node.type == NodeType.BendPt)
            node.setVisible(true);
        node.marker.setZIndex(G.getNextZIndex());
    }

    /**
     * Reverses showSelectedNode's icon; a bend point is hidden again unless bend nodes are shown
     * globally, and the marker keeps its raised z-index.
     */
    void hideSelectedNode(int iNode)
    {
        Node node = getNode(iNode);

        node.setIcon(index, false);
        if (node.type == NodeType.BendPt && !G.fShowBendNode)
            node.setVisible(false);
    }

    void reDraw(boolean fSelectedRoute)
    {
        reDrawMarkers(fSelectedRoute);
        reDrawLabels();
        reDrawPolyline(fSelectedRoute);
    }

    /**
     * Gives fresh z-indices from G.getNextZIndex in the order nodes, segment labels, total marker.
     */
    void setHighestZindex()
    {
        for (Group group = head; group != null; group = group.next)
            for (Node node : group.nodes)
                node.marker.setZIndex(G.getNextZIndex());

        for (Segment segment : segments)
            segment.distanceLabel.setZIndex(G.getNextZIndex());

        if (routeDistanceMarker != null)
            routeDistanceMarker.setZIndex(G.getNextZIndex());
    }

    /**
     * Both passes share Group's static fields. upperBound is reset so nothing carries over from an
     * earlier call, and every group runs computeMinMax before any group runs findInsertionPoint,
     * which leaves the result in Group.iInsertionPoint.
     */
    private int findInsertionPoint(final LatLng latLng)
    {
        Group.upperBound = Double.MAX_VALUE;
        Group group = head;
        while (group != null)
        {
            // Compute a minimum and a maximum of the lower and the upper latLngBounds for this group
            group.computeMinMax(latLng);
            group = group.next;
        }

        group = head;
        while (group != null)
        {
            group.findInsertionPoint(latLng);
            group = group.next;
        }

        // global insertion point for all groups in this route
        return Group.iInsertionPoint;
    }

    /**
     * Returns the first segment whose last index reaches nSegOffset, so a via point index resolves
     * to the segment it ends; null past the end.
     */
    private Segment findSegment(final int nSegOffset)
    {
        for (int i = 0; i < segments.size(); i++)
        {
            final Segment segment = segments.get(i);
            if (segment.lastIndex() >= nSegOffset)
                return segment;
        }

        return null;
    }

    /**
     * Same scan as findSegment but returns the list position, or -1 past the end.
     */
    private int findSegmentIndex(final int nSegOffset)
    {
        for (int i = 0; i < segments.size(); i++)
        {
            final Segment segment = segments.get(i);
            if (segment.lastIndex() >= nSegOffset)
                return i;
        }

        return -1;
    }

    /**
     * Clears the segment's map objects and drops it; callers fix the remaining start indices and
     * sizes.
     */
    private void deleteSegment(final int iSegment)
    {
        final Segment segmentDeleted = segments.get(iSegment);
        segmentDeleted.clear();
        segments.remove(iSegment);
    }

    /**
     * Writes the segment count, each segment size, the node count, then each node as latitude and
     * longitude doubles, in DataOutputStream's big-endian format.
     */
    void serialize(DataOutputStream os) throws IOException
    {
        final Data data = getData();

        os.writeInt(data.segments.length);
        for (int seg : data.segments)
            os.writeInt(seg);

        os.writeInt(data.nodes.length);
        for (LatLng latLng : data.nodes)
        {
            os.writeDouble(latLng.latitude);
            os.writeDouble(latLng.longitude);
        }
    }

    /**
     * Reads the layout written by serialize. Each count is checked against the bytes available, 4
     * per int and 16 per coordinate pair, before arrays are allocated. Any failure, including
     * sizes that make restore throw, is rethrown as a plain IOException.
     */
    static Route deserialize(int index, DataInputStream is) throws IOException
    {
        try
        {
            int nSegCount = is.readInt();
            if (nSegCount < 0 || nSegCount > is.available() / 4)
                throw new IOException();

            int[] segments = new int[nSegCount];
            for (int n = 0; n < nSegCount; n++)
                segments[n] = is.readInt();

            int nLatLngCount = is.readInt();
            if (nLatLngCount < 0 || nLatLngCount > is.available() / 16)
                throw new IOException();

            LatLng[] nodes = new LatLng[nLatLngCount];
            for (int n = 0; n < nLatLngCount; n++)
                nodes[n] = new LatLng(is.readDouble(), is.readDouble());

            return Route.restore(index, nodes, segments);
        }
        catch (Throwable ex)
        {
            throw new IOException();
        }
    }

    /**
     * Flat snapshot in the same layout restore takes: every node position in order and each
     * segment's node count.
     */
    class Data
    {
        LatLng[] nodes;
        int[]    segments;

        Data(int nodes, int segments)
        {
            this.nodes = new LatLng[nodes];
            this.segments = new int[segments];
        }
    }

    Data getData()
    {
        // Array lengths come from the node count and segment count, filled by walking the chain.
        final Data data = new Data(size(), segments.size());

        int iNode = 0;
        Group group = head;
        while (group != null)
        {
            for (int iNodeGroup = 0; iNodeGroup < group.nodes.size(); iNodeGroup++)
                data.nodes[iNode++] = group.nodes.get(iNodeGroup).latLng;
            group = group.next;
        }

        for (int iSegment = 0; iSegment < segments.size(); iSegment++)
            data.segments[iSegment] = segments.get(iSegment).size;

        return data;
    }
}
