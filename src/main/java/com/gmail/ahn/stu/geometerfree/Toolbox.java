/*
 * Builds a settings drawer panel that lays out checkable image buttons in titled sections and
 * turns their clicks into changes of app-wide values such as G.map_style or G.distance_unit. setup
 * fills a four-level list (section, group, row, button) and adds each button as a child view.
 * onMeasure sums the unscaled sizes of that tree and shrinks the result to fit the parent while
 * keeping its aspect ratio; onLayout derives one scale factor and places the buttons; onDraw walks
 * the same tree with the same arithmetic to paint titles and divider lines, so the three passes
 * must advance x and y by identical amounts. onClick keeps mutually exclusive buttons in step,
 * writes the chosen value into G's members and asks G.uiManager to refresh, while syncButtons
 * pulls those values back into the buttons. setup must run before syncButtons,
 * syncLocationServiceButton or any click, because those use the button fields it assigns.
 */
package com.gmail.ahn.stu.geometerfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

/**
 * Registers itself as the click listener of every button it creates, so a single onClick
 * dispatches on the button's type.
 */
public class Toolbox extends ViewGroup implements View.OnClickListener {
  /**
   * Each button is kept in a field so onClick and syncButtons can reach the siblings of a choice
   * group directly instead of searching the nested lists.
   */
  private CheckableImageButton buttonMapSatellite, buttonMapNormal, buttonMapHybrid, buttonMapTerrain;
  private CheckableImageButton buttonLocationService;
  private CheckableImageButton buttonUnitMiles, buttonUnitYards, buttonUnitFeet, buttonUnitKiloMeters, buttonUnitMeters;
  private CheckableImageButton buttonStrictEdit;
  private CheckableImageButton buttonToNorth, buttonToDestination, buttonCurrentDir;
  private CheckableImageButton buttonMultiRoute, buttonSingleRoute;
  private CheckableImageButton buttonIncludeLocation;
  private CheckableImageButton buttonShowTotal, buttonShowSegment;
  private CheckableImageButton buttonShowSelectedNode, buttonShowSelectedPath;
  private CheckableImageButton buttonShowBendNode;
  private CheckableImageButton buttonShowZoomControl;
  private CheckableImageButton buttonShowRnToolbar;
  private CheckableImageButton buttonRnMulti, buttonRnSingle;
  private CheckableImageButton buttonRnSeqNone, buttonRnSeqAlphabet, buttonRnSeqNumber;

  /**
   * Outer index is the section; each group inside it is laid out as one horizontal line of
   * buttons; each row inside a group is a run of buttons followed by a gap holding a vertical
   * divider; the innermost list is the buttons in order.
   */
  ArrayList<ArrayList<ArrayList<ArrayList<CheckableImageButton>>>> sections;
  /**
   * Always the same length as sections, because every method that appends a section appends a
   * title slot too; a null slot means the section gets no title band.
   */
  ArrayList<String> sectionTitles;

  /**
   * Sizes are unscaled; onLayout and onDraw multiply them by scale and truncate to int before use.
   */
  int padding = G.iDP(4);
  int insetButton = G.iDP(24);
  int spacing = G.iDP(1);
  int itemSize = G.iDP(48);
  int textSize = G.iDP(16);
  int textColor = 0xff000000;
  int buttonBackgroundColor = 0;
  /**
   * Filled by onMeasure from the unscaled tree; onLayout divides its actual bounds by these to
   * obtain scale.
   */
  int desiredWidth, desiredHeight;  // Actual width and height to be used
  /**
   * Stays 0 until the first onLayout, and onDraw draws nothing while it is 0.
   */
  float scale;  // for onLayout and onDraw
  /**
   * Reused on every onDraw call; its style is switched between gray stroke and text fill as
   * needed.
   */
  Paint paint = new Paint();

  public Toolbox(Context context) {
    super(context);
    init();
  }

