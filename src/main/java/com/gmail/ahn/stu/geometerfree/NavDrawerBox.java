/*
 * Hosts the app's navigation drawer menu and acts as its own item-selection listener. At
 * construction it sets text direction from G.rtl, gives each menu item an icon from IconBuilder,
 * and checks the orientation item that matches G.screen_orientation. A selection either applies a
 * setting at once (screen orientation), sends the saved instance file, shows a statistics alert,
 * or queues a dialog or fragment through MainActivity.scheduleRunWhenDrawerClose. Most selections
 * then close the drawer. The hosting context must be a MainActivity, because the handler casts
 * getContext() to it.
 */
package com.gmail.ahn.stu.geometerfree;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import java.io.File;

class NavDrawerBox extends NavigationView
        implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Both constructors end in init(), so drawers built in code and drawers inflated from XML get
	 * the same listener, icons and check marks.
	 */
	public NavDrawerBox(Context context) {
		super(context);
		init();
	}

	public NavDrawerBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		setNavigationItemSelectedListener(this);
		// setTextDirection and the direction constants need API 17, so older devices keep the
		// default direction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setTextDirection(G.rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		}
		// Each findItem assumes the menu already holds these ids; a missing id would make the
		// chained setIcon call fail.
		Menu menu = getMenu();
		menu.findItem(R.id.navFiles).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.Files));
		menu.findItem(R.id.navFileSave).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.FileSave));
		// The three orientation items are checked by comparing against G.screen_orientation.
		// Portrait, landscape and sensor each check one item, and any other stored value leaves
		// all three unchecked.
		menu.findItem(R.id.navPortrait).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.Portrait)).setChecked(G.screen_orientation ==  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		menu.findItem(R.id.navLandscape).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.Landscape)).setChecked(G.screen_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		menu.findItem(R.id.navAutoRotate).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.AutoRotate)).setChecked(G.screen_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		menu.findItem(R.id.navSize).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.SizeSetting));
		menu.findItem(R.id.navSend).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.Send));
		menu.findItem(R.id.navStats).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.Stats));
		menu.findItem(R.id.navHelp).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.Help));
		menu.findItem(R.id.navFeedback).setIcon(IconBuilder.getIcon(getContext(), NavMenuType.Feedback));
	}

	/**
	 * Keys that IconBuilder uses to pick the drawable for each drawer entry.
	 */
	enum NavMenuType {Files, FileSave, Portrait, Landscape, AutoRotate, SizeSetting, Send, Stats, Help, Feedback }

	/**
	 * Dialog-opening items do not run their work here; they pass a Runnable that MainActivity runs
	 * after the drawer has closed. The send item can return early without closing the drawer.
	 * Every other path reaches closeDrawer and reports the item as handled.
	 */
	@Override public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		if (item == null) return false;
		int id = item.getItemId();
		final MainActivity activity = (MainActivity)getContext();
		switch (id) {
			case R.id.navFiles:
				// The file browser is added as a back-stack fragment over android.R.id.content, so
				// Back removes it instead of leaving the activity.
				activity.scheduleRunWhenDrawerClose(new Runnable() {@Override public void run() {
					FileDialogFragment newFragment = new FileDialogFragment();
					FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.add(android.R.id.content, newFragment).addToBackStack(null).commit();
				}});
				break;
			case R.id.navFileSave:
				activity.scheduleRunWhenDrawerClose(new Runnable() {@Override public void run() {
					(new SaveDialogFragment()).show(activity.getFragmentManager(), "FileSave");
				}});
				break;
			case R.id.navPortrait:
				// The choice is stored globally first. The following line then applies it only
				// when the activity's requested orientation differs, which avoids a redundant
				// request.
				if (G.screen_orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					G.screen_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					item.setChecked(true);
				}
				if (activity.getRequestedOrientation() != G.screen_orientation) activity.setRequestedOrientation(G.screen_orientation);
				break;
			case R.id.navLandscape:
				if (G.screen_orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					G.screen_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					item.setChecked(true);
				}
				if (activity.getRequestedOrientation() != G.screen_orientation) activity.setRequestedOrientation(G.screen_orientation);
				break;
			case R.id.navAutoRotate:
				if (G.screen_orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
					G.screen_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
					item.setChecked(true);
				}
				if (activity.getRequestedOrientation() != G.screen_orientation) activity.setRequestedOrientation(G.screen_orientation);
				break;
			case R.id.navSize:
				activity.scheduleRunWhenDrawerClose(new Runnable() {@Override public void run() {
					(new SizeSettingsDialogFragment()).show(activity.getFragmentManager(), "SizeSettings");
				}});
				break;
			case R.id.navSend:
				// The current state is saved before the path is built, so the file that gets sent
				// matches what is on screen.
				G.uiManager.saveInstance(false);
				File instanceFile = new File(new File(activity.getFilesDir(),
						activity.getString(R.string.instance_folder)), activity.getString(R.string.instance_data)
						+ "." + activity.getString(R.string.filename_extention));
				// If sending starts, the method returns at once and the drawer stays open. If the
				// file is missing or sendFile returns false, control falls through to close the
				// drawer.
				if (instanceFile.exists())
					if (G.uiManager.sendFile(instanceFile, G.REQUEST_SEND_CURRENT))
						return true;
				break;
			case R.id.navStats:
				String message = "";
				// The total distance is scaled by the rate at the selected unit's ordinal, so the
				// rate table and the unit enum must share the same order.
				double distance = G.distance_unit_conversion_rates[G.distance_unit.ordinal()]*G.uiManager.getTotalDistance();
				// Names are looked up by the same ordinal, so the unit enum order must be mi, yd,
				// ft, km, m.
				String[] unitName = {"mi", "yd", "ft", "km", "m"};
				String formatStr = " %,1.0f %s";
				// Precision grows as the value shrinks. For example, 1234.5 shows as "1,235",
				// 12.34 as "12.3", 0.5 as "0.50", 0.05 as "0.050" and 0.005 as "0.0050". Exactly 0
				// keeps the zero-decimal default.
				if (distance >= 100.) formatStr = " %,1.0f %s";
				else if (distance >= 10.) formatStr = " %,1.1f %s";
				else if (distance >= 0.1f) formatStr = " %,1.2f %s";
				else if (distance >= 0.01f) formatStr = " %,1.3f %s";
				else if (distance != 0.0) formatStr = " %,1.4f %s";
				String distanceStr = String.format(formatStr, distance, unitName[G.distance_unit.ordinal()]);
				message += getContext().getString(R.string.total_distance) + distanceStr + "\n";
				String routeNumStr = String.format(" %d", G.uiManager.getNumRoutes());
				message += getContext().getString(R.string.number_route) + routeNumStr + "\n";
				String segmentNumStr = String.format(" %d", G.uiManager.getNumSegments());
				message += getContext().getString(R.string.number_segment) + segmentNumStr + "\n";
				String nodeNumStr = String.format(" %d", G.uiManager.getNumNodes());
				message += getContext().getString(R.string.number_node) + nodeNumStr + "\n";
				// The positive button's listener does nothing, so pressing OK only dismisses the
				// alert.
				G.showAlertDialog(new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.action_stats))
						.setMessage(message).setPositiveButton(getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {}}
						).create());
				break;
			case R.id.navHelp:
				activity.scheduleRunWhenDrawerClose(new Runnable() {@Override public void run() {
					HelpDialogFragment newFragment = new HelpDialogFragment();
					FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.add(android.R.id.content, newFragment).addToBackStack(null).commit();
				}});
				break;
			case R.id.navFeedback:
				activity.scheduleRunWhenDrawerClose(new Runnable() {@Override public void run() {
					FeedbackDialogFragment newFragment = new FeedbackDialogFragment();
					FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.add(android.R.id.content, newFragment).addToBackStack(null).commit();
				}});
				break;
		}
		// Closing here also runs any Runnable queued above through scheduleRunWhenDrawerClose.
		activity.drawerLayout.closeDrawer(GravityCompat.START);
		return true;
	}
}
