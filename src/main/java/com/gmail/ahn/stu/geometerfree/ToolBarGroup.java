package com.gmail.ahn.stu.geometerfree;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its children as a row of square buttons, mirrored when G.rtl is set.
 */
class ToolBarGroup extends ViewGroup {   // ViewGroup: View that could have children
    int padding = 0;
    private Gravity gravity = Gravity.Fill;
    int buttonSize = G.button_size;
    enum Gravity {Start, Center, End, Fill}

    public ToolBarGroup(Context context) {
        super(context);
    }

    /**
     * The setters do not request a new measure or layout.
     */
    public void setPadding(int value) {
        this.padding = value;
    }

    public void setButtonSize(int value) {
        this.buttonSize = value;
    }

    public void setGravity(Gravity value) {
        this.gravity = value;
    }

    protected void addButton(View view) {
        addView(view);
    }

    /* Consumes every touch event reaching the toolbar. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the touch, so touches on gaps between buttons never reach the parent.
        super.onTouchEvent(event);
        return true;               //return true if this event was consumed.
    }


	/* Determines the size of this view
	 * The wh from the measurement is stored by getMeasuredWidth()/Height() methods
	 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();    // needs to be improved to filter the visible views in the group
        // For example, buttonSize 48, 4 children and padding 8 want 208 x 64.
        int desiredWidth = buttonSize * count + (padding * 2);
        int desiredHeight = buttonSize + (padding * 2);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth, measuredHeight;
        // AT_MOST caps the desired size, EXACTLY takes the parent's size, and UNSPECIFIED uses the
        // desired size.
        if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = (widthSize < desiredWidth ? widthSize : desiredWidth);
        } else if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else {
            measuredWidth = desiredWidth;
        }
        if (measuredWidth < getSuggestedMinimumWidth()) {
            measuredWidth = getSuggestedMinimumWidth();
        }
        if (modeHeight == MeasureSpec.AT_MOST) {
            measuredHeight = (sizeHeight < desiredHeight ? sizeHeight : desiredHeight);
        } else if (modeHeight == MeasureSpec.EXACTLY) {
            measuredHeight = sizeHeight;
        } else {
            measuredHeight = desiredHeight;
        }

        if (measuredHeight < getSuggestedMinimumHeight()) {
            measuredHeight = getSuggestedMinimumHeight();
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
/* The layout position of a view is relative to its parent if its visibility is not set to View.GONE.
 * A view must ensure that all of its children are laid out given their visibility state. */
     protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child side comes from the laid-out height, not buttonSize, so buttons are squares
        // filling the height minus padding.
        int childWidth = b - t - padding * 2;     // 정사각형
        int count = getChildCount();
        int startFrom =  G.rtl ? (r - l) - padding : padding;
        switch (gravity) {
            case Center:
                // In rtl, startFrom is the right edge of the centred block, because children are
                // placed leftwards from it.
                startFrom = G.rtl ? ((r - l) + childWidth * count) / 2 : ((r - l) - childWidth * count) / 2;
                break;
            case End:
                startFrom = G.rtl ? childWidth * count + padding : (r - l) - childWidth * count - padding;
                break;
        }
        int space = 0;
        if (count > 1 && gravity == Gravity.Fill) {
            // Fill spreads the leftover width over count + 1 equal gaps. For example, width 400,
            // side 48, 4 children and padding 8 give (400-192-16)/5 = 38.
            space = ((r - l) - (childWidth * count) - (padding * 2)) / (count + 1);
        }
        int position = startFrom;
        if (G.rtl) position -= space;
        else position += space;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // In rtl, position is a right edge, so child 0 is the rightmost.
            if (G.rtl) {
                child.layout(position - childWidth, padding,
                        position, padding + childWidth);
                position -= childWidth + space;
            } else {
                child.layout(position, padding,
                        position + childWidth, padding + childWidth);
                position += childWidth + space;
            }
        }
    }
}
