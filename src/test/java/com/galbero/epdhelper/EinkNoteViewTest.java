/*
 * Drives EinkNoteView against StubNativeHelper, whose Page fields show what the view sent to the
 * engine, and against StubDisplay, which plays the surface the device would create. Most tests lay
 * the view out first, because the engine's geometry and background arrive only in the layout pass.
 * Picture tests then create a surface, as getBitmap and saveTo need a write-back buffer. The
 * listener appends every callback to told, so the order of status and pen events is checked as one
 * list.
 */
package com.galbero.epdhelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubDisplay;
import stubs.StubNativeHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EinkNoteViewTest {
    private static final byte[] PEN_DATA = {1, 2, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final StubNativeHelper engine = new StubNativeHelper();
    private final List<String> told = new ArrayList<>();
    private Activity activity;
    private EinkNoteView view;
    private StubNativeHelper.Page page;

    /** A 4x4 background whose top-left quarter is red and the rest white. */
    private static Bitmap background() {
        Bitmap bg = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.WHITE);
        for (int i = 0; i < 4; i++) {
            // i = 0..3 gives (0,0), (1,0), (0,1) and (1,1), the 2x2 top-left quarter.
            bg.setPixel(i % 2, i / 2, Color.RED);
        }
        return bg;
    }

    /** The note view of an app's Activity, with a listener writing down what it is told. */
    private void create() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = (EinkNoteView) EPDHelper.getInstance().createEinkNoteView(activity, engine, background(), 40, PEN_DATA);
        view.setDrawStatusListener(new DrawStatusLisenter() {
            public void statusChanged(Status status) {
                told.add(status.name());
            }

            public void onPress(int type, int style, int color, int x, int y, int pressure) {
                told.add("press " + type + " " + style + " " + color + " " + x + " " + y + " " + pressure);
            }

            public void onMove(int x, int y, int pressure) {
                told.add("move " + x + " " + y + " " + pressure);
            }

            public void onRelease(int x, int y, int pressure) {
                told.add("release " + x + " " + y + " " + pressure);
            }
        });
        // Kept so assertions read the engine's state directly; pageOf returns null once the view
        // is released.
        page = engine.pageOf(view);
    }

    private void layOut() {
        create();
        activity.setContentView(view);
        shadowOf(getMainLooper()).idle();
    }

    /** Plays the display: a surface with the panel's geometry and a wider stride, created. */
    private Surface createSurface(int format) {
        Surface surface = new Surface();
        // Stride is width + 3 so that stride and width differ: the engine writes row y at y *
        // stride.
        surface.setBufferGeometry(page.width, page.height, format, page.width + 3);
        view.surfaceCreated(StubDisplay.holder(surface));
        return surface;
    }

    private void stroke(int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            // Pressure is 9 throughout: the first true draw presses, the rest move.
            view.draw((short) xy[i], (short) xy[i + 1], (short) 9, true);
        }
        // The last point repeats with state false and pressure 0, which ends the stroke, so the
        // release reports that point.
        view.draw((short) xy[xy.length - 2], (short) xy[xy.length - 1], (short) 0, false);
    }

    private int canvasAt(int x, int y) {
        // base is row-major and page.width wide. It holds what blank, setBuffer or the background
        // put there, but no strokes, which the engine paints only into the write-back copy.
        return page.base[y * page.width + x];
    }

    @Test
    public void createsNoteViewWithPenDataAndSyncAndBackgroundAfterLayout() {
        create();
        assertArrayEquals(PEN_DATA, engine.penProperties);
        assertEquals(40, engine.syncDuring);
        assertNull(page.background);
        activity.setContentView(view);
        shadowOf(getMainLooper()).idle();
        assertNotNull(page.background);

        // The kept background is pushed once: a later layout change leaves the strokes.
        view.enable(true);
        stroke(5, 5, 9, 9);
        // Moving the view one pixel forces another layout. canUndo staying true shows neither
        // blank nor setBuffer was called, as both clear the engine's strokes.
        view.layout(1, 0, view.getWidth() + 1, view.getHeight());
        assertTrue(view.canUndo());
    }

    @Test
    @Config(qualifiers = "land")
    public void layoutGivesGeometryAndPushesTurnedBackgroundThenBlanks() {
        layOut();
        // In landscape the engine swaps width and height, so its width is the view's height.
        assertEquals(view.getHeight(), page.width);
        assertEquals(view.getWidth(), page.height);
        assertEquals(page.width * page.height, page.background.length);
        // The view's top-left quarter is red; the panel is turned, so it lies bottom-left there.
        assertEquals(Color.RED, canvasAt(1, page.height - 2));
        assertEquals(Color.WHITE, canvasAt(1, 1));
        // Layout blanked the canvas after the background was pushed: blank copies the background
        // into base when their sizes match.
        assertArrayEquals(page.background, page.base);

        view.setBackground((Bitmap) null);
        assertArrayEquals(page.background, page.base);
    }

    @Test
    public void layoutCallsNothingNativeWithoutChangeOrAfterQuit() {
        layOut();
        view.start(Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888));
        view.requestLayout();
        shadowOf(getMainLooper()).idle();
        // Still 0 from the transparent bitmap given to start: a layout with unchanged size must
        // not blank the canvas.
        assertEquals(0, canvasAt(1, 1));

        view.quit();
        // After quit the engine throws IllegalArgumentException for the released handle, so this
        // layout passing shows the view calls nothing native.
        view.layout(0, 0, 10, 10);
    }

    @Test
    public void surfaceCreateAttachesWriteBackAndDestroyKeepsSnapshotAndPutsItBack() {
        layOut();
        Surface surface = createSurface(1);
        assertTrue(page.writeBack != 0);
        // Format 1 means 4 bytes per pixel; the stride is handed on unchanged.
        assertEquals(4, page.bytesPerPixel);
        assertEquals(page.width + 3, page.writeBackStride);

        view.surfaceDestroyed(StubDisplay.holder(surface));
        assertEquals(0, page.writeBack);
        assertEquals(Arrays.asList("READY", "STOPPED"), told);
        // This succeeds only if surfaceDestroyed gave the buffer back, as the stub Surface throws
        // while the buffer is held.
        EPDHelper.getInstance().getBuffer(surface);
        // The snapshot stands in for the surface until onStop drops it.
        assertEquals(view.getWidth(), view.getBitmap().getWidth());
        view.onStop();
        assertNull(view.getBitmap());

        // A new surface after a lost one is pictured live, not from the old snapshot.
        view.surfaceDestroyed(StubDisplay.holder(createSurface(1)));
        createSurface(1);
        view.setPen(3, 1, Color.BLUE);
        view.enable(true);
        stroke(10, 20, 12, 24);
        // (11, 22) is the midpoint of the segment from (10, 20) to (12, 24), which the engine
        // paints with a brush reaching one pixel each side.
        assertEquals(Color.BLUE, view.getBitmap().getPixel(11, 22));
    }

    @Test
    public void bytesPerPixelFollowFormat() {
        layOut();
        // Pairs of surface format and the bytes per pixel expected at setWriteBack; each surface
        // is destroyed before the next is made.
        int[][] formatToBytes = {{2, 4}, {3, 3}, {4, 2}, {7, 4}};
        for (int[] pair : formatToBytes) {
            Surface surface = createSurface(pair[0]);
            assertEquals(pair[1], page.bytesPerPixel);
            view.surfaceDestroyed(StubDisplay.holder(surface));
        }
    }

    @Test
    public void createOnSameSurfacePutsFirstAndForeignDestroyIsIgnored() {
        layOut();
        Surface surface = createSurface(1);
        // A second create on the same surface must put the buffer back first, or the stub
        // Surface's getBuffer would throw.
        view.surfaceCreated(StubDisplay.holder(surface));
        assertTrue(page.writeBack != 0);

        // A destroy for another surface is ignored: the write-back stays and no STOPPED status
        // follows.
        view.surfaceDestroyed(StubDisplay.holder(new Surface()));
        assertTrue(page.writeBack != 0);
        assertEquals(Arrays.asList("READY", "READY"), told);
    }

    @Test
    public void penDrawsThroughEngineAndListenerGetsTurnedPoints() {
        layOut();
        view.setPen(3, 1, Color.BLUE);
        view.enable(true);
        stroke(10, 20, 12, 24);
        int h = page.height;
        // Listener points are turned: engine point (x, y) reaches it as (height - y, x), so the
        // press at (10, 20) arrives as (h - 20, 10).
        assertEquals(Arrays.asList("press 3 1 " + Color.BLUE + " " + (h - 20) + " 10 9",
                "move " + (h - 24) + " 12 9", "release " + (h - 24) + " 12 0"), told);
        createSurface(1);
        // The surface is created after drawing, yet the stroke shows, since the engine paints
        // stored strokes into every write-back copy.
        assertEquals(Color.BLUE, view.getBitmap().getPixel(11, 22));
    }

    @Test
    public void undoesAndRedoesWholeStrokes() {
        layOut();
        view.enable(true);
        assertFalse(view.canUndo());
        // Undo and redo return false when there is nothing to move; they take or restore one whole
        // stroke at a time.
        assertFalse(view.undo());
        stroke(5, 5, 9, 9);
        assertTrue(view.canUndo());
        assertTrue(view.undo());
        assertFalse(view.canUndo());
        assertTrue(view.canRedo());
        assertTrue(view.redo());
        assertFalse(view.canRedo());
        assertFalse(view.redo());
    }

    @Test
    @Config(qualifiers = "land")
    public void picturesThePageTurnedAndSavesIt() throws Exception {
        layOut();
        assertNull(view.getBitmap());
        File png = new File(folder.getRoot(), "page.png");
        view.saveTo(png.getPath());
        // File.length is 0 for an empty or a missing file, so this only shows nothing was written.
        assertEquals(0, png.length());

        createSurface(1);
        Bitmap picture = view.getBitmap();
        int w = view.getWidth();
        int h = view.getHeight();
        assertEquals(w, picture.getWidth());
        assertEquals(h, picture.getHeight());
        // The red quarter sits top-left in view coordinates, while in the engine's base it lay
        // bottom-left, so the picture comes back in the view's orientation.
        assertEquals(Color.RED, picture.getPixel(w / 4, h / 4));
        assertEquals(Color.WHITE, picture.getPixel(w * 3 / 4, h / 4));
        assertEquals(Color.WHITE, picture.getPixel(w / 4, h * 3 / 4));

        view.saveTo(png.getPath());
        byte[] bytes = Files.readAllBytes(png.toPath());
        assertEquals(w, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    @Test
    public void startsFromPageBitmapAndCleans() {
        layOut();
        Bitmap blue = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        view.start(blue);
        // The bottom-right pixel turning blue shows start pushes the whole bitmap as the canvas.
        assertEquals(Color.BLUE, canvasAt(page.width - 1, page.height - 1));
        view.clean();
        assertArrayEquals(page.background, page.base);
    }

    @Test
    public void refreshesAllEverySixthAndClearsAndRestoresUpdater() {
        layOut();
        for (int i = 0; i < 5; i++) {
            view.refresh();
        }
        // Five refresh calls reach nothing; the sixth calls the engine's refreshAll, while
        // refreshAll goes through each time.
        assertEquals(0, page.refreshes);
        view.refresh();
        assertEquals(1, page.refreshes);
        view.refreshAll();
        assertEquals(2, page.refreshes);

        view.clearUpdater();
        assertTrue(engine.updaterCleared);
        view.restoreUpdater();
        assertFalse(engine.updaterCleared);
    }

    @Test
    public void inputFollowsFocusRotationAndStop() {
        layOut();
        view.onWindowFocusChanged(true);
        // Gaining focus enables input after 500 ms, not at once; losing focus disables it at once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(page.enabled);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(page.enabled);
        view.onWindowFocusChanged(false);
        assertFalse(page.enabled);

        view.rotate();
        assertEquals(View.INVISIBLE, view.getVisibility());
        view.rotated();
        assertEquals(View.VISIBLE, view.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(page.enabled);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(page.enabled);

        view.onStop();
        assertFalse(page.enabled);

        // Quitting drops a pending enable, so the released engine view is not called.
        view.onWindowFocusChanged(true);
        view.rotated();
        view.quit();
        // Any enable still pending would hit the released handle, for which the engine throws.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void consumesTouchDownMoveUpCancelOnly() {
        layOut();
        int[] consumed = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL};
        for (int action : consumed) {
            // The arguments are downTime, eventTime, action, x, y, metaState. Down, move, up and
            // cancel must be consumed; other actions must not.
            assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0)));
        }
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 1, 1, 0)));
    }

    @Test
    public void quitReleasesEngineViewOnce() {
        layOut();
        view.quit();
        assertNull(engine.pageOf(view));
        // A second quit must not call releaseView again, which throws for a handle the engine no
        // longer holds.
        view.quit();
    }
}
