/*
 * Lazily built singleton that forwards e-paper refresh-mode requests to a Window or SurfaceView,
 * forces global refreshes, wraps Surface buffer access and builds configured EinkNoteView
 * instances. EinkNoteView calls getBuffer and the buffer queries when its surface is created, and
 * putBuffer when that surface is destroyed or created again. Each getBuffer is therefore paired
 * with one putBuffer.
 */
package com.galbero.epdhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

public class EPDHelper {
    private static EPDHelper instance = null;

    public enum Mode {
        /**
         * Each constant carries the raw int handed to setRefreshMode. Each _RECT constant is its
         * base value plus bit 0x400, e.g. DU is 0x02 and DU_RECT is 0x402.
         */
        DU(0x02),
        GC16(0x04),
        GC4(0x08),
        GC16_LOCAL(0x84),
        DU_RECT(0x402),
        GC16_RECT(0x404),
        A2(0x00000010),
        A2_RECT(0x410),
        GC16_LOCAL_RECT(0x484),
        GL16(0x00000020),
        GLR16(0x00000040),
        GLD16(0x00000080),
        CLEAR_MODE(0x88),
        AUTO(0x8000);
        private int val;

        Mode(int m) {
            val = m;
        }

        public int value() {
            return val;
        }
    }

    public static EPDHelper getInstance() {
        // Creates the single instance on first use, and later calls return that same object.
        if (null == instance) {
            instance = new EPDHelper();
        }
        return instance;
    }

    private EPDHelper() {
    }

    //for window
    public void setRefreshMode(Window window, Mode m) {
        System.out.println("mode" + m);
        window.setRefreshMode(m.value());
    }

    /**
     * Takes a raw mode value, so values not listed in Mode pass through unchanged.
     */
    public void setRefreshMode(Window window, int m) {
        System.out.println("mode" + m);
        window.setRefreshMode(m);
    }

    //for surfaceView
    public void setSurfaceViewRefreshMode(SurfaceView surfaceview, Mode m) {
        System.out.println("SurfaceView mode" + m);
        surfaceview.setRefreshMode(m.value());
    }

    //for view
    public void setViewRefreshMode(View view, Mode m) {
        System.out.println("SurfaceView mode" + m);
    }

    public void forceGLobalRefresh(Window window, boolean rightNow) {
        System.out.println("forceGlobalRefresh:" + rightNow);
        window.forceGlobalRefresh(rightNow);
    }

    public void setGu16RefreshLimit(int count) {
        System.out.println("setGu16RefreshLimit:" + count);
    }

    public View createHandwriteView(Context context, NativeHelper nativeHelper, Bitmap background) {
        return null;
    }

    public View createEinkNoteView(Context context, NativeHelper nativeHelper, Bitmap background, int refreshDuring, byte[] penData) {
        // The new view has not been laid out yet, so setBackground only stores the bitmap and the
        // first changed layout applies it. refreshDuring ends up in NativeHelper.setSyncDuring.
        EinkNoteView view = new EinkNoteView(context, nativeHelper);
        view.setPen(penData);
        view.setBackground(background);
        view.setSyncDuring(refreshDuring);
        return view;
    }

    /**
     * Acquires the surface's buffer and returns its address as a long. The buffer stays held until
     * putBuffer is called for the same surface.
     */
    public long getBuffer(Surface surface) {
        return surface.getBuffer();
    }

    public void putBuffer(Surface surface) {
        surface.putBuffer();
    }

    public long getBufferWidth(Surface surface) {
        return surface.getBufferWidth();
    }

    public long getBufferHeight(Surface surface) {
        return surface.getBufferHeight();
    }

    public long getBufferFormat(Surface surface) {
        return surface.getBufferFormat();
    }

    public long getBufferStride(Surface surface) {
        return surface.getBufferStride();
    }

    public void setWindowFocus(Surface surface, boolean hasWindowFocus) {
        // A null surface is skipped instead of being dereferenced.
        if (surface != null) {
            surface.setWindowFocus(hasWindowFocus);
        }
    }

    public void updateDamageRegion(Surface surface, Mode refreshMode, long left, long top, long right, long bottom) {
    }

}
