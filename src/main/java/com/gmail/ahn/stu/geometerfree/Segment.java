/*
 * Tracks a run of consecutive route nodes by global start index and node count, keeps their summed
 * length in distance, and places a label marker halfway along that length. Nodes sit in a chain of
 * Group objects starting at route.head. Each group covers global indices iBase to iBase + size() -
 * 1, so each lookup walks the chain to turn a global index into a local one. appendNode, bendNode
 * and splitSegment change size or distance. Each distance change goes through setDistance(double),
 * which moves the label and rebuilds its icon.
 */
package com.gmail.ahn.stu.geometerfree;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/* 선분: 중간 node 1개 이상 포함 */
public class Segment {

	Route route;        // belonging route map
	/**
	 * Global index of the first node; lastIndex() is index + size - 1.
	 */
	int index;
	int size;            // 자신 노드의 개수
	double distance;    // 현재 node 사이 거리
	Marker distanceLabel;    // 거리 label

	public Segment(Route route, int index, int size) {
		this.route = route;
		this.index = index;
		this.size = size;
		// The label starts at (0,0) and gets its real position from setSegmentLabel on the first
		// setDistance call.
		this.distanceLabel = G.uiManager.addLabelMarker(LabelType.Segment, new LatLng(0, 0));
	}

	void clear() {
		if (distanceLabel != null) distanceLabel.remove();
	}

	int firstIndex() {        // global index of first node in the segment
		return index;
	}

	int lastIndex() {        // global index of last node in the segment
		return index + size - 1;
	}

	Group firstGroup() {
		Group group = route.head;
		while (index > group.iBase + group.size() - 1) group = group.next;
		return group;
	}

	void appendNode() {        // will be called right after new node appended
		int _lastIndex = lastIndex();
		Group group0 = route.head;
		while (_lastIndex > group0.iBase + group0.size() - 1) group0 = group0.next;
		Node node0 = group0.getNode(_lastIndex - group0.iBase);
		// The following node may start the next group. If group0 covers 10..14 and _lastIndex is
		// 14, node 15 is read from group0.next at local 0.
		Group group1 = (_lastIndex + 1 > group0.iBase + group0.size() - 1 ? group0.next : group0);
		Node node1 = group1.getNode(_lastIndex + 1 - group1.iBase);
		// Runs before size++, so lastIndex() above still named the old last node.
		setDistance(distance + G.distance(node0, node1));
		size++;
	}

	void bendNode(int _index) {        // will be called right after new node added
		size++;
		// Adds delta(_index), the extra length from detouring through the inserted node, to the
		// old total.
		setDistance(distance + delta(_index));
	}

	Segment splitSegment(int newIndex) {
		// With index 3 and size 7 (nodes 3..9), splitting at 6 gives a new segment 6..10 of size 5
		// and shrinks this one to 3..6. Node 6 ends one segment and starts the other.
		Segment newSegment = new Segment(route, newIndex, (lastIndex() - newIndex) + 2); // 공유 node 포함
		// Both parts recompute their length from node positions instead of dividing the old total.
		newSegment.setDistance();
		size = newIndex - firstIndex() + 1;
		setDistance();
		return newSegment;
	}

	void setDistance(double value) {
		this.distance = value;
		setSegmentLabel();
		distanceLabel.setIcon(IconBuilder.getIcon(LabelType.Segment, G.iDP(G.text_size), this.distance));
	}

