/*
 * Starts the app once and checks that the waiting view is gone and that the map, toolbar, UI
 * manager, compass and zoom controls are shown. It then checks the toolbar's child layout after a
 * move, and that an icon drawn after the normal-map icon still has pixels.
 */
package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class StartTest extends AppTestBase {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startReachesMapReadyAndShowsTheControls() {
        start();
        assertNotNull(G.map);
        assertEquals(View.GONE, activity.findViewById(R.id.waiting).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_toolbar).getVisibility());
        assertEquals(View.VISIBLE, G.uiManager.getVisibility());
        assertEquals(View.VISIBLE, button(ButtonType.Compass).getVisibility());
        assertEquals(View.VISIBLE, button(ButtonType.ZoomIn).getVisibility());

        // placed lower in its parent, the toolbar still lays its groups out inside itself
        View toolbar = activity.findViewById(R.id.action_toolbar);
        // Child tops are relative to their parent, so moving the toolbar down 50 px must leave the
        // Nav group's top at 0.
        toolbar.layout(0, 50, toolbar.getWidth(), 50 + toolbar.getHeight());
        assertEquals(0, ((View) button(ButtonType.Nav).getParent()).getTop());

        // the normal-map icon ends erasing; an icon built after it still draws
        IconBuilder.getIcon(activity, ButtonType.MapNormal, 48, 0.125f);
        Bitmap search = ((BitmapDrawable) IconBuilder.getIcon(activity, ButtonType.Search, 48, 0.125f)).getBitmap();
        int drawn = 0;
        // Counts pixels of the 48 by 48 icon with any alpha; a single drawn pixel is enough to
        // pass.
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                if (Color.alpha(search.getPixel(x, y)) > 0) drawn++;
        assertTrue(drawn > 0);
    }
}
