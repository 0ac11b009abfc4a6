/*
 * Keeps the device's fused location updates in step with the shared status G.locationService and
 * the map's location button. A user action or a resume enters startLocationUpdates, which checks
 * permission, then checks location settings, then reaches requestLocationUpdate. From there each
 * fix goes through onNewLocation to G.uiManager and sets the status to Active. A failed request,
 * or a turn-on dialog the user declines, leaves the status at WaitService, and onTick polls that
 * status every five seconds and retries. Results of the permission prompt and the turn-on dialog
 * come back through MainActivity into onRequestPermissionsResult and resolutionCompleted.
 */
package com.gmail.ahn.stu.geometerfree;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class LocationServiceManager {

    /**
     * Serves as the context for permission checks, the settings client and dialogs, and as the
     * activity that scopes the completion listeners registered below.
     */
    MainActivity activity;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    public LocationServiceManager(MainActivity activity) {
        this.activity = activity;

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        if (mFusedLocationClient != null) {
            // One request object serves both the settings check and the update request, so both
            // are judged against the same 5 s interval, 1 s fastest interval and high-accuracy
            // priority.
            locationRequest = new LocationRequest();
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // The same callback instance must be passed to removeLocationUpdates, or stopping
            // would not detach it.
            locationCallback = new LocationCallback()
            {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    Location location = locationResult.getLastLocation();
                    if (location != null)
                        onNewLocation(location);
                }
                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    super.onLocationAvailability(locationAvailability);
                    // Only the loss of availability is handled here; a later fix moves the status
                    // back to Active through onNewLocation.
                    if (!locationAvailability.isLocationAvailable()) {
                        G.locationService = LocationServiceStatus.Unavailable;
                        G.uiManager.syncLocationButton();
                    }
                }
            };
        } else
            G.locationService = LocationServiceStatus.Disabled;

        // G.locationService is read before this constructor assigns it, so a value already held
        // there is downgraded: Active or Activating becomes UnsolicitedActivating.
        // resumeLocationService then restarts updates, but startLocationUpdates will not open the
        // turn-on dialog for it.
        if (G.locationService == LocationServiceStatus.Active || G.locationService == LocationServiceStatus.Activating)
            G.locationService = LocationServiceStatus.UnsolicitedActivating;
    }

    /**
     * Acts only in WaitService and only when the tick count is a multiple of 5 *
     * G.TimeTickPerSecond, which is one call about every five seconds. For example, if the rate
     * were 10, ticks 50, 100 and 150 would act. A missing permission is skipped silently. When the
     * provider reports availability, updates are requested directly, without a new settings check.
     */
    public void onTick(int mTimeTick) {
        if (mTimeTick % (5 * G.TimeTickPerSecond) == 0 && G.locationService == LocationServiceStatus.WaitService) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            mFusedLocationClient.getLocationAvailability().addOnCompleteListener(new OnCompleteListener<LocationAvailability>() {
                @Override
                public void onComplete(@NonNull Task<LocationAvailability> task) {
                    // A failed query or an unavailable report leaves WaitService in place, so the
                    // next five-second tick tries again.
                    if (task.isSuccessful() && task.getResult().isLocationAvailable()) {
                        G.locationService = LocationServiceStatus.Activating;
                        requestLocationUpdate();
                    }
                }
            });
        }
    }

    public void resolutionCompleted(int resultCode, Intent data) { // called by MainActivity.onActivityResult() on receiving result of turn-on dialog by user
        // On RESULT_OK updates are requested without a second settings check. Any other result
        // parks the status in WaitService, so onTick keeps polling.
        if (resultCode == Activity.RESULT_OK) {
            G.locationService = LocationServiceStatus.Activating;
            requestLocationUpdate();
        } else { // dialog returned false
            G.locationService = LocationServiceStatus.WaitService;
            G.uiManager.syncLocationButton();
        }
    }

    public void resumeLocationService() { // called by MainActivity.onResume()
        // Disabled ends the method at once, with no button sync.
        if (G.locationService == LocationServiceStatus.Disabled)
            return;

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Running or pending states restart updates. WaitService is kept so polling goes on.
            // Any other status becomes Inactive. Without permission the status turns to NoService,
            // and the user is not prompted.
            if (G.locationService == LocationServiceStatus.Active || G.locationService == LocationServiceStatus.Activating || G.locationService == LocationServiceStatus.UnsolicitedActivating)
                startLocationUpdates();
            else if (G.locationService != LocationServiceStatus.WaitService)
                G.locationService = LocationServiceStatus.Inactive;

        } else
            G.locationService = LocationServiceStatus.NoService;

        G.uiManager.syncLocationButton();
    }

    public void pauseLocationService() { // called by MainActivity.onPause()
        // The status is kept on purpose, so resumeLocationService can see it was running and
        // restart.
        if (mFusedLocationClient != null)
            stopLocationUpdates(); // not change status
    }

    /**
     * Returns true only when permission is already held. Otherwise it opens the system prompt and
     * returns false, and the answer arrives later through onRequestPermissionsResult.
     */
    private boolean checkLocationServicePermission() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;

        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, G.REQUEST_LOCATION_SERVICE_PERMISSION); // check user's choice on onRequestPermissionsResult()
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // called by MainActivity.onRequestPermissionsResult()
        for (int i = 0; i < grantResults.length; ++i) {
            if (!permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                continue;

            // A denial becomes Disabled only when the user taps OK on the alert.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                startLocationUpdates();
            else
                G.showAlertDialog(new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.alert_title_location_permission_denied))
                    .setMessage(activity.getResources().getString(R.string.alert_message_location_permission_denied))
                    .setIcon(IconBuilder.getIcon(activity, IconType.Info))
                    .setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                G.locationService = LocationServiceStatus.Disabled;
                                G.uiManager.syncLocationButton();
                            }})
                    .create());
            return;
        }
    }

    /**
     * Does not set the status itself; callers set Activating or a similar value first, and the
     * branches below read it.
     */
    public void startLocationUpdates() {
        if (!checkLocationServicePermission())
            return;

        // check if GPS service itself is turned on by the user and show turn-on dialog if needed
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> tsk) {
                try {
                    tsk.getResult(ApiException.class);
                    requestLocationUpdate(); // GPS on
                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // UnsolicitedActivating means nobody asked for location in this
                            // session, so settings that are off lead to Inactive instead of a
                            // dialog.
                            if (G.locationService == LocationServiceStatus.UnsolicitedActivating) {
                                G.locationService = LocationServiceStatus.Inactive;
                                G.uiManager.syncLocationButton();
                            } else
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                // The user's answer returns through MainActivity.onActivityResult
                                // to resolutionCompleted.
                                resolvable.startResolutionForResult(activity, G.REQUEST_LOCATION_SERVICE_RESOLUTION); // show turn-on dialog
                            } catch (IntentSender.SendIntentException | ClassCastException ex) {
                            } // go nowhere
                            break;
                        // Settings that cannot be changed here give NoService. Any other status
                        // code leaves the status unchanged.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            G.locationService = LocationServiceStatus.NoService;
                            G.uiManager.syncLocationButton();
                            break;
                    }
                }
            }
        });
    }

    private void requestLocationUpdate() { // called after GPS turned-on confirmed
        // The null looper argument is passed as is to the provider.
        Task<Void> task = mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A RESOLUTION_REQUIRED failure opens the same turn-on dialog as
                // startLocationUpdates does.
                if (((ApiException) e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(activity, G.REQUEST_LOCATION_SERVICE_RESOLUTION);
                    } catch (IntentSender.SendIntentException sendEx) {} // go nowhere
                }
            }
        });
        // On failure both listeners run, so the dialog above may open while this listener sets
        // WaitService. This listener is tied to the activity's lifecycle.
        task.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    G.locationService = LocationServiceStatus.WaitService;
                    G.uiManager.syncLocationButton();
                }
            }
        });
    }

    /**
     * Callers decide the status. The completion result is read but not acted on.
     */
    public void stopLocationUpdates() { // no status change
        mFusedLocationClient.removeLocationUpdates(locationCallback)
            .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    task.isSuccessful();
                }
            });
    }

    public void activateLocationService() { // called by ui
        // Activating is set before startLocationUpdates, so settings that are off lead to the
        // turn-on dialog and not to the unsolicited path. The button is synced right away, before
        // any async result.
        G.locationService = LocationServiceStatus.Activating;
        startLocationUpdates();
        G.uiManager.syncLocationButton();
    }

    public void inactivateLocationService() { // called by ui
        stopLocationUpdates();
        G.locationService = LocationServiceStatus.Inactive;
        G.uiManager.syncLocationButton();
    }

    /**
     * wasActivating is taken before the status is overwritten, so only the first fix after
     * Activating passes true. After UnsolicitedActivating, Unavailable or Active it passes false.
     * The button is synced only when the status actually changes.
     */
    private void onNewLocation(Location location) { // called by callback
        G.lastLocation = location;
        boolean wasActivating = G.locationService == LocationServiceStatus.Activating;
        if (G.locationService != LocationServiceStatus.Active) {
            G.locationService = LocationServiceStatus.Active;
            G.uiManager.syncLocationButton();
        }

        G.uiManager.onNewLocation(new LatLng(location.getLatitude(), location.getLongitude()), wasActivating);
    }

}