	void setDistance() {
		Group group = this.firstGroup();
		int n = 0;
		int _index = index - group.iBase;
		LatLng latLng = group.getNode(_index).latLng;
		double sum = 0;
		// In this branch the segment ends inside its first group, so the gaps between successive
		// nodes are summed from local _index onward.
		if (group.size() - _index >= size) {    // group 내에 모두 있는 경우
			for (int i = _index + 1; i < size + _index; i++) {
				sum += G.distance(latLng, group.getNode(i).latLng);
				latLng = group.getNode(i).latLng;
			}
		} else {            // 다음 group과 경계하는 경우
			// n counts nodes already covered; each middle group that lies wholly inside adds its
			// stored distance in one step.
			n += group.size() - _index;
			for (int i = _index + 1; i < group.size(); i++) {
				sum += G.distance(latLng, group.getNode(i).latLng);
				latLng = group.getNode(i).latLng;
			}
			group = group.next;
			while (group.size() + n < size) {    // 다음 group 전체
				sum += group.distance;
				n += group.size();
				group = group.next;
			}
			// The first gap in the final group is measured from group.latLngBase, not from the
			// previous group's last node.
			latLng = group.latLngBase;
			// size - n nodes remain. For example, size 8 with 3 nodes in the first group and 4 in
			// a middle group leaves 1.
			for (int i = 0; i < size - n; i++) {
				sum += G.distance(latLng, group.getNode(i).latLng);
				latLng = group.getNode(i).latLng;
			}
		}
		setDistance(sum);
	}

	/**
	 * Accumulates gaps in local until half the length falls inside a gap, then places the label
	 * that fraction along the gap. For example, half-length 50, local 40 and a gap of 20 give 0.5.
	 */
	void setSegmentLabel() {
		double _distance = distance / 2;
		Group group = firstGroup();
		int i = index - group.iBase;
		LatLng latLngPrev = group.getNode(i).latLng;
		// A zero-length segment puts the label on its first node, and no fraction is computed.
		if (distance < Double.MIN_NORMAL) {
			distanceLabel.setPosition(latLngPrev);
			return;
		}
		double local = 0;
		for (i += 1; i < group.size(); i++) {
			double delta = G.distance(latLngPrev, group.getNode(i).latLng);
			// Zero-length gaps are skipped so the fraction never divides by zero.
			if (delta > Double.MIN_NORMAL && local + delta > _distance) {
				distanceLabel.setPosition(G.midPoint(latLngPrev, group.getNode(i).latLng, (_distance - local) / delta));
				return;
			}
			local += delta;
			latLngPrev = group.getNode(i).latLng;
		}
		group = group.next;
		while (group.distance + local < _distance) {
			local += group.distance;
			group = group.next;
		}
		latLngPrev = group.latLngBase;
		for (i = 0; i < group.size(); i++) {
			double delta = G.distance(latLngPrev, group.nodes.get(i).latLng);
			if (delta > Double.MIN_NORMAL && local + delta >= _distance) {
				distanceLabel.setPosition(G.midPoint(latLngPrev, group.getNode(i).latLng, (_distance - local) / delta));
				return;
			}
			local += delta;
			latLngPrev = group.getNode(i).latLng;
		}
		// Fallback for when no gap reached the half-length.
		distanceLabel.setPosition(group.getLast().latLng);
	}

	void reDraw() {
		// Rebuilds the icon with the current G.text_size and distance without moving the label.
		distanceLabel.setIcon(IconBuilder.getIcon(LabelType.Segment, G.iDP(G.text_size), distance));
	}

	// return 증분
	//			A              C
	//			  \          /
	//				-- B ---
	//				/      \
	//	Head	  |		    |		Tail
	double delta(int index) {    // return d(index-1, index) + d(index, index+1) - d(index-1, index+1)
		Group group = route.head;
		while (group.iBase + group.size() < index) group = group.next;
		Node nodeA = group.getNode(index - 1 - group.iBase);
		// If the group covers 0..4 and index is 5, A is local 4 here, and B and C come from the
		// next group at locals 0 and 1.
		group = (group.iBase + group.size() == index) ? group.next : group;
		Node nodeB = group.getNode(index - group.iBase);
		group = (group.iBase + group.size() == index + 1) ? group.next : group;
		Node nodeC = group.getNode(index + 1 - group.iBase);
		return G.distance(nodeA, nodeB) + G.distance(nodeB, nodeC) - G.distance(nodeA, nodeC);
	}
}
