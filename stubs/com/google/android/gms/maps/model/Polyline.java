// Stand-in for the Google Maps SDK (which renders only inside Google Play services), written from the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/** A line through points, drawn with its colour and width in screen pixels. */
public final class Polyline {
    private final MapHost host;
    private List<LatLng> points = new ArrayList<>();
    private int color;
    private float width = 10;
    private final float zIndex;
    private boolean visible = true;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Polyline(MapHost host, PolylineOptions options) {
        this.host = host;
        color = options.color;
        zIndex = options.zIndex;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        host.invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        host.invalidate();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        host.invalidate();
    }

    public float getZIndex() {
        return zIndex;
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

    public void draw(Canvas canvas, Projection projection) {
        if (!visible || points.size() < 2) return;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        paint.setStyle(Paint.Style.STROKE);
        // Round joins and caps are fixed in this stub, while the SDK's polyline defaults to butt
        // caps and a mitred joint and lets both be changed.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }
}
