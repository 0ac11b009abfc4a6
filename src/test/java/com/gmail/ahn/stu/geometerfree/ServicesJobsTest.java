/*
 * Exercises the location service, the place search screen and the banner ad under Robolectric
 * shadows. The location tests grant or deny the permission, switch the GPS provider and feed
 * simulated fixes. They also call the activity's permission and activity-result callbacks
 * directly, then read G.locationService and the location button. The search tests click Search,
 * run the started search activity with a shadowed geocoder, and hand its result back under request
 * code 3. The banner test drives the ad manager's callbacks and tick counter and watches the ad
 * view's visibility.
 */
package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Jobs 10, 11 and 22: my location, place search and the banner ad. */
public class ServicesJobsTest extends AppTestBase {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(double latitude, double longitude) {
        // Builds a GPS location stamped with the current wall clock and elapsed-realtime clock.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private CheckableImageButton.LocationButton locationButton() {
        return (CheckableImageButton.LocationButton) button(ButtonType.Location);
    }

    @Test
    public void myLocationAsksPermissionThenFollowsFixes() {
        startAtOrigin();
        click(ButtonType.Toolbox);
        // Turning the service on asks for fine location under request code 1 and shows the
        // location button blinking meanwhile.
        click(ButtonType.LocationService);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(FINE, request.requestedPermissions[0]);
        assertEquals(View.VISIBLE, locationButton().getVisibility());
        assertEquals(CheckableImageButton.LocationButton.LocationButtonState.Blinking, locationButton().getState());

        // Granting the permission and then delivering a first fix makes the service active and
        // centres the camera on the fix.
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        shadowOf(locationManager()).simulateLocation(fix(0.01, 0.02));
        idle();
        assertEquals(LocationServiceStatus.Active, G.locationService);
        assertEquals(CheckableImageButton.LocationButton.LocationButtonState.Active, locationButton().getState());
        assertNear(new LatLng(0.01, 0.02), G.map.getCameraPosition().target);
        // fixes come at the request's interval of 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(locationManager()).simulateLocation(fix(0.03, 0.02));
        idle();
        // The second fix appears as a marker at its position.
        assertTrue(G.map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(new LatLng(0.03, 0.02))));

        // the location button turns updates off
        click(ButtonType.Location);
        assertEquals(LocationServiceStatus.Inactive, G.locationService);
        // Turning the service off also removes every location listener.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationOffAsksForTheSettingsAndDenialShowsAnAlert() {
        startAtOrigin();
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        // With the permission held but GPS off, the click asks for the location settings through
        // an intent sender under request code 2.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(ButtonType.Toolbox);
        click(ButtonType.LocationService);
        assertEquals(2, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // RESULT_OK with GPS enabled registers one listener and leaves the service Activating.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        idle();
        assertEquals(LocationServiceStatus.Activating, G.locationService);
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());

