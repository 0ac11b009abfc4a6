/*
 * Draws a compound button itself: a filled oval when checkable and checked, an optional round or
 * square outline, an icon built by IconBuilder, and a fading ring while the click ripple plays.
 * The icon can only be built once the width is known, so it is built again from onSizeChanged.
 * Each click on an enabled button starts the 500 ms ripple, and the animator's callbacks update
 * rippleProgress and redraw. One runnable, shared by every instance, runs when a ripple ends or is
 * cancelled. LocationButton adds a state overlay that can blink.
 */
package com.gmail.ahn.stu.geometerfree;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

class CheckableImageButton extends CompoundButton implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    protected float padding = G.button_padding_ratio;
    private ValueAnimator rippleAnimator;
    private Drawable icon;
    private Enum tagEnum;
    /**
     * Static, so a runnable set on one button runs when any button's ripple next ends.
     */
    static Runnable runWhenAnimationDone;

    /**
     * Shared by every instance, which is why onDraw resets stroke, style and colour before each
     * use.
     */
    private static Paint paint = new Paint();
    private static RectF rect = new RectF();

    private ButtonType type = ButtonType.Undefined;
    private ButtonShape shape = ButtonShape.None;
    private boolean checkable = false;
    private float mAngle = 0F;
    /**
     * Outside the open range 0 to 1 no ripple is drawn; -1 marks that no ripple is running.
     */
    private float rippleProgress = -1F;

    public CheckableImageButton(Context context, ButtonType type, OnClickListener onClickListener) {
        super(context);

        this.type = type;
        setOnClickListener(onClickListener);

        rippleAnimator = ValueAnimator.ofFloat(0F, 1F);
        rippleAnimator.addUpdateListener(this);
        rippleAnimator.addListener(this);
        rippleAnimator.setDuration(500);

    }

    public CheckableImageButton setPadding(float padding) {
        this.padding = padding;
        return this;
    }

    public CheckableImageButton setCheckable(boolean checkable) {
        this.checkable = checkable;
        return this;
    }

    public CheckableImageButton setType(ButtonType buttonType) {
        if (this.type != buttonType) {
            this.type = buttonType;
            setIcon();
        }
        return this;
    }

    public CheckableImageButton setShape(ButtonShape buttonShape) {
        if (this.shape != buttonShape) {
            this.shape = buttonShape;
        }
        return this;
    }

    public ButtonType getType() {
        return type;
    }

    public void setIcon() {
        setIcon(getWidth(), padding);
    }

    public void setIcon(int w, float pad) {
        if (w > 0) {
            // A width of zero means the view is not laid out yet, so no icon is built until
            // onSizeChanged supplies one.
            icon = IconBuilder.getIcon(getContext(), type, w, pad);
            invalidate();
        }
    }

    public void setAngle(float angle) {
        mAngle = angle;
    }

    public Enum getTagEnum() {
        return tagEnum;
    }

    public CheckableImageButton setTagEnum(Enum e) {
        this.tagEnum = e;
        return this;
    }

    public CheckableImageButton syncChecked(Enum e) {
        // Compares by identity, so the button is checked only when the given value is the stored
        // tag; a null tag matches null.
        setChecked(tagEnum == e);
        invalidate();
        return this;
    }

    public CheckableImageButton syncChecked(boolean value) {
        if (isChecked() != value) {
            setChecked(value);
            invalidate();
        }
        return this;
    }

    public void setRunnable(Runnable run) {
        // Runs the pending runnable before replacing it, so a new request never drops an earlier
        // one.
        if (runWhenAnimationDone != null) runWhenAnimationDone.run();
        runWhenAnimationDone = run;
    }

    @Override
    public boolean performClick() {
        if (isEnabled()) rippleAnimator.start();
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if ((w > 0) && (h > 0)) setIcon(w, padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int myRadius = getWidth() / 2;

        rect.set(0, 0, getWidth(), getHeight());

        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        if (checkable && isChecked()) {
            paint.setColor(G.checked_button_color);
            // Shrinks the highlight by 1 dp on each side so it stays inside the view edges.
            rect.inset(G.fDP(1F), G.fDP(1F));
            canvas.drawOval(rect, paint);
        }

        if (shape != ButtonShape.None) {
            paint.setColor(G.map_button_background_color);
            // For example, a 100 px button with padding 0.1 gets an outline from 10 to 90 on each
            // axis.
            rect.set(getWidth() * padding
                    , getHeight() * padding
                    , getWidth() - getWidth() * padding
                    , getHeight() - getHeight() * padding);

            if (shape == ButtonShape.Round) {
                canvas.drawOval(rect, paint);
            } else if (shape == ButtonShape.Square) {
                canvas.drawRect(rect, paint);
            }

            paint.setColor(G.map_button_perimeter_color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(G.icon_stroke_width);
            if (shape == ButtonShape.Round) {
                canvas.drawOval(rect, paint);
            } else if (shape == ButtonShape.Square) {
                canvas.drawRect(rect, paint);
            }
        }


        if (icon != null) {
            icon.setAlpha(isEnabled() ? 255 : 80);
            // Rotates about the centre, taking width/2 as both coordinates.
            if (mAngle != 0F) canvas.rotate(mAngle, myRadius, myRadius);
            icon.draw(canvas);
        }

        if ((rippleProgress > 0F) && (rippleProgress < 1F)) {
            paint.setColor(G.button_ripple_color);
            paint.setStyle(Paint.Style.STROKE);
            // With a radius of 50 and progress 0.5, the width is min(25, 12) = 12, since 50/4 is
            // integer division. The alpha is (0.5 × 0.5) × 255, which gives 63, so the ring fades
            // quadratically as it grows.
            paint.setStrokeWidth(Math.min(rippleProgress * myRadius, myRadius / 4));
            paint.setAlpha((int) ((1F - rippleProgress) * 255F * (1F - rippleProgress)));
            canvas.drawCircle(myRadius, myRadius, rippleProgress * myRadius, paint);
        }

    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        rippleProgress = (float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        rippleProgress = 0F;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        rippleProgress = -1F;
        if (runWhenAnimationDone != null) {
            runWhenAnimationDone.run();
            runWhenAnimationDone = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Cancelling follows the same path as ending, so the pending runnable still runs and the
        // ripple is cleared.
        onAnimationEnd(animator);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    //////////////////////////
    // Inner Class

    static class LocationButton extends CheckableImageButton {
        /**
         * Chooses the overlay icon drawn above the base Location icon.
         */
        enum LocationButtonState {None, Active, Inactive, Blinking}

        private LocationButtonState state;

        private Drawable extraIcon;
        private boolean phase = true;

        public LocationButton(Context context, OnClickListener onClickListener) {
            super(context, ButtonType.Location, onClickListener);
            // state starts as null, so this always differs. Before layout the width is zero and no
            // icon is built yet.
            setState(LocationButtonState.None);
        }

        public LocationButton setState(LocationButtonState newState) {
            if (state != newState) {
                state = newState;
                setIcon(getWidth(), padding);
            }
            return this;
        }

        public LocationButtonState getState() {
            return state;
        }

        @Override
        public void setIcon(int w, float pad) {
            if (w > 0) {
                super.setIcon(w, pad);
                // The overlay is rebuilt at the same size and padding as the base icon, from the
                // current state.
                extraIcon = IconBuilder.getIcon(getContext(), state, w, pad);
            }
        }

        @Override
        public void toggle() {
            // Flips only the blink phase, and only while blinking. In the other states nothing
            // changes, so this button's checked state is never toggled.
            if (state == LocationButtonState.Blinking) {
                phase = !phase;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (extraIcon != null) {
                // While blinking the overlay is drawn only on the true phase, so alternating
                // toggle calls make it flash.
                if ((state != LocationButtonState.Blinking) || phase) extraIcon.draw(canvas);
            }
        }
    }
}
