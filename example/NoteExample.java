/*
 * Plays an app's whole session with the note view: refresh mode, a ruled background, the view over
 * StubNativeHelper with a printing listener, layout, a surface, two strokes, undo and redo, a
 * saved PNG, then release. Layout must come before the surface, which takes its size from the
 * laid-out view. The view must be enabled before the strokes, which the engine otherwise drops.
 */
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.galbero.epdhelper.DrawStatusLisenter;
import com.galbero.epdhelper.EPDHelper;
import com.galbero.epdhelper.EinkNoteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubDisplay;
import stubs.StubNativeHelper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * How an app uses epdhelper, run under Robolectric with the stand-ins of stubs/ for the device's
 * engine and display: mvn -q test -Dtest=NoteExample -Dnote.png=/tmp/note.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NoteExample {
    @Test
    public void takeANote() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EPDHelper epd = EPDHelper.getInstance();
        epd.setRefreshMode(activity.getWindow(), EPDHelper.Mode.GC16_LOCAL_RECT);

        // Ruled paper, as the app shows it (landscape).
        Bitmap paper = Bitmap.createBitmap(470, 272, Bitmap.Config.ARGB_8888);
        paper.eraseColor(Color.rgb(255, 250, 225));
        Paint rule = new Paint();
        rule.setColor(Color.rgb(150, 180, 230));
        // Rules are 2 pixels thick every 34 pixels: y = 34 through 238, seven in all, since 272
        // fails y < height.
        for (int y = 34; y < paper.getHeight(); y += 34) {
            new Canvas(paper).drawRect(0, y, paper.getWidth(), y + 2, rule);
        }

        // The 40 goes to the engine's setSyncDuring and the bytes to setPenProperties at creation;
        // paper is pushed only in the layout pass.
        EinkNoteView note = (EinkNoteView) epd.createEinkNoteView(activity, new StubNativeHelper(), paper, 40, new byte[]{1, 0, 2});
        note.setDrawStatusListener(new DrawStatusLisenter() {
            public void statusChanged(Status status) {
                System.out.println("status " + status);
            }

            public void onPress(int type, int style, int color, int x, int y, int pressure) {
                System.out.println("press (" + x + ", " + y + ") pen " + type + " colour " + Integer.toHexString(color));
            }

            public void onMove(int x, int y, int pressure) {
                System.out.println("move (" + x + ", " + y + ") pressure " + pressure);
            }

            public void onRelease(int x, int y, int pressure) {
                System.out.println("release (" + x + ", " + y + ")");
            }
        });
        activity.setContentView(note);
        shadowOf(getMainLooper()).idle();

        // The device's display: a surface of the portrait panel's geometry.
        Surface surface = new Surface();
        // Width and height swap because the panel is portrait and the activity landscape; a stride
        // equal to the buffer width packs the rows.
        surface.setBufferGeometry(note.getHeight(), note.getWidth(), 1, note.getHeight());
        SurfaceHolder holder = StubDisplay.holder(surface);
        // This attaches the surface's buffer as the engine's write-back, without which getBitmap
        // gives null.
        note.surfaceCreated(holder);

        // Two strokes, fed as the digitizer would, in the panel's coordinates.
        note.setPen(2, 0, Color.BLUE);
        note.enable(true);
        int[][] strokes = {{40, 60, 80, 120, 120, 200, 160, 300, 200, 400}, {220, 60, 60, 120, 220, 200, 60, 300, 220, 400}};
        for (int[] stroke : strokes) {
            for (int i = 0; i < stroke.length; i += 2) {
                note.draw((short) stroke[i], (short) stroke[i + 1], (short) 200, true);
            }
            // Repeating the last point with state false and pressure 0 ends the stroke; only then
            // is it stored and undoable.
            note.draw((short) stroke[stroke.length - 2], (short) stroke[stroke.length - 1], (short) 0, false);
        }

        // Undo takes back the zigzag, so this prints canUndo true, canRedo true; after redo it
        // prints canUndo true, canRedo false.
        note.undo();
        System.out.println("undo: canUndo " + note.canUndo() + ", canRedo " + note.canRedo());
        note.redo();
        System.out.println("redo: canUndo " + note.canUndo() + ", canRedo " + note.canRedo());

        String path = System.getProperty("note.png", "note.png");
        note.saveTo(path);
        Bitmap page = note.getBitmap();
        System.out.println("saved " + path + " " + page.getWidth() + "x" + page.getHeight());

        // surfaceDestroyed gives the buffer back and keeps a snapshot; after quit the engine no
        // longer knows this view.
        note.surfaceDestroyed(holder);
        note.quit();
    }
}
