/*
 * Tests drive a page through the handle from createView: draw collects points from the first
 * pressed event until the next unpressed one, keeps the stroke only at release, and then empties
 * the redo list; events while disabled are dropped. getWriteBackBuffer needs setWriteBack with a
 * nonzero buffer first. It paints each stroke as lines three pixels wide over a copy of the base,
 * clipped to the page, then copies rows cut to the smaller of the page and write-back sizes. The
 * public fields let tests read what the engine was given.
 */
package stubs;

import android.content.res.Configuration;
import android.view.View;

import com.galbero.epdhelper.EinkNoteView;
import com.galbero.epdhelper.NativeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's native handwriting engine (a JNI class there), which an app hands to
 * EPDHelper.createEinkNoteView. It does the engine's work in plain Java: a page per handle made by
 * createView and refused after releaseView; a canvas of the app geometry (the panel is portrait,
 * so width and height swap in landscape) holding the background or a given buffer and the strokes
 * drawn, undone and redone whole; each stroke reported back to the view; the canvas copied into
 * the write-back buffer at its stride. Members the project never calls throw
 * UnsupportedOperationException. Not part of the library jar.
 */
public class StubNativeHelper implements NativeHelper {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BRUSH = 1;

    /** What the engine holds for one view. */
    public static class Page {
        public final EinkNoteView view;
        public int width;
        public int height;
        public int[] background;
        public int[] base = new int[0];
        /** Each stroke is its colour, then x and y of each point. */
        public final List<int[]> strokes = new ArrayList<>();
        public final List<int[]> undone = new ArrayList<>();
        public boolean enabled;
        public int pen;
        public int style;
        public int color = 0xFF000000;
        public long writeBack;
        public long writeBackWidth;
        public long writeBackHeight;
        public long bytesPerPixel;
        public long writeBackStride;
        public int refreshes;
        private List<Integer> drawing;

        Page(EinkNoteView view) {
            this.view = view;
        }
    }

    private final Map<Long, Page> pages = new HashMap<>();
    private long handles;
    public byte[] penProperties;
    public int syncDuring;
    public boolean updaterCleared;

    /** The page the engine holds for view, or null when it has none (never made or released). */
    public Page pageOf(View view) {
        return pages.values().stream().filter(p -> p.view == view).findFirst().orElse(null);
    }

    private Page page(long nativeObject) {
        Page page = pages.get(nativeObject);
        if (page == null) {
            throw new IllegalArgumentException("no native view " + nativeObject);
        }
        return page;
    }

    @Override
    public long createView(View view) {
        pages.put(++handles, new Page((EinkNoteView) view));
        return handles;
    }

    @Override
    public void releaseView(long nativeObject) {
        page(nativeObject);
        pages.remove(nativeObject);
    }

    @Override
    public void refreshAll(long nativeObject) {
        page(nativeObject).refreshes++;
    }

    @Override
    public void setGeometry(long nativeObject, int left, int top, int width, int height, int ori) {
        Page page = page(nativeObject);
        boolean landscape = ori == Configuration.ORIENTATION_LANDSCAPE;
        page.width = landscape ? height : width;
        page.height = landscape ? width : height;
        if (page.base.length != page.width * page.height) {
            page.base = new int[page.width * page.height];
            Arrays.fill(page.base, WHITE);
        }
    }

    @Override
    public void setPen(long nativeObject, int pen, int style, int color) {
        Page page = page(nativeObject);
        page.pen = pen;
        page.style = style;
        page.color = color;
    }

    @Override
    public void blank(long nativeObject) {
        Page page = page(nativeObject);
        if (page.background != null && page.background.length == page.base.length) {
            page.base = page.background.clone();
        } else {
            Arrays.fill(page.base, WHITE);
        }
        page.strokes.clear();
        page.undone.clear();
    }

    @Override
    public void enable(long nativeObject, boolean b) {
        page(nativeObject).enabled = b;
    }

    @Override
    public void setBuffer(long nativeObject, int[] fb, int size) {
        Page page = page(nativeObject);
        page.base = Arrays.copyOf(fb, size);
        page.strokes.clear();
        page.undone.clear();
    }

