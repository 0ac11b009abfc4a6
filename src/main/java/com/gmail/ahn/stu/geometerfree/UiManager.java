/*
 * Drives an editing layer for a Google Map: it positions its own floating controls, receives the
 * map's camera, click and marker callbacks, and turns taps and drags into edits of an ordered list
 * of routes made of nodes. Selection, camera values and display settings live in static fields of
 * G, which nearly every method reads and writes. Each edit pushes an Action to UndoManager so that
 * undo and redo can replay it. Requests to fit the camera to the routes only set a flag; the fit
 * itself runs on a later onTick through a rotated Mercator projection. serialize and deserialize
 * store routes and settings in a binary format that starts with a signature string and has
 * versions 1 to 3, and init has to run before setMap because setMap shows the action toolbar that
 * init looks up.
 */
package com.gmail.ahn.stu.geometerfree;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * setMap registers this view as the map's camera, click and marker listener. onClick casts every
 * view it receives to CheckableImageButton, including the route navigation toolbar's Rn buttons,
 * so any other view type would fail the cast.
 */
public class UiManager extends ViewGroup
        implements GoogleMap.OnCameraMoveListener,
                        GoogleMap.OnCameraMoveStartedListener,
                        GoogleMap.OnCameraMoveCanceledListener,
                        GoogleMap.OnCameraIdleListener,
                        GoogleMap.OnMapClickListener,
                        GoogleMap.OnMarkerClickListener,
                        View.OnClickListener {
    /**
     * Routes in display order, and G.iSelectedRoute indexes into this list. After every insertion,
     * removal or swap, adjustRouteSequenceNumber and setRouteNumber keep each route's number equal
     * to its position. The list is allocated in init after resetUI.
     */
    ArrayList<Route> routes;
    /**
     * Set by scheduleViewOptimization and cleared in onTick only when optimizeView reports
     * completion, so a fit that cannot run yet is retried on the next tick.
     */
    private boolean fViewOptimizationScheduled = false;

    private ActionToolbar toolbar;
    private RnNavToolBar toolbarRouteNavigation;
    private Toolbox toolbox;

    private CheckableImageButton buttonCompass;
    private CheckableImageButton.LocationButton buttonLocation;
    private CheckableImageButton buttonZoomIn;
    private CheckableImageButton buttonZoomOut;

    private AdView adView;

    /**
     * Null while no location is shown. onNewLocation creates it lazily, onTick blinks it and
     * removeCurrentLocationMarker drops it.
     */
    private Marker currentLocationMarker;

    /**
     * Persisted in the status file together with lastSearchPosition, so syncUI can recreate the
     * search marker after a restore.
     */
    private boolean fSearchResultOn = false;
    private Marker searchLocationMarker;
    /**
     * Keeps its value after clearSearchResult. onNewSearchPlace stores it before checking for a
     * map, and serialize writes it only while a result is on.
     */
    private LatLng lastSearchPosition = null;

    private LayoutTransition layoutTransition;

    /**
     * True from a gesture or API-animation camera start until the camera is idle or the move is
     * cancelled. While it is true, syncBearing copies each new bearing into set_direction.
     */
    private boolean fRotateByGesture = false;
    /**
     * Bearing used by view optimization in CurrentDir mode. A negative value means unset, and
     * optimizeView then takes the current G.bearing; deserialize resets it to the saved bearing.
     */
    private float set_direction = -1;

    /**
     * Longitude subtracted before projecting in toCartesian and added back in toSpherical.
     * optimizeView sets it to the center of the fitted points, so a group that straddles the
     * antimeridian stays contiguous in the plane.
     */
    private double projectionCenter = 0;

    /**
     * Version 1 and 2 files mark a bend node by storing its latitude raised by this offset, which
     * puts it above any real latitude (at most 90); deserialize subtracts it again.
     */
    private final static double offsetBendNode = 200; // > 180
    private final static double offsetBendNodeTest = 100; // > 180
    /**
     * Any stored latitude above the test value counts as a bend node; for example, a stored 235.5
     * is a bend at 35.5 once offsetBendNode is subtracted.
     */
    private static boolean isBendNode(double latitude) {
        return  latitude > offsetBendNodeTest;
    }

    // calculate normalized longitude from unlimited longitude
    double normalizedLongitude(double lng) {
        // Java's % keeps the sign of the dividend, so the value first lies in (-360, 360) and is
        // then folded into (-180, 180]. For example, 190 becomes -170, 370 becomes 10, and -540
        // becomes -180 and then 180.
        lng %= 360.0;
        if (lng > 180.0)
            lng -= 360.0;
        else if (lng <= -180.0)
            lng += 360.0;
        return lng;
    }


    public UiManager(Context context) {
        super(context);
    }

    public UiManager(Context context, AttributeSet attrset){
        super(context, attrset);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int margin;
        int button_size;

        // For example, a G.button_size of 100 gives 70-pixel buttons and a margin of 15.
        button_size = (int)(G.button_size * 0.7f);
        margin = (int)((G.button_size - button_size) / 2.0f);

        final int width = r - l;
        final int height = b - t;

        // The action toolbar is not a child of this view, but its height is read so that the
        // compass starts just under it.
        final int top = margin + toolbar.getHeight();

        int right = width - margin;
        int left = margin;

        if (G.rtl){
            buttonCompass.layout(right - button_size, top, right, top + button_size);
        }
        else {
            buttonCompass.layout(left, top, left + button_size, top + button_size);

        }

        // bottom is a running floor in pixels. Placing the ad on the full width decreases it so
        // the button column stacks above the ad, and each stacked button decreases it again.
        int bottom = (int)(height - getContext().getResources().getDimension(R.dimen.map_copyright_margin));

        int width_remaining = right - left;
        // When any button of the corner column is visible, a full button cell plus two margins is
        // kept free beside the bottom bar.
        if (buttonZoomOut.isShown() || buttonZoomIn.isShown() || buttonLocation.isShown()) {
            width_remaining -= (margin * 2 + G.button_size);
        }

        // Measured with UNSPECIFIED specs, so tw and th are the toolbar's natural size.
        if (G.fShowRnToolbar) {
            toolbarRouteNavigation.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int tw = toolbarRouteNavigation.getMeasuredWidth();
            int th = toolbarRouteNavigation.getMeasuredHeight();

            // The default horizontal offset centers the toolbar in the remaining width.
            int offset_x = (width_remaining - tw) / 2;
            int toolbar_bottom = bottom;

            if (adView != null && adView.isShown()) {
                adView.measure(0, 0);
                int ww = adView.getMeasuredWidth();
                int wh = adView.getMeasuredHeight();
                // If the toolbar and the ad do not fit side by side with a margin, the ad gets its
                // own row. It is centered in the remaining width when it fits there; otherwise it
                // is centered on the whole width and the button column moves above it. In both
                // cases the toolbar is raised above the ad plus 8 dp.
                if (width_remaining < tw + ww + margin) {
                    if (width_remaining >= ww) {
                        int offset_bottom = (width_remaining - ww) / 2;
                        if (G.rtl) {
                            adView.layout(right - offset_bottom - ww, bottom - wh, right - offset_bottom, bottom);
                        } else {
                            adView.layout(left + offset_bottom, bottom - wh, left + offset_bottom + ww, bottom);
                        }
                    } else {
                        int offset_bottom = (width - ww) / 2;
                        adView.layout(offset_bottom, bottom - wh, offset_bottom + ww, bottom);
                        bottom -= (wh + G.iDP(8));
                    }
                    // place the toolbar above the ad
                    toolbar_bottom -= (wh + G.iDP(8));
                } else {
                    // Side by side, the spare width is split into three equal gaps. With
                    // width_remaining 1000, tw 500, ww 320 and margin 15, the gap is (1000 - 835)
                    // / 3 = 55. The ad then starts at 55 and the toolbar at 55 * 2 + 320 + 15 =
                    // 445, ending 55 short of the edge.
                    offset_x = (width_remaining - (tw + ww + margin)) / 3;
                    if (G.rtl) {
                        adView.layout(right - offset_x - ww, bottom - wh, right - offset_x, bottom);
                    } else {
                        adView.layout(left + offset_x, bottom - wh, left + offset_x + ww, bottom);
                    }
                    offset_x = offset_x * 2 + ww + margin;
                }
            }

            // A toolbar wider than the space is shrunk to fit, and its height is scaled by the
            // same ratio. For example, tw 600, th 120 and 450 free pixels give a 450 by 90 box at
            // the left edge.
            if (width_remaining < tw) {
                th = th * width_remaining / tw;
                tw = width_remaining;
                toolbarRouteNavigation.layout(left, toolbar_bottom - th, left + tw, toolbar_bottom);
            } else {
                if (G.rtl) {
                    toolbarRouteNavigation.layout(right - offset_x - tw, toolbar_bottom - th, right - offset_x, toolbar_bottom);
                } else {
                    toolbarRouteNavigation.layout(left + offset_x, toolbar_bottom - th, left + offset_x + tw, toolbar_bottom);
                }
            }
        }
        else if (adView != null && adView.isShown()){
            adView.measure(0, 0);
            int ww = adView.getMeasuredWidth();
            int wh = adView.getMeasuredHeight();
            if (width_remaining >= ww) {
                int offset_bottom = (width_remaining - ww) / 2;
                adView.layout(left + offset_bottom, bottom - wh, left + offset_bottom + ww, bottom);
            }
            else {
                int offset_bottom = (width - ww) / 2;
                adView.layout(offset_bottom, bottom - wh, offset_bottom + ww, bottom);
                bottom -= (wh + G.iDP(8));
            }

        }


        button_size = (int)(G.button_size * 0.7f);
        margin = (int)((G.button_size - button_size) / 2.0f);
        // The corner column is stacked upward from the floor: zoom out lowest, zoom in above it,
        // and the location button on top at full G.button_size with no margin.
        if (buttonZoomOut.isShown()) {
            if (G.rtl) buttonZoomOut.layout(left + margin, bottom - button_size, left + margin + button_size, bottom);
            else buttonZoomOut.layout(right - margin - button_size, bottom - button_size, right - margin, bottom);
            bottom -= button_size;
        }
        if (buttonZoomIn.isShown()) {
            if (G.rtl) buttonZoomIn.layout(left + margin, bottom - button_size, left + margin + button_size, bottom);
            else buttonZoomIn.layout(right - margin - button_size, bottom - button_size, right - margin, bottom);
            bottom -= button_size;
        }
        if (buttonLocation.isShown()) {
            button_size = G.button_size;
            if (G.rtl) buttonLocation.layout(left, bottom - button_size, left + button_size, bottom);
            else buttonLocation.layout(right - button_size, bottom - button_size, right, bottom);
        }
    }

    /**
     * Builds the children and listeners once the activity layout exists, and the view stays
     * invisible until setMap supplies a map. The toolbar and toolbox are looked up in the hosting
     * MainActivity, so the context has to be one.
     */
    void init(Context context) {
        setVisibility(View.INVISIBLE);
        // resetUI runs before routes is allocated; clearRoutes skips the list when it is null and
        // still drops any static selection polyline.
        resetUI();

        Route.polylineRouteSelectionIndicator = null;

        setMapTheme(G.map_style);

        // Prepare layout change animation
        layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view,
                                        int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                                      int transitionType) {
                // CHANGE_APPEARING and CHANGE_DISAPPEARING animate the other children when a child
                // is shown or hidden. Once they end, the free map area has changed, so the fit is
                // requested again.
                if (transitionType == LayoutTransition.CHANGE_APPEARING || transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    scheduleViewOptimization();
                }
            }
        });
        setLayoutTransition(layoutTransition);

        toolbar = ((MainActivity) getContext()).findViewById(R.id.action_toolbar);
        toolbar.setVisibility(View.INVISIBLE);
        toolbar.syncASFButton(G.optimizeViewState);

        // Any routes from an earlier init are replaced here, after resetUI has already removed
        // their map objects.
        routes = new ArrayList<Route>();

        toolbox = ((MainActivity) context).findViewById(R.id.nav_main_right);
        toolbox.setup();

        toolbarRouteNavigation = new RnNavToolBar(context);
        toolbarRouteNavigation.setVisibility(G.fShowRnToolbar ? View.VISIBLE : View.GONE);
        addView(toolbarRouteNavigation);

        addView(buttonCompass = new CheckableImageButton(context, ButtonType.Compass, this)
                .setPadding(0.05f)
                .setShape(ButtonShape.Round));

        addView(buttonLocation = (CheckableImageButton.LocationButton) new CheckableImageButton.LocationButton(context, this)
                .setPadding(0.05f)
                .setShape(ButtonShape.Round));
        // Needs toolbox and buttonLocation, both assigned just above, because it may change the
        // button's visibility and notify the toolbox.
        syncLocationButton();

        addView(buttonZoomIn = new CheckableImageButton(context, ButtonType.ZoomIn, this)
                .setPadding(0.05f)
                .setShape(ButtonShape.Square));

        addView(buttonZoomOut = new CheckableImageButton(context, ButtonType.ZoomOut, this)
                .setPadding(0.05f)
                .setShape(ButtonShape.Square));

        requestLayout();

    }

    /**
     * Stores the map in G.map and turns off the map's own toolbar and compass in favour of
     * buttonCompass. It then registers this view for the camera and click callbacks and restores
     * the camera from G. Requires init to have run, since toolbar is used.
     */
    public void setMap(GoogleMap newMap){
        setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        G.map = newMap;

        setMapAttribute();
        G.map.getUiSettings().setMapToolbarEnabled(false);
        G.map.getUiSettings().setCompassEnabled(false);
        G.map.setOnCameraMoveListener(this);
        G.map.setOnCameraMoveStartedListener(this);
        G.map.setOnCameraMoveCanceledListener(this);
        G.map.setOnCameraIdleListener(this);
        G.map.setOnMapClickListener(this);
        G.map.setOnMarkerClickListener(this);
        // Restores the saved target, zoom, tilt and bearing without animation.
        G.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(G.lastCameraPosition, G.zoom, G.tilt, G.bearing)));
    }

    /**
     * Handles clicks from the overlay buttons and the route navigation toolbar by button type, and
     * does nothing before a map is set. Zoom and compass clicks switch automatic view fitting off.
     * Route navigation clicks leave that setting as it is and request a new fit.
     */
    @Override
    public void onClick(View v) {
        int direction;
        if (G.map == null) return;
        CheckableImageButton button = (CheckableImageButton) v;
        switch (button.getType()) {
            case Location:
            case LocationActive:
            case LocationInactive:
            case LocationBlinking:
                // Location acts as a toggle: an active, unavailable or activating service is
                // switched off, and any other state is switched on.
                if (G.locationService == LocationServiceStatus.Active
                        || G.locationService == LocationServiceStatus.Unavailable
                        || G.locationService == LocationServiceStatus.Activating)
                    G.locationServiceManager.inactivateLocationService();
                else {
                    G.locationServiceManager.activateLocationService();
                }
                break;
            // Choose the action based on the zoom button status.
            case ZoomIn:
                if (!buttonZoomIn.isEnabled()) { // zoom button is already off. no action needed.
                    break;
                }
                if (!buttonZoomOut.isEnabled()) { // turn on zoom out button in case
                    buttonZoomOut.setEnabled(true);
                }
                G.optimizeViewState = OptimizeViewState.OFF;
                toolbar.syncASFButton(G.optimizeViewState);
                // zoom returns false once the camera reaches a zoom limit, so the pressed button
                // disables itself there, while the opposite button was re-enabled above.
                if (!zoom(1f)) 
                    buttonZoomIn.setEnabled(false);
                break;
            case ZoomOut:
                if (!buttonZoomOut.isEnabled()) { // zoom button is already off. no action needed.
                    break;
                }
                if (!buttonZoomIn.isEnabled()) { // turn on zoom in button in case
                    buttonZoomIn.setEnabled(true);
                }
                G.optimizeViewState = OptimizeViewState.OFF;
                toolbar.syncASFButton(G.optimizeViewState);
                if (!zoom(-1f))
                    buttonZoomOut.setEnabled(false);
                break;
            case Compass:
                resetTiltAndBearing();
                G.optimizeViewState = OptimizeViewState.OFF;
                toolbar.syncASFButton(G.optimizeViewState);
                break;
            case RnUp:
                // Moves the selected route one place earlier by swapping it with its neighbour.
                // The selection is cleared first while the indices still match, and both routes
                // are renumbered. The selection is then set at the new index, so it follows the
                // moved route and keeps the same node.
                if (G.iSelectedRoute > 0) {
                    direction = -1;
                    int iRoute = G.iSelectedRoute;
                    int iNode = G.iSelectedNode;
                    clearSelection();
                    Route routeMoved = routes.get(iRoute);
                    Route routeSwapped = routes.get(iRoute + direction);
                    routes.set(iRoute, routeSwapped);
                    routes.set(iRoute + direction, routeMoved);
                    routeMoved.setRouteNumber(iRoute + direction);
                    routeSwapped.setRouteNumber(iRoute);
                    setSelection(iRoute + direction, iNode);
                    routeMoved.reDrawEndMarkers(true);
                    routeSwapped.reDrawEndMarkers(false);
                    syncRnControlToolbar();
                }
                break;
            case RnDown:
                // Mirror of RnUp toward the end of the list; the guard also excludes an empty
                // selection (-1) and the last route.
                if (G.iSelectedRoute >= 0 && G.iSelectedRoute < routes.size() - 1) {
                    direction = 1;
                    int iRoute = G.iSelectedRoute;
                    int iNode = G.iSelectedNode;
                    clearSelection();
                    Route routeMoved = routes.get(iRoute);
                    Route routeSwapped = routes.get(iRoute + direction);
                    routes.set(iRoute + direction, routeMoved);
                    routes.set(iRoute, routeSwapped);
                    routeMoved.setRouteNumber(iRoute + direction);
                    routeSwapped.setRouteNumber(iRoute);
                    setSelection(iRoute + direction, iNode);
                    routeMoved.reDrawEndMarkers(true);
                    routeSwapped.reDrawEndMarkers(false);
                    syncRnControlToolbar();
                }
                break;
            // Each navigation button selects the origin node (index 0) of the target route and
            // requests a fit. The buttons do nothing at the matching end of the list or when
            // nothing is selected.
            case RnFirst:
                if (G.iSelectedRoute > 0) {
                    changeSelection(0, 0);
                    scheduleViewOptimization();
                }
                break;
            case RnPrev:
                if (G.iSelectedRoute > 0) {
                    changeSelection(G.iSelectedRoute - 1, 0);
                    scheduleViewOptimization();
                }
                break;
            case RnNext:
                if (G.iSelectedRoute >= 0 && G.iSelectedRoute < routes.size() - 1) {
                    changeSelection(G.iSelectedRoute + 1, 0);
                    scheduleViewOptimization();
                }
                break;
            case RnLast:
                if (G.iSelectedRoute >= 0 && G.iSelectedRoute < routes.size() - 1) {
                    changeSelection(routes.size() - 1, 0);
                    scheduleViewOptimization();
                }
                break;

        }
    }

    /**
     * Keeps the target and zoom but animates tilt and bearing to zero, so the map faces north and
     * looks straight down.
     */
    public void resetTiltAndBearing(){
        if (G.map == null) return;
        CameraPosition camPos = G.map.getCameraPosition();
        CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(new CameraPosition(camPos.target, camPos.zoom, 0f, 0f));
        G.map.animateCamera(camUpd);
    }

    /**
     * Adds zoom_value to the current zoom and animates there, clamping to the map's limits. It
     * returns false when the result lands within 0.1 of a limit: from 20.95 with a maximum of 21,
     * zoom(1) aims at 21.95, is clamped to 21 and returns false. G.zoom is updated before the
     * animation starts.
     */
    public boolean zoom(float zoom_value) {
        boolean ret = true;
        if (G.map == null) return false;
        float zoom = G.map.getCameraPosition().zoom + zoom_value;
        if (zoom > G.map.getMaxZoomLevel() - 0.1) {
            zoom = G.map.getMaxZoomLevel();
            ret = false;
        }
        else if (zoom < G.map.getMinZoomLevel() + 0.1){
            zoom = G.map.getMinZoomLevel();
            ret = false;
        }
        G.zoom = zoom;
        G.map.animateCamera(CameraUpdateFactory.zoomTo(G.zoom));
        return ret;
    }

    /**
     * Toggles place search: a press while a result is shown just clears it. Otherwise the
     * autocomplete overlay is started, asking for name, address and position. The answer arrives
     * through the activity as G.REQUEST_PLACE_SEARCH and is passed to onSearchPlacesResult.
     */
    public void search(){
        if (fSearchResultOn){
            clearSearchResult();
            return;
        }

        // Places is initialized once, with the maps key from resources.
        if (!Places.isInitialized()) {
            Places.initialize(getContext(), getResources().getString(R.string.google_maps_key));
        }

        // Set the fields to specify which types of place data to return.
        List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .build(getContext());
        ((MainActivity) getContext()).startActivityForResult(intent, G.REQUEST_PLACE_SEARCH);
    }

    /**
     * On success, shows the chosen place and marks a result as on. On an autocomplete error, maps
     * the status code to a titled alert, staying silent for a cancelled status. Other result
     * codes, such as the user closing the overlay, do nothing.
     */
    public void onSearchPlacesResult(int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            onNewSearchPlace(place.getLatLng());
            fSearchResultOn = true;
            toolbar.syncSearchButton(fSearchResultOn);
        } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
            Status status = Autocomplete.getStatusFromIntent(data);
            Resources res = getResources();
            int code = status.getStatusCode();
            String title;
            switch(code) {
                // A success code reported as an error is shown as an empty result.
                case CommonStatusCodes.SUCCESS:
                    title = res.getString(R.string.alert_title_search_no_result);
                    status = new Status(CommonStatusCodes.SUCCESS, res.getString(R.string.alert_message_search_no_result));
                    break;
                case 9010: // over query limit
                    title = res.getString(R.string.alert_title_search_over_query_limit);
                    status = new Status(code, res.getString(R.string.alert_message_search_over_query_limit));
                    break;
                case 9013: // no result
                    title = res.getString(R.string.alert_title_search_no_result);
                    status = new Status(code, res.getString(R.string.alert_message_search_no_result));
                    break;
                case CommonStatusCodes.CANCELED:
                    return;
                case CommonStatusCodes.SIGN_IN_REQUIRED:
                default:
                    title = res.getString(R.string.alert_title_search_error);
                    // The default message embeds the numeric status code through String.format.
                    status = new Status(code, String.format(res.getString(R.string.alert_message_search_error), code));
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(status.getStatusMessage())
                    .setIcon(IconBuilder.getIcon(getContext(), IconType.Alert))
                    .setPositiveButton(res.getString(R.string.OK), null);
            G.showAlertDialog(builder.create());
        }
    }

    /**
     * Records the position even without a map, so that it can be saved, and turns automatic
     * fitting off so the next fit does not pull the camera away. It reuses the search marker if
     * one exists and animates to the place at zoom 15.
     */
    public void onNewSearchPlace(LatLng position){
        lastSearchPosition = position;
        if (G.map == null) return;
        if (G.optimizeViewState != OptimizeViewState.OFF) {
            G.optimizeViewState = OptimizeViewState.OFF;
            toolbar.syncASFButton(G.optimizeViewState);
        }
        if (searchLocationMarker == null)
            searchLocationMarker = addMarker(MarkerType.Search, position);
        else
            searchLocationMarker.setPosition(position);
        CameraUpdate camUpd = CameraUpdateFactory.newLatLngZoom(position, 15);
        G.map.animateCamera(camUpd);
    }


    /**
     * Moves or creates the location marker. When automatic fitting is on and includes my location,
     * a fit is requested unless a node is being dragged. Otherwise, fCenter pans to the position.
     */
    public void onNewLocation (LatLng pos, boolean fCenter){
        if (G.map == null) return;
        if (currentLocationMarker == null)
            currentLocationMarker = addMarker(MarkerType.Location, pos);
        else
            currentLocationMarker.setPosition(pos);
        if (G.optimizeViewState == OptimizeViewState.ON && G.fViewOptimizationIncludeMyLocation && !dragging) {
            scheduleViewOptimization();
        }
        else if (fCenter) {
            // Centering on request turns automatic fitting off, so a pending or later fit does not
            // move the camera away from the location.
            setASF(false);
            CameraUpdate camUpd = CameraUpdateFactory.newLatLng(pos);
            G.map.animateCamera(camUpd);
        }
    }

    /**
     * Inserts a route holding only an origin at index, shifting later routes up by one and
     * renumbering them. It then selects the new origin and enables the erase button. redo AddRoute
     * rebuilds the same route from the recorded index and position.
     */
    void addRoute(int index, LatLng pos) {
        routes.add(index,new Route(index, new Node(NodeType.Origin, pos, index)));
        adjustRouteSequenceNumber(index);
        // The recorded node index is the node selected before the add, which undo reselects in the
        // previous route.
        UndoManager.addAction(new Action(Action.ActionType.AddRoute, new Action.Param(index, G.iSelectedNode, pos)));
        changeSelection(index, 0);
        toolbar.syncEraseButton(true);
        scheduleViewOptimization();
    }

    /**
     * Deletes the selected route, if any, after capturing its data for undo and before clearing
     * its map objects. Afterwards it selects the previous route, or the route that moved into
     * index 0, or nothing when the list is empty.
     */
    void deleteRoute() {
        if (G.iSelectedRoute >= 0) {
            int iRoute = G.iSelectedRoute;
            Route route = routes.get(iRoute);
            UndoManager.addAction(new Action(Action.ActionType.DeleteRoute, new Action.Param(iRoute, G.iSelectedNode, null, route.getData())));
            // clearSelection reads routes at G.iSelectedRoute, so it must run before the route is
            // removed.
            clearSelection();
            route.clear();
            routes.remove(iRoute);
            adjustRouteSequenceNumber(iRoute);

            if (iRoute > 0) {
                setSelection(iRoute - 1, 0);
            }
            else if (routes.size() > 0) {
                setSelection(iRoute, 0);
            }
            toolbar.syncEraseButton(routes.size() > 0);
            scheduleViewOptimization();
        }
    }

    /**
     * Records every route's data as one Clear action and then removes all routes; undo rebuilds
     * them and the saved selection. An empty list still records a Clear action with an empty
     * array. No fit is requested here.
     */
    void deleteAllRoutes() {
        Route.Data[] data = new Route.Data[routes.size()];
        for (int i = 0; i < routes.size(); ++i) data[i] = routes.get(i).getData();
        UndoManager.addAction(new Action(Action.ActionType.Clear, new Action.Param(G.iSelectedRoute, G.iSelectedNode, null, data)));
        clearSelection();
        for (Route route: routes) route.clear();
        routes.clear();
        toolbar.syncEraseButton(false);
    }

    /**
     * Appends pos to the route and selects the new node. The selection is cleared before the
     * change, so the old highlight is hidden while its index is still valid.
     */
    void appendNode(int iRoute, LatLng pos) {
        Route route = routes.get(iRoute);
        int iPrevNode = G.iSelectedNode;
        clearSelection();
        int iNewNode = route.appendNode(pos);
        setSelection(iRoute,iNewNode);
        // iPrevNode is the node selected before the append, and undo reselects it.
        UndoManager.addAction(new Action(Action.ActionType.AppendNode, new Action.Param(iRoute, iPrevNode, pos)));
        scheduleViewOptimization();
    }

    /**
     * Route.insertNode picks the insert position itself, and iPrevNode is only stored for undo.
     * The action type follows the node type, so undo and redo recreate a via point or a bend point
     * as before.
     */
    void insertNode(NodeType type, int iRoute, int iPrevNode, LatLng pos) {
        Route route = routes.get(iRoute);
        clearSelection();
        int iNewNode = route.insertNode(type, pos);
        setSelection(iRoute, iNewNode);
        // iNewNode is the inserted node's index, and extra keeps iPrevNode so undo can reselect it.
        UndoManager.addAction(new Action(type == NodeType.ViaPt? Action.ActionType.InsertViaPt : Action.ActionType.InsertBendPt, new Action.Param(iRoute, iNewNode, pos, iPrevNode)));
        scheduleViewOptimization();
    }

    /**
     * Deletes the selected node of the selected route, which must exist. A route with one node is
     * deleted as a whole. Otherwise, Route.deleteNode returns an action type that describes which
     * kind of node was removed and what it neighboured, and undo uses that type to rebuild the
     * route.
     */
    void deleteNode() {
        Route route = routes.get(G.iSelectedRoute);
        if (route.size() <= 1) {
            deleteRoute();
        } else {
            int iRoute = G.iSelectedRoute;
            int iNode = G.iSelectedNode;
            clearSelection();
            // The position is read before the deletion so that undo can restore it.
            LatLng pos = route.getNode(iNode).latLng;
            Action.ActionType type = route.deleteNode(iNode);
            // The selection moves to the previous node, or stays at 0 when the first node was
            // deleted.
            setSelection(iRoute, (iNode == 0)? 0 : iNode - 1);
            UndoManager.addAction(new Action(type, new Action.Param(iRoute, iNode, pos)));
        }
        scheduleViewOptimization();
    }

    /**
     * Search markers use the map's default pin. Other types use a flat icon from IconBuilder,
     * rotated to G.bearing and anchored at its center so it turns about the node. G.map must be
     * set.
     */
    Marker addMarker(MarkerType type, LatLng pos) {
        Marker marker;
        if (type == MarkerType.Search)
            marker = G.map.addMarker(new MarkerOptions().position(pos));
        else
            marker = G.map.addMarker(new MarkerOptions().icon(IconBuilder.getIcon(type)).flat(true).rotation(G.bearing).position(pos).anchor(0.5f, 0.5f));
        marker.setZIndex((type == MarkerType.Location) ? G.getMaxZIndex(1) : G.getMaxZIndex(2));
        return marker;
    }

    /**
     * Adds a label marker at pos with a z-index from G.getNextZIndex. Segment labels are anchored
     * at their center, and others keep the default anchor.
     */
    Marker addLabelMarker(LabelType type, LatLng pos) {
        Marker marker;
        marker = G.map.addMarker(new MarkerOptions().position(pos));
        if (type == LabelType.Segment)
            marker.setAnchor(0.5f, 0.5f);
        marker.setZIndex(G.getNextZIndex());
        return marker;
    }


