/*
 * Wraps one point of a route as a flat, centred marker on G.map, and keeps the marker's icon and
 * position in step with the node's type and stored LatLng. Serialization writes only the
 * coordinates, 16 bytes in total. Reading them back always creates a BendPt node, which gets a new
 * marker right away.
 */
package com.gmail.ahn.stu.geometerfree;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Node {
	NodeType type;
	Marker marker;
	LatLng latLng;
	
	Node(NodeType type, LatLng position) {
		this.type = type;
		latLng = position;
		// Flat markers rotated to G.bearing stay aligned with the map's rotation, and the 0.5/0.5
		// anchor centres the icon on the point.
		marker = G.map.addMarker(new MarkerOptions().icon(IconBuilder.getIcon(type, -1, false))
				.position(latLng).flat(true).rotation(G.bearing).anchor(.5f,.5f));
		// Each new node takes the next z-index, so later nodes draw above earlier ones.
		marker.setZIndex(G.getNextZIndex());
	}
	Node(NodeType type, LatLng position, int number) {
		this.type = type;
		latLng = position;
		marker = G.map.addMarker(new MarkerOptions().icon(IconBuilder.getIcon(type, number, false))
				.position(latLng).flat(true).rotation(G.bearing).anchor(.5f,.5f));
		marker.setZIndex(G.getNextZIndex());
	}
	void clear() {marker.remove();}

	void setType(NodeType type) {
		this.type = type;
		setIcon(-1, false);
	}
	void setType(NodeType type, int number) {
		this.type = type;
		setIcon(number, false);
	}
	Marker setIcon(int number, boolean selected) {
		marker.setIcon(IconBuilder.getIcon(type, number, selected));
		return marker;
	}
	/**
	 * The cached latLng and the marker are updated together, because getPosition reads only the
	 * cache.
	 */
	void setPosition(LatLng position) {latLng = position; marker.setPosition(position);}
	LatLng getPosition() {return latLng;}
	void setVisible(boolean visible) {marker.setVisible(visible);}

	/**
	 * Only latitude then longitude are written; the type is not stored, so it is lost on a round
	 * trip.
	 */
	void serialize(DataOutputStream out) throws IOException {
		out.writeDouble(latLng.latitude);
		out.writeDouble(latLng.longitude);
	}
	static Node deserialize(DataInputStream in) throws IOException {
		// Java evaluates arguments left to right, so the first double read becomes latitude,
		// matching the write order.
		return new Node(NodeType.BendPt, new LatLng(in.readDouble(), in.readDouble()));
	}
	int measureSerializationLength() {
		// Two 64-bit doubles give 2*64/8 = 16 bytes, the same as serialize writes.
		return 2*Double.SIZE/8;
	}
}
