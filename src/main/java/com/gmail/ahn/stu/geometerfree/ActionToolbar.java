/*
 * A toolbar view with three button groups: navigation at the start, actions (edit, ASF, search,
 * toolbox) at the end, and a path-edit group shown only in edit mode. Each click comes back to
 * onClick, which writes shared state in G or calls G.uiManager or UndoManager; the sync methods
 * push that state back onto the buttons. onMeasure sizes a single row in wide mode, or two rows in
 * narrow edit mode, and onLayout places the groups to match, mirrored when G.rtl is set.
 * fLayoutByUser is set by the edit toggle and cleared after layout, and onSizeChanged reads it to
 * decide whether to ask uiManager for a new layout.
 */
package com.gmail.ahn.stu.geometerfree;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

class ActionToolbar extends ViewGroup implements View.OnClickListener
{
  /**
   * Spacing added around the button rows in onMeasure. At 0, every size is an exact multiple of
   * buttonSize.
   */
  int padding = 0;
  int buttonSize = G.button_size;

  ToolBarGroup tb_nav_menu;
  ToolBarGroup tb_action_menu;
  ToolBarGroup tb_edit_menu;

  /**
   * Set when the edit toggle changes the toolbar's shape, and cleared at the end of onLayout.
   */
  private boolean fLayoutByUser = false;

  LayoutTransition layoutTransition;

  CheckableImageButton
      buttonASF, buttonSearch,
      buttonUndo, buttonRedo,
      buttonDelete, buttonErase,
      buttonAddRoute, buttonDeleteRoute;

  public ActionToolbar(Context context)
  {
    super(context);

    init(context);
  }

  public ActionToolbar(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    init(context);
  }