// ----------------------------- Marker operations -------------------------------------

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * activePointerId holds the pointer that owns a captured marker, or INVALID_POINTER_ID when
     * none does. The capture fields, filled by findMarker, hold the route and node indices and the
     * node's position before any drag. That position is used for undo and to put the node back.
     * They also hold the screen offset from the touch to the marker.
     */
    private int capturedMarkerRouteIndex = -1;
    private int capturedMarkerNodeIndex = -1;
    /**
     * Set when a marker is hit in strict edit mode outside edit mode. The tap then passes to the
     * map, and onMapClick selects the remembered node.
     */
    private boolean fMarkerCaptured = false;
    private LatLng capturedMarkerLatLng;
    private PointF capturedMarkerOffset = new PointF();
    /**
     * Down position of the first pointer; onMarkerClick also reads it to turn a marker tap into a
     * map position.
     */
    private PointF touchDown = new PointF();
    /**
     * Becomes true once the captured pointer moves beyond the slop distance; onNewLocation skips
     * fitting while it is true.
     */
    private boolean dragging = false;

    /**
     * Runs a small drag state machine. A first-pointer down near a node captures it, and moves
     * beyond the slop drag the node live without undo. The up either counts as a tap on the node
     * or commits the move with one MoveNode undo action. Events are consumed only while editing is
     * allowed, that is, when G.edit_mode is set or G.fStrictEditMode is not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (G.map == null) return false;
        boolean fConsume = false;
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second pointer going down during a capture aborts it and puts the node back at
                // its captured position.
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    // a new touch while dragging: release the pointer
                    // and put the node back to its captured position.
                    dragging = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    dragNode(capturedMarkerRouteIndex, capturedMarkerNodeIndex, capturedMarkerLatLng);
                }
                else {
                    int pointerIndex = ev.getActionIndex();
                    int pointerId = ev.getPointerId(pointerIndex);
                    // try to capture marker (single-finger only)
                    if (pointerId == 0) {
                        // touchDown is recorded for every first-pointer down, even when no marker
                        // is hit, because onMarkerClick reads it.
                        touchDown.set(ev.getX(pointerIndex), ev.getY(pointerIndex));
                        fMarkerCaptured = false;
                        // Stylus and mouse use their own pick radius, and whichever radius is used
                        // is raised to at least the marker size in pixels.
                        int pick_radius = ev.getToolType(pointerIndex) == MotionEvent.TOOL_TYPE_STYLUS || ev.getToolType(pointerIndex) == MotionEvent.TOOL_TYPE_MOUSE ? G.marker_pick_radius_stylus : G.marker_pick_radius_finger;
                        pick_radius = (pick_radius < G.iDP(G.marker_size)) ? G.iDP(G.marker_size) : pick_radius;
                        if (findMarker(touchDown, pick_radius)) {
                            // When editing is allowed, the event is consumed and the pointer owns
                            // the marker. In strict mode outside edit mode, the hit is only
                            // remembered for onMapClick.
                            if (G.edit_mode || !G.fStrictEditMode) {
                                fConsume = true;
                                activePointerId = pointerId;
                            } else {
                                fMarkerCaptured = true;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // If it occurs, do nothing but reset the state.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // Only a started drag needs undoing: the node returns to its captured position,
                // and no undo action is recorded.
                if (dragging) {
                    dragging = false;
                    dragNode(capturedMarkerRouteIndex, capturedMarkerNodeIndex, capturedMarkerLatLng);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    // findPointerIndex returns -1 when the captured pointer is no longer in the
                    // event.
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex >= 0 && (G.edit_mode || !G.fStrictEditMode)) {
                        PointF pnt = new PointF(ev.getX(pointerIndex), ev.getY(pointerIndex));
                        if (dragging) {
                            // Adding the capture offset keeps the node at the same place relative
                            // to the finger. A marker at (110, 205) grabbed at (100, 200) has
                            // offset (10, 5), so a finger at (150, 300) moves it to (160, 305).
                            pnt.offset(capturedMarkerOffset.x, capturedMarkerOffset.y);
                            dragNode(capturedMarkerRouteIndex, capturedMarkerNodeIndex, pnt);
                            fConsume = true;
                        }
                        else {
                            float dx = pnt.x - touchDown.x, dy = pnt.y - touchDown.y;
                            // Squared distances avoid a square root: with a slop of 10, the drag
                            // starts once the pointer is more than 10 pixels from touchDown. Until
                            // then, moves are consumed but the node stays put.
                            if (dx*dx + dy*dy > G.slop_threshold*G.slop_threshold) {
                                dragging = true;
                                pnt.offset(capturedMarkerOffset.x, capturedMarkerOffset.y);
                                dragNode(capturedMarkerRouteIndex, capturedMarkerNodeIndex, pnt);
                            }
                            fConsume = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex >= 0) {
                        PointF pnt = new PointF(ev.getX(pointerIndex), ev.getY(pointerIndex));
                        // An up without a drag is a tap on the captured node. After a drag, the
                        // final position is committed with the captured LatLng as the undo value.
                        if (!dragging) {
                            onClickMarker(capturedMarkerRouteIndex, capturedMarkerNodeIndex);
                        }
                        else if (G.edit_mode || !G.fStrictEditMode) {
                            // cancel drag offset
                            touchDown.offset(capturedMarkerOffset.x, capturedMarkerOffset.y);
                            pnt.offset(capturedMarkerOffset.x, capturedMarkerOffset.y);
                            // The captured latLng is the original position for undo.
                            moveNode(capturedMarkerRouteIndex, capturedMarkerNodeIndex, capturedMarkerLatLng, G.map.getProjection().fromScreenLocation(new Point((int) pnt.x, (int) pnt.y)));
                        }
                    }
                    // The capture ends on every up while a pointer is captured, whether or not
                    // that pointer was found in the event.
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    dragging = false;
                    // In strict mode outside edit mode the up is not consumed, so the map still
                    // sees the tap.
                    if (G.edit_mode || !G.fStrictEditMode) fConsume = true;
                }
                break;
        }

        if (fConsume) return true;
        else return super.onTouchEvent(ev);
    }

    /**
     * Handles a map tap when editing is allowed. A pending add-route request inserts a new route
     * after the selected one (index 0 when none is selected), and no selection starts a route at
     * index 0. Otherwise the point is appended, inserted as a via point or inserted as a bend
     * point, according to G.path_edit_mode. Outside edit mode, only a remembered marker tap is
     * acted on.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (G.edit_mode || !G.fStrictEditMode) {
            if (G.add_route_mode) {
                G.add_route_mode = false;
                toolbar.syncAddRouteButton();
                addRoute(G.iSelectedRoute + 1, latLng);
            } else if (G.iSelectedRoute < 0)
                addRoute(0, latLng);
            else if (G.path_edit_mode == ButtonType.Append)
                appendNode(G.iSelectedRoute, latLng);
            else if (G.path_edit_mode == ButtonType.Insert)
                insertNode(NodeType.ViaPt, G.iSelectedRoute, G.iSelectedNode, latLng);
            else
                insertNode(NodeType.BendPt, G.iSelectedRoute, G.iSelectedNode, latLng);
        }
        else if (fMarkerCaptured){
            onClickMarker(capturedMarkerRouteIndex, capturedMarkerNodeIndex);
            fMarkerCaptured = false;
        }
    }

    /**
     * Tapping the search marker behaves like a map tap at its position, and the marker is then
     * removed. Any other marker tap is converted into a map tap at touchDown. Returning true tells
     * the map the event was handled, so its default marker behaviour does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(searchLocationMarker)) {
            onMapClick(searchLocationMarker.getPosition());
            clearSearchResult();
        }
        else
            onMapClick(G.map.getProjection().fromScreenLocation(new Point((int)touchDown.x, (int)touchDown.y)));
        return true;
    }

    /**
     * In add-route mode with editing allowed, the new route starts at the tapped node's position
     * and is inserted after the selected route. Otherwise, the tapped node becomes the selection
     * and a fit is requested.
     */
    void onClickMarker(int iRoute, int iNode) {
        if (G.add_route_mode && (G.edit_mode || !G.fStrictEditMode)) {
            G.add_route_mode = false;
            toolbar.syncAddRouteButton();
            addRoute(G.iSelectedRoute + 1, routes.get(iRoute).getNode(iNode).latLng);
        }
        else {
            changeSelection(iRoute, iNode);
            scheduleViewOptimization();
        }
    }

    /**
     * Hit-tests visible routes around a screen point. The square of side 2 * view_radius becomes
     * LatLngBounds through its four converted corners, which also covers a rotated or tilted map.
     * Groups and markers outside those bounds are skipped, and the rest are compared by squared
     * screen distance. The nearest marker within view_radius wins, ties go to the higher z-index,
     * and the winner fills the capture fields.
     */
    private boolean findMarker(PointF pnt, int view_radius){
        Projection proj = G.map.getProjection();
        LatLngBounds.Builder builder = LatLngBounds.builder();
        Point pt = new Point((int) pnt.x - view_radius, (int) pnt.y - view_radius);
        builder.include(proj.fromScreenLocation(pt));
        pt.x += 2*view_radius;
        builder.include(proj.fromScreenLocation(pt));
        pt.y += 2*view_radius;
        builder.include(proj.fromScreenLocation(pt));
        pt.x -= 2*view_radius;
        builder.include(proj.fromScreenLocation(pt));
        LatLngBounds bounds = builder.build();
        boolean fMarkerFound = false;
        float minDistance = 0;
        float maxZIndex = 0;
        int[] num = new int[]{0,0}; // 0: eliminated, 1: found
        for (int n = 0; n < routes.size(); ++n) {
            Route route = routes.get(n);
            if (!route.isVisible()) continue;
            for (Group group = route.head; group != null; group = group.next) {
                if (overlap(group.bounds, bounds)) {
                    for (int i = 0; i < group.size(); ++i) {
                        Node node = group.getNode(i);
                        Marker marker = node.marker;
                        LatLng pos = marker.getPosition();
                        if (!bounds.contains(pos)) {
                            num[0]++;
                            continue;
                        }
                        Point pt1 = proj.toScreenLocation(pos);
                        float dx = pt1.x - pnt.x;
                        float dy = pt1.y - pnt.y;
                        float distance = dx * dx + dy * dy;
                        if (distance < view_radius * view_radius) {
                            num[1]++;
                            // if two markers are identical, find the one with higher zindex.
                            if (!fMarkerFound || distance < minDistance || distance == minDistance && marker.getZIndex() > maxZIndex) {
                                capturedMarkerRouteIndex = n;
                                // group.iBase + i turns the index within the group into the node's
                                // index in the route.
                                capturedMarkerNodeIndex = group.iBase + i;
                                maxZIndex = marker.getZIndex();
                                capturedMarkerLatLng = pos;
                                capturedMarkerOffset.set(dx, dy);
                                Log.d("TouchEvent", String.format("Found Marker:%d, MarkerPoint(%d,%d), TouchPoint(%d,%d), Offset(%d,%d)", capturedMarkerNodeIndex, pt1.x, pt1.y, (int) pnt.x, (int) pnt.y, (int) dx, (int) dy));
                                minDistance = distance;
                                fMarkerFound = true;
                            }
                        }
                    }
                }
            }
        }
        Log.d("TouchEvent", "Tested group: " + Integer.toString(0) + ", Eliminated: " + Integer.toString(num[0]) + ", Found: " + Integer.toString(num[1]));
        return fMarkerFound;
    }

    /**
     * Tests whether two LatLngBounds intersect. Latitude ranges are compared directly. A box whose
     * southwest longitude is larger than its northeast longitude crosses the antimeridian, so the
     * longitude test depends on which boxes cross. Two crossing boxes both contain longitude 180
     * and always overlap in longitude.
     */
    private boolean overlap(LatLngBounds bounds1, LatLngBounds bounds2) {
        if (bounds1.southwest.latitude > bounds2.northeast.latitude || bounds2.southwest.latitude > bounds1.northeast.latitude) return false;
        if (bounds1.southwest.longitude < bounds1.northeast.longitude){
            if (bounds2.southwest.longitude < bounds2.northeast.longitude){ // 1 <> 2
                if (bounds1.southwest.longitude > bounds2.northeast.longitude || bounds2.southwest.longitude > bounds1.northeast.longitude) return false;
            }
            else { // 1 <> -2, -2 <> 1
                // A normal box misses a crossing one only if it lies between the crossing box's
                // east and west edges. For example, [10, 20] against a box from 170 to -170 gives
                // 10 > -170 and 20 < 170, so no overlap, while [175, 178] fails that test and
                // overlaps.
                if (bounds1.southwest.longitude > bounds2.northeast.longitude && bounds1.northeast.longitude < bounds2.southwest.longitude) return false;
                if (bounds2.southwest.longitude > bounds1.northeast.longitude && bounds2.northeast.longitude < bounds1.southwest.longitude) return false;
            }
        }
        else {
            if (bounds2.southwest.longitude < bounds2.northeast.longitude){ // -1 <> 2, 2 <> -1
                if (bounds2.southwest.longitude > bounds1.northeast.longitude && bounds2.northeast.longitude < bounds1.southwest.longitude) return false;
                if (bounds1.southwest.longitude > bounds2.northeast.longitude && bounds1.northeast.longitude < bounds2.southwest.longitude) return false;
            }
        }
        return true;
    }

    /**
     * Converts the screen point to a map position for the live drag.
     */
    private void dragNode(int routeIndex, int nodeIndex, PointF pnt) {
        dragNode(routeIndex, nodeIndex, G.map.getProjection().fromScreenLocation(new Point((int) pnt.x, (int) pnt.y)));
    }

    /**
     * Moves the node and selects it without recording undo; used both for live dragging and for
     * putting a node back.
     */
    private void dragNode(int routeIndex, int nodeIndex, LatLng pos) {
        routes.get(routeIndex).moveNode(nodeIndex, pos);
        changeSelection(routeIndex, nodeIndex);
    }

    /**
     * Commits a finished drag. The action stores the old position, which undo restores, and the
     * new one, which redo applies.
     */
    private void moveNode(int routeIndex, int nodeIndex, LatLng pos_old, LatLng pos_new) {
        routes.get(routeIndex).moveNode(nodeIndex, pos_new);
        changeSelection(routeIndex, nodeIndex);
        UndoManager.addAction(new Action(Action.ActionType.MoveNode, new Action.Param(routeIndex, nodeIndex, pos_old, pos_new)));
        scheduleViewOptimization();
    }


    // ------------------------------- Map operations ----------------------------------
    @Override
    public void onCameraIdle() {
        // The gesture flag is cleared when the camera settles or a move is cancelled, so later
        // bearing changes made by the app no longer update set_direction.
        fRotateByGesture = false;
    }

    @Override
    public void onCameraMoveCanceled() {
        fRotateByGesture = false;
    }

    /**
     * Copies every camera change into G and refreshes the zoom buttons only when the zoom changed.
     * It then rotates markers and the compass through syncBearing.
     */
    @Override
    public void onCameraMove() {
        if (G.map == null) return;
        CameraPosition camPos = G.map.getCameraPosition();
        if (G.zoom != camPos.zoom) {
            G.zoom = camPos.zoom;
            syncZoomButtons();
        }
        G.lastCameraPosition = camPos.target;
        G.tilt = camPos.tilt;
        G.bearing = camPos.bearing;
        syncBearing();
    }

    /**
     * A gesture, or an API animation the user started, turns automatic fitting off and marks the
     * move for bearing tracking. Moves the app starts itself with animateCamera are reported as
     * developer animations and leave both alone.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
         || reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            if (G.optimizeViewState == OptimizeViewState.ON) {
                G.optimizeViewState = OptimizeViewState.OFF;
                toolbar.syncASFButton(G.optimizeViewState);
            }
            fRotateByGesture = true;
        }
    }



    /**
     * Called with a running millisecond count. On counts divisible by 8, the location marker and
     * button blink; with the service unavailable, the marker toggles only on counts divisible by
     * 32, four times less often. A scheduled fit is attempted on each call and stays scheduled
     * until optimizeView returns true.
     */
    void onTick(int msCount) {
        if (msCount % 8 == 0) {
            if (currentLocationMarker != null && (G.locationService != LocationServiceStatus.Unavailable || msCount % 32 == 0)) {
                currentLocationMarker.setVisible(!currentLocationMarker.isVisible());
            }
            if (buttonLocation != null) {
                buttonLocation.toggle();
            }
        }
        if (fViewOptimizationScheduled) {
            if (optimizeView()) {
                fViewOptimizationScheduled = false;
            }
            // Otherwise, continue scheduling optimization until it's done.
        }
    }


    /**
     * Buildings and indoor maps are enabled only for the Normal style. The map type is looked up
     * in G.googleMapType by MapStyle ordinal, so the array must follow the enum's order. The color
     * theme is updated even without a map.
     */
    public void setMapAttribute(){
        if (G.map != null) {
            G.map.setBuildingsEnabled(G.map_style == MapStyle.Normal);
            G.map.setIndoorEnabled(G.map_style == MapStyle.Normal);
            G.map.setMapType(G.googleMapType[G.map_style.ordinal()]);
        }
        setMapTheme(G.map_style);
    }

    /**
     * Imagery styles (Satellite, Hybrid) take the dark theme, and drawn styles (Normal, Terrain)
     * take the light one.
     */
    void setMapTheme(MapStyle ms) {
        switch (ms) {
            case Satellite:
                G.ColorTheme.setTheme(G.ColorThemeType.Dark);
                break;
            case Normal:
                G.ColorTheme.setTheme(G.ColorThemeType.Light);
                break;
            case Hybrid:
                G.ColorTheme.setTheme(G.ColorThemeType.Dark);
                break;
            case Terrain:
                G.ColorTheme.setTheme(G.ColorThemeType.Light);
                break;
        }
    }

    /**
     * The ad becomes a child, so onLayout positions it along the bottom next to the route
     * navigation toolbar.
     */
    void setAdView(AdView ad){
        adView = ad;
        addView(adView);
    }

