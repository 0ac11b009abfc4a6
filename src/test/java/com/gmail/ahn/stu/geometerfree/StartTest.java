package com.gmail.ahn.stu.geometerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startReachesMapReadyAndShowsTheControls() {
        start();
        assertNotNull(G.map);
        assertEquals(View.GONE, activity.findViewById(R.id.waiting).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_toolbar).getVisibility());
        assertEquals(View.VISIBLE, G.uiManager.getVisibility());
        assertEquals(View.VISIBLE, button(ButtonType.Compass).getVisibility());
        assertEquals(View.VISIBLE, button(ButtonType.ZoomIn).getVisibility());
    }
}
