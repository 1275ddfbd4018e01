/*
 * Drawing-surface contract covering lifecycle, pen, undo/redo, background, rotation, refresh,
 * saving and raw stroke input, plus bit flags for supported features.
 */
package com.galbero.epdhelper;

import android.graphics.Bitmap;

public interface Drawer {
    /**
     * Feature bits tested against getFunctions(): ROTATE is 0x1, REDO_UNDO is 0x10 and COLOR is
     * 0x100. FULL_FUNCTION sets all 32 bits, so every such test passes.
     */
    int ROTATE = 0X1;
    int REDO_UNDO = 0X1 << 4;
    int COLOR = 0X1 << 8;
    int FULL_FUNCTION = 0xffffffff;

    void start();

    void quit();

    void start(Bitmap b);

    void clean();

    void enable(boolean enable);

    void refresh();//有些epd需要"打底"，一般是每刷就是6次

    void refreshAll();//有些epd需要"刷透"

    void setPen(int pen, int penStyle, int color);

    boolean redo();

    boolean undo();

    boolean canRedo();

    boolean canUndo();

    void setBackground(Bitmap b);

    void rotate();

    void rotated();

    boolean saveTo(String filePath);

    void setDrawStatusListener(DrawStatusLisenter l);

    void onStart();

    void onStop();

    Bitmap getBitmap();

    int getFunctions();

    void draw(short dx,short dy,short dpressure,boolean dstate);

    void clearUpdater();

    void restoreUpdater();
}