// -------------------------------- Selection Control ------------------------------
    private void clearSelection() {
        // Removes the selection highlight and the shared selection polyline, and resets both
        // indices to -1. syncVisibility runs after the reset, so the old route sees itself as
        // unselected. The navigation toolbar is synced even when nothing was selected.
        if (G.iSelectedRoute >= 0) {
            Route route= routes.get(G.iSelectedRoute);
            route.hideSelectedNode(G.iSelectedNode);
            G.iSelectedRoute = -1;
            G.iSelectedNode = -1;
            toolbar.syncDeleteButtons(false);
            route.syncVisibility();
            if (Route.polylineRouteSelectionIndicator != null) {
                Route.polylineRouteSelectionIndicator.remove();
                Route.polylineRouteSelectionIndicator = null;
            }
        }
        syncRnControlToolbar();
    }

    /**
     * Selects without undoing any earlier selection, so callers run clearSelection first. A
     * negative iRoute only stores the indices. Otherwise the route is raised above the others, its
     * node is highlighted if that is enabled, and its polyline is redrawn as selected.
     */
    private void setSelection(int iRoute, int iNode) {
        G.iSelectedRoute = iRoute;
        G.iSelectedNode = iNode;
        if (iRoute >= 0) {
            Route route= routes.get(iRoute);
            route.setHighestZindex();
            if (G.fShowNodeSelection) route.showSelectedNode(iNode);
            route.updatePolyline(true);
            route.syncVisibility();
        }
        syncRnControlToolbar();
        toolbar.syncDeleteButtons(G.iSelectedRoute >= 0);
    }

    /**
     * Moves the selection from the current one with little redrawing. A negative iRoute clears it,
     * and a node change within the same route only swaps highlights. A route change raises the new
     * route and redraws its polyline. syncVisibility runs for both routes only after
     * G.iSelectedRoute is updated.
     */
    private void changeSelection(int iRoute, int iNode) {
        Route new_route;
        Route old_route = null;
        if (iRoute < 0) {
            clearSelection();
            return;
        }
        new_route = routes.get(iRoute);
        if (G.iSelectedRoute < 0) {
            new_route.setHighestZindex();
            if (G.fShowNodeSelection) new_route.showSelectedNode(iNode);
            new_route.updatePolyline(true);
        }
        else {
            old_route = routes.get(G.iSelectedRoute);
            if (G.iSelectedRoute == iRoute) {
                if (G.iSelectedNode != iNode && G.fShowNodeSelection) {
                    old_route.hideSelectedNode(G.iSelectedNode);
                    new_route.showSelectedNode(iNode);
                }
            }
            else {
                new_route.setHighestZindex();
                if (G.fShowNodeSelection) {
                    old_route.hideSelectedNode(G.iSelectedNode);
                    new_route.showSelectedNode(iNode);
                }
                new_route.updatePolyline(true);
            }
        }
        G.iSelectedNode = iNode;
        if (G.iSelectedRoute != iRoute) {
            G.iSelectedRoute = iRoute;
            new_route.syncVisibility();
            if (old_route != null) {
                old_route.syncVisibility();
            }
        }
        syncRnControlToolbar();
        toolbar.syncDeleteButtons(G.iSelectedRoute >= 0);
    }