  public void init(Context context)
  {
    // ViewGroups default to not drawing themselves; clearing this flag lets the toolbar draw.
    setWillNotDraw(false);
    setBackgroundColor(G.toolbar_background_color);

    layoutTransition = new LayoutTransition();
    layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
      @Override
      public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
      {

      }

      @Override
      public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
      {
        // Only sibling shifts, caused when another child appears or disappears, schedule a view
        // optimization. The appearing or disappearing child itself is ignored.
        if (transitionType == LayoutTransition.CHANGE_APPEARING || transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
          G.uiManager.scheduleViewOptimization();
        }
      }
    });
    setLayoutTransition(layoutTransition);

    tb_nav_menu = new ToolBarGroup(context);
    tb_nav_menu.setGravity(ToolBarGroup.Gravity.Start);
    addView(tb_nav_menu);

    tb_action_menu = new ToolBarGroup(context);
    tb_action_menu.setGravity(ToolBarGroup.Gravity.End);
    addView(tb_action_menu);

    tb_edit_menu = new ToolBarGroup(context);
    // In wide mode the edit group shares the single row, so it is centered. In narrow mode it gets
    // its own row, which it fills.
    tb_edit_menu.setGravity(G.wide_mode ? ToolBarGroup.Gravity.Center : ToolBarGroup.Gravity.Fill);
    addView(tb_edit_menu);

    tb_nav_menu.addButton(new CheckableImageButton(context, ButtonType.Nav, this));

    CheckableImageButton editButton = new CheckableImageButton(context, ButtonType.Edit, this)
        .setCheckable(true);
    tb_action_menu.addButton(editButton);
    // The initial checked state mirrors G.edit_mode, so the toggle agrees with whether the edit
    // group is shown.
    editButton.setChecked(G.edit_mode);
    tb_action_menu.addButton(buttonASF = new CheckableImageButton(context, ButtonType.ASF, this)
        .setCheckable(true));
    tb_action_menu.addButton(buttonSearch = new CheckableImageButton(context, ButtonType.Search, this)
        .setCheckable(true));
    tb_action_menu.addButton(new CheckableImageButton(context, ButtonType.Toolbox, this));

    // This button takes its type from G.path_edit_mode; onClick cycles both the mode and the type.
    tb_edit_menu.addButton(new CheckableImageButton(context, G.path_edit_mode, this));
    tb_edit_menu.addButton(buttonUndo = new CheckableImageButton(context, ButtonType.Undo, this));
    tb_edit_menu.addButton(buttonRedo = new CheckableImageButton(context, ButtonType.Redo, this));
    tb_edit_menu.addButton(buttonDelete = new CheckableImageButton(context, ButtonType.DeleteNode, this));
    tb_edit_menu.addButton(buttonAddRoute = new CheckableImageButton(context, ButtonType.AddRoute, this)
        .setCheckable(true));
    tb_edit_menu.addButton(buttonDeleteRoute = new CheckableImageButton(context, ButtonType.DeleteRoute, this));
    tb_edit_menu.addButton(buttonErase = new CheckableImageButton(context, ButtonType.DeleteAllRoutes, this));

    // Hides the edit group unless edit mode is on, and sets Undo and Redo enabled to match
    // UndoManager's history.
    syncEditToolbar();
    syncUndoRedoButton();
  }

  public void syncASFButton(OptimizeViewState state)
  {
    // The button is checked only for OptimizeViewState.ON; every other state unchecks it.
    boolean check = (state == OptimizeViewState.ON);
    if (buttonASF.isChecked() != check) {
      buttonASF.syncChecked(check);
    }
  }

  public void syncSearchButton(boolean check)
  {
    if (buttonSearch.isChecked() != check) {
      buttonSearch.syncChecked(check);
    }
  }

  public void syncEditToolbar()
  {
    tb_edit_menu.setVisibility(G.edit_mode ? VISIBLE : GONE);
  }

  public void syncAddRouteButton()
  {
    buttonAddRoute.syncChecked(G.add_route_mode);
  }

  public void syncUndoRedoButton()
  {
    boolean enabled = UndoManager.canUndo();
    if (buttonUndo.isEnabled() != enabled) {
      buttonUndo.setEnabled(enabled);
    }
    enabled = UndoManager.canRedo();
    if (buttonRedo.isEnabled() != enabled) {
      buttonRedo.setEnabled(enabled);
    }

  }
  public void syncDeleteButtons(boolean enabled)
  {
    if (buttonDelete.isEnabled() != enabled) {
      buttonDelete.setEnabled(enabled);
    }
    if (buttonDeleteRoute.isEnabled() != enabled) {
      buttonDeleteRoute.setEnabled(enabled);
    }
  }

  public void syncEraseButton(boolean enabled)
  {
    if (buttonErase.isEnabled() != enabled) {
      buttonErase.setEnabled(enabled);
    }
  }

  //////////////////////////////////////////////////
  // View.OnClickListener member

  @Override
  public void onClick(View v)
  {
    // The cast holds because every button added in init uses this view as its listener.
    CheckableImageButton button = (CheckableImageButton)v;

    switch (button.getType()) {
      case Nav:
        // Requires the toolbar to be hosted in MainActivity. If the drawer layout is null, the
        // click does nothing.
        DrawerLayout drawerLayout = ((MainActivity)getContext()).drawerLayout;
        NavigationView drawerView = ((MainActivity)getContext()).findViewById(R.id.nav_main_left);
        if (drawerLayout != null) {
          if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
          } else {
            drawerLayout.openDrawer(drawerView);
          }
        }
        break;

      case Edit:
        // Marked before the visibility change, because in narrow mode that change alters the
        // toolbar's measured height.
        fLayoutByUser = true;
        G.edit_mode = button.isChecked();
        syncEditToolbar();
        break;

      case ASF:
        if (G.uiManager.setASF(button.isChecked())) {
          G.uiManager.scheduleViewOptimization();
        }
        break;

      case Search:
        if (button.isChecked()) {
          // Search acts as a push button. It is unchecked right away, and search runs whether or
          // not the click checked it.
          button.syncChecked(false); // keep the button unchecked
        }
        G.uiManager.search();
        break;

      case Toolbox:
        G.uiManager.openToolbox();
        break;

      // The path-edit button cycles Append, then Insert, then Bend, then back to Append. Changing
      // the button's type makes the next click advance the cycle.
      case Append:
        G.path_edit_mode = ButtonType.Insert;
        button.setType(G.path_edit_mode);
        break;

      case Insert:
        G.path_edit_mode = ButtonType.Bend;
        button.setType(G.path_edit_mode);
        break;

      case Bend:
        G.path_edit_mode = ButtonType.Append;
        button.setType(G.path_edit_mode);
        break;

      case DeleteNode:
        G.uiManager.deleteNode();
        break;

      case AddRoute:
        G.add_route_mode = button.isChecked();
        break;

      case DeleteRoute:
        G.uiManager.deleteRoute();
        break;

      case DeleteAllRoutes:
        G.uiManager.deleteAllRoutes();
        break;

      case Undo:
        UndoManager.undo();
        break;

      case Redo:
        UndoManager.redo();
        break;
    }
  }

  //////////////////////////////////////////////////
  // ui management
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Height of one row. Narrow edit mode doubles it below.
    int maxHeight = buttonSize + padding * 2;

    // Example: with buttonSize 48 and padding 0, the nav and action groups give (1+4)*48 = 240,
    // and the edit group gives 7*48 = 336. Wide mode sums these to 576. Narrow mode takes
    // max(240,336) = 336, and the height is 96 in edit mode.
    int maxWidth = (tb_nav_menu.getChildCount() + tb_action_menu.getChildCount()) * buttonSize + padding * 4;
    // width for the toolbar for path edit
    int width = tb_edit_menu.getChildCount() * buttonSize + padding * 2;

    if (G.wide_mode) {
      maxWidth += width;
    } else {
      // use the wider of the two rows
      if (maxWidth > width) {
        width = maxWidth;
      }
      // put the edit toolbar under the other two toolbars
      if (G.edit_mode)
        maxHeight = maxHeight * 2;
      maxWidth = width;
    }

    int measuredWidth;
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    switch (widthMode) {
      case MeasureSpec.EXACTLY:
        measuredWidth = widthSize;
        break;
      case MeasureSpec.AT_MOST:
        measuredWidth = Math.min(widthSize, maxWidth);
        break;
      case MeasureSpec.UNSPECIFIED:
      default:
        measuredWidth = maxWidth;
        break;
    }
    // Whichever mode applies, the result is never below the suggested minimum width.
    if (measuredWidth < getSuggestedMinimumWidth()) {
      measuredWidth = getSuggestedMinimumWidth();
    }
    int measuredHeight;
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    switch (heightMode) {
      case MeasureSpec.EXACTLY:
        measuredHeight = heightSize;
        break;
      case MeasureSpec.AT_MOST:
        measuredHeight = Math.min(heightSize, maxHeight);
        break;
      case MeasureSpec.UNSPECIFIED:
      default:
        measuredHeight = maxHeight;
        break;
    }
    if (measuredHeight < getSuggestedMinimumHeight()) {
      measuredHeight = getSuggestedMinimumHeight();
    }

    setMeasuredDimension(measuredWidth, measuredHeight);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    // Children are placed in this view's own coordinates, whatever its offset in the parent.
    right -= left;
    bottom -= top;
    left = top = 0;
    int toolbarHeight = bottom - top;
    // An UNSPECIFIED spec with size 0 lets each group report its natural width. The same spec is
    // reused for height.
    int nWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    tb_nav_menu.measure(nWidthSpec, nWidthSpec);
    int nToolbarWidth = tb_nav_menu.getMeasuredWidth();
    // In narrow edit mode the top half holds the nav and action groups, and the bottom half holds
    // the edit group.
    if (G.edit_mode && !G.wide_mode) {
      toolbarHeight = toolbarHeight / 2;
    }
    // Right-to-left swaps sides: the nav group goes at the right edge and the action group at the
    // left.
    if (G.rtl) {
      tb_nav_menu.layout(
          right - nToolbarWidth, top,
          right, top + toolbarHeight);
    } else {
      tb_nav_menu.layout(
          left, top,
          left + nToolbarWidth, top + toolbarHeight);
    }

    tb_action_menu.measure(nWidthSpec, nWidthSpec);
    nToolbarWidth = tb_action_menu.getMeasuredWidth();
    if (G.rtl) {
      tb_action_menu.layout(
          left, top,
          left + nToolbarWidth, top + toolbarHeight);
    } else {
      tb_action_menu.layout(
          right - nToolbarWidth, top,
          right, top + toolbarHeight);
    }

    // nToolbarWidth now holds the action group's width. The edit group fills the gap between the
    // two end groups over the full height.
    if (G.wide_mode) {
      if (G.rtl) {
        tb_edit_menu.layout(
            left + nToolbarWidth, top,
            right - tb_nav_menu.getMeasuredWidth(), bottom);
      } else {
        tb_edit_menu.layout(
            left + tb_nav_menu.getMeasuredWidth(), top,
            right - nToolbarWidth, bottom);
      }
    } else {
      // Narrow mode: the edit group spans the full width of the lower half.
      tb_edit_menu.layout(left, top + toolbarHeight, right, bottom);
    }

    // Cleared after every layout, so only the resize caused by the next edit toggle is treated as
    // user-driven.
    fLayoutByUser = false;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // Asks uiManager for a layout unless this resize came from the edit toggle. While the layout
    // transition is still animating, it asks anyway.
    if (!fLayoutByUser || getLayoutTransition().isChangingLayout()) {
      G.uiManager.requestLayout();
    }
  }

  /**
   * Returning true claims every touch that reaches the toolbar itself, so the touch is not passed
   * on to views behind it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // just consume touch events
    return true;
  }
}