  public Toolbox(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Shared by both constructors; besides preparing the lists it ORs the background colour with 255
   * << 24 so the alpha byte is always full, e.g. 0x00336699 becomes 0xff336699.
   */
  public void init() {
    // ViewGroup skips onDraw by default; without this the section titles and divider lines would
    // never be painted.
    setWillNotDraw(false);
    // setTextDirection exists only from API 17, so older devices keep the default direction.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)  // API 17
      setTextDirection(G.rtl ? TEXT_DIRECTION_RTL : TEXT_DIRECTION_LTR);

    // Both lists start empty; buttons only arrive when setup is called.
    sections = new ArrayList<>();
    sectionTitles = new ArrayList<>();

    //noinspection ResourceAsColor
    setBackgroundColor(G.toolbar_background_color | (255 << 24));
  }

  /**
   * Must be called once after construction: a second call would create new buttons and reassign
   * every field while the old ones stay in the lists.
   */
  public void setup() {
    // Sizes derive from G.button_size; e.g. size 120 and ratio 0.3 give spacing 12, inset 18, item
    // size 120 and text size 30.
    setSpacing((int) (G.button_size * G.button_padding_ratio / 3.0F));
    setInsetButton((int) (G.button_size * G.button_padding_ratio / 2.0F));
    setItemSize(G.button_size);
    setTextSize(G.button_size / 4);

    Resources res = getResources();
    // Setting all five titles first creates sections 1 to 5 up front, so later addButton calls
    // only ever append groups and rows.
    setSectionTitle(res.getString(R.string.toolbox_section_title_settings), 1);
    setSectionTitle(res.getString(R.string.toolbox_section_title_distance_unit), 2);
    setSectionTitle(res.getString(R.string.toolbox_section_title_autofit), 3);
    setSectionTitle(res.getString(R.string.toolbox_section_title_show_hide), 4);
    setSectionTitle(res.getString(R.string.toolbox_section_title_route_navigation), 5);

    // The four map-style buttons fill row 1 of group 1 in section 1; each carries its MapStyle as
    // tag, which onClick later compares against the other three.
    addButton(buttonMapSatellite = new CheckableImageButton(getContext(), ButtonType.MapSatellite, this).
        setTagEnum(MapStyle.Satellite).syncChecked(G.map_style), 1);
    addButton(buttonMapNormal = new CheckableImageButton(getContext(), ButtonType.MapNormal, this).
        setTagEnum(MapStyle.Normal).syncChecked(G.map_style), 1);
    addButton(buttonMapHybrid = new CheckableImageButton(getContext(), ButtonType.MapHybrid, this).
        setTagEnum(MapStyle.Hybrid).syncChecked(G.map_style), 1);
    addButton(buttonMapTerrain = new CheckableImageButton(getContext(), ButtonType.MapTerrain, this).
        setTagEnum(MapStyle.Terrain).syncChecked(G.map_style), 1);
    // Rows 2 and 3 of the same group put these buttons on the same line as the map buttons,
    // separated from them by divider gaps.
    addButton(buttonLocationService = new CheckableImageButton(getContext(), ButtonType.LocationService, this).
        syncChecked(G.locationService != LocationServiceStatus.Disabled), 1, 1, 2);
    addButton(buttonStrictEdit = new CheckableImageButton(getContext(), ButtonType.StrictEditMode, this).
        syncChecked(G.fStrictEditMode), 1, 1, 3);

    addButton(buttonUnitMiles = new CheckableImageButton(getContext(), ButtonType.UnitMiles, this).
        setTagEnum(DistanceUnit.Mile).syncChecked(G.distance_unit), 2);
    addButton(buttonUnitYards = new CheckableImageButton(getContext(), ButtonType.UnitYards, this).
        setTagEnum(DistanceUnit.Yard).syncChecked(G.distance_unit), 2);
    addButton(buttonUnitFeet = new CheckableImageButton(getContext(), ButtonType.UnitFeet, this).
        setTagEnum(DistanceUnit.Foot).syncChecked(G.distance_unit), 2);
    addButton(buttonUnitKiloMeters = new CheckableImageButton(getContext(), ButtonType.UnitKiloMeters, this).
        setTagEnum(DistanceUnit.Kilometer).syncChecked(G.distance_unit), 2);
    addButton(buttonUnitMeters = new CheckableImageButton(getContext(), ButtonType.UnitMeters, this).
        setTagEnum(DistanceUnit.Meter).syncChecked(G.distance_unit), 2);

    addButton(buttonToNorth = new CheckableImageButton(getContext(), ButtonType.ASF_ToNorth, this).
        setTagEnum(ViewOptimizationDirection.North).syncChecked(G.viewOptimizationDirection), 3);
    addButton(buttonToDestination = new CheckableImageButton(getContext(), ButtonType.ASF_ToDestination, this).
        setTagEnum(ViewOptimizationDirection.Destination).syncChecked(G.viewOptimizationDirection), 3);
    addButton(buttonCurrentDir = new CheckableImageButton(getContext(), ButtonType.ASF_ToSetDir, this).
        setTagEnum(ViewOptimizationDirection.CurrentDir).syncChecked(G.viewOptimizationDirection), 3);
    addButton(buttonMultiRoute = new CheckableImageButton(getContext(), ButtonType.ASF_MultiRoute, this).
        setTagEnum(ViewOptimizationMode.Multi).syncChecked(G.viewOptimizationMode), 3, 1, 2);
    addButton(buttonSingleRoute = new CheckableImageButton(getContext(), ButtonType.ASF_SingleRoute, this).
        setTagEnum(ViewOptimizationMode.Single).syncChecked(G.viewOptimizationMode), 3, 1, 2);
    // Always created so the field is never null, but added to the panel only while location
    // service is not disabled; syncLocationServiceButton adds or removes it later.
    buttonIncludeLocation = new CheckableImageButton(getContext(), ButtonType.ASF_IncludeLocation, this);
    if (G.locationService != LocationServiceStatus.Disabled)
      addButton(buttonIncludeLocation.syncChecked(G.fViewOptimizationIncludeMyLocation), 3, 1, 3);

    addButton(buttonShowTotal = new CheckableImageButton(getContext(), ButtonType.ShowTotal, this).
        syncChecked(G.fShowTotalDistance), 4);
    addButton(buttonShowSegment = new CheckableImageButton(getContext(), ButtonType.ShowSegment, this).
        syncChecked(G.fShowSegmentDistance), 4);
    addButton(buttonShowSelectedNode = new CheckableImageButton(getContext(), ButtonType.ShowSelectedNode, this).
        syncChecked(G.fShowNodeSelection), 4, 1, 2);
    addButton(buttonShowSelectedPath = new CheckableImageButton(getContext(), ButtonType.ShowSelectedPath, this).
        syncChecked(G.fShowPathSelection), 4, 1, 2);
    addButton(buttonShowBendNode = new CheckableImageButton(getContext(), ButtonType.ShowBendNode, this).
        syncChecked(G.fShowBendNode), 4, 1, 3);
    addButton(buttonShowZoomControl = new CheckableImageButton(getContext(), ButtonType.ShowZoomControl, this).
        syncChecked(G.fShowZoomControl), 4, 1, 3);

    addButton(buttonShowRnToolbar = new CheckableImageButton(getContext(), ButtonType.RnShowToolbar, this).
        syncChecked(G.fShowRnToolbar), 5);
    addButton(buttonRnMulti = new CheckableImageButton(getContext(), ButtonType.RnMulti, this).
        setTagEnum(RouteNavMode.Multi).syncChecked(G.routeNavMode), 5, 1, 2);
    addButton(buttonRnSingle = new CheckableImageButton(getContext(), ButtonType.RnSingle, this).
        setTagEnum(RouteNavMode.Single).syncChecked(G.routeNavMode), 5, 1, 2);
    addButton(buttonRnSeqNone = new CheckableImageButton(getContext(), ButtonType.RnSeqNone, this).
        setTagEnum(RouteSeq.None).syncChecked(G.routeSeq), 5, 1, 3);
    addButton(buttonRnSeqAlphabet = new CheckableImageButton(getContext(), ButtonType.RnSeqAlphabet, this).
        setTagEnum(RouteSeq.Alphabet).syncChecked(G.routeSeq), 5, 1, 3);
    addButton(buttonRnSeqNumber = new CheckableImageButton(getContext(), ButtonType.RnSeqNumber, this).
        setTagEnum(RouteSeq.Number).syncChecked(G.routeSeq), 5, 1, 3);


    // Children and sizes changed, so measurement and layout must run again before the new buttons
    // appear.
    requestLayout();
  }

  /**
   * Toggles the drawer; the cast assumes the context is MainActivity and would throw
   * ClassCastException otherwise.
   */
  void open() {
    DrawerLayout drawerLayout = ((MainActivity) getContext()).drawerLayout;
    // The else binds to the inner if, so with a non-null layout an open drawer is closed and a
    // closed one is opened; with a null layout nothing happens.
    if (drawerLayout != null) if(drawerLayout.isDrawerOpen(this)) drawerLayout.closeDrawer(this);
    else drawerLayout.openDrawer(this);
  }

  public void setButtonBackgroundColor(int color) {
    buttonBackgroundColor = color;
  }
  public void setInsetButton(int inset) {
    insetButton = inset;
  }
  public void setItemSize(int size) {
    itemSize = size;
  }
  /**
   * Overloads rather than overrides View.setPadding(int, int, int, int), so it changes only the
   * field used by measure, layout and draw, not the view's own padding.
   */
  public void setPadding(int pad) {
    this.padding = pad;
  }
  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public void setTextColor(int color) {
    textColor = color;
  }
  public void setTextSize(int size) {
    textSize = size;
  }

  /**
   * Grows sections and sectionTitles together until sectionNum exists, e.g. calling with 3 on
   * empty lists creates three sections whose first two titles stay null.
   */
  public void setSectionTitle(String title, int sectionNum) {
    // section numbering starts at 1
    while (sections.size() < sectionNum) {
      sections.add(new ArrayList<ArrayList<ArrayList<CheckableImageButton>>>());
      sectionTitles.add(null);
    }
    sectionTitles.set(sectionNum - 1, title);
  }

  public void addButton(CheckableImageButton btn, int sectionNum) {
    addButton(btn, sectionNum, 1, 1);
  }

  public void addButton(CheckableImageButton btn, int sectionNum, int groupNum) {
    addButton(btn, sectionNum, groupNum, 1);
  }

  /**
   * Defaults fill in missing numbers, so a button given only a section lands in group 1, row 1,
   * appended at the end.
   */
  public void addButton(CheckableImageButton btn, int sectionNum, int groupNum, int rowNum) {
    addButton(btn, sectionNum, groupNum, rowNum, 0);
  }

  // section -> group -> row -> button
  public void addButton(CheckableImageButton btn, int sectionNum, int groupNum, int rowNum, int index) {
    // Every button added here becomes checkable, so onClick can rely on isChecked.
    btn.setCheckable(true);

    // sectionNums, groupNums, and rowNums all start at 1, not at 0
    // to keep consistency, indices are decremented besides index
    // Make sure arraylists have enough elements from bottom to top
    while (sections.size() < sectionNum) {
      sections.add(new ArrayList<ArrayList<ArrayList<CheckableImageButton>>>());
      sectionTitles.add(null);
    }
    // Missing levels are created empty from section down to row, so any positive section, group
    // and row numbers are accepted.
    while (sections.get(sectionNum-1).size() < groupNum) {
      sections.get(sectionNum - 1).add(new ArrayList<ArrayList<CheckableImageButton>>());
    }
    while (sections.get(sectionNum - 1).get(groupNum - 1).size() < rowNum) {
      sections.get(sectionNum - 1).get(groupNum - 1).add(new ArrayList<CheckableImageButton>());
    }


    // Unlike the other numbers, index is a zero-based list position and 0 means append; an index
    // past the row's size makes ArrayList.add throw IndexOutOfBoundsException.
    if (index > 0) sections.get(sectionNum - 1).get(groupNum - 1).get(rowNum - 1).add(index, btn);
    else sections.get(sectionNum - 1).get(groupNum - 1).get(rowNum - 1).add(btn);

    // The button must not already have a parent, because addView rejects a view that is still
    // attached elsewhere.
    addView(btn);
  }

  /**
   * All four numbers are 1-based here, including index, and must be at least 1; out-of-range
   * values above the current sizes return without change.
   */
  public void deleteButton(int sectionNum, int groupNum, int rowNum, int index) {
    if (sections.size() < sectionNum) return;
    if (sections.get(sectionNum - 1).size() < groupNum) return;
    if (sections.get(sectionNum - 1).get(groupNum - 1).size() < rowNum) return;
    if (sections.get(sectionNum - 1).get(groupNum - 1).get(rowNum - 1).size() < index) return;

    removeView(sections.get(sectionNum - 1).get(groupNum - 1).get(rowNum - 1).get(index - 1));
    sections.get(sectionNum - 1).get(groupNum - 1).get(rowNum - 1).remove(index - 1);
    // An emptied row is dropped because onMeasure and onLayout would still reserve two spacings
    // for it; an emptied group is kept and still takes a full button-height line.
    if (sections.get(sectionNum - 1).get(groupNum - 1).get(rowNum - 1).size() == 0)
      sections.get(sectionNum - 1).get(groupNum - 1).remove(rowNum - 1);
  }

  /**
   * Re-reads every setting into its button so the panel reflects changes made elsewhere.
   */
  public void syncButtons() {
    buttonMapSatellite.syncChecked(G.map_style);
    buttonMapNormal.syncChecked(G.map_style);
    buttonMapHybrid.syncChecked(G.map_style);
    buttonMapTerrain.syncChecked(G.map_style);
    buttonLocationService.syncChecked(G.locationService != LocationServiceStatus.Disabled);
    buttonStrictEdit.syncChecked(G.fStrictEditMode);

    buttonUnitMiles.syncChecked(G.distance_unit);
    buttonUnitYards.syncChecked(G.distance_unit);
    buttonUnitFeet.syncChecked(G.distance_unit);
    buttonUnitKiloMeters.syncChecked(G.distance_unit);
    buttonUnitMeters.syncChecked(G.distance_unit);

    buttonToNorth.syncChecked(G.viewOptimizationDirection);
    buttonToDestination.syncChecked(G.viewOptimizationDirection);
    buttonCurrentDir.syncChecked(G.viewOptimizationDirection);
    buttonMultiRoute.syncChecked(G.viewOptimizationMode);
    buttonSingleRoute.syncChecked(G.viewOptimizationMode);
    // The include-location button is only part of the panel while location service is enabled,
    // matching the condition used in setup.
    if (G.locationService != LocationServiceStatus.Disabled)
      buttonIncludeLocation.syncChecked(G.fViewOptimizationIncludeMyLocation);

    buttonShowTotal.syncChecked(G.fShowTotalDistance);
    buttonShowSegment.syncChecked(G.fShowSegmentDistance);
    buttonShowSelectedNode.syncChecked(G.fShowNodeSelection);
    buttonShowSelectedPath.syncChecked(G.fShowPathSelection);
    buttonShowBendNode.syncChecked(G.fShowBendNode);
    buttonShowZoomControl.syncChecked(G.fShowZoomControl);

    buttonShowRnToolbar.syncChecked(G.fShowRnToolbar);
    buttonRnMulti.syncChecked(G.routeNavMode);
    buttonRnSingle.syncChecked(G.routeNavMode);
    buttonRnSeqNone.syncChecked(G.routeSeq);
    buttonRnSeqAlphabet.syncChecked(G.routeSeq);
    buttonRnSeqNumber.syncChecked(G.routeSeq);
  }

  /**
   * Besides checking the location button, true re-adds include-location as row 3 of section 3,
   * group 1, and false removes the first button of that row, which setup places there alone, so
   * the row disappears too; with true the button must not currently be in the panel.
   */
  public void syncLocationServiceButton(boolean b) {
    buttonLocationService.syncChecked(b);
    if (b) {
      addButton(buttonIncludeLocation, 3, 1, 3);
      buttonIncludeLocation.syncChecked(G.fViewOptimizationIncludeMyLocation);
    } else deleteButton(3, 1, 3, 1);
  }

  @Override
  public void onClick(View v) {
    // Every child is a CheckableImageButton with this listener, so the cast holds for any click
    // this panel receives.
    CheckableImageButton btn = ((CheckableImageButton) v);

    // Hide drawer after click
    MainActivity act = ((MainActivity) getContext());
    // Only when the drawer is open does the button get a Runnable that closes it.
    if (act.drawerLayout.isDrawerOpen(this))
      btn.setRunnable(new Runnable() {
        @Override
        public void run() {
          ((MainActivity) getContext()).drawerLayout.closeDrawer(getInstance());
        }
      });

    // Each choice group below follows one pattern: a checked button pushes its tag to all siblings
    // and is stored as the new setting, while a button that reports unchecked is checked again, so
    // one option in the group always stays selected.
    switch (btn.getType()) {
      case MapSatellite:
      case MapNormal:
      case MapHybrid:
      case MapTerrain:
        if (btn.isChecked()) {
          buttonMapSatellite.syncChecked(btn.getTagEnum());
          buttonMapNormal.syncChecked(btn.getTagEnum());
          buttonMapHybrid.syncChecked(btn.getTagEnum());
          buttonMapTerrain.syncChecked(btn.getTagEnum());
          // The new style is stored before posting, so the posted refresh runs after this
          // assignment.
          G.map_style = (MapStyle) btn.getTagEnum();
          // Post the visible map change to the UI thread
          post(new Runnable() {
            @Override
            public void run() {
              G.uiManager.setMapAttribute();
              G.uiManager.redraw();
            }
          });
        } else btn.setChecked(true);
        break;
      case LocationService:
        // Turning on is left to locationServiceManager; turning off stops updates only if they are
        // running or starting, then marks the status Disabled and refreshes the location button.
        if (btn.isChecked()) G.locationServiceManager.activateLocationService();  // delegate the job
        else {
          if (G.locationService == LocationServiceStatus.Active || G.locationService == LocationServiceStatus.Activating)
            G.locationServiceManager.stopLocationUpdates();
          G.locationService = LocationServiceStatus.Disabled;
          G.uiManager.syncLocationButton();
        }
        break;
      // The flag simply mirrors the button's new checked state.
      case StrictEditMode:
        // (un)lock
        G.fStrictEditMode = btn.isChecked();
        break;

      case UnitMiles:
      case UnitYards:
      case UnitFeet:
      case UnitKiloMeters:
      case UnitMeters:
        if (btn.isChecked()) {
          buttonUnitMiles.syncChecked(btn.getTagEnum());
          buttonUnitYards.syncChecked(btn.getTagEnum());
          buttonUnitFeet.syncChecked(btn.getTagEnum());
          buttonUnitKiloMeters.syncChecked(btn.getTagEnum());
          buttonUnitMeters.syncChecked(btn.getTagEnum());
          G.distance_unit = (DistanceUnit) btn.getTagEnum();
          // Only labels are redrawn, since a unit change alters distance text but not geometry.
          G.uiManager.redrawLabels();
        } else btn.setChecked(true);
        break;

      case ASF_ToNorth:
      case ASF_ToDestination:
      case ASF_ToSetDir:
        if (btn.isChecked()) {
          buttonToNorth.syncChecked(btn.getTagEnum());
          buttonToDestination.syncChecked(btn.getTagEnum());
          buttonCurrentDir.syncChecked(btn.getTagEnum());

          G.viewOptimizationDirection = (ViewOptimizationDirection) btn.getTagEnum();
        } else btn.setChecked(true);
        // These calls run even when the click merely re-checked the current direction, so tapping
        // the active option still triggers a new view optimization.
        G.uiManager.setASF(true);
        G.uiManager.scheduleViewOptimization();
        break;
      case ASF_MultiRoute:
      case ASF_SingleRoute:
        if (btn.isChecked()) {
          buttonMultiRoute.syncChecked(btn.getTagEnum());
          buttonSingleRoute.syncChecked(btn.getTagEnum());

          G.viewOptimizationMode = (ViewOptimizationMode) btn.getTagEnum();
          // Multi-route optimization forces route navigation to Multi as well; together with the
          // RnSingle case, clicks here never leave optimization on Multi while navigation is
          // Single.
          if (G.viewOptimizationMode == ViewOptimizationMode.Multi &&
              G.routeNavMode == RouteNavMode.Single) {
            G.routeNavMode = RouteNavMode.Multi;
            buttonRnSingle.syncChecked(false);
            buttonRnMulti.syncChecked(true);
            G.uiManager.syncRoutesVisibility();
          }
        } else btn.setChecked(true);
        G.uiManager.setASF(true);
        G.uiManager.scheduleViewOptimization();
        break;
      case ASF_IncludeLocation:
        // Takes effect through a new view optimization rather than an immediate redraw.
        G.fViewOptimizationIncludeMyLocation = btn.isChecked();
        G.uiManager.scheduleViewOptimization();
        break;
      case ShowTotal:
      case ShowSegment:
        // Both checkboxes' states are passed on every click, so toggling one reapplies the other
        // unchanged.
        G.uiManager.showDistance(buttonShowTotal.isChecked(), buttonShowSegment.isChecked());
        break;

      case ShowSelectedPath:
      case ShowSelectedNode:
        // Arguments go in path-then-node order, the reverse of the case labels.
        G.uiManager.showSelection(buttonShowSelectedPath.isChecked(), buttonShowSelectedNode.isChecked());
        break;
      case ShowBendNode:
        G.uiManager.showBendPt(buttonShowBendNode.isChecked());
        break;
      case ShowZoomControl:
        G.uiManager.showZoomButtons(buttonShowZoomControl.isChecked());
        break;
      case RnShowToolbar:
        G.uiManager.showRnControl(buttonShowRnToolbar.isChecked());
        break;
      case RnMulti:
      case RnSingle:
        if (btn.isChecked()) {
          buttonRnMulti.syncChecked(btn.getTagEnum());
          buttonRnSingle.syncChecked(btn.getTagEnum());

          G.routeNavMode = (RouteNavMode) btn.getTagEnum();
          // The mirror of the rule in the ASF_MultiRoute case: single navigation pulls
          // optimization back to Single and reschedules it.
          if (G.routeNavMode == RouteNavMode.Single &&
              G.viewOptimizationMode == ViewOptimizationMode.Multi) {
            // Change rn mode and asf mode simultaneously, if necessary
            G.viewOptimizationMode = ViewOptimizationMode.Single;
            buttonMultiRoute.syncChecked(false);
            buttonSingleRoute.syncChecked(true);
            G.uiManager.scheduleViewOptimization();
          }
        } else btn.setChecked(true);
        // Called whether or not the mode changed, so re-tapping the active option still refreshes
        // route visibility.
        G.uiManager.syncRoutesVisibility();
        break;
      case RnSeqNone:
      case RnSeqAlphabet:
      case RnSeqNumber:
        if (btn.isChecked()) {
          buttonRnSeqNone.syncChecked(btn.getTagEnum());
          buttonRnSeqAlphabet.syncChecked(btn.getTagEnum());
          buttonRnSeqNumber.syncChecked(btn.getTagEnum());

          G.routeSeq = (RouteSeq) btn.getTagEnum();
        } else btn.setChecked(true);
        // Set end markers
        G.uiManager.redrawEndMarkers();
        break;
    }
  }

  /**
   * Inside the anonymous Runnable in onClick, this refers to the Runnable, so this method supplies
   * the Toolbox that closeDrawer needs.
   */
  private Toolbox getInstance() {
    return this;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    super.onTouchEvent(ev);
    // consume touch events so they do not reach views behind the toolbox
    return true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Starting h at padding minus spacing cancels the first section's leading spacing, so the
    // first section begins at padding.
    int w = 0, h = padding - spacing, maxWidth = 0;

    for (int i = 0; i < sections.size(); i++) {
      w = padding;
      h += spacing;

      // With the default sizes a titled section holding one group adds 1 + 16 + 48 + 1 = 66, so it
      // ends at 3 + 66 = 69.
      if (sectionTitles.get(i) != null) h += textSize;
      for (int j = 0; j < sections.get(i).size(); j++) {
        // w is reset for every group, so the value compared with maxWidth after the loop is the
        // one left by the section's last group.
        w = padding + insetButton;
        for (int k = 0; k < sections.get(i).get(j).size(); k++) {
          for (int l = 0; l < sections.get(i).get(j).get(k).size(); l++) {
            w += itemSize;
          }
          // Each row reserves two spacings after its buttons; onDraw puts a divider in the middle
          // of that gap.
          w += spacing*2;
        }
        h += itemSize;
      }
      h += spacing;
      // Keeps one spacing after the last row as the right margin; e.g. defaults with rows of 4, 1
      // and 1 buttons give 4 + 24 + 192 + 2 + 48 + 2 + 48 + 2 - 1 = 321.
      w -= spacing;  // drop the trailing spacing
      if (w > maxWidth) maxWidth = w;
    }
    desiredWidth = maxWidth;
    desiredHeight = h;

    // The suggested minimum can only enlarge the size; EXACTLY then overrides it and AT_MOST caps
    // it, while UNSPECIFIED keeps it.
    int finalWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    if (widthMode == MeasureSpec.EXACTLY) finalWidth = widthSize;
    else if (widthMode == MeasureSpec.AT_MOST) finalWidth = Math.min(widthSize, finalWidth);

    int finalHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    if (heightMode == MeasureSpec.EXACTLY) finalHeight = heightSize;
    else if (heightMode == MeasureSpec.AT_MOST) finalHeight = Math.min(heightSize, finalHeight);

    // Scale down desired size to make it fit in the parent view
    // Scale factor is to be used in other methods
    float wRatio = (float) finalWidth/desiredWidth, hRatio = (float) finalHeight/desiredHeight;
    // Whichever axis is tighter sets the other so the content keeps its shape; e.g. desired
    // 320x600 with width exactly 320 and height at most 300 gives ratios 1.0 and 0.5, so the width
    // becomes 160.
    if (wRatio > hRatio) finalWidth = (int) (desiredWidth*hRatio);  // vertical constraint. Adjust width
    else if (wRatio < hRatio) finalHeight = (int) (desiredHeight*wRatio);  // horizontal constraint. Adjust height

    setMeasuredDimension(finalWidth, finalHeight);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The smaller of the two ratios is used, matching the shrink in onMeasure; empty content falls
    // back to 1 to avoid dividing by zero.
    scale = (desiredWidth == 0 || desiredHeight == 0) ? 1 : Math.min(
        (float) (right - left) / desiredWidth,
        (float) (bottom - top) / desiredHeight);

    // Each scaled size is truncated separately, so positions here can drift slightly from the
    // unscaled totals; onDraw repeats these same truncations to stay aligned.
    int pad = (int) (padding * scale);
    int inset = (int) (insetButton * scale);
    int space = (int) (spacing * scale);
    int size = (int) (itemSize * scale);
    int text = (int) (textSize * scale);

    // As in onMeasure, h starts one spacing above pad so the first section begins at pad.
    int w = pad, h = w - space;
    CheckableImageButton buttonView;

    for (int i = 0; i < sections.size(); i++) {
      w = pad;
      h += space;

      if (sectionTitles.get(i) != null) h += text;
      for (int j = 0; j < sections.get(i).size(); j++) {
        w = pad + inset;
        for (int k = 0; k < sections.get(i).get(j).size(); k++) {
          for (int l = 0; l < sections.get(i).get(j).get(k).size(); l++) {
            buttonView = sections.get(i).get(j).get(k).get(l);

            // Mirrors x about the panel width; e.g. width 300, w 28 and size 48 give right edge
            // 272 and left edge 224, the mirror image of 28 to 76.
            if (G.rtl) {
              int _r = right - left - w;
              buttonView.layout(_r - size, h, _r, h + size);
            } else buttonView.layout(w, h, w + size, h + size);

            w += size;
          }
          w += space*2;  // Fill space for separating lines later
        }
        h += size;
      }
      h += space;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Nothing is drawn before the first layout sets scale, or when there are no sections or
    // buttons would have zero size.
    if (scale == 0 || itemSize < 1 || sections.size() < 1) return;

    int pad = (int) (padding * scale);
    int inset = (int) (insetButton * scale);
    int space = (int) (spacing * scale);
    int size = (int) (itemSize * scale);
    int text = (int) (textSize * scale);
    int _w = getWidth();

    paint.setTextSize(text);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setStrokeWidth(G.fDP(1));
    paint.setColor(Color.GRAY);
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    // ascent is negative, so subtracting ascent plus descent moves the baseline down and the text
    // fills the band starting at h.
    int alignmentBias = paint.getFontMetricsInt().ascent + paint.getFontMetricsInt().descent;
    if (G.rtl) paint.setTextAlign(Paint.Align.RIGHT);
    else paint.setTextAlign(Paint.Align.LEFT);

    // Replays the vertical walk of onLayout so titles and lines match the button positions.
    int h = pad - space;
    // Tracks which paint setup is active, true for the text fill and false for the gray stroke, so
    // the paint is switched only when the drawing kind changes.
    boolean strokeBlack = false;
    for (int i = 0; i < sections.size(); i++) {
      if (i > 0) {
        if (strokeBlack) {
          paint.setStrokeWidth(G.fDP(1));
          paint.setColor(Color.GRAY);
          paint.setStyle(Paint.Style.STROKE);
          strokeBlack = false;
        }

        // Drawn at the bottom of the previous section, after its trailing spacing, spanning the
        // full width; the first section gets no line above it.
        canvas.drawLine(0, h, _w, h, paint);
      }

      h += space;

      String title = sectionTitles.get(i);
      if (title != null) {
        if (!strokeBlack) {
          paint.setStrokeWidth(0);
          paint.setColor(textColor);
          paint.setStyle(Paint.Style.FILL);
          strokeBlack = true;
        }

        // In RTL the text is right-aligned at pad from the right edge, mirroring the left-aligned
        // case.
        if (G.rtl) canvas.drawText(title, _w - pad, h - alignmentBias, paint);
        else canvas.drawText(title, pad, h - alignmentBias, paint);
        h += text;
      }

      for (int j = 0; j < sections.get(i).size(); j++) {
        int w = pad + inset;
        // The last row of a group gets no divider, so a group with one row draws none.
        for (int k = 0; k < sections.get(i).get(j).size() - 1; k++) {
          if (strokeBlack) {
            paint.setStrokeWidth(G.fDP(1));
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            strokeBlack = false;
          }

          // The line lands in the middle of the row's two-spacing gap; e.g. at scale 1 a 4-button
          // row spans 28 to 220, the line sits at 221 and the next row starts at 222.
          w += sections.get(i).get(j).get(k).size()*size + space;
          if (G.rtl) canvas.drawLine(_w-w, h, _w-w, h + size, paint);
          else canvas.drawLine(w, h, w, h + size, paint);
          w += space;
        }
        // Each group occupies one button-height line, matching onLayout.
        h += size;
      }
      h += space;
    }
  }
}