// ----------------------- View and Map Optimization -------------------------------

    void scheduleViewOptimization() {
        // Only sets a flag. The fit runs on the next onTick, so several edits between ticks lead
        // to a single camera move.
        fViewOptimizationScheduled = true;
    }
    /**
     * Turns automatic fitting on or off, syncs the toolbar button and returns the argument.
     */
    public boolean setASF(boolean fASF) {
        G.optimizeViewState = fASF? OptimizeViewState.ON : OptimizeViewState.OFF;
        toolbar.syncASFButton(G.optimizeViewState);
        return fASF;
    }

    /**
     * Fits the camera to the points of the selected route (Single mode) or of all routes. It adds
     * the current location when that option is on and the service is active. It returns true when
     * the work is done or there is nothing to do, and passes on the inner fit's false when the
     * view has no room yet.
     */
    public boolean optimizeView() {
        if (G.optimizeViewState != OptimizeViewState.ON || G.map == null) return true;
        Route route = null;
        // An index beyond the list is treated as no selected route.
        if (G.iSelectedRoute >= 0 && routes != null && routes.size() > G.iSelectedRoute)
            route = routes.get(G.iSelectedRoute);

        LatLngBounds.Builder builder = LatLngBounds.builder();
        // In Single mode with no selected route, no route points are included.
        if (G.viewOptimizationMode == ViewOptimizationMode.Single) {
            if (route != null) {
                for (Group group = route.head; group != null; group = group.next) {
                    for (Node node: group.nodes)
                        builder.include(node.getPosition());
                }
            }
        }
        else {
            for (Route r: routes) {
                for (Group group = r.head; group != null; group = group.next) {
                    for (Node node: group.nodes)
                        builder.include(node.getPosition());
                }
            }
        }
        if (currentLocationMarker != null && G.fViewOptimizationIncludeMyLocation && G.locationService == LocationServiceStatus.Active)
            builder.include(currentLocationMarker.getPosition());
        LatLngBounds boundary_map;
        // LatLngBounds.Builder.build throws when nothing was included, which is taken as nothing
        // to show. The bounds serve only to choose the projection center before the points are
        // converted.
        try {
            boundary_map = builder.build();
            setProjectionCenter(boundary_map.getCenter().longitude);
        }
        catch (Exception e) {
            return true; // nothing to show
        }
        ArrayList<PointD> controlPoints = new ArrayList<>();
        if (G.viewOptimizationMode == ViewOptimizationMode.Single) {
            if (route != null) {
                for (Group group = route.head; group != null; group = group.next) {
                    for (Node node: group.nodes)
                        controlPoints.add(toCartesian(node.getPosition()));
                }
            }
        }
        else {
            for (Route r: routes) {
                for (Group group = r.head; group != null; group = group.next) {
                    for (Node node: group.nodes)
                        controlPoints.add(toCartesian(node.getPosition()));
                }
            }
        }
        if (currentLocationMarker != null && G.fViewOptimizationIncludeMyLocation && G.locationService == LocationServiceStatus.Active)
            controlPoints.add(toCartesian(currentLocationMarker.getPosition()));
        // A single point is centered without changing zoom, tilt or bearing.
        if (controlPoints.size() <= 1) {
            if (controlPoints.size() == 1) { // a single point: just center it
                CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(new CameraPosition(toSpherical(controlPoints.get(0)), G.zoom, G.tilt, G.bearing));
                G.map.animateCamera(camUpd);
            }
            return true;
        }

        // set_direction is filled lazily from the current bearing the first time it is needed.
        if (set_direction < 0) set_direction = G.bearing;
        // The fit direction is the remembered bearing, north (0), or the origin-to-destination
        // azimuth of the selected route.
        if (G.viewOptimizationDirection == ViewOptimizationDirection.CurrentDir) {
            return optimizeView(set_direction, controlPoints);
        }
        else if (G.viewOptimizationDirection == ViewOptimizationDirection.North) {
            return optimizeView(0, controlPoints);
        }
        else { // G.viewOptimizationDirection == ViewOptimizationDirection.Destination
            return optimizeView(getAzimuth(route), controlPoints);
        }
    }

    /**
     * Returns the bearing in degrees, clockwise from north, from the route's origin to its
     * destination in the projected plane, within (-180, 180]. It returns 0 with no route, no
     * destination or coincident ends, and ±90 when the ends share a projected y.
     */
    private float getAzimuth(Route route) {
        double dx, dy;
        if (route == null || route.getDestination() == null) return 0;

        PointD end = toCartesian(route.getDestination().getPosition());
        PointD start = toCartesian(route.getOrigin().getPosition());

        dx = end.x - start.x;
        dy = end.y - start.y;

        if (Math.abs(dy) < 1e-20) {
            if (Math.abs(dx) < 1e-20) return 0;
            else if (dx > 0) return 90;
            else return -90;
        }
        else {
            // atan(dx / dy) measures from the +y (north) axis toward +x (east) and only covers
            // (-90, 90), so a southward vector is moved to the opposite half. For example, dx 1,
            // dy -1 gives -45 + 180 = 135 (southeast), and dx -1, dy -1 gives 45 - 180 = -135
            // (southwest).
            float azimuth = (float) Math.toDegrees(Math.atan(dx / dy));
            if (dy < 0) azimuth += (azimuth < 0)? 180 : -180;
            return azimuth;
        }
    }


    /**
     * Computes the target, zoom and bearing that fit the control points into the free part of the
     * view with the map rotated to rotated_angle, then animates there. It returns false when the
     * free area is under one pixel, for example before layout, and true otherwise.
     */
    private boolean optimizeView(float rotated_angle, ArrayList<PointD> controlPoints) {
        float top_margin, bottom_margin;
        float height = getHeight();
        float width = getWidth();
        // The free area lies below the action toolbar and above the navigation toolbar or the ad,
        // inset by a padding of at least G.min_map_padding. Its width leaves room for a button
        // column on each side.
        float padding = Math.max(G.iDP(G.text_size) + G.iDP(G.marker_size), G.min_map_padding);
        top_margin = toolbar.getBottom() + padding;
        bottom_margin = (G.fShowRnToolbar? toolbarRouteNavigation.getTop() : height) - padding;
        if (adView != null && adView.isShown() && adView.getTop() - padding < bottom_margin) {
            bottom_margin = adView.getTop() - padding;
        }
        float map_width = width - G.button_size*2;
        float map_height = bottom_margin - top_margin;
        if (map_width < 1 || map_height < 1) return false;
        // Vertical offset of the free area's center from the view's center. With height 1000,
        // top_margin 150 and bottom_margin 900, it is (1050 - 1000) / 2 = 25.
        float mapCenterOffset = (top_margin + bottom_margin - height) / 2;

        // reference lines in cartesian coordinates rotated by the angle
        final double offset_h_left = -60.0;
        final double offset_h_right = 60.0;
        final double offset_v_left = -90.0;
        final double offset_v_right = 90.0;

        // The p_v points lie on the x axis and the p_h points on the y axis, both rotated by
        // -rotated_angle. The spread of G.distance values to each pair's line is taken as the
        // points' extent across that line.
        PointD p_vmin_left  = G.rotate(offset_v_left , 0, -rotated_angle);
        PointD p_vmin_right = G.rotate(offset_v_right, 0, -rotated_angle);

        PointD p_hmin_left  = G.rotate(0,  offset_h_left, -rotated_angle);
        PointD p_hmin_right = G.rotate(0, offset_h_right, -rotated_angle);

        PointD pt;
        pt = controlPoints.get(0);

        // The first point seeds both minimum and maximum, so the loop can use else-if: a value
        // below the minimum cannot also be above the maximum.
        double hmin_max = G.distance(pt, p_hmin_left, p_hmin_right);
        double hmin_min = hmin_max;
        double vmin_max = G.distance(pt, p_vmin_right, p_vmin_left);
        double vmin_min = vmin_max;

        for (int i = 1; i < controlPoints.size(); ++i) {
            pt = controlPoints.get(i);
            double dist = G.distance(pt, p_hmin_left, p_hmin_right);
            if (dist < hmin_min) hmin_min = dist;
            else if (dist > hmin_max) hmin_max = dist;
            dist = G.distance(pt, p_vmin_right, p_vmin_left);
            if (dist < vmin_min) vmin_min = dist;
            else if (dist > vmin_max) vmin_max = dist;
        }
        // hsize and vsize are the points' extents across the map's rotated width and height, in
        // the same world units as toCartesian.
        double hsize = hmin_max - hmin_min;
        double vsize = vmin_max - vmin_min;
        double cosTilt = Math.cos(Math.toRadians(G.tilt)), sinTilt = Math.sin(Math.toRadians(G.tilt));

        // toCartesian yields zoom-0 world units scaled by density, so scale is world units per
        // screen pixel and the zoom is -log2(scale). The vertical extent is shortened by
        // cos(tilt). For example, an hsize of 512 over a map_width of 1024 gives scale 0.5, which
        // is zoom 1.
        double scale = Math.max(hsize / map_width, vsize * cosTilt / map_height);
        // All points coincide, so there is no extent to fit; the camera centers on them at the
        // current zoom and tilt.
        if (scale < 1e-30) {
            LatLng newTarget = toSpherical(controlPoints.get(0));
            G.bearing = rotated_angle;
            CameraPosition camPos = new CameraPosition(newTarget, G.zoom, G.tilt, G.bearing);
            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
            G.map.animateCamera(camUpd);
            return true;
        }

        // Adjust tilt for avoiding extreme zoom out and scroll up.
        while (normalizeTilt(-(float)(Math.log(scale) / Math.log(2)))) {
            cosTilt = Math.cos(Math.toRadians(G.tilt));
            sinTilt = Math.sin(Math.toRadians(G.tilt));
            scale = Math.max(hsize / map_width, vsize * cosTilt / map_height);
        }

        // A simple perspective model. The camera is placed viewHeight world units away, four times
        // the free height at the current scale. The near and far halves of the tilted extent are
        // projected at depths reduced or increased by tiltOffset.
        double viewHeight = scale * map_height * 4.0;

        double projectedHalf = vsize * cosTilt * viewHeight / 2.0;

        double tiltOffset = vsize * sinTilt / 2.0;

        double offsetToward = viewHeight - tiltOffset;
        double offsetAway = viewHeight + tiltOffset;

        double projectedHeight = (projectedHalf / offsetAway)
                + (projectedHalf / offsetToward);

        double imageWidth = cosTilt * viewHeight;
        double imageHeight = (projectedHeight / 2.0) * sinTilt;

        double nearWidth = imageWidth - imageHeight;
        double farWidth = imageWidth + imageHeight;

        // newScale covers both the width, enlarged by the depth ratio of the near side, and the
        // projected height. With tilt 0, tiltOffset and imageHeight are 0, the ratio is 1 and
        // projectedHeight equals vsize, so newScale equals scale.
        double newScale = Math.max(viewHeight / offsetToward * hsize / map_width, projectedHeight / map_height);

        // set the next target latlng, bearing and zoom
        LatLng newTarget;
        // The target's cross coordinate is the middle of the width extent. Along the height it
        // sits at nearWidth / (nearWidth + farWidth) of vsize from vmin_min, which is the midpoint
        // at tilt 0. It is then shifted by mapCenterOffset so the points center in the free area.
        // G.rotate maps the result back with the same angle used for the reference lines.
        newTarget = toSpherical(G.rotate(
                (hmin_min + hmin_max) / 2.0,
                vmin_min + vsize / (farWidth / nearWidth + 1.0) + mapCenterOffset * newScale,
                -rotated_angle));
        G.bearing = rotated_angle;
        // The zoom is -log2(newScale); for example, a newScale of 0.25 gives zoom 2.
        G.zoom = -(float) (Math.log(newScale) / Math.log(2));

        // move camera
        CameraPosition camPos = new CameraPosition(newTarget, G.zoom, G.tilt, G.bearing);
        CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
        G.map.animateCamera(camUpd);
        return true;
    }

    /**
     * Called by optimizeView before its points are converted, so every conversion in one fit
     * shares the same center.
     */
    void setProjectionCenter(double lambda0) {
        projectionCenter = lambda0;
    }

    /**
     * Inverse of toCartesian. x goes back from world units to degrees (360 per 256 units per
     * density), the center longitude is added back and the result is normalized. y goes back
     * through latitude = 2 * atan(exp(y / R)) - 90° with R = 128 * density / π.
     */
    LatLng toSpherical(PointD p) {
        double p_X = p.x * 360 / 256;
        p_X /= G.density;
        p_X += projectionCenter;
        p_X = normalizedLongitude(p_X);
        double p_Y = p.y;
        p_Y /= G.density;
        p_Y *= Math.PI;
        double c = Math.atan(Math.exp(p_Y / 128));
        c = 2 * c - Math.PI / 2;
        p_Y = Math.toDegrees(c);                          // latitude
        return new LatLng(p_Y, p_X);
    }

    /**
     * Projects to Web Mercator world coordinates at zoom 0 in density-scaled pixels. Longitude,
     * measured from projectionCenter, gives 256 * density units per 360°, and y = R * ln(tan(π/4 +
     * latitude/2)) with R = 256 * density / (2π), positive to the north. For example, latitude 0
     * at projectionCenter + 90 maps to (64 * density, 0), and the poles map to infinity.
     */
    PointD toCartesian(LatLng latlng) {
        // normalizedLongitude keeps the difference in (-180, 180], so points near the center on
        // both sides of the antimeridian stay close.
        double p_X = normalizedLongitude(latlng.longitude - projectionCenter);
        p_X *= 256;
        p_X /= 360;
        p_X *= G.density;
        double c = G.density * 40.74366543152521;    // 256 / (2 * PI)
        // 0.7853981... is π/4 in radians.
        c *= (Math.log(Math.tan(Math.toRadians(latlng.latitude) / 2 + 0.78539816339744830961566084581988)));
        return new PointD(p_X, c);
    }