        // A denial delivered afterwards shows the permission alert; its positive button disables
        // the service and hides the location button.
        activity.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_message_location_permission_denied),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LocationServiceStatus.Disabled, G.locationService);
        assertEquals(View.GONE, locationButton().getVisibility());
    }

    /** Runs the place search screen as a user: types the text and presses the search key. */
    private Intent searchFor(String text, List<Address> found, String error) throws Exception {
        // Takes the intent the main activity started for a result and builds the search activity
        // from it.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<AutocompleteActivity> controller = Robolectric.buildActivity(AutocompleteActivity.class, intent).setup();
        AutocompleteActivity search = controller.get();
        // The geocoder is a private field, reached by reflection; its results and optional error
        // must be set before the search key is pressed.
        Field field = AutocompleteActivity.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        Geocoder geocoder = (Geocoder) field.get(search);
        shadowOf(geocoder).setFromLocation(found);
        if (error != null) shadowOf(geocoder).setErrorMessage(error);
        // The query field is the view that has focus once the screen is set up.
        TextView query = (TextView) search.getWindow().getDecorView().findFocus();
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertTrue(search.isFinishing());
        // The finished search's result code and intent go back to the main activity under request
        // code 3, the code the Search click used.
        activity.onActivityResult(3, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
        return shadowOf(search).getResultIntent();
    }

    @Test
    public void searchPutsAMarkerAtThePlaceAndMovesTheCamera() throws Exception {
        startAtOrigin();
        click(ButtonType.Search);
        // Search starts the search activity for a result under request code 3.
        assertEquals(3, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Address address = new Address(Locale.US);
        address.setLatitude(48.8584);
        address.setLongitude(2.2945);
        address.setAddressLine(0, "Champ de Mars, Paris");
        searchFor("tower", Collections.singletonList(address), null);
        LatLng place = new LatLng(48.8584, 2.2945);
        // The found address moves the camera onto it at zoom 15, checks the Search button and adds
        // exactly one marker there.
        assertEquals(place, G.map.getCameraPosition().target);
        assertEquals(15, G.map.getCameraPosition().zoom, 1e-3);
        assertTrue(button(ButtonType.Search).isChecked());
        assertEquals(1, G.map.getMarkers().stream().filter(m -> m.getPosition().equals(place)).count());

        // A second click on the checked button clears the place: it unchecks, removes the marker
        // and starts no new search.
        click(ButtonType.Search);
        assertFalse(button(ButtonType.Search).isChecked());
        assertEquals(0, G.map.getMarkers().stream().filter(m -> m.getPosition().equals(place)).count());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void searchWithoutMatchOrWithAFailureShowsAnAlert() throws Exception {
        startAtOrigin();
        click(ButtonType.Search);
        // A search with no matches brings up the no-result alert.
        searchFor("nowhere", Collections.emptyList(), null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_message_search_no_result),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        click(ButtonType.Search);
        // A geocoder error brings up the error alert, its format filled with 7, and leaves Search
        // unchecked.
        searchFor("anywhere", Collections.emptyList(), "offline");
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(activity.getString(R.string.alert_message_search_error), 7),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(button(ButtonType.Search).isChecked());
    }

    private AdView adView() {
        // Searches the UI manager's direct children for the ad view and fails the test if there is
        // none.
        for (int i = 0; i < G.uiManager.getChildCount(); i++)
            if (G.uiManager.getChildAt(i) instanceof AdView) return (AdView) G.uiManager.getChildAt(i);
        throw new AssertionError("no ad view");
    }

    @Test
    public void bannerShowsHidesOnCloseAndBacksOffOnErrors() {
        start();
        AdView ad = adView();
        assertEquals(View.VISIBLE, ad.getVisibility());
        View rnToolbar = (View) button(ButtonType.RnFirst).getParent().getParent();
        assertTrue(ad.getBottom() <= G.uiManager.getHeight());
        // The banner must lie within the UI manager's height and clear of the route toolbar: below
        // it, or entirely to its right or left.
        assertTrue(ad.getTop() >= rnToolbar.getBottom() || ad.getLeft() >= rnToolbar.getRight() || ad.getRight() <= rnToolbar.getLeft());

        // Closing hides the banner, which must come back after 30 s of ticks.
        G.adManager.onAdClosed();
        assertEquals(View.GONE, ad.getVisibility());
        assertShownAgainAfter(30, ad);

        // a failure with code 2 waits 60 s instead of the 30 s after a close
        G.adManager.onAdClosed();
        G.adManager.onAdFailedToLoad(2);
        assertShownAgainAfter(60, ad);
        // Only the banner's visibility changes; the view stays attached to its parent.
        assertNotNull(ad.getParent());
    }

    /** Hidden through the ticks of the given seconds, shown again at the next whole tick. */
    private static void assertShownAgainAfter(int seconds, AdView ad) {
        // After ticks 1 through seconds * TimeTickPerSecond - 1 the banner must still be hidden;
        // the following tick, numbered 0, must show it.
        for (int t = 1; t < seconds * G.TimeTickPerSecond; t++) G.adManager.onTick(t);
        // idle runs posted work so visibility changes land before each check.
        idle();
        assertEquals(View.GONE, ad.getVisibility());
        G.adManager.onTick(0);
        idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
    }
}
