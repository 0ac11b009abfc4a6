// Stand-in for the Google Maps SDK (which renders only inside Google Play services), written from the app's calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator with a world 256 x density pixels wide at zoom 0, doubling with each zoom level. The
 * camera target sits at the view's centre and the map turns by the bearing; tilt is not drawn.
 */
public final class Projection {
    private final CameraPosition camera;
    private final double worldSize;
    private final float centerX, centerY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    public float getBearing() {
        return camera.bearing;
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double phi = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        // the shorter way round the world
        if (dx >= worldSize / 2) dx -= worldSize;
        else if (dx < -worldSize / 2) dx += worldSize;
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        double angle = Math.toRadians(-camera.bearing);
        double x = dx * Math.cos(angle) - dy * Math.sin(angle);
        double y = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new Point((int) Math.round(centerX + x), (int) Math.round(centerY + y));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - centerX, sy = point.y - centerY;
        double angle = Math.toRadians(camera.bearing);
        double wx = worldX(camera.target.longitude) + sx * Math.cos(angle) - sy * Math.sin(angle);
        double wy = worldY(camera.target.latitude) + sx * Math.sin(angle) + sy * Math.cos(angle);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(latitude, wx / worldSize * 360 - 180);
    }
}