// ------------------------------- For redraw and update icons and colors -------------------
    void syncRoutesVisibility() {
        for (Route route:routes) route.syncVisibility();
    }

    /**
     * Redraws every route with its selection state and refreshes the location marker's icon.
     */
    void redraw() {
        for (int i = 0; i < routes.size(); ++i) routes.get(i).reDraw(i == G.iSelectedRoute);
        if (currentLocationMarker != null) currentLocationMarker.setIcon(IconBuilder.getIcon(MarkerType.Location));
    }

    /**
     * From iRoute to the end, sets each route's number to its list index and redraws its end
     * markers, flagging the selected route. Callers run it after inserting, removing or restoring
     * a route at iRoute.
     */
    void adjustRouteSequenceNumber(int iRoute) {
        Route r;
        for (int i = iRoute; i < routes.size(); ++i) {
            r = routes.get(i);
            r.setRouteNumber(i);
            r.reDrawEndMarkers(i == G.iSelectedRoute);
        }
    }

    void redrawEndMarkers() {
        for (int i = 0; i < routes.size(); ++i) routes.get(i).reDrawEndMarkers(i == G.iSelectedRoute);
    }

    void redrawLabels() {
        for (Route route:routes) route.reDrawLabels();
    }

// --------------------------------- Undo & Redo ----------------------------------------
    void undo(Action action) {
        // Reverses a recorded action. Most cases clear the selection, restore the routes and then
        // select the node stored in the action, and every case ends by syncing the undo and redo
        // buttons and requesting a fit. For AppendNode, p.iNode is the node selected before the
        // append, and undo removes the route's last node.
        Action.Param p = action.param;
        switch (action.type) {
            case AppendNode: {
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.deleteNode(route.size() - 1);
                setSelection(p.iRoute, p.iNode);
                break;
            }
            case InsertViaPt:
            case InsertBendPt: {
                // p.iNode is the inserted node's index, and extra is the node selected before, as
                // stored by insertNode.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.deleteNode(p.iNode);
                setSelection(p.iRoute, (Integer)p.extra);
                break;
            }
            case DeleteBendPt:
            case DeleteViaPt: {
                // A deleted bend or via point is reinserted at its old index with its old
                // position.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.insertNode(p.iNode, action.type == Action.ActionType.DeleteBendPt? NodeType.BendPt : NodeType.ViaPt, p.position);
                setSelection(p.iRoute, p.iNode);
                break;
            }
            case DeleteDestinationAfterBendPt:
            case DeleteDestinationAfterViaPt: {
                // The destination was deleted, and the node before it took its place. The
                // insertion at p.iNode - 1 copies the current destination's position as a node of
                // the former kind, pushing the destination to p.iNode. The destination is then
                // moved back to its saved position.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.insertNode(p.iNode - 1, action.type == Action.ActionType.DeleteDestinationAfterBendPt? NodeType.BendPt : NodeType.ViaPt, route.getDestination().latLng);
                route.moveNode(p.iNode, p.position);
                setSelection(p.iRoute, p.iNode);
                break;
            }
            case DeleteDestinationAfterOrigin: {
                // The route had only an origin and a destination, so the saved destination is
                // simply appended again.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.appendNode(p.position);
                setSelection(p.iRoute, p.iNode);
                break;
            }
            case DeleteOriginBeforeBendPt:
            case DeleteOriginBeforeViaPt:{
                // The first node was deleted, and the next node took its place as origin. A copy
                // of the new origin is inserted after it with the former kind, and the origin is
                // moved back to its saved position.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.insertNode(p.iNode + 1, action.type == Action.ActionType.DeleteOriginBeforeBendPt? NodeType.BendPt : NodeType.ViaPt, route.getOrigin().latLng);
                route.moveNode(0, p.position);
                setSelection(p.iRoute, p.iNode);
                break;
            }
            case DeleteOriginBeforeDestination:{
                // The destination became the origin, so a copy of it is appended as destination,
                // and the origin returns to its saved position.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.appendNode(route.getOrigin().latLng);
                route.moveNode(0, p.position);
                setSelection(p.iRoute, p.iNode);
                break;
            }
            case MoveNode:
                // p.position is the position before the drag.
                routes.get(p.iRoute).moveNode(p.iNode, p.position);
                changeSelection(p.iRoute, p.iNode);
                break;
            case AddRoute:{
                // Removes the added route and selects the route before it, with the node that was
                // selected before the add. At index 0, nothing is selected afterwards even when
                // routes remain.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.clear();
                routes.remove(p.iRoute);
                adjustRouteSequenceNumber(p.iRoute);
                if (p.iRoute > 0) setSelection(p.iRoute - 1, p.iNode);
                toolbar.syncEraseButton(routes.size() > 0);
                break;
            }
            case DeleteRoute:{
                // Rebuilds the deleted route from its saved nodes and segments at its old index,
                // and renumbers the routes after it.
                clearSelection();
                Route route = Route.restore(p.iRoute, ((Route.Data)p.extra).nodes, ((Route.Data)p.extra).segments);
                routes.add(p.iRoute, route);
                route.updatePolyline(true);
                adjustRouteSequenceNumber(p.iRoute);
                setSelection(p.iRoute, p.iNode);
                toolbar.syncEraseButton(routes.size() > 0);
                break;
            }
            case Clear:{
                // Rebuilds every route in saved order, so route i gets number i. It then restores
                // the selection that was current before the clear, which may be -1.
                clearRoutes();
                for (int i = 0, n = ((Route.Data[])p.extra).length; i < n; ++i) {
                    Route route = Route.restore(i, ((Route.Data[])p.extra)[i].nodes, ((Route.Data[])p.extra)[i].segments);
                    routes.add(route);
                    route.updatePolyline(true);
                    route.syncVisibility();
                }
                setSelection(p.iRoute, p.iNode);
                toolbar.syncEraseButton(routes.size() > 0);
                break;
            }
        }
        syncUndoRedo();
        scheduleViewOptimization();
    }


    /**
     * Replays an action after it was undone, without recording it again. It mirrors the editing
     * methods above and ends the same way as undo.
     */
    void redo(Action action) {
        Action.Param p = action.param;
        switch (action.type) {
            case AppendNode: {
                // The new last node of the route is selected.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.appendNode(p.position);
                setSelection(p.iRoute, route.size() - 1);
                break;
            }
            case InsertViaPt:
            case InsertBendPt: {
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.insertNode(p.iNode, action.type == Action.ActionType.InsertViaPt ? NodeType.ViaPt : NodeType.BendPt, p.position);
                setSelection(p.iRoute, p.iNode);
                break;
            }
            case DeleteBendPt:
            case DeleteViaPt:
            case DeleteDestinationAfterBendPt:
            case DeleteDestinationAfterViaPt:
            case DeleteDestinationAfterOrigin:
            case DeleteOriginBeforeBendPt:
            case DeleteOriginBeforeViaPt:
            case DeleteOriginBeforeDestination:{
                // Every delete kind is redone by deleting the same index, with the selection rule
                // of deleteNode.
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.deleteNode(p.iNode);
                setSelection(p.iRoute, (p.iNode == 0)? 0 : p.iNode - 1);
                break;
            }
            case MoveNode:
                // extra holds the position after the drag.
                routes.get(p.iRoute).moveNode(p.iNode, (LatLng)p.extra);
                changeSelection(p.iRoute, p.iNode);
                break;
            case AddRoute: {
                // A fresh route with only its origin is rebuilt, as addRoute created it.
                routes.add(p.iRoute, new Route(p.iRoute, new Node(NodeType.Origin, p.position, p.iRoute)));
                adjustRouteSequenceNumber(p.iRoute);
                changeSelection(p.iRoute, 0);
                toolbar.syncEraseButton(true);
                break;
            }
            case DeleteRoute: {
                Route route = routes.get(p.iRoute);
                clearSelection();
                route.clear();
                routes.remove(p.iRoute);
                adjustRouteSequenceNumber(p.iRoute);
                if (p.iRoute > 0) setSelection(p.iRoute - 1, 0);
                else if (routes.size() > 0) setSelection(p.iRoute, 0);
                toolbar.syncEraseButton(routes.size() > 0);
                break;
            }
            case Clear: {
                clearSelection();
                for (Route route: routes) route.clear();
                routes.clear();
                toolbar.syncEraseButton(false);
                break;
            }
        }
        syncUndoRedo();
        scheduleViewOptimization();
    }

