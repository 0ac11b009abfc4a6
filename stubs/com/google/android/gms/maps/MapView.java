// Stand-in for the Google Maps SDK (which renders only inside Google Play services), written from the app's calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.Comparator;
import java.util.List;

/**
 * Shows the map: a plain background per map type (light for normal and terrain, dark for
 * satellite and hybrid), then polylines and markers by z-index. A tap within the touch slop
 * clicks; a longer move pans the camera.
 */
public class MapView extends View {
    GoogleMap map;
    private final float touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new GoogleMap(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                canvas.drawColor(Color.rgb(30, 45, 35));
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(Color.rgb(40, 48, 42));
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                canvas.drawColor(Color.rgb(232, 235, 213));
                break;
            default:
                canvas.drawColor(Color.rgb(242, 239, 233));
                break;
        }
        Projection projection = map.getProjection();
        List<Polyline> polylines = map.getPolylines();
        polylines.sort(Comparator.comparingDouble(Polyline::getZIndex));
        for (Polyline polyline : polylines) polyline.draw(canvas, projection);
        List<Marker> markers = map.getMarkers();
        markers.sort(Comparator.comparingDouble(Marker::getZIndex));
        float density = getResources().getDisplayMetrics().density;
        for (Marker marker : markers) marker.draw(canvas, projection, density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Only one-finger pans and taps are handled, and UiSettings is never consulted; the real
        // map also zooms by pinch and double tap and rotates and tilts by gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    map.gestureStarted();
                }
                if (dragging) {
                    map.gesturePan(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) map.gestureEnded();
                else map.tap(x, y);
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.gestureEnded();
                dragging = false;
                return true;
        }
        return true;
    }
}
