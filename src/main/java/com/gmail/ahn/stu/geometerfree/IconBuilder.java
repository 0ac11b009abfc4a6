/*
 * Renders the app's button, menu, dialog and map icons into new ARGB bitmaps by running small
 * int-array drawing programs through drawIcon. Each entry point first sets the shared static scale
 * (icon_size), offset (icon_offset) and mirror flag, then calls resetPaint and passes one or more
 * arrays whose coordinates lie on a 0–100 grid. scaledPosX, scaledPosY and scaledValue map that
 * grid onto the bitmap. One Paint, one Path and one RectF serve every call, so whatever an array
 * leaves set (style, color, erase mode, dash) carries into the next array unless changed. Button,
 * menu and dialog icons come back as BitmapDrawables, while node, marker and distance label images
 * come back as Maps BitmapDescriptors.
 */
package com.gmail.ahn.stu.geometerfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Every opcode is 1000 or above so drawIcon can tell it from a bare coordinate, which must stay
 * below 1000; operands that follow an opcode are read by position, so colors and character codes
 * of any size are allowed there.
 */
class IconBuilder {
	/**
	 * Paint style switches; each takes no operand and lasts until another style opcode or
	 * resetPaint.
	 */
	private final static int StyleStroke		= 1001;
	private final static int StyleFill			= 1002;
	private final static int StyleStrokeFill	= 1003;

	/**
	 * Text opcodes: TextNumber takes a number, Text1 one character code and Text2 two, each
	 * followed by the x,y point the text is centred on.
	 */
	private final static int TextNumber			= 1215;
	private final static int Text1				= 1216;
	private final static int Text2				= 1217;

	/**
	 * Circle takes cx, cy, r; Rect takes left, top, right, bottom; RoundRect takes those four plus
	 * x and y corner radii. All three draw straight onto the canvas and bypass the path.
	 */
	private final static int Circle				= 1218;
	private final static int Rect				= 1219;
	private final static int RoundRect			= 1220;

	/**
	 * StrokeWidth takes one operand as a percentage of G.icon_stroke_width; Dash takes an
	 * on-length, an off-length and a phase percentage, or a lone 0 to remove dashing.
	 */
	private final static int StrokeWidthDefault	= 1011;
	private final static int StrokeWidth		= 1012;
	private final static int Dash				= 1013;

	/**
	 * SetColor takes an ARGB int; ColorErase switches to the CLEAR transfer mode; ColorDefault and
	 * SetColor both leave erase mode.
	 */
	private final static int ColorDefault		= 1021;
	private final static int SetColor			= 1022;
	private final static int ColorErase			= 1023;

	/**
	 * Path builders: MoveTo and LineTo take x,y, QuadTo two points, CubicTo three, and AddArc and
	 * ArcTo a bounds rectangle plus start and sweep angles in degrees.
	 */
	private final static int MoveTo				= 1101;
	private final static int LineTo				= 1102;
	private final static int AddArc				= 1103;
	private final static int ArcTo				= 1104;
	private final static int CubicTo			= 1105;
	private final static int QuadTo				= 1106;

	/**
	 * Close ends the current contour; DrawPath paints the accumulated path with the current paint
	 * and then empties it.
	 */
	private final static int Close				= 1326;
	private final static int DrawPath			= 1327;

	/**
	 * Grid-to-pixel scale and margin, set by each entry point before any drawing; scaledValue(100)
	 * equals icon_size.
	 */
	private static float icon_size, icon_offset;
	/**
	 * Shared by every icon build, so settings chosen inside one array stay in effect for the next
	 * array and the next icon until changed.
	 */
	private static Paint paint = new Paint();
	/**
	 * Collects segments across opcodes until a DrawPath draws and resets it.
	 */
	private static Path path = new Path();
	/**
	 * Scratch bounds reused for arcs, rounded rectangles and the map border in getIcon.
	 */
	private static RectF rectF = new RectF();
	/**
	 * Descriptors kept for unselected bend and via points; each is rebuilt only when the pixel
	 * size differs from its matching previous…Size field.
	 */
	private static BitmapDescriptor bitmapDescriptorBendPoint = null;
	private static BitmapDescriptor bitmapDescriptorViaPoint = null;
	/**
	 * -1 never equals a real pixel size, so it forces a rebuild on the next request;
	 * resetBitmapSize sets both back to it.
	 */
	private static int previousBendPtSize = -1;
	private static int previousViaPtSize = -1;
	/**
	 * When true, scaledPosX mirrors x about the grid centre and the rectangle and arc opcodes swap
	 * sides and angles. It is set from G.rtl for direction-sensitive icons and cleared at the
	 * start of each entry point.
	 */
	private static boolean flip_horizontal = false;