// ----------------------------- Buttons --------------------------------
    // Limit the tilt by zoom level. Returns true if the tilt was reduced.
    private boolean normalizeTilt(float zoom) {
        // A piecewise-linear limit: 30° below zoom 10, rising to 45° at zoom 14 and to 67.5° at
        // zoom 15.5, and constant above that. For example, zoom 12 allows 37.5° and zoom 14.75
        // allows 45 + 0.75 * 15 = 56.25°.
        final float limit = 67.5f;
        float maxTilt;
        if (zoom < 10f) maxTilt = 30f;
        else if (zoom < 14.0f) maxTilt = 30f + (zoom - 10f) * 15.0f / 4.0f;
        else if (zoom < 15.5) maxTilt = 45f + (zoom - 14f) * 22.5f / 1.5f;
        else maxTilt = limit;

        if (G.tilt > maxTilt) {
            G.tilt = maxTilt;
            return true;
        }
        return false;
    }

    void openToolbox() {
        if (toolbox != null)
            toolbox.open();
    }

    void syncCompassButton() {
        // The compass is turned by minus the bearing, the same value syncBearing gives it.
        buttonCompass.setAngle(-G.bearing);
        buttonCompass.invalidate();
    }

    void syncBearing() {
        // Rotates the route end markers and the location marker to G.bearing. The location marker
        // is created flat in addMarker, so this counters the camera's rotation and keeps it
        // upright on screen.
        for (Route route: routes) {
            route.getOrigin().marker.setRotation(G.bearing);
            if (route.size() > 1)
                route.getDestination().marker.setRotation(G.bearing);
        }
        if (currentLocationMarker != null)
            currentLocationMarker.setRotation(G.bearing);
        // follow the bearing whenever it is changed by gesture.
        if (fRotateByGesture)
            set_direction = G.bearing;
        buttonCompass.setAngle(-G.bearing);
        buttonCompass.invalidate();
    }

    void syncZoomButtons() {
        // Also reapplies the zoom control visibility, which requests a layout on every call. The
        // buttons are enabled with a 0.001 tolerance to the map's limits and are redrawn only when
        // their state changes.
        if (G.map == null) return;
        showZoomButtons(G.fShowZoomControl);
        float z_min = G.map.getMinZoomLevel();
        float z_max = G.map.getMaxZoomLevel();
        boolean fEnableZoomIn = G.zoom < z_max - 0.001f;
        boolean fEnableZoomOut = G.zoom > z_min + 0.001f;
        if (fEnableZoomIn != buttonZoomIn.isEnabled()) {
            buttonZoomIn.setEnabled(fEnableZoomIn);
            buttonZoomIn.invalidate();
        }
        if (fEnableZoomOut != buttonZoomOut.isEnabled()) {
            buttonZoomOut.setEnabled(fEnableZoomOut);
            buttonZoomOut.invalidate();
        }
    }

    void syncRnControlToolbar() {
        // The toolbar's content depends on the selected index and the route count, and its size or
        // visibility can change, so a layout is requested.
        toolbarRouteNavigation.setVisibility(G.fShowRnToolbar? View.VISIBLE : View.GONE);
        toolbarRouteNavigation.sync(G.iSelectedRoute, routes.size());
        requestLayout();
    }

    void syncLocationButton() {
        // Maps the location service status to the button state; the disabled, inactive and waiting
        // states also drop the location marker. The button is hidden only when the service is
        // disabled. The toolbox is told, and a layout requested, only when that visibility
        // changes.
        switch (G.locationService) {
            case Disabled:
                removeCurrentLocationMarker();
                buttonLocation.setState(CheckableImageButton.LocationButton.LocationButtonState.None);
                break;
            case Inactive:
            case WaitService:
                removeCurrentLocationMarker();
                buttonLocation.setState(CheckableImageButton.LocationButton.LocationButtonState.Inactive);
                break;
            case Activating:
            case Unavailable:
                buttonLocation.setState(CheckableImageButton.LocationButton.LocationButtonState.Blinking);
                break;
            case Active:
                buttonLocation.setState(CheckableImageButton.LocationButton.LocationButtonState.Active);
                break;
            default:
                buttonLocation.setState(CheckableImageButton.LocationButton.LocationButtonState.None);
                break;

        }
        int buttonVisibility = (G.locationService == LocationServiceStatus.Disabled)? View.GONE : View.VISIBLE;
        if (buttonLocation.getVisibility() != buttonVisibility) {
            buttonLocation.setVisibility(buttonVisibility);
            toolbox.syncLocationServiceButton(buttonVisibility == View.VISIBLE);
            requestLayout();
        }
    }


    void syncUndoRedo() {
        toolbar.syncUndoRedoButton();
    }

