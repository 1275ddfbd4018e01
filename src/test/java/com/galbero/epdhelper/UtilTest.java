/*
 * Checks Util.fitTo and Util.save on bitmaps whose left half is red and right half blue, so a
 * pixel's colour shows which half it came from after scaling, turning or a PNG round trip.
 */
package com.galbero.epdhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Left half red, right half blue. */
    private static Bitmap halves(int w, int h, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(w, h, config);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                b.setPixel(x, y, x < w / 2 ? Color.RED : Color.BLUE);
            }
        }
        return b;
    }

    @Test
    public void fitToKeepsSameSizeScalesPerAxisAndTurns() {
        Bitmap src = halves(4, 2, Bitmap.Config.RGB_565);
        // Same size and no turn returns the very same object, not a copy.
        assertSame(src, Util.fitTo(src, 4, 2, false));

        Bitmap scaled = Util.fitTo(src, 8, 6, false);
        // A scaled result is ARGB_8888 even from an RGB_565 source.
        assertEquals(Bitmap.Config.ARGB_8888, scaled.getConfig());
        // Width and height scale apart, by 2 and 3: (1, 5) lies over source x 0, red, and (6, 0)
        // over source x 3, blue.
        assertEquals(Color.RED, scaled.getPixel(1, 5));
        assertEquals(Color.BLUE, scaled.getPixel(6, 0));

        // Turned 270 degrees: the source's left half ends at the bottom.
        Bitmap turned = Util.fitTo(halves(4, 2, Bitmap.Config.ARGB_8888), 2, 4, true);
        // (0, 3) comes from source (0, 0) and (1, 0) from source (3, 1).
        assertEquals(Color.RED, turned.getPixel(0, 3));
        assertEquals(Color.BLUE, turned.getPixel(1, 0));
    }

    @Test
    public void savesPngAndReportsFailure() throws Exception {
        File png = new File(folder.getRoot(), "page.png");
        assertTrue(Util.save(halves(6, 4, Bitmap.Config.ARGB_8888), png.getPath()));
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap read = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(6, read.getWidth());
        assertEquals(Color.BLUE, read.getPixel(5, 3));

        // A missing folder gives false rather than an exception.
        assertFalse(Util.save(halves(2, 2, Bitmap.Config.ARGB_8888), new File(folder.getRoot(), "no/such/dir.png").getPath()));
    }
}
