package com.gmail.ahn.stu.geometerfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Starts MainActivity the way its host does and drives it as a user would: taps and drags on the
 * map, clicks on the app's own buttons. G's settings are static, so each test starts from the
 * defaults that G declares.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final LatLng ORIGIN = new LatLng(0, 0);
    /** About 1 km east of ORIGIN. */
    static final LatLng EAST_1KM = new LatLng(0, 0.0089832);

    MainActivity activity;

    @Before
    public void resetGlobals() {
        G.edit_mode = false;
        G.add_route_mode = false;
        G.path_edit_mode = ButtonType.Append;
        G.lastLocation = null;
        G.lastCameraPosition = new LatLng(0, 0);
        G.zoom = 1.0f;
        G.bearing = 0;
        G.tilt = 0;
        G.iSelectedRoute = -1;
        G.iSelectedNode = -1;
        G.screen_orientation = 4;
        G.locationService = LocationServiceStatus.Disabled;
        G.map_style = MapStyle.Normal;
        G.distance_unit = DistanceUnit.Mile;
        G.viewOptimizationDirection = ViewOptimizationDirection.Destination;
        G.viewOptimizationMode = ViewOptimizationMode.Multi;
        G.fViewOptimizationIncludeMyLocation = true;
        G.fStrictEditMode = false;
        G.fShowZoomControl = true;
        G.fShowPathSelection = true;
        G.fShowNodeSelection = true;
        G.fShowTotalDistance = true;
        G.fShowSegmentDistance = true;
        G.fShowBendNode = true;
        G.fShowRnToolbar = true;
        G.routeNavMode = RouteNavMode.Multi;
        G.routeSeq = RouteSeq.Number;
        G.fileName = "";
        G.optimizeViewState = OptimizeViewState.OFF;
        CheckableImageButton.runWhenAnimationDone = null;
        UndoManager.reset();
        // FileProvider keeps the folders it shares per authority; each test has other folders
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and brings the camera to ORIGIN at zoom 14, where 1 km is about 100 px. */
    MainActivity startAtOrigin() {
        start();
        atOrigin();
        return activity;
    }

    static void atOrigin() {
        G.map.moveCamera(CameraUpdateFactory.newLatLngZoom(ORIGIN, 14));
    }

    /** The routes and settings as the app writes them to a file. */
    static byte[] serialize(boolean status) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        G.uiManager.serialize(bytes, status);
        return bytes.toByteArray();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Point screen(LatLng position) {
        return G.map.getProjection().toScreenLocation(position);
    }

    /** Touches go to the frame that holds the map and UiManager, as the window hands them on. */
    static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ((View) G.uiManager.getParent()).dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(LatLng position) {
        Point p = screen(position);
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
        idle();
    }

    static void drag(LatLng from, int dx, int dy) {
        Point p = screen(from);
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, p.x + dx * i / 4f, p.y + dy * i / 4f);
        touch(MotionEvent.ACTION_UP, p.x + dx, p.y + dy);
        idle();
    }

    CheckableImageButton button(ButtonType type) {
        CheckableImageButton found = find(activity.getWindow().getDecorView(), type);
        if (found == null) throw new AssertionError("no button " + type);
        return found;
    }

    private static CheckableImageButton find(View view, ButtonType type) {
        if (view instanceof CheckableImageButton && ((CheckableImageButton) view).getType() == type)
            return (CheckableImageButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckableImageButton found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    void click(ButtonType type) {
        button(type).performClick();
        idle();
    }

    /** Taps land on whole pixels, about 10 m apart at zoom 14. */
    static void assertNear(LatLng expected, LatLng actual) {
        if (Math.abs(expected.latitude - actual.latitude) > 2e-4 || Math.abs(expected.longitude - actual.longitude) > 2e-4)
            throw new AssertionError("expected " + expected + " but was " + actual);
    }

    static Route route(int index) {
        return G.uiManager.routes.get(index);
    }
}