    @Override
    public void setBackground(long nativeObject, int[] bg, int size, boolean lanscale) {
        page(nativeObject).background = Arrays.copyOf(bg, size);
    }

    @Override
    public int getStride(long nativeObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAppGeometryWidth(long nativeObject) {
        return page(nativeObject).width;
    }

    @Override
    public int getAppGeometryHeight(long nativeObject) {
        return page(nativeObject).height;
    }

    @Override
    public boolean redo(long nativeObject) {
        Page page = page(nativeObject);
        return move(page.undone, page.strokes);
    }

    @Override
    public boolean undo(long nativeObject) {
        Page page = page(nativeObject);
        return move(page.strokes, page.undone);
    }

    private static boolean move(List<int[]> from, List<int[]> to) {
        if (from.isEmpty()) {
            return false;
        }
        to.add(from.remove(from.size() - 1));
        return true;
    }

    @Override
    public boolean canRedo(long nativeObject) {
        return !page(nativeObject).undone.isEmpty();
    }

    @Override
    public boolean canUndo(long nativeObject) {
        return !page(nativeObject).strokes.isEmpty();
    }

    @Override
    public void setWriteBack(long nativeObject, long buffer, long width, long height, long bytepp, long stride) {
        Page page = page(nativeObject);
        page.writeBack = buffer;
        page.writeBackWidth = width;
        page.writeBackHeight = height;
        page.bytesPerPixel = bytepp;
        page.writeBackStride = stride;
    }

    @Override
    public void getWriteBackBuffer(long nativeObject, int[] fb) {
        Page page = page(nativeObject);
        if (page.writeBack == 0) {
            throw new IllegalStateException("no write-back buffer attached");
        }
        int[] canvas = page.base.clone();
        for (int[] stroke : page.strokes) {
            for (int i = 1; i < stroke.length; i += 2) {
                line(page, canvas, stroke[0], stroke[Math.max(1, i - 2)], stroke[Math.max(2, i - 1)], stroke[i], stroke[i + 1]);
            }
        }
        int columns = (int) Math.min(page.writeBackWidth, page.width);
        for (int y = 0; y < Math.min(page.writeBackHeight, page.height); y++) {
            System.arraycopy(canvas, y * page.width, fb, (int) (y * page.writeBackStride), columns);
        }
    }

    private static void line(Page page, int[] canvas, int color, int x0, int y0, int x1, int y1) {
        int steps = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            for (int py = Math.max(0, y - BRUSH); py <= Math.min(page.height - 1, y + BRUSH); py++) {
                for (int px = Math.max(0, x - BRUSH); px <= Math.min(page.width - 1, x + BRUSH); px++) {
                    canvas[py * page.width + px] = color;
                }
            }
        }
    }

    @Override
    public void getWriteBackBufferByAddr(long nativeObject, int[] fb, long buffer, long width, long height, long bytepp, long stride) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPenProperties(byte[] penData) {
        penProperties = penData;
    }

    @Override
    public void setSyncDuring(int during) {
        syncDuring = during;
    }

    @Override
    public void draw(long nativeEinkNoteObject, short x, short y, short p, boolean state) {
        Page page = page(nativeEinkNoteObject);
        if (!page.enabled) {
            return;
        }
        if (state && page.drawing == null) {
            page.drawing = new ArrayList<>(Arrays.asList(page.color, (int) x, (int) y));
            page.view.onPress(page.pen, page.style, page.color, x, y, p);
        } else if (state) {
            page.drawing.addAll(Arrays.asList((int) x, (int) y));
            page.view.onMove(x, y, p);
        } else if (page.drawing != null) {
            page.drawing.addAll(Arrays.asList((int) x, (int) y));
            page.strokes.add(page.drawing.stream().mapToInt(Integer::intValue).toArray());
            page.undone.clear();
            page.drawing = null;
            page.view.onRelease(x, y, p);
        }
    }

    @Override
    public void clearUpdater() {
        updaterCleared = true;
    }

    @Override
    public void restoreUpdater() {
        updaterCleared = false;
    }
}
