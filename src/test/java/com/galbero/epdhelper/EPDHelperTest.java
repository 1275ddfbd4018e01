/*
 * Checks EPDHelper's wrappers over the e-ink members that the stubs add to Window, SurfaceView and
 * Surface: each is called through the shared helper and read back through the stub's getter. The
 * fields are set up afresh for every test, as JUnit makes a new instance for each.
 */
package com.galbero.epdhelper;

import android.app.Activity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EPDHelperTest {
    private final EPDHelper helper = EPDHelper.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void oneSharedInstance() {
        assertSame(helper, EPDHelper.getInstance());
    }

    @Test
    public void setsWindowRefreshModeFromModeOrRawValue() {
        Window window = activity.getWindow();
        helper.setRefreshMode(window, EPDHelper.Mode.GC16_LOCAL_RECT);
        // The enum maps to 0x484, while the int overload passes its value as is: 0x402 | 0x80
        // gives 0x482.
        assertEquals(0x484, window.getRefreshMode());
        helper.setRefreshMode(window, 0x402 | 0x80);
        assertEquals(0x482, window.getRefreshMode());
    }

    @Test
    public void setsSurfaceViewRefreshMode() {
        SurfaceView view = new SurfaceView(activity);
        helper.setSurfaceViewRefreshMode(view, EPDHelper.Mode.A2);
        assertEquals(0x10, view.getRefreshMode());
    }

    @Test
    public void forcesGlobalRefreshNowOrLater() {
        Window window = activity.getWindow();
        assertNull(window.getGlobalRefresh());
        helper.forceGLobalRefresh(window, true);
        assertEquals(Boolean.TRUE, window.getGlobalRefresh());
        helper.forceGLobalRefresh(window, false);
        assertEquals(Boolean.FALSE, window.getGlobalRefresh());
    }

    @Test
    public void pairsSurfaceBufferAndReadsItsGeometry() {
        Surface surface = new Surface();
        surface.setBufferGeometry(300, 400, 2, 304);
        // Buffers come from a counter that starts above 0; a second getBuffer without putBuffer
        // throws IllegalStateException.
        assertTrue(helper.getBuffer(surface) != 0);
        try {
            helper.getBuffer(surface);
            fail("buffer taken twice");
        } catch (IllegalStateException expected) {
        }
        helper.putBuffer(surface);
        assertTrue(helper.getBuffer(surface) != 0);
        // Each getter returns what setBufferGeometry stored, in width, height, format, stride
        // order.
        assertEquals(300, helper.getBufferWidth(surface));
        assertEquals(400, helper.getBufferHeight(surface));
        assertEquals(2, helper.getBufferFormat(surface));
        assertEquals(304, helper.getBufferStride(surface));

        helper.setWindowFocus(surface, true);
        assertTrue(surface.hasWindowFocus());
        // A null surface must be accepted without an exception.
        helper.setWindowFocus(null, false);
        helper.setWindowFocus(surface, false);
        assertFalse(surface.hasWindowFocus());
    }
}