	// Create ActionBar Icon Image
	static Drawable getIcon(Context context, ButtonType button_type, int icon_bitmap_size, float margin) {
		flip_horizontal = false;
		// Example: a 96 px bitmap with margin 0.1 gives icon_size 76.8 and icon_offset 9.6, so
		// grid 0 maps to 9.6 px and grid 100 to 86.4 px.
		icon_size = icon_bitmap_size * (1f - 2f * margin);
		icon_offset = icon_bitmap_size * margin;
		// ARGB_8888 keeps an alpha channel, so areas drawn in erase mode end up transparent.
		Bitmap bitmap = Bitmap.createBitmap(icon_bitmap_size, icon_bitmap_size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Must come after the icon_size assignment, because resetPaint sizes the text from
		// scaledValue(60).
		resetPaint();
		switch (button_type) {
		case Nav:
			// Three separate lines collected into one path, each a MoveTo followed by a bare pair,
			// and stroked with a single DrawPath.
			drawIcon(canvas,new int[]{
					MoveTo,20,20,80,20,						// Upper parallel line

					MoveTo,20,50,80,50,						// Mid parallel line

					MoveTo,20,80,80,80,						// Lower parallel line
					DrawPath
				});
			break;

		case UnitMiles:				// Distance unit icon - mile sign
		case UnitYards:				//  "         "         yard sign
		case UnitKiloMeters:		//  "         "         km sign
		case UnitMeters:			//  "         "         m sign
		case UnitFeet:				//  "         "         ft sign
			// Text size is 60 grid units, or 0.6 of icon_size; the ruler is drawn first and the
			// unit letters are then centred at (50,35) above it.
			paint.setTextSize(scaledValue(60));
			drawIcon(canvas,new int []{
					MoveTo,10,75,10,95,90,95,90,75,MoveTo,50,80,50,95,MoveTo,30,85,30,95,	// Ruler
					MoveTo,70,85,70,95,DrawPath
			});
			switch (button_type) {
			case UnitMiles:
				// Text2 takes two character codes, then the centre point.
				drawIcon(canvas,new int[]{Text2,'m','i',50,35,DrawPath});
				break;
			case UnitYards:
				drawIcon(canvas,new int[]{Text2,'y','d',50,35,DrawPath});
				break;
			case UnitKiloMeters:
				drawIcon(canvas,new int[]{Text2,'k','m',50,35,DrawPath});
				break;
			case UnitMeters:
				drawIcon(canvas,new int[]{Text1,'m',50,35,DrawPath});
				break;
			case UnitFeet:
				drawIcon(canvas,new int[]{Text2,'f','t',50,35,DrawPath});
				break;
			default:
				break;
			}
			break;

		case Edit:					// Edit button icon
		case StrictEditMode:		// Strict edit or immediate add node mode
			// The pencil outline and body lines are stroked; StyleFill then fills the arc of the
			// tip, and fill style stays set after this array returns.
			drawIcon(canvas,new int[]{
					MoveTo,35,90,31,78,22,69,10,65,0,100,35,90,
					100,25,96,13,87,4,75,0,10,65,

					MoveTo,22,69,87,4,										// Pencil body

					MoveTo,31,78,96,13,DrawPath,							// Pencil body

					StyleFill,
					MoveTo,0,100,ArcTo,-15,85,15,115,285,60,Close,DrawPath		// Pencil tip
			});
			// Erase mode clears a disc over the pencil before the outlined eraser is drawn, so the
			// pencil lines don't show through the eraser.
			if (button_type==ButtonType.StrictEditMode) {
				drawIcon(canvas,new int[]{
						ColorErase,StyleStrokeFill,Circle,70,70,28,DrawPath,	// Eraser head
						ColorDefault,StyleStroke, Circle, 70,70,28,DrawPath		// Eraser head
				});
				drawIcon(canvas,new int[]{
						MoveTo,61,68,61,60,ArcTo,61,51,79,69,180,180,LineTo,79,68,DrawPath,	// Eraser body
						StyleStrokeFill, Rect,56,68,84,83	, DrawPath					// Eraser tip
				});
			}
			break;

		case Append:				// Node add button icon - Append node(s) at the end of the route
			// Mirrored under right-to-left layout so the cursor and the dotted line read in that
			// direction.
			flip_horizontal = G.rtl;
			// Dash,8,6,20 with icon_size 100 gives 8 px on, 6 px off and a phase of 8*20/100 = 1.6
			// px; Dash,0 takes only that one operand and removes dashing. Each node is a disc
			// erased to transparent and then outlined in the edit color, which hides the dashed
			// line beneath it.
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,						// Set node color
					Dash,8,6,20,MoveTo,12,85,88,85,DrawPath,				// Dotted line

					// Draw node from white circle filled with node color
					// and outline circle with node color
					Dash,0,ColorErase,StyleFill,Circle,12,85,12,
					Circle,88,85,12,SetColor,G.edit_button_icon_color,
					StyleStroke,Circle,12,85,12,
					Circle,88,85,12,

					MoveTo,100,60,ArcTo,56,0,100,44,120,240,Close,			// Cursor

					// Plus sign
					MoveTo,78,12,78,32,
					MoveTo,68,22,88,22,DrawPath
			});
			break;

		case Insert:				// Node insert button icon - Insert node(s) between origin and dest
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,
					Dash,8,6,50,MoveTo,12,85,88,85,DrawPath,

					Dash,0,ColorErase,StyleFill,Circle,12,85,12,
					Circle,88,85,12,SetColor,G.edit_button_icon_color,
					StyleStroke,Circle,12,85,12,
					Circle,88,85,12,

					MoveTo,50,66,ArcTo,28,0,72,44,150,240,Close,

					MoveTo,50,12,50,32,				// Plus sign
					MoveTo,40,22,60,22,DrawPath
			});
			break;

		case Bend:					// Bend node button icon
			// The last circles are drawn straight onto the canvas, so this array needs no final
			// DrawPath.
			flip_horizontal = G.rtl;
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,
					Dash,8,6,50,MoveTo,12,85,70,30,88,85,DrawPath,

					Dash,0,ColorErase,StyleFill,Circle,12,85,12,
					Circle,88,85,12,Circle,70,30,6,SetColor,G.edit_button_icon_color,
					StyleStroke,Circle,12,85,12,
					Circle,88,85,12,Circle,70,30,6
			});
			break;

		case Undo:					// Edit button icon - Previous action
			flip_horizontal = G.rtl;
			// The arc starts at 210° and sweeps 195°, and a filled triangle at its open end forms
			// the arrowhead; under right-to-left layout drawIcon mirrors the arc angles.
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,
					AddArc,20,20,80,80,210,195,DrawPath,

					StyleFill,MoveTo,16,50,16,26,35,38,Close,DrawPath
				});
			break;

		case Redo:					// Edit button icon - Next action
			flip_horizontal = G.rtl;
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,
					AddArc,20,20,80,80,135,195,DrawPath,

					StyleFill,MoveTo,84,50,84,26,65,38,Close,DrawPath
				});
			break;

		case DeleteNode:			// Edit button icon - Delete selected node
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,MoveTo,50,95,ArcTo,20,5,80,65,150,240,Close,
					MoveTo,40,25,60,45,MoveTo,40,45,60,25,DrawPath
			});
			break;

		case AddRoute:				// Edit button icon - Start adding a new route
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,
					Dash,8,8,50,MoveTo,12,18,QuadTo,30,5,45,2,CubicTo,105,-5,105,45,50,50,
					MoveTo,88,82,QuadTo,70,95,55,98,CubicTo,-5,105,-5,55,50,50,DrawPath,

					Dash,0,ColorErase,StyleFill,Circle,12,18,10,
					Circle,88,82,10,Circle,50,50,27,SetColor,G.edit_button_icon_color,
					StyleStroke,Circle,12,18,10,
					Circle,88,82,10,Circle,50,50,27,

					MoveTo,50,35,50,65,MoveTo,35,50,65,50,DrawPath
				});
			break;

		case DeleteRoute:			// Edit button icon - Delete selected route
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,
					Dash,8,8,50,MoveTo,12,18,QuadTo,30,5,45,2,CubicTo,105,-5,105,45,50,50,
					MoveTo,88,82,QuadTo,70,95,55,98,CubicTo,-5,105,-5,55,50,50,DrawPath,

					Dash,0,ColorErase,StyleFill,Circle,12,18,10,
					Circle,88,82,10,Circle,50,50,27,SetColor,G.edit_button_icon_color,
					StyleStroke,Circle,12,18,10,
					Circle,88,82,10,Circle,50,50,27,

					// X - delete sign
					MoveTo,39,39,61,61,MoveTo,61,39,39,61,DrawPath
				});
			break;

		case DeleteAllRoutes:		// Edit button icon - Delete all routes
			// After the can and lid outlines, three AddArc/ArcTo pairs with Close form narrow
			// rounded slots, each running from a small top cap down to a bottom cap.
			drawIcon(canvas, new int[]{
					SetColor,G.edit_button_icon_color,
					MoveTo,48,30,15,30,
					22,95,68,95,74,39,								// Trash can body
					MoveTo,24,22,85,44,
					89,28,30,7,Close,								// Lid

					MoveTo,46,13,49,5,75,14,73,22,					// Handle

					AddArc,27,42,33,48,177,180,
					ArcTo,29,77,35,83,357,180,Close,

					AddArc,42,42,48,48,180,180,
					ArcTo,42,77,48,83,0,180,Close,

					AddArc,57,42,63,48,183,180,
					ArcTo,55,77,61,83,3,180,Close,DrawPath
				});
			break;

		case ASF:					// Auto-shape form button
			// Four corner brackets drawn as open polylines frame the icon; the other ASF icons use
			// the same frame.
			drawIcon(canvas, new int[]{
					MoveTo,25,5,5,5,5,25,
					MoveTo,75,5,95,5,95,25,
					MoveTo,95,75,95,95,75,95,
					MoveTo,25,95,5,95,5,75,DrawPath,

					Dash,6,4,40,MoveTo,40,30,74,60,30,70,DrawPath,

					Dash,0,ColorErase,StyleFill, Circle,40,30,10, Circle,73,60,7, Circle,30,70,10,
					ColorDefault,StyleStroke,    Circle,40,30,10, Circle,73,60,7, Circle,30,70,10,DrawPath
				});
			break;

		case Search:				// Search button icon (magnifying glass)
			drawIcon(canvas, new int[]{
					Circle,40,40,30,MoveTo,61,61,72,72,DrawPath,
					StrokeWidth,300,MoveTo,72,72,90,90,DrawPath
				});
			break;

		case Toolbox:				// Show Edit Menu
			drawIcon(canvas, new int[]{
					MoveTo,11,11,29,11,29,29,11,29,Close,
					MoveTo,41,11,59,11,59,29,41,29,Close,
					MoveTo,71,11,89,11,89,29,71,29,Close,

					MoveTo,11,41,29,41,29,59,11,59,Close,
					MoveTo,41,41,59,41,59,59,41,59,Close,
					MoveTo,71,41,89,41,89,59,71,59,Close,

					MoveTo,11,71,29,71,29,89,11,89,Close,
					MoveTo,41,71,59,71,59,89,41,89,Close,
					MoveTo,71,71,89,71,89,89,71,89,Close,

					DrawPath
				});
			break;

		case MapSatellite:			// Toggle to satellite maps
			drawIcon(canvas, new int[]{
					// Satellite panels
					MoveTo,22,57,2,77,12,87,32,67,Close,
					MoveTo,27,62,37,52,
					MoveTo,52,37,62,27,
					MoveTo,57,22,67,32,87,12,77,2,Close,

					// Satellite body
					MoveTo,23,36,51,64,65,50,37,22,Close,

					// Signal waves
					AddArc,37,37,77,77,0,90,
					AddArc,27,27,87,87,0,90,
					AddArc,17,17,97,97,0,90,DrawPath
				});
			break;

		case MapHybrid:				// Toggle to HYBRID map
		case MapNormal:				// Toggle to NORMAL map
			drawIcon(canvas, new int[]{
					// Background and green areas
					StyleFill,SetColor,Color.argb(175,255,238,198),
					Rect,0,0,100,100,StrokeWidth,0,
					SetColor,Color.rgb(150,210,70),
					MoveTo,0,60,48,60,40,100,0,100,Close,
					MoveTo,80,0,100,0,100,30,80,30,Close,
					MoveTo,80,80,100,80,100,100,80,100,Close,DrawPath,

					// Road outlines
					StyleStroke,StrokeWidth,200,SetColor,0xff888888,
					MoveTo,20,0,20,60,
					MoveTo,80,0,80,100,
					MoveTo,0,30,100,30,
					MoveTo,44,80,100,80,DrawPath,

					StrokeWidth,300,MoveTo,0,60,100,60,
					MoveTo,60,0,40,100,DrawPath,

					// Road surfaces
					StrokeWidthDefault,SetColor,0xffffffff,
					MoveTo,20,0,20,60,
					MoveTo,80,0,80,100,
					MoveTo,0,30,100,30,
					MoveTo,44,80,100,80,DrawPath,

					StrokeWidth,200,SetColor,Color.rgb(255,192,0),
					MoveTo,0,60,100,60,
					MoveTo,60,0,40,100,DrawPath,

					ColorErase
				});
			// Both rectangles are stroked 20 units wide in erase mode. Centred at −10 and 110, the
			// MapNormal stroke stays outside the grid and only trims the corners round.
			// MapHybrid's rectangle starts at 0, so it also erases a 10-unit band along the top
			// and left edges, where the hybrid arcs go.
			if (button_type==ButtonType.MapNormal) {
				rectF.set(scaledPosX(-10),scaledPosY(-10),scaledPosX(110),scaledPosY(110));
			} else{
				rectF.set(scaledPosX(0),scaledPosY(0),scaledPosX(110),scaledPosY(110));
			}
			// This width is set directly in pixels as 20 grid units, not through the
			// percentage-based StrokeWidth opcode.
			paint.setStrokeWidth(scaledValue(20));
			canvas.drawRoundRect(rectF,scaledValue(20),scaledValue(20),paint);
			// Each arc is first erased at three times the default width and then redrawn at the
			// default width, so a clear gap surrounds the curved bands in the top-left corner.
			if (button_type==ButtonType.MapHybrid) {
				drawIcon(canvas, new int[]{ColorErase,
					StrokeWidth, 300, AddArc,-25,-25,25,25,0,90,
					AddArc,-40,-40,40,40,0,90,AddArc,-55,-55,55,55,0,90,DrawPath,

					ColorDefault,StrokeWidthDefault, AddArc,-25,-25,25,25,0,90,
					AddArc,-40,-40,40,40,0,90,AddArc,-55,-55,55,55,0,90,DrawPath,
				});
			}
			break;

		case MapTerrain:
			drawIcon(canvas, new int[]{
					MoveTo,47,60,32,37,5,75,
					95,75,60,20,46,42,DrawPath
				});
			break;

		case LocationService:	// Location service setup button
			drawIcon(canvas, new int[]{
					// Location pin
					MoveTo,50,95,ArcTo,20,5,80,65,160,220,
					Close,DrawPath,

					// Location icon upper part
					Circle,50,35,12
				});
			break;

		case ASF_SingleRoute:	// Start Shape Form input search mode (one route or many routes)
		case ASF_MultiRoute:
			paint.setTextSize(scaledValue(60));
			// Text1's character depends on the button type; its 50,50 centre places it inside the
			// brackets.
			drawIcon(canvas, new int[]{
					MoveTo,25,5,5,5,5,25,
					MoveTo,75,5,95,5,95,25,
					MoveTo,95,75,95,95,75,95,
					MoveTo,25,95,5,95,5,75,DrawPath,
					Text1, (button_type==ButtonType.ASF_MultiRoute) ? 77 : 49,50,50,DrawPath
				});
			break;

		case ASF_ToDestination:	// ASF Search Method - To destination
			drawIcon(canvas, new int[]{
					MoveTo,25,5,5,5,5,25,
					MoveTo,75,5,95,5,95,25,
					MoveTo,95,75,95,95,75,95,
					MoveTo,25,95,5,95,5,75,DrawPath,
					SetColor,0xffff0000,StrokeWidth,140,
					Circle,50,50,27,Circle,50,50,17,DrawPath,
					StyleStrokeFill,Circle,50,50,7,DrawPath
				});
			break;

		case ASF_ToNorth:		// ASF Search Method - To a compass direction North
			drawIcon(canvas, new int[]{
					MoveTo,25,5,5,5,5,25,
					MoveTo,75,5,95,5,95,25,
					MoveTo,95,75,95,95,75,95,
					MoveTo,25,95,5,95,5,75,DrawPath
				});
			drawIcon(canvas, new int[]{
					StyleStrokeFill,StrokeWidth,0,SetColor,0xffff0000,
					MoveTo,50,10,35,50,50,50,Close,DrawPath,
					SetColor,Color.rgb(224,0,0),MoveTo,50,10,50,50,65,50,Close,DrawPath,
					SetColor,0xffffffff,MoveTo,50,90,35,50,65,50,Close,DrawPath,
					SetColor,0xffcccccc,MoveTo,50,50,50,90,65,50,Close,DrawPath,
					SetColor,Color.rgb(255,208,0),Circle,50,50,6
				});
			break;

		case ASF_ToSetDir:		// ASF Search Method - Set the compass direction where to go
			drawIcon(canvas, new int[]{
					MoveTo,25,5,5,5,5,25,
					MoveTo,75,5,95,5,95,25,
					MoveTo,95,75,95,95,75,95,
					MoveTo,25,95,5,95,5,75,
					MoveTo,70,32,45,80,45,55,20,55,Close,DrawPath
				});
			break;

		case ASF_IncludeLocation:		// ASF Search Method - Set to include current location
			drawIcon(canvas, new int[]{
					MoveTo,25,5,5,5,5,25,
					MoveTo,75,5,95,5,95,25,
					MoveTo,95,75,95,95,75,95,
					MoveTo,25,95,5,95,5,75,
					MoveTo,50,20,50,30,
					MoveTo,70,50,80,50,
					MoveTo,50,70,50,80,
					MoveTo,20,50,30,50,
					Circle,50,50,20,DrawPath,StyleStrokeFill, Circle,50,50,10,DrawPath
				});
			break;

		case ShowSegment:			// Show segment info button
		case ShowTotal:				// Show total info button
			drawIcon(canvas, new int[]{
					MoveTo,20,85,28,85,MoveTo,46,85,54,85,
					MoveTo,72,85,80,85,
					Circle,11,85,9,Circle,37,85,9,Circle,63,85,9,Circle,89,85,9,DrawPath
				});
			// ShowTotal draws one span across all four nodes with arrowheads pointing out to its
			// ends; ShowSegment marks the gap between the two middle nodes with arrows pointing in
			// from both sides.
			drawIcon(canvas,(button_type==ButtonType.ShowTotal) ?
				new int[]{
						MoveTo,11,5,11,65,
						MoveTo,89,5,89,65,
						MoveTo,11,35,89,35,
						MoveTo,30,20,15,35,30,50,
						MoveTo,70,20,85,35,70,50,DrawPath
				} : new int[]{
						MoveTo,37,5,37,65,
						MoveTo,63,5,63,65,
						MoveTo,5,35,37,35,
						MoveTo,63,35,95,35,
						MoveTo,20,20,33,35,20,50,
						MoveTo,80,20,67,35,80,50,DrawPath
				});
			break;

		case ShowSelectedNode:				// Show selected node info button
			drawIcon(canvas, new int[]{
					MoveTo,20,20,70,50,20,80,DrawPath
				});
			// The glow is a radial gradient disc of radius 40 units, at alpha 160 out to half the
			// radius and fading to transparent at the edge. The shader is cleared straight after
			// so later opcodes paint in flat colors.
			paint.setShader(new RadialGradient(scaledPosX(70),scaledPosY(50),scaledValue(40),
					new int[]{Color.argb(160,255,96,0),Color.argb(0,255,96,0)},
					new float[]{.5f,1.0f},Shader.TileMode.CLAMP));
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(scaledPosX(70),scaledPosY(50),scaledValue(40),paint);
			paint.setShader(null);
			// The two side nodes are erased and the middle node is filled green over the glow; all
			// three are then outlined in the default color.
			drawIcon(canvas, new int[]{
					ColorErase,StyleStrokeFill,Circle,20,20,15,Circle,20,80,15,DrawPath,
					SetColor,0xff00ff00,Circle,70,50,15,DrawPath,
					ColorDefault, StyleStroke,Circle,70,50,15, Circle,20,20,15, Circle,20,80,15,DrawPath
				});
			break;

		case ShowSelectedPath:				// Show selected path info button
			drawIcon(canvas, new int[]{
					SetColor,Color.argb(96,255,96,0),StrokeWidth,500,
					MoveTo,45,15,55,50,45,85,DrawPath,
					ColorDefault,StrokeWidthDefault,MoveTo,15,15,25,50,15,85,
					MoveTo,75,15,85,50,75,85,MoveTo,45,15,55,50,45,85,DrawPath,
					ColorErase,StyleStrokeFill,Circle,15,15,9,Circle,25,50,9,Circle,15,85,9,
					Circle,45,15,9,Circle,55,50,9,Circle,45,85,9,
					Circle,75,15,9,Circle,85,50,9,Circle,75,85,9,DrawPath,
					ColorDefault,StyleStroke,	Circle,15,15,9,Circle,25,50,9,Circle,15,85,9,
					Circle,45,15,9,Circle,55,50,9,Circle,45,85,9,
					Circle,75,15,9,Circle,85,50,9,Circle,75,85,9,DrawPath
				});
			break;

		case ShowBendNode:				// Show bend nodes button
			drawIcon(canvas, new int[]{
					MoveTo,20,20,70,10,90,50,70,90,20,80,DrawPath,

					ColorErase,StyleStrokeFill,
					Circle,20,20,15,Circle,20,80,15,SetColor,0xffffffff,
					Circle,70,10,5,Circle,90,50,5,Circle,70,90,5,DrawPath,

					ColorDefault,StyleStroke,
					Circle,20,20,15,Circle,20,80,15,
					Circle,70,10,5,Circle,90,50,5,Circle,70,90,5,DrawPath
				});
			break;

		case ShowZoomControl:		// Show zoom control button
			drawIcon(canvas, new int[]{
					SetColor,Color.rgb(224,224,224),StyleStrokeFill,
					Rect,5,0,65,60,Rect,35,37,95,97,DrawPath,

					SetColor,Color.rgb(168,168,168),StyleStroke,
					MoveTo,65,0,65,60,5,60,
					MoveTo,95,37,95,97,35,97,DrawPath,

					ColorDefault,
					MoveTo,22,30,48,30,			// -
					MoveTo,35,17,35,43,			// |
					MoveTo,52,67,78,67,DrawPath	// -
				});
			break;

		case RnShowToolbar:	// Show route navigation control
			drawIcon(canvas, new int[]{
					StrokeWidth, 0,SetColor,Color.rgb(224,224,224),StyleFill,
					RoundRect,0,20,100,80,20,20,DrawPath,

					SetColor,G.route_control_button_icon_color,
					MoveTo,10,50,25,40,25,60,Close,
					MoveTo,90,50,75,40,75,60,Close,DrawPath,

					ColorDefault,Circle,50,50,12,
					StrokeWidthDefault,StyleStroke,RoundRect,0,20,100,80,20,20
			});
			break;

		case RnMulti:		// Show route navigation - Multiple or single route
		case RnSingle:
			// A 40-unit text size keeps the character inside the 27-unit centre circle.
			paint.setTextSize(scaledValue(40));
			drawIcon(canvas, new int[]{
					Dash,8,8,50,MoveTo,12,18,QuadTo,30,5,45,2,CubicTo,105,-5,105,45,50,50,
					MoveTo,88,82,QuadTo,70,95,55,98,CubicTo,-5,105,-5,55,50,50,DrawPath,

					Dash,0,ColorErase,StyleFill,Circle,12,18,10,
					Circle,88,82,10,Circle,50,50,27,ColorDefault,StyleStroke,
					Circle,12,18,10,Circle,88,82,10,Circle,50,50,27,
					Text1,(button_type==ButtonType.RnMulti) ? 77 : 49,50,50,DrawPath
			});
			break;

		case RnSeqNone:	// Show route navigation - Sequence display
			paint.setTextSize(scaledValue(60));
			drawIcon(canvas, new int[]{
					SetColor,Color.argb(255,255,255,255),StyleFill,
					Circle,50,50,45,SetColor,G.ColorTheme.colorMarkerOrigin,
					StyleStroke,Circle,50,50,45,DrawPath,
					StyleFill,AddArc,40,20,60,40,210,120,ArcTo,57,50,77,70,330,120,ArcTo,23,50,43,70,90,120,Close,DrawPath
			});
			break;

		case RnSeqAlphabet:	// Show route navigation - Sequence display
		case RnSeqNumber:	// Show route navigation - Sequence display
			paint.setTextSize(scaledValue(60));
			// The trailing SetColor and DrawPath act on an empty path and draw nothing; they only
			// leave the paint white and in fill style for the label drawn next.
			drawIcon(canvas, new int[]{
					SetColor,G.ColorTheme.colorMarkerOrigin,StyleFill,
					Circle,50,50,45,DrawPath,
					SetColor,Color.argb(255,255,255,255),DrawPath
			});
			if (button_type==ButtonType.RnSeqAlphabet) {
				drawIcon(canvas, new int[]{Text1,'A',50,50,DrawPath});
			} else {
				// TextNumber draws the fixed number 9 centred on the disc.
				drawIcon(canvas, new int[]{TextNumber,9,50,50,DrawPath});
			}
			break;

		case RnUp:
			drawIcon(canvas, new int[]{
					StyleFill,SetColor,G.route_control_button_icon_color,
					MoveTo,50,25,25,50,45,50,
					45,75,55,75,55,50,
					75,50,Close,DrawPath});
			break;

		case RnDown:
			drawIcon(canvas, new int[]{
					StyleFill,SetColor,G.route_control_button_icon_color,
					MoveTo,50,75,75,50,55,50,
					55,25, 45,25,45,50,
					25,50,Close, DrawPath});
			break;

		// No break follows: RnFirst draws its end bar and then falls into RnPrev, which adds the
		// same triangle.
		case RnFirst:
			flip_horizontal = G.rtl;
			drawIcon(canvas, new int[]{
					StrokeWidth,150,SetColor,G.route_control_button_icon_color,
					MoveTo,16,24,16,76,Close,DrawPath});
		// Setting the flag again lets RnPrev mirror correctly when it is entered directly.
		case RnPrev:
			flip_horizontal = G.rtl;
			drawIcon(canvas, new int[]{
					StyleFill,SetColor,G.route_control_button_icon_color,
					MoveTo,20,50,70,20,70,80,Close,DrawPath});
			break;

		// Like RnFirst, RnLast falls through into RnNext to add the triangle after its bar.
		case RnLast:
			flip_horizontal = G.rtl;
			drawIcon(canvas, new int[]{
					StrokeWidth,150,SetColor,G.route_control_button_icon_color,
					MoveTo,84,24,84,76,Close,DrawPath});
		case RnNext:
			flip_horizontal = G.rtl;
			drawIcon(canvas, new int[]{
					StyleFill,SetColor,G.route_control_button_icon_color,
					MoveTo,80,50,30,20,30,80,Close,DrawPath});
			break;

		case Compass:			// Compass needle
			// Four zero-width filled triangles form the needle (two reds for the north half, white
			// and grey for the south), and a yellow hub is drawn last.
			drawIcon(canvas, new int[]{
					SetColor,0xffff0000,StyleStrokeFill,StrokeWidth,0,
					MoveTo,50,10,35,50,50,50,Close,DrawPath,
					SetColor,Color.rgb(224,0,0),MoveTo,50,10,50,50,65,50,Close,DrawPath,
					SetColor,0xffffffff,MoveTo,50,90,35,50,65,50,Close,DrawPath,
					SetColor,0xffcccccc,MoveTo,50,50,50,90,65,50,Close,DrawPath,
					SetColor,Color.rgb(255,208,0),Circle,50,50,6
				});
			break;

		case Location:			// Location icon
			drawIcon(canvas, new int[]{
					StrokeWidthDefault,StyleStroke,ColorDefault,
					MoveTo,50,25,50,32,
					MoveTo,67,50,75,50,
					MoveTo,50,67,50,75,
					MoveTo,25,50,32,50,DrawPath,
					Circle,50,50,17,StyleStrokeFill,Circle,50,50,9
				});
			break;

		case ZoomIn:			// ZoomIn icon
			drawIcon(canvas, new int[]{
					StrokeWidthDefault,StyleStroke,ColorDefault,
					MoveTo,30,50,70,50,DrawPath,
					MoveTo,50,30,50,70,DrawPath
				});
			break;

		case ZoomOut:			// ZoomOut icon
			drawIcon(canvas, new int[]{
					StrokeWidthDefault,StyleStroke,ColorDefault,
					MoveTo,30,50,70,50,DrawPath
				});
			break;
		default:				// Default icon
			drawIcon(canvas, new int[]{
					SetColor,Color.argb(255,255,208,0),StyleFill,
					Circle,50,50,40,ColorDefault,Circle,35,40,5,Circle,65,40,5,

					StyleStroke,AddArc,35,42,65,72,15,150,DrawPath
				});
			break;
		}
		// Create Drawable object
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		// The bounds cover the whole bitmap, margin included.
		drawable.setBounds(0, 0, icon_bitmap_size, icon_bitmap_size);
		return drawable;
	}
	// Create LocationButton Icon Image
	static Drawable getIcon(Context context, CheckableImageButton.LocationButton.LocationButtonState lbs, int icon_bitmap_size, float margin) {
		// Same setup as the button icons: margin on each side and a fresh bitmap.
		flip_horizontal = false;
		icon_size = icon_bitmap_size * (1f - 2f * margin);
		icon_offset = icon_bitmap_size * margin;
		Bitmap bitmap = Bitmap.createBitmap(icon_bitmap_size, icon_bitmap_size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		resetPaint();
		switch (lbs) {
		case Inactive:
			drawIcon(canvas, new int[]{
					// Filled dot
					StyleStrokeFill,Circle,50,50,9
			});
			break;

		case Active:
		case Blinking:
			paint.setStyle(Paint.Style.FILL);
			// The gradient spans a radius of 17 units, but the disc is only 9, so just 9/17 ≈ 0.53
			// of it shows: white at the centre shading toward cyan, which it reaches only at 0.7,
			// and never the blue edge.
			paint.setShader(new RadialGradient(scaledPosX(50), scaledPosY(50), scaledValue(17),
					new int[]{Color.WHITE, Color.CYAN, Color.BLUE},
					new float[]{0f, 0.7f, 1.0f}, Shader.TileMode.CLAMP));
			canvas.drawCircle(scaledPosX(50), scaledPosY(50), scaledValue(9), paint);
			paint.setShader(null);
			// An outline at half the default stroke width is drawn over the gradient disc.
			drawIcon(canvas, new int[]{
					// Outline of the dot
					StrokeWidth,50, StyleStroke,Circle,50,50,9
			});
			break;
		}
		// Create Drawable object
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, icon_bitmap_size, icon_bitmap_size);
		return drawable;
	}
	// Create NavMenu Icon Image
	static Drawable getIcon(Context context, NavDrawerBox.NavMenuType menu_type) {
		// Menu icons have no margin. The bitmap is (int)(0.4 × G.button_size) square and the grid
		// spans it edge to edge; for example, a 120 px button gives a 48 px icon.
		flip_horizontal = false;
		icon_size = G.button_size * .4f;
		icon_offset = 0f;
		Bitmap bitmap = Bitmap.createBitmap((int) icon_size, (int) icon_size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		resetPaint();
		switch (menu_type) {
		case Files:
			flip_horizontal = G.rtl;
			drawIcon(canvas, new int[]{
					MoveTo,10,20,10,95,75,95,MoveTo,25,5,90,5,90,80,25,80,25,5,

					// Text lines
					MoveTo,38,20,75,20,
					MoveTo,38,35,65,35,
					MoveTo,38,50,75,50,
					MoveTo,38,65,70,65,DrawPath
			});
			break;
		case FileSave:
			// The disk is filled first. Erase mode then cuts out the label area and the shutter
			// window, ColorDefault restores the shutter slot and the label lines, and an outline
			// at 20% width is stroked last.
			drawIcon(canvas, new int[]{
					StrokeWidth, 0, StyleStrokeFill,
					// Floppy disk body
					MoveTo   ,80, 5, 95, 20, ArcTo , 85, 85, 95, 95, 0, 90,
					ArcTo , 5, 85, 15, 95, 90, 90, ArcTo , 5, 5, 15, 15, 180, 90, Close,DrawPath,
					ColorErase, MoveTo , 18,95,
					ArcTo , 18,45, 28, 60, 180, 90,
					ArcTo , 73,45, 83, 60, 270, 90,
					LineTo  , 83,95, Close, DrawPath,
					MoveTo  , 30,5, 30,30, 70,30, 70,5, Close, DrawPath,
					ColorDefault,
					MoveTo  , 50,5, 50,25, 60,25, 60,5, Close, DrawPath,
					StrokeWidthDefault,
					MoveTo  , 30,60, 70,60, MoveTo , 30,70, 70,70, MoveTo , 30,80, 70,80, Close, DrawPath,

					StrokeWidth, 20, StyleStroke,
					// Floppy disk outline
					MoveTo   ,80, 5, 95, 20, ArcTo , 85, 85, 95, 95, 0, 90,
					ArcTo , 5, 85, 15, 95, 90, 90, ArcTo , 5, 5, 15, 15, 180, 90, Close,DrawPath,
			});
			break;
		case AutoRotate:		// Auto-rotate
			// Four ArcTo corners form a rotated rounded square; two 80° arcs and two filled
			// triangles make the rotation arrows.
			drawIcon(canvas, new int[]{
					AddArc,30,5,40,15,225,90,ArcTo,85,60,95,70,315,90,
					ArcTo,60,85,70,95,45,90,ArcTo,5,30,15,40,135,90,Close,DrawPath,
					AddArc,25,5,95,75,270,80,
					AddArc,5,25,75,95,90,80,DrawPath,
					StrokeWidth,0, StyleStrokeFill,
					MoveTo,100,20,95,45,80,25,Close,
					MoveTo,0,80,5,55,20,75,Close,DrawPath
			});
			break;
		case Portrait:			// Portrait layout
		case Landscape:			// Landscape layout
			drawIcon(canvas, menu_type==NavDrawerBox.NavMenuType.Portrait
					? new int[]{RoundRect, 23,  5, 77,95, 10,10, DrawPath}
					: new int[]{RoundRect, 5,20, 94,78, 10,10, DrawPath});
			// The padlock is drawn on top of either frame: an arched shackle and a filled body
			// rectangle.
			drawIcon(canvas, new int[]{
					// Padlock
					MoveTo,40,50,40,40,ArcTo,40,30,60,50,180,180,LineTo,60,50,DrawPath,
					StyleStrokeFill,Rect,35,50,65,65,DrawPath
			});
			break;
		case SizeSetting:		// Element size setting
			// Each shape is first erased with a stroke-and-fill four times the default width and
			// then outlined, so shapes that overlap show a clear gap where they cross.
			drawIcon(canvas, new int[]{
					Circle,65,33,28,DrawPath,
					ColorErase,StyleStrokeFill,StrokeWidth,400,Circle,25,43,18,DrawPath,
					ColorDefault,StyleStroke,StrokeWidthDefault,Circle,25,43,18,DrawPath,

					ColorErase,StyleStrokeFill,StrokeWidth,400,MoveTo,35,95,65,35,95,95,Close,DrawPath,
					ColorDefault,StyleStroke,StrokeWidthDefault,MoveTo,35,95,65,35,95,95, MoveTo,48,75,83,75,DrawPath,

					ColorErase,StyleStrokeFill,StrokeWidth,400,MoveTo,5,95,25,55,45,95,DrawPath,
					ColorDefault,StyleStroke,StrokeWidthDefault,MoveTo,5,95,25,55,45,95, MoveTo,12,82,38,82,DrawPath
			});
			break;
		case Send:				// Send feedback/bug report
			drawIcon(canvas,new int[]{
					// Envelope body
					AddArc,5,25,15,35,180,90,ArcTo,85,25,95,35,270,90,
					ArcTo,85,75,95,85,0,90,ArcTo,5,75,15,85,90,90,
					Close,

					// Envelope flap and folds
					MoveTo,93,27,ArcTo,40,40,60,60,30,120,LineTo,7,27,
					MoveTo,93,83,63,53,MoveTo,7,83,37,53, DrawPath
			});
			break;
		case Stats:		// Show use statistics
			// Mirrored under right-to-left layout so the bullets sit at the start of each line.
			flip_horizontal = G.rtl;
			drawIcon(canvas, new int[]{
					MoveTo,30,15,95,15, MoveTo,30,40,95,40,
					MoveTo,30,65,75,65, MoveTo,30,90,85,90,DrawPath,
					Circle,10,15,5, Circle,10,40,5, Circle,10,65,5, Circle,10,90,5
			});
			break;
		case Help:
			drawIcon(canvas, new int[]{
					Circle, 50,50,45,
					AddArc,30,20,70,50,200,250,
					LineTo,50,60,DrawPath,
					StyleStrokeFill, Circle,50,78,5, DrawPath
			});
			break;
		case Feedback:
			drawIcon(canvas, new int[]{
					// Speech bubble
					AddArc,5,5,35,45,180,90,ArcTo,65,5,95,45,270,90,
					ArcTo,65,35,95,75,0,90,LineTo,70,75,70,95,40,75, ArcTo,5,35,35,75,90,90,
					Close,
					MoveTo   ,30, 22, 70, 22, MoveTo,30, 38, 70,38, MoveTo , 30, 54, 70, 54, DrawPath,
			});
			break;
		}
		// Create Drawable object
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, (int) icon_size, (int) icon_size);
		return drawable;
	}
	// Create Alert dialog icon Image
	static Drawable getIcon(Context context, IconType icon_type) {
		flip_horizontal = false;
		// Dialog icons use G.icon_size with no margin; the bitmap size truncates it to an int.
		icon_size = G.icon_size;
		icon_offset = 0f;
		Bitmap bitmap = Bitmap.createBitmap((int) icon_size, (int) icon_size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		resetPaint();
		switch (icon_type) {
		case Alert:			// Alert dialog icon
			// The same three-arc triangle is traced twice, filled in amber and then outlined in
			// black; the exclamation bar and dot are then filled in black at zero width.
			drawIcon(canvas, new int[]{
					StrokeWidth,0, SetColor,0xffffc300,
					StyleStrokeFill,AddArc,5,70,25,90,90,120,
					ArcTo,40,10,60,30,210,119,
					ArcTo,75,70,95,90,330,120,
					Close, DrawPath,
					SetColor,0xff000000,StrokeWidthDefault,
					StyleStroke,AddArc,5,70,25,90,90,120,
					ArcTo,40,10,60,30,210,119,
					ArcTo,75,70,95,90,330,120,
					Close,
					DrawPath,

					// Exclamation mark '!'
					StrokeWidth,0,StyleStrokeFill, MoveTo,45,30, 55,30,
					55,60, 45,60,Close, Circle,50,73,8,DrawPath
				});
			break;
		case Info:			// Information dialog icon
			// The disc is filled in the button color, and the dot and stem are then filled in
			// white on top.
			drawIcon(canvas, new int[]{
					StyleStrokeFill,Circle,50,50,45,
					StrokeWidth,0,SetColor,0xffffffff, Circle,50,27,7,
					MoveTo,40,40,55,40,55,70,60,70,60,75,
					40,75,40,70,45,70,45,45,40,45,Close,DrawPath
			});
			break;
		}
		// Create Drawable object
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, (int) icon_size, (int) icon_size);
		return drawable;
	}
	// Create Node Icon Image
	static BitmapDescriptor getIcon(NodeType node_type, boolean selected) {
		// Sequence -1 makes getIconBitmap draw the unlabelled symbol form for origins and
		// destinations.
		return getIcon(node_type, -1, selected);
	}
	static BitmapDescriptor getIcon(NodeType node_type, int sequence, boolean selected) {
		// Pixel size of a node marker, taken from G.marker_size and converted by G.iDP.
		int bitmap_size = G.iDP(G.marker_size);
		// Only unselected bend and via points are cached, since their image ignores the sequence;
		// selected points and origin or destination markers are built fresh on each call.
		if (node_type == NodeType.BendPt && !selected) { // An unselected bend point
			if (previousBendPtSize != bitmap_size) {	// Bitmap size changed?
				previousBendPtSize = bitmap_size;		// Create bitmap image only once per bitmap size
				bitmapDescriptorBendPoint = BitmapDescriptorFactory.fromBitmap(
						getIconBitmap(node_type, bitmap_size, sequence, false));
			}
			return bitmapDescriptorBendPoint;
		} else if (node_type == NodeType.ViaPt && !selected) { // An unselected via point
			if (previousViaPtSize != bitmap_size) {	// Bitmap size changed?
				previousViaPtSize = bitmap_size;		// Create bitmap image only once per bitmap size
				bitmapDescriptorViaPoint = BitmapDescriptorFactory.fromBitmap(
						getIconBitmap(node_type, bitmap_size, sequence, false));
			}
			return bitmapDescriptorViaPoint;
		} else {
			return BitmapDescriptorFactory.fromBitmap(getIconBitmap(node_type, bitmap_size, sequence, selected));
		}
	}
	// Create Marker Icon Image
	static BitmapDescriptor getIcon(MarkerType type)
	{
		// Marker icons are not cached and are rebuilt on every call.
		return BitmapDescriptorFactory.fromBitmap(getIconBitmap(type, G.iDP(G.marker_size)));
	}
	// Create Node Icon Bitmap
	static Bitmap getIconBitmap(NodeType node_type, int node_size, int node_sequence, boolean selected)
	{
		// icon_size is set to node_size even for the smaller bend and via markers, so the grid
		// stays at full node scale and their small circles (radius 12 and 20 units) fit the
		// smaller bitmap.
		flip_horizontal = false;
		icon_size = node_size;
		int marker_size;
		// Bend points use 40% and via points 50% of node_size with integer division; for example,
		// node_size 50 gives 20 and 25.
		if (node_type == NodeType.BendPt)
			marker_size = node_size * 4 / 10;
		else if (node_type == NodeType.ViaPt) {
			marker_size = node_size * 5 / 10;
		} else {
			marker_size = node_size;
		}
		// Keeps a tiny node_size from producing a zero-size bitmap, which Bitmap.createBitmap
		// rejects.
		if (marker_size < 1) marker_size = 1;	// Ensure min size
		// Adds the stroke width plus one pixel, then truncates; for example, marker 20 and stroke
		// 3 give 24.
		int bitmap_size = (int) (marker_size + (G.icon_stroke_width + 1f));
		// The glow ring is at least as wide as the unselected bitmap, so a selected marker's
		// bitmap is at least twice the unselected size.
		float selection_size = Math.max(G.ColorTheme.markerSelectionSize * 2, bitmap_size);
		if (selected) bitmap_size = (int) (bitmap_size + selection_size);	// Make room for the selection circle
		// Centres the node-scale grid in the bitmap with integer division. For the 24 px bend
		// bitmap of a 50 px node, the offset is (24 − 50)/2 = −13, so grid 50 lands at 50·50/100 −
		// 13 = 12, the bitmap centre.
		icon_offset = (bitmap_size - node_size) / 2;
		Bitmap bitmap = Bitmap.createBitmap(bitmap_size, bitmap_size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		resetPaint();

		// Draw marker selection circle
		if (selected) {
			paint.setStyle(Paint.Style.FILL);
			// Integer division, so with an odd size the centre sits half a pixel up and to the
			// left.
			float center = bitmap_size / 2;
			// The gradient holds the From color out to 1 − selection_size/bitmap_size of the
			// radius, then shades to the To color at the edge; for example, bitmap 48 with
			// selection_size 24 starts the shading at half the radius.
			paint.setShader(new RadialGradient(center, center, center,
					new int[]{G.ColorTheme.colorMarkerSelectionFrom, G.ColorTheme.colorMarkerSelectionTo},
					new float[]{1f - selection_size / bitmap_size, 1.0f}, Shader.TileMode.CLAMP));
			canvas.drawCircle(center, center, center, paint);
			paint.setShader(null);
		}

		// Draw marker
		paint.setColor(G.button_icon_color);
		paint.setStyle(Paint.Style.STROKE);
		switch (node_type) {
		case Origin:
		case Destination:	// Node marker
			// A negative sequence, or sequence display turned off, draws the symbol marker;
			// otherwise a colored disc carries a text label.
			if (node_sequence < 0 || G.routeSeq == RouteSeq.None)
			{
				// Stroke width scales with the node's size relative to a button:
				// 600·node_size/button_size percent in integer math. For example, node 50 and
				// button 100 give 300, three times the default width.
				drawIcon(canvas, new int[]{
					StrokeWidth, 600 * node_size/ G.button_size,
					SetColor,0xffffffff, StyleFill,Circle,50,50,45, DrawPath
				});

				// Origins get a ring holding the three-arc shape also used by RnSeqNone;
				// destinations get two rings around a filled dot.
				if (node_type==NodeType.Origin) {
					drawIcon(canvas, new int[]{
						SetColor, G.ColorTheme.colorMarkerOrigin,StyleStroke,Circle,50,50,45,
						StyleFill, AddArc,40,20,60,40,210,120,ArcTo,57,50,77,70,330,120,ArcTo,23,50,43,70,90,120,
						Close, DrawPath
					});
				} else{
					drawIcon(canvas, new int[]{
						SetColor, G.ColorTheme.colorMarkerDestination,StyleStroke,Circle,50,50,45,
						Circle,50,50,27,DrawPath,
						StyleStrokeFill, Circle,50,50,9, DrawPath
					});
				}
			} else {
				// Draw circle with white border
				drawIcon(canvas, new int[]{
						StrokeWidth, 500 * node_size/ G.button_size,
						SetColor, (node_type == NodeType.Origin) ? G.ColorTheme.colorMarkerOrigin : G.ColorTheme.colorMarkerDestination,
						StyleFill, Circle,50,50,47, DrawPath,
						SetColor, 0xffffffff, StyleStroke, Circle,50,50,47, DrawPath
				});
				// Draw sequence label
				if (G.routeSeq==RouteSeq.Alphabet) {
					// Sequences are zero-based letters from 'A'. Below 26 a single letter is
					// drawn. From 26 to 675 two letters are drawn, the first 'A' − 1 + n/26 and
					// the second 'A' + n%26; for example, 26 gives "AA" and 27 gives "AB". At 676
					// and above a fixed two-character mark is drawn instead.
					if (node_sequence<26)
						drawIcon(canvas,new int[]{Text1,65+node_sequence,50,50});
					else if (node_sequence>=676)
						drawIcon(canvas,new int[]{Text2,42,42,50,50});
					else
						drawIcon(canvas,new int[]{Text2,65-1+node_sequence/26,65+node_sequence%26,50,50});
				} else {
					// The label shows sequence + 1, so values up to 998 print as 1 to 999; from
					// 999 on a fixed two-character mark keeps the label at most three characters
					// wide.
					if (node_sequence>=999)
						drawIcon(canvas,new int[]{Text2,35,35,50,50});
					else
						drawIcon(canvas,new int[]{TextNumber,1+node_sequence,50,50});
				}
			}
			break;
		case ViaPt:
			// Via and bend points are a filled circle with a black outline; only the radius and
			// color differ.
			drawIcon(canvas, new int[]{
					StrokeWidth, 200 * node_size/ G.button_size,
					SetColor, G.ColorTheme.colorMarkerViaPt, StyleFill, Circle,50,50,20,
					SetColor, 0xff000000, StyleStroke, Circle,50,50,20, DrawPath,
			});
			break;
		case BendPt:
			drawIcon(canvas, new int[]{
					StrokeWidth, 200 * node_size/ G.button_size,
					SetColor,G.ColorTheme.colorMarkerBendPt, StyleFill, Circle,50,50,12,
					SetColor, 0xff000000, StyleStroke, Circle,50,50,12, DrawPath,
			});
			break;
		}
		return bitmap;
	}
	// Create Marker Icon
	private static Bitmap getIconBitmap(MarkerType marker_type, int marker_size)
	{
		flip_horizontal = false;
		icon_size = marker_size;
		// The bitmap adds the stroke width plus one pixel, truncated, and the grid is centred
		// using half of the extra; for example, marker 40 and stroke 3 give a 44 px bitmap and
		// offset 2.
		int bitmap_size =  (int) (marker_size + G.icon_stroke_width + 1f);
		icon_offset = (bitmap_size - marker_size) / 2;
		Bitmap bitmap = Bitmap.createBitmap(bitmap_size, bitmap_size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		resetPaint();
		switch (marker_type) {
		case Location:
			// At 1000·marker_size/button_size percent, the halo is twice as wide as the icon drawn
			// over it at 500.
			drawIcon(canvas, new int[]{
					// Translucent white halo
					StrokeWidth, 1000 * marker_size/ G.button_size,
					SetColor,0xc0ffffff,
					MoveTo,50,10,50,25,
					MoveTo,75,50,90,50,
					MoveTo,50,75,50,90,
					MoveTo,10,50,25,50,
					Circle,50,50,25, Circle,50,50,10, DrawPath ,

					// Location icon in default color
					StrokeWidth, 500 * marker_size/ G.button_size,
					ColorDefault,
					MoveTo,50,10,50,25,
					MoveTo,75,50,90,50,
					MoveTo,50,75,50,90,
					MoveTo,10,50,25,50,
					Circle,50,50,25, DrawPath,
					StyleStrokeFill, Circle,50,50,10, DrawPath
				});
			break;
		}
		return bitmap;
	}
	// Create Marker Text Icon Image
	static BitmapDescriptor getIcon(LabelType labelType, int font_size, double distance)
	{
		// Called for alignment, anti-aliasing and the transfer mode; the text size, color and
		// stroke width it sets are replaced below, so the icon_size left from the previous icon
		// has no effect here.
		resetPaint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setTextSize(font_size);
		// Converts the distance by the rate for the current unit, looked up by the unit's ordinal.
		distance *= G.distance_unit_conversion_rates[G.distance_unit.ordinal()];
		// Larger values get fewer decimals: 123.4 prints as 123, 12.34 as 12.3, 0.5 as 0.50, 0.05
		// as 0.050, and anything below 0.01 with four places. The comma flag adds the locale's
		// grouping separators.
		String distance_text = String.format(distance >= 100 ? "%,1.0f" :
			distance >= 10 ? "%,1.1f" :
			distance >= 0.1f ? "%,1.2f" :
			distance >= 0.01f ? "%,1.3f" : "%,1.4f", distance);
		// Segment and total labels each take their own shadow and glow widths from the color
		// theme.
		float shadow_size = labelType== LabelType.Segment ? G.ColorTheme.widthShadowSegmentDistance : G.ColorTheme.widthShadowTotalDistance;
		float glow_size = labelType== LabelType.Segment ? G.ColorTheme.widthGlowSegmentDistance : G.ColorTheme.widthGlowTotalDistance;
		float text_width = paint.measureText(distance_text);
		float border_size = shadow_size + glow_size;
		// Width fits the text plus one border of shadow and glow on each side.
		int width = (int) (text_width + border_size * 2f);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// ascent is negative, so descent − ascent is the full line height, and a border is added
		// above and below.
		int height = (int) (border_size * 2f + fontMetrics.descent - fontMetrics.ascent);
		// The extra rows fall below the text, because the baseline stays fixed at border_size −
		// ascent from the top.
		if (labelType == LabelType.Total) height += G.iDP(G.marker_size) / 2 - glow_size;	// Adjust to avoid the overlap with a marker

		// Create bitmap and canvas
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// Draw distance on the canvas
		if (glow_size>0f) {
			// Glow pass: stroking the text at the full border width paints the outer halo; the
			// shadow pass then draws over it at the narrower shadow width, and the text itself
			// comes last at width 0.
			paint.setStrokeWidth(border_size);
			paint.setColor(labelType == LabelType.Segment ? G.ColorTheme.colorGlowSegmentDistance : G.ColorTheme.colorGlowTotalDistance);
			// x is width/2 because resetPaint set centre text alignment; a baseline of border_size
			// − ascent puts the top of the text border_size below the top of the bitmap.
			canvas.drawText(distance_text, width/2, border_size - fontMetrics.ascent, paint);
		}
		if (shadow_size>0f) {
			paint.setStrokeWidth(shadow_size);
			paint.setColor(labelType == LabelType.Segment ? G.ColorTheme.colorShadowSegmentDistance : G.ColorTheme.colorShadowTotalDistance);
			canvas.drawText(distance_text, width/2, border_size - fontMetrics.ascent, paint);
		}
		paint.setColor(labelType == LabelType.Segment ? G.ColorTheme.colorTextSegmentDistance : G.ColorTheme.colorTextTotalDistance);
		paint.setStrokeWidth(0f);
		canvas.drawText(distance_text, width/2, border_size - fontMetrics.ascent, paint);

		// Labels are not cached; each call returns a new descriptor.
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
	// Reset Paint object
	private static void resetPaint() {
		// The path effect, shader and text scale are not reset here, so they carry over from the
		// previous icon unless a sequence sets them. The transfer mode is, since a sequence may
		// end erasing.
		paint.setXfermode(null);
		paint.setColor(G.button_icon_color);
		paint.setStrokeWidth(G.icon_stroke_width);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setTextAlign(Paint.Align.CENTER);
		// Depends on icon_size, so it must run after the caller has set it.
		paint.setTextSize(scaledValue(60));
		paint.setAntiAlias(true);
	}
	// This should be called when a user changes map element size
	static void resetBitmapSize() {
		// Setting -1 makes the next bend and via point requests rebuild their cached descriptors
		// at the new size.
		previousBendPtSize = previousViaPtSize = -1;
	}
	// Draw elements on canvas
	private static void drawIcon(Canvas canvas, int[] actions)
	{
		// Walks the program left to right, and each opcode advances index past exactly its own
		// operands, so a miscounted operand shifts every later value into the wrong role.
		for (int index = 0; index < actions.length; ) {
			// Any value below 1000, including negative coordinates such as -15, starts an x,y pair
			// that extends the path from its current point; so MoveTo,20,20,80,20 moves to (20,20)
			// and then draws a line to (80,20).
			if (actions[index] < 1000) {	// A bare coordinate pair draws a line to that position
				path.lineTo(scaledPosX(actions[index++]), scaledPosY(actions[index++]));
			} else {
				int action = actions[index++];
				switch (action) {
				case StyleStroke:
					paint.setStyle(Paint.Style.STROKE);
					break;
				case StyleFill:
					paint.setStyle(Paint.Style.FILL);
					break;
				case StyleStrokeFill:
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					break;
				case StrokeWidthDefault:
					paint.setStrokeWidth(G.icon_stroke_width); // Set default stroke width
					break;
				case StrokeWidth:
					// The operand is a percentage: 300 gives three times the default width and 0
					// gives zero width, which Android strokes as a hairline.
					paint.setStrokeWidth(G.icon_stroke_width * actions[index++] / 100f);
					break;
				case ColorErase:
					// CLEAR makes every pixel drawn transparent whatever the color, until
					// ColorDefault or SetColor is reached.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					break;
				case ColorDefault:
					paint.setXfermode(null);
					paint.setColor(G.button_icon_color); // Set default color
					break;
				case SetColor:
					paint.setXfermode(null);
					paint.setColor(actions[index++]);
					break;
				case Dash:					// Dashed pattern ON-OFF distance, stroke phase
					// The operands are in grid units and the phase is a percentage of the scaled
					// on-length; when that length is zero no further operands are read and dashing
					// is removed.
					float sz = scaledValue(actions[index++]);
					paint.setPathEffect((sz!=0f) ? new DashPathEffect(new float[] {sz, scaledValue(actions[index++])},
						sz * actions[index++] / 100f) : null);
					break;
				case MoveTo:				// Move to a position
					path.moveTo(scaledPosX(actions[index++]), scaledPosY(actions[index++]));
					break;
				case LineTo:				// Draw a straight line to a position
					path.lineTo(scaledPosX(actions[index++]), scaledPosY(actions[index++]));
					break;
				case CubicTo:				// Draw a bezier curve to a position crossing in-between two positions
					path.cubicTo(scaledPosX(actions[index++]), scaledPosY(actions[index++]),
							scaledPosX(actions[index++]), scaledPosY(actions[index++]),
							scaledPosX(actions[index++]), scaledPosY(actions[index++]));
					break;
				case QuadTo:				// Draw a quadratic bezier curve to a position
					path.quadTo(scaledPosX(actions[index++]), scaledPosY(actions[index++]),
							scaledPosX(actions[index++]), scaledPosY(actions[index++]));
					break;
				case Close:
					// Joins the last point back to the contour's start, which is what lets the
					// triangle and pin shapes fill as closed areas.
					path.close();
					break;
				case DrawPath:				// Draw the accumulated path to the canvas
					// Anything added to the path since the last DrawPath is drawn here in the
					// current style and color, whatever they were when it was added.
					canvas.drawPath(path, paint);
					path.reset();
					break;
				case Circle:				// Draw a circle
					// Circles go straight onto the canvas with the current paint, so a later Close
					// or DrawPath does not affect them.
					canvas.drawCircle(scaledPosX(actions[index++]), scaledPosY(actions[index++]), scaledValue(actions[index++]), paint);
					break;
				case Rect:
					// For example, with flip on, Rect 56,68,84,83 draws from X(84), 16% of the
					// size, to X(56), 44%, with top and bottom unchanged.
					if (flip_horizontal) {	// Swap left and right so the mirrored rectangle stays well-formed
						canvas.drawRect(scaledPosX(actions[index + 2]), scaledPosY(actions[index + 1]),
								scaledPosX(actions[index]), scaledPosY(actions[index + 3]),paint);
						index += 4;
					} else {
						canvas.drawRect(scaledPosX(actions[index++]), scaledPosY(actions[index++]),
								scaledPosX(actions[index++]), scaledPosY(actions[index++]),paint);
					}
					break;
				case RoundRect:
					if (flip_horizontal) {
						rectF.set(scaledPosX(actions[index + 2]), scaledPosY(actions[index + 1]),
								scaledPosX(actions[index]), scaledPosY(actions[index + 3]));
						index += 4;
					} else {
						rectF.set(scaledPosX(actions[index++]), scaledPosY(actions[index++]),
								scaledPosX(actions[index++]), scaledPosY(actions[index++]));
					}
					// The corner radii follow the four bounds in both branches, since index has
					// moved past the bounds either way.
					canvas.drawRoundRect(rectF, scaledValue(actions[index++]), scaledValue(actions[index++]), paint);
					break;
				case AddArc:				// Add an arc to the path
					if (flip_horizontal) {	// Mirror the bounds and the angles
						rectF.set(scaledPosX(actions[index + 2]), scaledPosY(actions[index + 1]),
								scaledPosX(actions[index]), scaledPosY(actions[index + 3]));
						index += 4;
						// Mirroring x maps an angle θ to 180 − θ and reverses the direction, so
						// the new start is 180 − start − sweep and the sweep stays the same; for
						// example, start 210 with sweep 195 becomes start −225, covering −225° to
						// −30°.
						path.addArc(rectF, 180f - actions[index] - actions[index + 1], actions[index + 1]);
						index += 2;
					} else {
						rectF.set(scaledPosX(actions[index++]), scaledPosY(actions[index++]),
								scaledPosX(actions[index++]), scaledPosY(actions[index++]));
						path.addArc(rectF, actions[index++], actions[index++]);
					}
					break;
				case ArcTo:
					if (flip_horizontal) {
						rectF.set(scaledPosX(actions[index + 2]), scaledPosY(actions[index + 1]),
								scaledPosX(actions[index]), scaledPosY(actions[index + 3]));
						index += 4;
						// Same angle mirroring as AddArc; arcTo also joins the arc to the current
						// point with a line, which is how the pin and pencil outlines stay
						// connected.
						path.arcTo(rectF, 180f - actions[index] - actions[index + 1], actions[index + 1]);
						index += 2;
					} else {
						rectF.set(scaledPosX(actions[index++]), scaledPosY(actions[index++]),
								scaledPosX(actions[index++]), scaledPosY(actions[index++]));
						path.arcTo(rectF, actions[index++], actions[index++]);
					}
					break;
				case TextNumber:
					// Text opcodes switch to fill style at zero width and don't restore either, so
					// later shapes in the same array are filled unless a style opcode follows.
					paint.setStrokeWidth(0f);
					paint.setStyle(Paint.Style.FILL);
					int number = actions[index++];
					// Numbers of three or more digits are squeezed to 75% width, and the scale is
					// restored right after drawing.
					if (number>99) 	paint.setTextScaleX(0.75f);
					// The y operand is the vertical centre: subtracting (descent + ascent)/2 moves
					// the baseline down by half the glyph box; for example, ascent −45 and descent
					// 12 shift it by 16.5 px.
					canvas.drawText(String.format("%d",number),scaledPosX(actions[index++]),
							scaledPosY(actions[index++])-(paint.getFontMetrics().descent + paint.getFontMetrics().ascent) / 2f, paint);
					paint.setTextScaleX(1f);
					break;
				case Text1:
					paint.setStrokeWidth(0f);
					paint.setStyle(Paint.Style.FILL);
					// The character operand is a char code, cast and drawn as a one-character
					// string centred on x by the centre alignment.
					canvas.drawText(new char[]{(char)actions[index++]},0,1,scaledPosX(actions[index++]),
							scaledPosY(actions[index++])-(paint.getFontMetrics().descent + paint.getFontMetrics().ascent) / 2f, paint);
					break;
				case Text2:
					paint.setStrokeWidth(0f);
					paint.setStyle(Paint.Style.FILL);
					// Two characters are squeezed to 85% width so they fit about where one would.
					paint.setTextScaleX(0.85f);
					canvas.drawText(new char[]{(char)actions[index++],(char)actions[index++]},0,2,scaledPosX(actions[index++]),
							scaledPosY(actions[index++])-(paint.getFontMetrics().descent + paint.getFontMetrics().ascent) / 2f, paint);
					paint.setTextScaleX(1f);
					break;
				}
			}
		}
	}
	// Calculate actual position of icon(x) from canvas coordinates, converting 'flip_horizontal' option
	private static float scaledPosX(int x)
	{
		// Mirrored x reads as 100 − x; for example, with icon_size 80 and offset 8, x 20 maps to
		// 24 px, or 72 px when flipped.
		return (flip_horizontal) ? icon_size * (100 - x) / 100 + icon_offset : icon_size * x / 100 + icon_offset;
	}
	// Calculate actual position of icon(y) from canvas coordinates
	private static float scaledPosY(int y) {
		// y is never mirrored.
		return icon_size * y / 100 + icon_offset;
	}
	// Calculate actual value of icon from canvas value
	private static float scaledValue(int value)
	{
		// Lengths such as radii, dash lengths and text size are scaled without the offset or
		// mirroring.
		return icon_size * value / 100;
	}
}