// ----------------------------- Map Panels display configuration ---------------------
    public void showBendPt(boolean set) {
        // Each display setter stores its flag in G and, when the value changes, updates only the
        // map objects it affects; serialize saves the flags.
        if (G.fShowBendNode != set) {
            G.fShowBendNode = set;
            syncRoutesVisibility();
        }
    }
    public void showDistance(boolean total, boolean segments) {
        if (total != G.fShowTotalDistance) {
            G.fShowTotalDistance = total;
            // In Single navigation mode, only the selected route's labels are toggled; in other
            // modes, every route's labels are.
            if (G.routeNavMode == RouteNavMode.Single) {
                if (G.iSelectedRoute >= 0) {
                    Route route = routes.get(G.iSelectedRoute);
                    if (route.routeDistanceMarker != null)
                        route.routeDistanceMarker.setVisible(G.fShowTotalDistance);
                }
            }
            else {
                for (Route route : routes) {
                    if (route.routeDistanceMarker != null)
                        route.routeDistanceMarker.setVisible(G.fShowTotalDistance);
                }
            }
        }
        if (segments != G.fShowSegmentDistance) {
            G.fShowSegmentDistance = segments;
            if (G.routeNavMode == RouteNavMode.Single) {
                if (G.iSelectedRoute >= 0) {
                    for (Segment seg: routes.get(G.iSelectedRoute).segments)
                        seg.distanceLabel.setVisible(G.fShowSegmentDistance);
                }
            }
            else {
                for (Route route : routes) {
                    for (Segment seg: route.segments)
                        seg.distanceLabel.setVisible(G.fShowSegmentDistance);
                }
            }
        }
    }
    public void showSelection(boolean path, boolean node) {
        // With a route selected, the shared selection polyline is shown or hidden directly.
        if (G.fShowPathSelection != path) {
            G.fShowPathSelection = path;
            if (G.iSelectedRoute >= 0) {
                Route.polylineRouteSelectionIndicator.setVisible(path);
            }
        }
        if (G.fShowNodeSelection != node) {
            G.fShowNodeSelection = node;
            if (G.iSelectedRoute >= 0) {
                if (node)
                    routes.get(G.iSelectedRoute).showSelectedNode(G.iSelectedNode);
                else
                    routes.get(G.iSelectedRoute).hideSelectedNode(G.iSelectedNode);
            }
        }
    }

    public void showZoomButtons(boolean set) {
        // Showing or hiding the zoom buttons changes the bottom layout, so a layout is requested.
        G.fShowZoomControl = set;
        if (G.fShowZoomControl) {
            buttonZoomIn.setVisibility(VISIBLE);
            buttonZoomOut.setVisibility(VISIBLE);
        }
        else {
            buttonZoomIn.setVisibility(GONE);
            buttonZoomOut.setVisibility(GONE);
        }
        requestLayout();
    }

    public void showRnControl(boolean b) {
        // The navigation toolbar limits the free map area, so a new fit is requested as well as a
        // layout.
        G.fShowRnToolbar = b;
        toolbarRouteNavigation.setVisibility(G.fShowRnToolbar? View.VISIBLE : View.GONE);
        requestLayout();
        scheduleViewOptimization();
    }

    public void removeCurrentLocationMarker(){
        // The location marker can count in fits, so removing it requests a new one.
        if (currentLocationMarker != null) {
            currentLocationMarker.remove();
            currentLocationMarker = null;
            scheduleViewOptimization();
        }
    }

    public void clearSearchResult() {
        // Only the marker and the flag are cleared; lastSearchPosition keeps its last value.
        fSearchResultOn = false;
        toolbar.syncSearchButton(fSearchResultOn);
        if (searchLocationMarker != null) {
            searchLocationMarker.remove();
            searchLocationMarker = null;
        }
    }


