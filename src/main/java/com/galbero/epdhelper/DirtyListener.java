/*
 * Exposes a dirty bitmap and flag, with lock and unlock calls.
 */
package com.galbero.epdhelper;

import android.graphics.Bitmap;

public interface DirtyListener {
    Bitmap getDirtyBitmap();

    boolean isDirty();

    void lock();

    void unlock();
}
