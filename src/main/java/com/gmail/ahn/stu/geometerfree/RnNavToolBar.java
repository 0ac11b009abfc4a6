/*
 * A one-row route-navigation bar: up and down round buttons plus a group of first, previous, next
 * and last buttons. A blank middle slot shows the current route number. sync() stores the route
 * index and enables each button from it. onMeasure and onLayout fit seven button-widths plus three
 * paddings into the given space. onDraw paints the group's rounded background and, when a route is
 * selected, a circle with its 1-based number. Clicks are passed on to G.uiManager.
 */
package com.gmail.ahn.stu.geometerfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RnNavToolBar extends ViewGroup implements View.OnClickListener {
	/**
	 * -1 means no route is selected; sync disables every button for it and onDraw skips the
	 * number.
	 */
	int iRoute = -1;
	int padding = G.iDP(4f);
	/**
	 * The buttons are 75% of the global button size, for example 64 px becomes 48.
	 */
	int buttonSize = (G.button_size*75)/100;

	Paint paint = new Paint();
	RectF rect = new RectF();

	CheckableImageButton buttonRnUp;
	CheckableImageButton buttonRnFirst;
	CheckableImageButton buttonRnPrev;
	CheckableImageButton buttonRnNext;
	CheckableImageButton buttonRnLast;
	CheckableImageButton buttonRnDown;
	ToolBarGroup toolbarRnControl;

	public RnNavToolBar(Context context) {
		super(context);
		// ViewGroup skips onDraw by default; without this call the background and the route number
		// would never be painted.
		this.setWillNotDraw(false);

		buttonRnUp = new CheckableImageButton(context, ButtonType.RnUp, this).setShape(ButtonShape.Round).setPadding(0.10f);
		this.addView(buttonRnUp);
		buttonRnDown = new CheckableImageButton(context, ButtonType.RnDown, this).setShape(ButtonShape.Round).setPadding(0.10f);
		this.addView(buttonRnDown);

		toolbarRnControl = new ToolBarGroup(context);
		toolbarRnControl.setButtonSize(buttonSize);
		toolbarRnControl.setGravity(ToolBarGroup.Gravity.Center);
		toolbarRnControl.addButton(buttonRnFirst = new CheckableImageButton(context, ButtonType.RnFirst, this));
		toolbarRnControl.addButton(buttonRnPrev = new CheckableImageButton(context, ButtonType.RnPrev, this));
		// This empty ImageView takes the middle slot of the group, where onDraw paints the route
		// number.
		toolbarRnControl.addButton(new ImageView(context));
		toolbarRnControl.addButton(buttonRnNext = new CheckableImageButton(context, ButtonType.RnNext, this));
		toolbarRnControl.addButton(buttonRnLast = new CheckableImageButton(context, ButtonType.RnLast, this));
		this.addView(toolbarRnControl);
	}

	/**
	 * The backward buttons need iRoute > 0 and the forward buttons need a later route. With 3
	 * routes, iRoute 2 enables only first, previous and up, iRoute 0 enables only last, next and
	 * down, and -1 disables all of them.
	 */
	public void sync(int iRoute, int numRoutes) {
		this.iRoute = iRoute;
		buttonRnFirst.setEnabled(iRoute > 0);
		buttonRnPrev.setEnabled(iRoute > 0);
		buttonRnUp.setEnabled(iRoute > 0);
		buttonRnLast.setEnabled(iRoute >= 0 && iRoute < numRoutes-1);
		buttonRnNext.setEnabled(iRoute >= 0 && iRoute < numRoutes-1);
		buttonRnDown.setEnabled(iRoute >= 0 && iRoute < numRoutes-1);
		this.invalidate();
	}

	@Override public void onClick(View v) {G.uiManager.onClick(v);}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// The natural width is seven buttons (up, down and five slots in the group) plus three
		// paddings.
		int wrapW = buttonSize*7+3*padding;
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// AT_MOST shrinks to the limit only when the natural size is too big, EXACTLY always takes
		// the given size, and UNSPECIFIED keeps the natural size.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? w < wrapW
				: MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) wrapW = w;
		if (wrapW < getSuggestedMinimumWidth()) wrapW = getSuggestedMinimumWidth();

		int wrapH = buttonSize;
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? h < wrapH
				: MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) wrapH = h;
		if (wrapH < getSuggestedMinimumHeight()) wrapH = getSuggestedMinimumHeight();

		this.setMeasuredDimension(wrapW, wrapH);
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		int x0 = 0;
		int y0 = 0;
		// Each button is h wide. If the height is below one seventh of the width left after
		// padding, the row is centred horizontally. Otherwise buttons shrink to that seventh and
		// sit at the bottom. For example, w=310 with padding 8 gives slot 40, and h=30 gives
		// x0=(310-234)/2=38.
		if (h < (w-3*padding)/7) {
			x0 = (w - (h*7 + 3*padding))/2;
		} else {
			y0 = h - (w-3*padding)/7;
			h -= y0;
		}
		// RTL mirrors the row, with the group first and then down and up, keeping the padding gap
		// between the group and the round buttons.
		if (G.rtl) {
			this.toolbarRnControl.layout(x0, y0, x0+5*h+2*padding, y0+h);
			this.buttonRnDown.layout(x0+5*h+3*padding, y0, x0+6*h+3*padding, y0+h);
			this.buttonRnUp.layout(x0+6*h+3*padding, y0, x0+7*h+3*padding, y0+h);
		} else {
			this.buttonRnUp.layout(x0, y0, x0+h, y0+h);
			this.buttonRnDown.layout(x0+h, y0, x0+2*h, y0+h);
			this.toolbarRnControl.layout(x0+2*h+padding, y0, x0+7*h+3*padding, y0+h);
		}
	}

	@Override protected void onDraw(Canvas canvas){
		int l = toolbarRnControl.getLeft();
		int r = toolbarRnControl.getRight();
		int t = toolbarRnControl.getTop();
		int b = toolbarRnControl.getBottom();

		// The stroke is clamped to at least 1 px so the border stays visible when the icon stroke
		// width is below 1.
		int stroke_width = (int)G.icon_stroke_width;
		if (stroke_width < 1) stroke_width = 1;

		// The rectangle is inset by the stroke width so the border is not clipped at the group's
		// edges.
		rect.set(l+stroke_width, t+stroke_width, r-stroke_width, b-stroke_width);
		paint.setAntiAlias (true);
		paint.setStrokeWidth(stroke_width);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(G.map_button_background_color);
		// The fill uses a corner radius of a quarter of the height and the border a fifth.
		canvas.drawRoundRect(rect, (b-t)/4, (b-t)/4, paint);
		paint.setColor(G.map_button_perimeter_color);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rect, (b-t)/5, (b-t)/5, paint);

		if (iRoute >= 0) {
			paint.setColor(G.button_icon_color);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			float icx = (l+r)/2;
			float icy = (t+b)/2;
			canvas.drawCircle(icx, icy, (b-t)*30/100, paint);

			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(buttonSize*4/10);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(0);
			// The text is narrowed for longer numbers: 100 to 999 use 0.75 and 1000 or more use
			// 0.6.
			if (iRoute+1 > 999) paint.setTextScaleX(.6f);
			else if (iRoute+1 > 99)	paint.setTextScaleX(.75f);
			// Subtracting half of descent plus ascent moves the baseline so the digits are centred
			// vertically on the circle.
			canvas.drawText(String.format("%d", iRoute+1), icx, icy-(paint.getFontMetrics().descent+paint.getFontMetrics().ascent)/2, paint);
			// The scale is reset because the Paint is reused on every draw.
			paint.setTextScaleX(1.f);
		}
	}
}
