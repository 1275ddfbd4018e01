/*
 * Native drawing backend driven by EinkNoteView. createView returns a handle that the per-view
 * methods take as nativeObject until releaseView. setPenProperties, setSyncDuring, clearUpdater
 * and restoreUpdater take no handle.
 */
package com.galbero.epdhelper;

import android.view.View;

public interface NativeHelper {
    long createView(View view);

    void releaseView(long nativeObject);

    void refreshAll(long nativeObject);

    void setGeometry(long nativeObject, int left, int top, int width, int height, int ori);

    void setPen(long nativeObject, int pen, int style, int color);

    void blank(long nativeObject);

    void enable(long nativeObject, boolean b);

    void setBuffer(long nativeObject, int[] fb, int size);

    void setBackground(long nativeObject, int[] bg, int size, boolean lanscale);

    int getStride(long nativeObject);

    int getAppGeometryWidth(long nativeObject);

    int getAppGeometryHeight(long nativeObject);

    boolean redo(long nativeObject);

    boolean undo(long nativeObject);

    boolean canRedo(long nativeObject);

    boolean canUndo(long nativeObject);

    /**
     * EinkNoteView passes the locked surface buffer address, size, bytes per pixel and stride. It
     * passes all zeros to detach write-back before returning the buffer.
     */
    void setWriteBack(long nativeObject, long buffer, long width, long height, long bytepp, long stride);

    /**
     * EinkNoteView supplies an int array of height times stride.
     */
    void getWriteBackBuffer(long nativeObject, int[] fb);

    void getWriteBackBufferByAddr(long nativeObject ,int[] fb, long buffer, long width, long height, long bytepp, long stride);

    void setPenProperties(byte[] penData);

    void setSyncDuring(int during);

    void draw(long nativeEinkNoteObject, short x, short y, short p, boolean state);

    void clearUpdater();

    void restoreUpdater();
}
