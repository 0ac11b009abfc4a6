// Stand-in for the Google Maps SDK (which renders only inside Google Play services), written from the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

/**
 * An image standing at a position. Without an icon it shows a plain red pin. A flat marker turns
 * with the map. Equality is identity.
 */
public final class Marker {
    private final MapHost host;
    private LatLng position;
    private BitmapDescriptor icon;
    private final boolean flat;
    private float rotation;
    private float anchorU, anchorV;
    private float zIndex;
    private boolean visible = true;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Marker(MapHost host, MarkerOptions options) {
        this.host = host;
        position = options.position;
        icon = options.icon;
        flat = options.flat;
        rotation = options.rotation;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.invalidate();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        host.invalidate();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        host.invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.invalidate();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        host.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.invalidate();
    }

    public void remove() {
        host.remove(this);
    }

    private int width(float density) {
        return icon != null ? icon.bitmap.getWidth() : (int) (20 * density);
    }

    private int height(float density) {
        return icon != null ? icon.bitmap.getHeight() : (int) (30 * density);
    }

    /** Screen angle of the image: a flat marker keeps its rotation relative to the map. */
    private float screenRotation(float bearing) {
        return flat ? rotation - bearing : rotation;
    }

    /** Whether the screen point falls on the marker's image. */
    public boolean hit(Projection projection, float x, float y, float density) {
        Point p = projection.toScreenLocation(position);
        double angle = Math.toRadians(-screenRotation(projection.getBearing()));
        float dx = x - p.x, dy = y - p.y;
        float u = (float) (dx * Math.cos(angle) - dy * Math.sin(angle));
        float v = (float) (dx * Math.sin(angle) + dy * Math.cos(angle));
        int w = width(density), h = height(density);
        return new RectF(-anchorU * w, -anchorV * h, (1 - anchorU) * w, (1 - anchorV) * h).contains(u, v);
    }

    public void draw(Canvas canvas, Projection projection, float density) {
        // A marker with no position is skipped here, whereas the SDK refuses to add a marker whose
        // options lack a position.
        if (!visible || position == null) return;
        Point p = projection.toScreenLocation(position);
        int w = width(density), h = height(density);
        canvas.save();
        canvas.translate(p.x, p.y);
        canvas.rotate(screenRotation(projection.getBearing()));
        canvas.translate(-anchorU * w, -anchorV * h);
        if (icon != null) {
            canvas.drawBitmap(icon.bitmap, 0, 0, null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(220, 40, 30));
            canvas.drawCircle(w / 2f, w / 2f, w / 2f, paint);
            canvas.drawRect(w * 0.4f, w / 2f, w * 0.6f, h, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(w / 2f, w / 2f, w / 6f, paint);
        }
        canvas.restore();
    }
}