// ----------------------------- File I/O --------------------------------

    void saveInstance(boolean fStatus) {
        // Writes either the status file, which includes orientation, location service and search
        // state, or the data file. The file goes into the instance folder under the app's files
        // directory, and the folder and file are created when missing. Errors are only printed.
        if (G.map == null) return;
        MainActivity context = (MainActivity)getContext();
        File file = null;
        try {
            File dir = new File(context.getFilesDir(), context.getString(R.string.instance_folder));
            if (!dir.exists()) dir.mkdirs();
            file = new File(dir, context.getString(fStatus? R.string.instance_status : R.string.instance_data) + "." + context.getString(R.string.filename_extention));
            if (!file.exists()) file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
             serialize(out, fStatus);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void restoreStatus() {
        // Reads the saved status and calls syncUI at the end. When the status file is missing, the
        // older layout is migrated first: G.fMigrating is set, and the old default data file is
        // renamed into the instance folder and read. The files of the old private data directory
        // are then moved into a folder under the files directory, with .geometer appended to each
        // name. A read error wipes the map through cleanUpUI.
        MainActivity context = (MainActivity)getContext();
        File file = null;
        try {
            File dir = new File(context.getFilesDir(), context.getString(R.string.instance_folder));
            file = new File(dir, context.getString(R.string.instance_status) + "." + context.getString(R.string.filename_extention));
            try (FileInputStream in = new FileInputStream(file)) {
                deserialize(in, true);
            }
        }
        catch (FileNotFoundException e) {
            G.fMigrating = true;
            try {
                // Move the old status file to the new place and open it
                File file0 = new File(context.getFilesDir(), getResources().getString(R.string.default_data_file));
                File dir = new File(context.getFilesDir(), context.getString(R.string.instance_folder));
                if (!dir.exists()) dir.mkdirs();
                file = new File(dir, context.getString(R.string.instance_status) + "." + context.getString(R.string.filename_extention));
                file0.renameTo(file);
                try (FileInputStream in = new FileInputStream(file)) {
                    deserialize(in, true);
                }
                // Move old data files to the new place
                file = context.getDir(context.getString(R.string.default_data_folder), Context.MODE_PRIVATE);
                if (file.exists()) {
                    File dir1 = new File(context.getFilesDir(), context.getString(R.string.default_data_folder));
                    File[] contents = file.listFiles();
                    if (!dir1.exists()) dir1.mkdirs();
                    for (File f: contents) {
                        f.renameTo(new File(dir1, f.getName() + ".geometer"));
                    }
                }
            } catch (FileNotFoundException ee) {
                e.printStackTrace();
            } catch (IOException ee) {
                e.printStackTrace();
                cleanUpUI();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            cleanUpUI();
        }
        syncUI();
    }

    void saveFileStream(OutputStream stream) {
        // Writes the current routes and settings without the status fields. A failure is printed
        // and reported in an alert.
        try {
            serialize(stream, false);
        } catch (IOException e) {
            e.printStackTrace();
            MainActivity context = (MainActivity)getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.alert_title_file_error))
                    .setMessage(context.getString(R.string.alert_message_file_error))
                    .setIcon(IconBuilder.getIcon(context, IconType.Alert))
                    .setPositiveButton(context.getString(R.string.OK), null);
            G.showAlertDialog(builder.create());
        }
    }

    /**
     * Shares a file through FileProvider with a send intent, passing mode as the request code. It
     * returns false when the file cannot get a content URI, or when no app can handle the intent,
     * in which case an alert explains it.
     */
    boolean sendFile(File file, int mode) {
        Uri contentUri;
        try {
            // FileProvider.getUriForFile throws IllegalArgumentException for files outside the
            // paths configured for the authority.
            contentUri = FileProvider.getUriForFile(getContext(), getContext().getResources().getString(R.string.file_provider_authority), file);
        } catch (IllegalArgumentException e) {
            Log.e("File Selector", "The selected file can't be shared: " + file.getAbsolutePath());
            return false;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getContext().getContentResolver().getType(contentUri));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.email_subject) + " " + G.getFilenameBase(file.getName()));
        shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.email_text));
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The receiving app is granted read access to the URI only.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (shareIntent.resolveActivity(getContext().getPackageManager()) != null)
            ((MainActivity)getContext()).startActivityForResult(shareIntent, mode);
        else {
            G.showAlertDialog(new AlertDialog.Builder(getContext())
                    .setTitle(getContext().getString(R.string.alert_title_no_app_to_send))
                    .setMessage(getContext().getString(R.string.alert_message_no_app_to_send))
                    .setIcon(IconBuilder.getIcon(getContext(), IconType.Alert))
                    .setPositiveButton(getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create());
            return false;
        }
        return true;
    }


    /**
     * Loads routes and settings without the status fields. Every false return of deserialize
     * happens before resetUI, so a rejected stream returns at once and leaves the current routes
     * in place. An IOException leaves partial state, which cleanUpUI wipes. Otherwise the search
     * result and the undo history are cleared, since old actions refer to the previous routes.
     */
    boolean readStream(InputStream stream) {
        boolean result = false;
        try {
            if (!deserialize(stream, false)) return false;
            result = true;
        } catch (IOException e) {
            cleanUpUI();
        }
        if (fSearchResultOn) clearSearchResult();
        UndoManager.reset();
        syncUndoRedo();
        if (G.map != null) syncUI();
        return result;
    }

    /**
     * A big-endian binary layout written through DataOutputStream. It holds the signature bytes, a
     * length byte and the version string, the route count and each route, and then the camera
     * target, zoom, bearing and tilt. The display settings follow with enums as one-byte ordinals,
     * then the selection, the status fields when fState is set, and G.EOF_SIGNATURE as a final
     * double. Reordering any enum changes the meaning of saved files, and closing dStream also
     * closes the given stream.
     */
    public void serialize(OutputStream stream, boolean fState) throws IOException {
        String FS = getContext().getString(R.string.filename_signature);
        String VS = getContext().getString(R.string.version_number);
        DataOutputStream dStream = new DataOutputStream(stream);

        // deserialize reads exactly eight signature bytes, so the signature string has to encode
        // to eight bytes.
        dStream.write(FS.getBytes());
        // deserialize accepts only a length of 5 and parses the part before the first dot as the
        // format version, so a version string such as 3.1.2 is read as version 3.
        dStream.writeByte(VS.length());
        dStream.write(VS.getBytes());
        
        // Each route writes its own block through Route.serialize, and version 3 reading gets it
        // back with Route.deserialize in the same order.
        dStream.writeInt(routes.size());
        for (Route route: routes)
            route.serialize(dStream);
        
        dStream.writeDouble(G.lastCameraPosition.latitude);
        dStream.writeDouble(G.lastCameraPosition.longitude);
        dStream.writeFloat(G.zoom);
        dStream.writeFloat(G.bearing);
        dStream.writeFloat(G.tilt);
        dStream.writeByte(G.optimizeViewState.ordinal());
        dStream.writeInt(G.marker_size);
        dStream.writeInt(G.text_size);
        dStream.writeByte(G.map_style.ordinal());
        dStream.writeBoolean(G.fStrictEditMode);

        dStream.writeByte(G.distance_unit.ordinal());
        dStream.writeByte(G.viewOptimizationDirection.ordinal());
        dStream.writeByte(G.viewOptimizationMode.ordinal());
        dStream.writeBoolean(G.fViewOptimizationIncludeMyLocation);
        dStream.writeBoolean(G.fShowTotalDistance);
        dStream.writeBoolean(G.fShowSegmentDistance);
        dStream.writeBoolean(G.fShowNodeSelection);
        dStream.writeBoolean(G.fShowPathSelection);
        dStream.writeBoolean(G.fShowBendNode);
        dStream.writeBoolean(G.fShowZoomControl);
        dStream.writeBoolean(G.fShowRnToolbar);
        dStream.writeByte(G.routeNavMode.ordinal());
        dStream.writeByte(G.routeSeq.ordinal());
        dStream.writeInt(G.iSelectedRoute);
        dStream.writeInt(G.iSelectedNode);
        // The status fields go only into the status file. lastSearchPosition is written only while
        // a result is on, matching deserialize.
        if (fState) {
            dStream.writeInt(G.screen_orientation);
            dStream.writeByte(G.locationService.ordinal());
            dStream.writeBoolean(fSearchResultOn);
            if (fSearchResultOn) {
                dStream.writeDouble(lastSearchPosition.latitude);
                dStream.writeDouble(lastSearchPosition.longitude);
            }
        }

        // end mark
        dStream.writeDouble(G.EOF_SIGNATURE);
        dStream.close();
    }

    /**
     * Reads the format written by serialize and the older layouts, overwriting the routes and the
     * settings in G. It returns false without changing anything when the header is unreadable, the
     * version string length is not 5, the version is outside 0 to 3, or the route count is
     * negative. Once routes start loading, any exception, including a bad enum ordinal or a
     * missing end mark, is rethrown as IOException with the state partly replaced.
     */
    public boolean deserialize(InputStream in, boolean fState) throws IOException {
        byte b;
        String s;
        DataInputStream dStream = new DataInputStream(in);
        // A stream that reports fewer than 8 available bytes is rejected as too short.
        if (dStream.available() < 8) return false;
        
        String FS = getContext().getString(R.string.filename_signature);
        try {
            b = dStream.readByte();
            // The signature is optional. When the first byte does not start it, that byte is taken
            // as the version length, which is how files without a signature are read.
            if (b == FS.charAt(0)) {
                byte[] bytes = new byte[8];
                bytes[0] = b;
                dStream.read(bytes, 1, 7);
                if (!new String(bytes).equals(FS)) return false;
                b = dStream.readByte();
            }
            // b now holds the length of the version string.
            if (b != 5) return false;
            byte[] bytes = new byte[b];
            dStream.read(bytes);
            s = new String(bytes);
            String[] parts = s.split("\\.");
            // Integer.decode parses the major version from the text before the first dot.
            int version = Integer.decode(parts[0]);
            
            if(version < 0 || version > 3) return false;

            int nRoutes = dStream.readInt();
            if (nRoutes < 0) return false;
            // From here on, the existing routes are gone; the checks above are the last point
            // where a file can be rejected without changing state.
            resetUI();
            // Version 1 and 2 routes are a node count followed by latitude/longitude pairs, with
            // bend nodes marked by the latitude offset. Segment sizes are rebuilt from them: each
            // non-bend node closes a segment that counts both of its end nodes. For origin, bend,
            // bend, via, destination, the via closes a segment of 4 and the destination one of 2,
            // giving sizes [4, 2].
            if (version == 1 || version == 2){
                for (int i = 0; i < nRoutes; ++i) {
                    int nNodes = dStream.readInt();
                    LatLng[] arNodes = new LatLng[nNodes];
                    ArrayList<Integer> segments = new ArrayList<>();
                    int count = 0;
                    for (int j = 0; j < nNodes; ++j) {
                        double lat = dStream.readDouble();
                        double lng = dStream.readDouble();
                        if (isBendNode(lat)) {
                            lat -= offsetBendNode;
                            ++count;
                        }
                        else {
                            if (count > 0) segments.add(++count);
                            count = 1;
                        }
                        arNodes[j] = new LatLng(lat, lng);
                    }
                    int[] segmentSize = new int[segments.size()];
                    for (int j = 0; j < segments.size(); ++j) segmentSize[j] = segments.get(j);
                    routes.add(Route.restore(i, arNodes, segmentSize));
                }
            }
            else if (version == 3) {
                for (int i = 0; i < nRoutes; ++i)
                    routes.add(Route.deserialize(i, dStream));
            }
            G.lastCameraPosition = new LatLng(dStream.readDouble(), dStream.readDouble());
            G.zoom = dStream.readFloat();
            G.bearing = dStream.readFloat();
            set_direction = G.bearing;

            // Version 1 and 2 store fewer settings, in a different order, so tilt and automatic
            // fitting are reset. The text and marker sizes were saved as pixel floats and are
            // converted to dp with rounding; for example, 42 pixels at density 2.625 give 16.
            if (version == 1 || version == 2) {
                G.tilt = 0;
                G.optimizeViewState = OptimizeViewState.OFF;
                G.map_style = MapStyle.values()[dStream.readByte()];
                // Version 1 files carry two more bytes here, which are skipped.
                if (version < 2) {dStream.read(); dStream.read();}
                G.fShowZoomControl = dStream.readBoolean();
                G.fStrictEditMode = dStream.readBoolean();
                G.text_size = (int)(dStream.readFloat() / G.density + 0.5f);
                G.marker_size = (int)(dStream.readFloat() / G.density + 0.5f);
            }
            else if (version == 3) {
                G.tilt = dStream.readFloat();
                G.optimizeViewState = OptimizeViewState.values()[dStream.readByte()];
                G.marker_size = dStream.readInt();
                G.text_size = dStream.readInt();
                G.map_style = MapStyle.values()[dStream.readByte()];
                G.fStrictEditMode = dStream.readBoolean();
            }
            G.distance_unit = DistanceUnit.values()[dStream.readByte()];
            G.viewOptimizationDirection = ViewOptimizationDirection.values()[dStream.readByte()];
            G.viewOptimizationMode = ViewOptimizationMode.values()[dStream.readByte()];
            G.fViewOptimizationIncludeMyLocation = dStream.readBoolean();
            G.fShowTotalDistance = dStream.readBoolean();
            G.fShowSegmentDistance = dStream.readBoolean();
            G.fShowNodeSelection = dStream.readBoolean();
            G.fShowPathSelection = dStream.readBoolean();
            if (version >= 2)
                G.fShowBendNode = dStream.readBoolean();
            if (version >= 3) {
                G.fShowZoomControl = dStream.readBoolean();
                G.fShowRnToolbar = dStream.readBoolean();
                G.routeNavMode = RouteNavMode.values()[dStream.readByte()];
                G.routeSeq = RouteSeq.values()[dStream.readByte()];
                G.iSelectedRoute = dStream.readInt();
                G.iSelectedNode = dStream.readInt();
                if (fState) {
                    G.screen_orientation = dStream.readInt();
                    G.locationService = LocationServiceStatus.values()[dStream.readByte()];
                    fSearchResultOn = dStream.readBoolean();
                    if (fSearchResultOn)
                        lastSearchPosition = new LatLng(dStream.readDouble(), dStream.readDouble());
                }
                // Only version 3 files carry the end mark, and a mismatch is reported as a corrupt
                // file.
                if (dStream.readDouble() != G.EOF_SIGNATURE)
                    throw new EOFException();
            }
            else {
                // Older files lack these settings. The first route's origin is selected when any
                // route exists, and the status fields get defaults.
                G.fShowRnToolbar = false;
                G.routeNavMode = RouteNavMode.Multi;
                G.routeSeq = RouteSeq.None;
                G.iSelectedNode = G.iSelectedRoute = (routes.size() > 0)? 0 : -1;
                if (fState) {
                    G.screen_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    G.locationService = LocationServiceStatus.Disabled;
                    fSearchResultOn = false;
                }
            }
            dStream.close();
        }
        catch (Exception e) {
            // Every failure, whether I/O, index, enum or parsing, becomes one IOException, so
            // callers handle a single type.
            throw new IOException("Invalid data file.");
        }
        
        return true;
    }
    
    
    /**
     * Clears each route's map objects before emptying the list, and removes the shared selection
     * polyline; a null list is skipped.
     */
    void clearRoutes() {
        if (routes != null) {
            for (Route route: routes)
                route.clear();
            routes.clear();
        }
        if (Route.polylineRouteSelectionIndicator != null) {
            Route.polylineRouteSelectionIndicator.remove();
            Route.polylineRouteSelectionIndicator = null;
        }
    }

    /**
     * Resets the selection and removes all routes from the map and from the list.
     */
    void resetUI() {
        G.iSelectedRoute = -1;
        G.iSelectedNode = -1;
        clearRoutes();
    }

    /**
     * Used after a failed read. Instead of removing routes one by one, it drops every reference
     * and calls G.map.clear, which removes all markers, polylines and other overlays from the map
     * at once.
     */
    void cleanUpUI() {
        G.iSelectedRoute = -1;
        G.iSelectedNode = -1;
        Route.polylineRouteSelectionIndicator = null;
        currentLocationMarker = null;
        searchLocationMarker = null;
        if (routes != null)
            routes.clear();
        if (G.map != null)
            G.map.clear();
    }

    public void syncUI() { // assume that Route routes is already set correctly by deserialize()
        // Brings every control and map object in line with the state in G and routes after a load.
        // The search marker is recreated from lastSearchPosition, and the selected route's
        // polyline is drawn as selected. The camera then jumps to the saved position, and a fit is
        // requested last so it can refine that position when enabled.
        toolbox.syncButtons();
        setMapAttribute();
        redraw();
        syncLocationButton();
        syncBearing();
        syncZoomButtons();
        toolbar.syncASFButton(G.optimizeViewState);
        toolbar.syncEditToolbar();
        if (fSearchResultOn) {
            if (searchLocationMarker == null)
                searchLocationMarker = addMarker(MarkerType.Search, lastSearchPosition);
            else
                searchLocationMarker.setPosition(lastSearchPosition);
        }
        else if (searchLocationMarker != null){
            searchLocationMarker.remove();
            searchLocationMarker = null;
        }
        toolbar.syncSearchButton(fSearchResultOn);

        for (Route route: routes) {
            // route.index is compared with the selected index, which relies on routes being
            // numbered by position.
            if (G.iSelectedRoute >= 0 && route.index == G.iSelectedRoute) {
                route.updatePolyline(true);
                if (G.fShowNodeSelection) route.showSelectedNode(G.iSelectedNode);
            }
            else
                route.updatePolyline(false);
        }
        syncRoutesVisibility();
        syncRnControlToolbar();

        toolbar.syncDeleteButtons(G.iSelectedRoute >= 0);
        toolbar.syncEraseButton(routes.size() > 0);
        if (G.map != null) {
            G.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(G.lastCameraPosition, G.zoom, G.tilt, G.bearing)));
        }
        scheduleViewOptimization();
    }
    

    /**
     * Sums each route's distance.
     */
    double getTotalDistance() {
        double dist = 0;
        for (Route route: routes)
            dist += route.distance;
        
        return dist;
    }

    int getNumRoutes(){
        return routes.size();
    }

    int getNumSegments() {
        int nSeg = 0;
        for (Route route: routes)
            nSeg += route.segments.size();

        return nSeg;
    }

    /**
     * Counts each route's origin once, and then each segment's nodes except its first, because
     * consecutive segments share their end node. For example, segments of 4 and 2 nodes give 1 + 3
     * + 1 = 5.
     */
    int getNumNodes() {
        int nNode = 0;
        for (Route route: routes) {
            ++nNode;
            for (Segment seg: route.segments) {
                nNode += (seg.size - 1);
            }
        }

        return nNode;
    }

    /**
     * Counts nodes through each route's group list, the same lists that findMarker and
     * optimizeView walk.
     */
    int getGroupNumNodes() {
        int nNode = 0;
        for (Route route: routes)
            for (Group group = route.head; group != null; group = group.next)
                nNode += group.size();
        return nNode;
    }
}
