/*
 * Drives MainActivity through its navigation drawer and the dialogs and views it opens, then
 * checks the files under the app's data folder, the share intent, back-key handling and the status
 * brought back after a restart. Most tests build one route with two taps about 1 km apart, reach a
 * feature through drawerItem, and read each dialog either through its fragment tag or as
 * Robolectric's latest dialog. The drawer only moves as simulated time passes, so every open or
 * close is followed by settle. Three tests call resetGlobals before building a second activity, so
 * only what the first one wrote to disk can reach the second.
 */
package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Jobs 13 to 21 and 23: the drawer's items, dialogs, files, sharing, back key and saved status. */
public class FilesJobsTest extends AppTestBase {

    /** Drawers move only as time passes, one scroll step at a time. */
    private void settle() {
        // Twenty 50 ms steps move the main looper clock on by one second in all, and computeScroll
        // is called by hand after each step to move the drawer's slide to the new time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.drawerLayout.computeScroll();
        }
        // The last idle runs whatever was posted after the final step, so assertions see the
        // drawer's settled state.
        idle();
    }

    /** Opens the drawer with the toolbar's menu button and picks an item, as a user would. */
    private void drawerItem(int id) {
        click(ButtonType.Nav);
        settle();
        // Fails here if the Nav button did not open the start drawer, so that a failed menu pick
        // is not taken for a fault in the feature itself.
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        ((NavDrawerBox) activity.findViewById(R.id.nav_main_left)).getMenu().performIdentifierAction(id, 0);
        // Settling again lets the drawer close and any view or dialog opened by the item appear
        // before the caller looks for it.
        settle();
    }

    /**
     * Reads the text of the platform message view that alert dialogs use; a dialog without that
     * view makes this throw a NullPointerException.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The folder that the save dialog writes to and the files list reads: the name comes from the
     * default_data_folder resource, inside getFilesDir.
     */
    private File dataFolder() {
        return new File(activity.getFilesDir(), activity.getString(R.string.default_data_folder));
    }

    /**
     * Two taps in normal mode leave one route of two nodes, which the tests expect to measure
     * about 1000 m.
     */
    private void buildRoute() {
        tap(ORIGIN);
        tap(EAST_1KM);
    }

    /**
     * The FileSave fragment is looked up each time because it stays open when a name is rejected
     * or an overwrite prompt appears; later steps reuse that same dialog.
     */
    private void saveAs(String name) {
        drawerItem(R.id.navFileSave);
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("FileSave")).getDialog();
        ((EditText) dialog.findViewById(R.id.file_save_filename_input)).setText(name);
        dialog.findViewById(R.id.file_save_button_save).performClick();
        // Lets the save and any prompt it raises finish before the caller checks the file or the
        // latest dialog.
        idle();
    }

    /**
     * This overload takes a view id rather than a ButtonType, for the plain views of the files,
     * help and feedback screens; the idle runs the work the click posts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Both saves hold the same route; pushing b's modification time a minute ahead makes date
     * order differ from name order, and deleteAllRoutes empties the map so the final open can only
     * get its route from the file.
     */
    @Test
    public void filesDialogListsSortsDeletesSendsAndOpens() throws IOException {
        startAtOrigin();
        buildRoute();
        saveAs("b");
        saveAs("a");
        new File(dataFolder(), "b.geometer").setLastModified(System.currentTimeMillis() + 60000);
        G.uiManager.deleteAllRoutes();

        drawerItem(R.id.navFiles);
        ListView list = activity.findViewById(R.id.file_list_view);
        // The list starts with a; a click on the name heading puts b first, one date click also
        // puts b first as the newest, and a second date click reverses that to put a first.
        assertEquals("a.geometer", ((File) list.getItemAtPosition(0)).getName());
        click(R.id.file_list_view_heading_name);
        assertEquals("b.geometer", ((File) list.getItemAtPosition(0)).getName());
        click(R.id.file_list_view_heading_date);
        assertEquals("b.geometer", ((File) list.getItemAtPosition(0)).getName());
        click(R.id.file_list_view_heading_date);
        assertEquals("a.geometer", ((File) list.getItemAtPosition(0)).getName());

        // Open with no row selected does not load anything but shows alert_message_file_select.
        click(R.id.file_button_open);
        assertEquals(activity.getString(R.string.alert_message_file_select), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // Row 1 is b in the current date order; delete asks for confirmation, and only the
        // positive button removes both the file and its row, leaving one.
        list.performItemClick(null, 1, 1);
        click(R.id.file_button_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(dataFolder(), "b.geometer").exists());
        assertEquals(1, list.getCount());

        list.performItemClick(null, 0, 0);
        // No activity in Robolectric's package manager accepts the send intent, so sending a
        // selected file ends in alert_message_no_app_to_send.
        click(R.id.file_button_send);
        assertEquals(activity.getString(R.string.alert_message_no_app_to_send), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // Opening a.geometer closes the files screen, loads its single 1 km route, records the
        // name in G.fileName and hides the waiting view.
        click(R.id.file_button_open);
        assertNull(activity.findViewById(R.id.file_list_view));
        assertEquals(1, G.uiManager.getNumRoutes());
        assertEquals(1000, route(0).distance, 5);
        assertEquals("a.geometer", G.fileName);
        assertEquals(View.GONE, activity.findViewById(R.id.waiting).getVisibility());
    }

    @Test
    public void saveDialogWritesChecksNamesAndAsksBeforeOverwriting() throws IOException {
        startAtOrigin();
        buildRoute();
        // A written file longer than 8 bytes holds more than the signature alone; success also
        // sets G.fileName and removes the FileSave fragment.
        saveAs("trip");
        assertTrue(new File(dataFolder(), "trip.geometer").length() > 8);
        assertEquals("trip.geometer", G.fileName);
        assertNull(activity.getFragmentManager().findFragmentByTag("FileSave"));

        // A name of only spaces is refused with alert_message_filename_empty, and the fragment is
        // still there, which the next lines rely on.
        saveAs("  ");
        assertEquals(activity.getString(R.string.alert_message_filename_empty), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("FileSave")).getDialog();
        EditText input = dialog.findViewById(R.id.file_save_filename_input);
        // Typing a restricted character empties the whole field rather than dropping that one
        // character, and the toast names the character through its format string.
        input.setText("a*b");
        assertEquals("", input.getText().toString());
        assertEquals(String.format(activity.getString(R.string.toast_Restricted_filename_character), '*'), ShadowToast.getTextOfLatestToast());
        input.setText("x");
        // Clear empties the field; cancel closes the dialog without writing.
        dialog.findViewById(R.id.file_save_button_clear).performClick();
        assertEquals("", input.getText().toString());
        dialog.findViewById(R.id.file_save_button_cancel).performClick();
        idle();

        G.fileName = "";
        // A third tap adds a node, so the file read back at the end shows which version of the
        // route the overwrite stored.
        tap(new LatLng(0.004, 0.004));
        saveAs("trip");
        // Saving again under trip brings up an overwrite prompt whose message contains the name;
        // only its positive button writes the file.
        AlertDialog overwrite = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(overwrite).contains("trip"));
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("trip.geometer", G.fileName);
        G.uiManager.deleteAllRoutes();
        // readStream returns true for the file just written, and its route has three nodes, the
        // state after the overwrite.
        assertTrue(G.uiManager.readStream(new java.io.FileInputStream(new File(dataFolder(), "trip.geometer"))));
        assertEquals(3, route(0).size());
    }

    /**
     * Each orientation item sets both the requested orientation and G.screen_orientation, checks
     * its own menu entry and clears the previous one; the drawer is closed once an item has been
     * picked.
     */
    @Test
    public void orientationItemsSetTheOrientationAndTheirChecks() {
        start();
        NavDrawerBox nav = activity.findViewById(R.id.nav_main_left);
        drawerItem(R.id.navLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(nav.getMenu().findItem(R.id.navLandscape).isChecked());
        drawerItem(R.id.navPortrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, G.screen_orientation);
        assertTrue(nav.getMenu().findItem(R.id.navPortrait).isChecked());
        assertFalse(nav.getMenu().findItem(R.id.navLandscape).isChecked());
        drawerItem(R.id.navAutoRotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void sizeDialogAppliesOnOkAndDiscardsOnCancel() {
        startAtOrigin();
        buildRoute();
        drawerItem(R.id.navSize);
        // The dialog is found through the SizeSettings fragment tag; its +/- buttons change only
        // the values shown until a dialog button is pressed.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SizeSettings")).getDialog();
        dialog.findViewById(R.id.increaseMarkerSize).performClick();
        dialog.findViewById(R.id.increaseMarkerSize).performClick();
        dialog.findViewById(R.id.decreaseTextSize).performClick();
        assertEquals(G.defaultMarkerSize + 1, ((SeekBar) dialog.findViewById(R.id.seekBarMarkerSize)).getProgress());
        assertEquals(String.valueOf(G.defaultTextSize - 1), ((TextView) dialog.findViewById(R.id.textViewTextSize)).getText().toString());
        // The neutral button puts the shown values back to the defaults and leaves the dialog
        // open, so the next clicks still reach it.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(String.valueOf(G.defaultMarkerSize), ((TextView) dialog.findViewById(R.id.textViewMarkerSize)).getText().toString());
        dialog.findViewById(R.id.increaseMarkerSize).performClick();
        // Only OK applies the shown size: G.marker_size becomes one above the default and the
        // route's polyline width is recomputed as G.iDP(marker_size) / 8 + 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(G.defaultMarkerSize + 1, G.marker_size);
        assertEquals(G.iDP(G.marker_size) / 8 + 1, route(0).polyline.getWidth(), 1e-3);

        drawerItem(R.id.navSize);
        dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SizeSettings")).getDialog();
        dialog.findViewById(R.id.increaseTextSize).performClick();
        // Cancel discards the text size raised above, so G.text_size keeps its default.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(G.defaultTextSize, G.text_size);
    }

    @Test
    public void sendSharesTheCurrentRoutesThroughTheFileProvider() throws Exception {
        startAtOrigin();
        buildRoute();
        drawerItem(R.id.navSend);
        assertEquals(activity.getString(R.string.alert_message_no_app_to_send), message(ShadowDialog.getLatestDialog()));
        File current = new File(new File(activity.getFilesDir(), "instance"), "current.geometer");
        assertTrue(current.length() > 8);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        drawerItem(R.id.navSend);
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // The share starts for a result with request code 5 and carries a content link of the
        // app's own FileProvider authority in EXTRA_STREAM.
        assertEquals(5, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        Uri uri = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getString(R.string.file_provider_authority), uri.getAuthority());
        // The drawer stays open while the share is out and closes only after onActivityResult
        // comes back with request code 5.
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        activity.onActivityResult(5, 0, null);
        settle();
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void statisticsShowDistanceAndCounts() {
        startAtOrigin();
        buildRoute();
        // The third tap appends a node 1 km west of the origin, so the route runs 1 km east and
        // then 2 km back west: 3 km, about 1.86 mi, which shows as 1.8 in the default miles.
        tap(new LatLng(0, -0.0089832));
        drawerItem(R.id.navStats);
        String text = message(ShadowDialog.getLatestDialog());
        assertTrue(text, text.contains(activity.getString(R.string.total_distance) + " 1.8") && text.contains(" mi\n"));
        assertTrue(text, text.contains(activity.getString(R.string.number_route) + " 1\n"));
        assertTrue(text, text.contains(activity.getString(R.string.number_segment) + " 1\n"));
        assertTrue(text, text.contains(activity.getString(R.string.number_node) + " 3\n"));
    }

    @Test
    public void helpAndFeedbackShowTheBundledPagesAndClose() {
        start();
        // Help and feedback each load a page bundled in the assets into their own WebView, and
        // their close or back button removes that view.
        drawerItem(R.id.navHelp);
        WebView help = activity.findViewById(R.id.helpView);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        click(R.id.help_close);
        assertNull(activity.findViewById(R.id.helpView));

        drawerItem(R.id.navFeedback);
        WebView feedback = activity.findViewById(R.id.feedbackView);
        assertEquals("file:///android_asset/feedback.html", shadowOf(feedback).getLastLoadedUrl());
        click(R.id.feedback_back);
        assertNull(activity.findViewById(R.id.feedbackView));
    }

    @Test
    public void backKeyGoesThroughHistoryDrawersAndDialogsBeforeExit() {
        start();
        drawerItem(R.id.navHelp);
        WebView help = activity.findViewById(R.id.helpView);
        // a link followed inside the page
        shadowOf(help).pushEntryToHistory("file:///android_asset/help.html");
        // Two history entries make canGoBack true, so the first back press goes back inside the
        // page instead of closing the help view.
        shadowOf(help).pushEntryToHistory("file:///android_asset/feedback.html");
        assertTrue(help.canGoBack());
        activity.onBackPressed();
        assertFalse(help.canGoBack());
        // With no history left, back closes the help view.
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.helpView));

        // Back then closes the start drawer, opened by Nav, and the end drawer, opened by Toolbox,
        // one per press.
        click(ButtonType.Nav);
        settle();
        activity.onBackPressed();
        settle();
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        click(ButtonType.Toolbox);
        settle();
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.END));
        activity.onBackPressed();
        settle();
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.END));

        // With nothing left to close, the first press leaves the activity running and only a
        // second press finishes it.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the file it wrote so that callers can chain it into a Uri or a path.
     */
    private static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void viewIntentOpensTheRoutesOfAFile() throws IOException {
        startAtOrigin();
        buildRoute();
        File folder = new File(activity.getFilesDir(), activity.getString(R.string.default_data_folder));
        folder.mkdirs();
        // Writes the routes without status to the data folder, where the content link below points
        // to.
        write(new File(folder, "shared.geometer"), serialize(false));
        // Resets G and the FileProvider folder cache, so the new activity starts empty and reads
        // the routes only through the intent.
        resetGlobals();

        // another app hands the file over as a content:// link of the app's FileProvider
        Uri link = Uri.parse("content://" + activity.getString(R.string.file_provider_authority) + "/data/shared.geometer");
        // The path /data/shared.geometer resolves to the data folder through the app's
        // FileProvider, and the activity loads the 1 km route from it at start.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(link, "application/octet-stream");
        activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        idle();
        assertEquals(1, G.uiManager.getNumRoutes());
        assertEquals(1000, route(0).distance, 5);

        // Three bytes are not a route file, so reading them ends in
        // alert_message_data_access_error.
        File junk = write(new File(activity.getCacheDir(), "junk.geometer"), new byte[]{1, 2, 3});
        view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(junk), "application/octet-stream");
        activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        idle();
        assertEquals(activity.getString(R.string.alert_message_data_access_error), message(ShadowDialog.getLatestDialog()));

        // A file that does not exist fails earlier, when it is opened, and gives
        // alert_message_file_error instead.
        view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(junk.getParent(), "gone")), "application/octet-stream");
        activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        idle();
        assertEquals(activity.getString(R.string.alert_message_file_error), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void statusIsKeptAcrossRestarts() {
        // The controller is kept so that pause, stop and destroy can be run, which makes the
        // activity write its status.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        atOrigin();
        buildRoute();
        click(ButtonType.Toolbox);
        click(ButtonType.UnitMeters);
        // Tapping the route's first node selects it, which the restart must bring back as route 0,
        // node 0.
        tap(ORIGIN);
        controller.pause().stop().destroy();
        // After resetGlobals only the stored status can give the new activity its route, meter
        // unit, selection and zoom 14.
        resetGlobals();

        start();
        assertEquals(1, G.uiManager.getNumRoutes());
        assertEquals(1000, route(0).distance, 5);
        assertEquals(DistanceUnit.Meter, G.distance_unit);
        assertEquals(0, G.iSelectedRoute);
        assertEquals(0, G.iSelectedNode);
        assertEquals(14, G.map.getCameraPosition().zoom, 1e-3);
    }

    @Test
    public void legacyStatusFileAndDataFolderAreMoved() throws IOException {
        startAtOrigin();
        buildRoute();
        // The same status bytes stand in for both places older installs used: a file named default
        // in getFilesDir and a file named old in the app_data folder.
        byte[] status = serialize(true);
        write(new File(activity.getFilesDir(), "default"), status);
        write(new File(activity.getDir("data", Context.MODE_PRIVATE), "old"), status);
        resetGlobals();

        start();
        assertEquals(1, G.uiManager.getNumRoutes());
        // Starting moves the status to instance/status.geometer, moves the data file into the data
        // folder with the .geometer suffix, and removes the old status file.
        assertTrue(new File(new File(activity.getFilesDir(), "instance"), "status.geometer").exists());
        assertTrue(new File(dataFolder(), "old.geometer").exists());
        assertFalse(new File(activity.getFilesDir(), "default").exists());
    }
}
