/*
 * Hosts the map and the navigation drawers and creates the shared managers in G during onCreate.
 * Work that needs the map, either opening an incoming file or restoring saved status, waits in a
 * one-shot runnable until onMapReady. While the activity is started, a CountDownTimer sends
 * numbered ticks to the UI, location and ad managers. Lifecycle events, permission answers and
 * activity results are forwarded to those managers, chosen by request code.
 */
package com.gmail.ahn.stu.geometerfree;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class MainActivity extends FragmentActivity implements OnMapReadyCallback {

    DrawerLayout drawerLayout;

    /**
     * The timer exists only between onStart and onStop. mTimeTick is never reset, so the count
     * goes on across restarts.
     */
    private CountDownTimer mTimer;
    private int mTimeTick = 0;

    /**
     * One-shot actions, each cleared after it runs.
     */
    private Runnable runWhenDrawerCloses = null;
    private Runnable runWhenMapAvailable = null;

    private WebView webView = null; // used for handling back-key
    /**
     * A second back press while this snackbar is still visible closes the activity.
     */
    private Snackbar snackbarExitConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // G.init(this) is called before any other G field is read here.
        G.init(this);

        // getLayoutDirection exists only from API 17 on. On older devices G.rtl keeps its existing
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            G.rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        setContentView(R.layout.activity_main);

        // The orientation is requested only when it differs from the one already requested.
        if (getRequestedOrientation() != G.screen_orientation)
            setRequestedOrientation(G.screen_orientation);

        syncNavMenu();

        // uiManager is a view inside activity_main, so it can be found only after setContentView.
        G.uiManager = findViewById(R.id.ui_manager);
        G.uiManager.init(this);

        boolean noPendingOpen = true;
        // A file is opened only on a fresh start that was not launched from history, with
        // ACTION_VIEW and type "application/octet-stream". A recreation or any other intent
        // restores the saved status instead.
        if (savedInstanceState == null) { // not perform restoreStatus() in this case assuming onNewIntent() is called
            Intent intent = getIntent();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                String action = intent.getAction();
                String type = intent.getType();
                noPendingOpen = !(Intent.ACTION_VIEW.equals(action) && "application/octet-stream".equals(type));
            }
        }

        // Both paths wait for the map, and onMapReady runs the chosen one once.
        if (!noPendingOpen)
            runWhenMapAvailable = new Runnable() { public void run() {
                MainActivity.this.onNewIntent(MainActivity.this.getIntent());
            }};
        else
            runWhenMapAvailable = new Runnable() { public void run() {
                G.uiManager.restoreStatus();
            }};

        drawerLayout = findViewById(R.id.drawer_layout);
        // Locked closed means a swipe cannot open the drawer. It is unlocked while open and locked
        // again on close.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) { }
            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // Runs the scheduled action once, then clears it.
                if (runWhenDrawerCloses != null) {
                    runWhenDrawerCloses.run();
                    runWhenDrawerCloses = null;
                }
            }
            @Override
            public void onDrawerStateChanged(int newState) { }
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Returns at once; onMapReady is called later with the map.
        mapFragment.getMapAsync(this);

        // The constructor reads and may adjust G.locationService, which resumeLocationService
        // depends on.
        G.locationServiceManager = new LocationServiceManager(this);
        G.adManager = new AdManager(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch from history restores the saved state rather than opening an old file again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // started from the history of the intent started by user in current activity task
            G.uiManager.restoreStatus();
            return;
        }

        // An intent without data changes nothing.
        Uri uri = intent.getData();
        if (uri != null) {
            ContentResolver cr = getContentResolver();
            InputStream is = null;
            try {
                is = cr.openInputStream(uri);
            } catch (FileNotFoundException e) {
                G.showAlertDialog(new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_title_file_error))
                    .setMessage(getString(R.string.alert_message_file_error))
                    .setIcon(IconBuilder.getIcon(this, IconType.Alert))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}})
                    .create());
                return;
            }

            // On success G.fileName becomes empty. A parse failure shows an alert and leaves
            // G.fileName as it was.
            if (G.uiManager.readStream(is))
                G.fileName = "";
            else
                G.showAlertDialog(new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_title_data_access_error))
                    .setMessage(getString(R.string.alert_message_data_access_error))
                    .setIcon(IconBuilder.getIcon(this, IconType.Alert))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}})
                    .create());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only one timer is created. It counts down Integer.MAX_VALUE ms and starts again in
        // onFinish, so it keeps ticking until onStop. The interval 1000 / G.TimeTickPerSecond uses
        // integer division; a rate of 3, for example, gives 333 ms.
        if(mTimer == null) {
            mTimer = new CountDownTimer(Integer.MAX_VALUE, 1000 / G.TimeTickPerSecond) {
                public void onTick(long millisUntilFinished) {
                    mTimeTick++;
                    // Ticks go to the UI first, then location, then ads, if an ad manager exists.
                    G.uiManager.onTick(mTimeTick);
                    G.locationServiceManager.onTick(mTimeTick);
                    if (G.adManager != null)
                        G.adManager.onTick(mTimeTick);
                }
                public void onFinish() {
                    start();
                }
            };
            mTimer.start();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        G.locationServiceManager.resumeLocationService();

        if (G.adManager != null)
            G.adManager.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        // Ads pause, location updates stop and UI state is saved, all before super.onPause.
        if (G.adManager != null)
            G.adManager.onPause();

        G.locationServiceManager.pauseLocationService();

        G.uiManager.saveInstance(true);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mTimer != null) {
            // Clearing the field lets the next onStart build a new timer.
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (G.adManager != null)
            G.adManager.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is installed before the deferred runnable runs. The waiting view is hidden only
        // after that runnable finishes.
        G.uiManager.setMap(map);
        if (runWhenMapAvailable != null) {
            runWhenMapAvailable.run();
            runWhenMapAvailable = null;
        }
        findViewById(R.id.waiting).setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location permission request code is forwarded.
        if (requestCode == G.REQUEST_LOCATION_SERVICE_PERMISSION)
            G.locationServiceManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Each request code has its own handler. The send codes act whatever the result code
            // is.
            case G.REQUEST_LOCATION_SERVICE_RESOLUTION: // Handle result of LocationServices
                G.locationServiceManager.resolutionCompleted(resultCode, data);
                break;

            case G.REQUEST_PLACE_SEARCH: // Handle result of Search places
                G.uiManager.onSearchPlacesResult(resultCode, data);
                break;

            case G.REQUEST_SEND_FILE:
                getFragmentManager().popBackStack();
                break;

            case G.REQUEST_SEND_CURRENT:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses go to, in order: web history, the start drawer, the end drawer, the
        // fragment back stack, and last the exit confirmation.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
            return;
        }

        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }

        // no webView, no nav drawers, no back stack entry
        if (snackbarExitConfirm != null && snackbarExitConfirm.getView().isShown()) {
            snackbarExitConfirm = null;
            finish();
        } else {
            snackbarExitConfirm = Snackbar.make(G.uiManager, R.string.toast_exit_confirmation, Snackbar.LENGTH_SHORT);
            snackbarExitConfirm.getView().setBackgroundColor(Color.GRAY);
            snackbarExitConfirm.show();
        }
    }

    /**
     * Passing null turns off web-history handling in onBackPressed.
     */
    public void setWebView(WebView v) {
        webView = v;
    }

    /**
     * Checks whichever of the three items matches G.screen_orientation. Any other orientation
     * value leaves all three unchecked.
     */
    void syncNavMenu() {
        Menu navMenu = ((NavDrawerBox) findViewById(R.id.nav_main_left)).getMenu();
        navMenu.findItem(R.id.navPortrait).setChecked(G.screen_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        navMenu.findItem(R.id.navLandscape).setChecked(G.screen_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        navMenu.findItem(R.id.navAutoRotate).setChecked(G.screen_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public void scheduleRunWhenDrawerClose(Runnable runnable) {
        // A pending action is run at once before it is replaced, so a scheduled action is never
        // dropped.
        if (runWhenDrawerCloses != null)
            runWhenDrawerCloses.run();
        runWhenDrawerCloses = runnable;
    }

}
