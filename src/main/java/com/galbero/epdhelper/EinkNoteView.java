/*
 * A HandwrittenView surface whose drawing is done by a NativeHelper backend, exposed through the
 * Drawer contract. The constructor creates a native handle that every per-view native call uses
 * until quit releases it. A changed layout sends screen geometry to native, reads back the drawing
 * size, applies any pending background and sizes the surface buffer transposed. surfaceCreated
 * hands the locked surface buffer to native as its write-back target and reports READY.
 * surfaceDestroyed snapshots that buffer, detaches it and reports STOPPED, so getBitmap and saveTo
 * read either the snapshot or the live buffer. Native input is toggled by window focus, rotation
 * and onStop.
 */
package com.galbero.epdhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.HandwrittenView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

public class EinkNoteView extends HandwrittenView implements SurfaceHolder.Callback, DirtyListener, Drawer {
    private static final String TAG = "EinkNoteView";
    /**
     * Delay before native input is re-enabled after the window regains focus. rotated() uses a
     * longer 1000 ms delay.
     */
    public static final int DELAY_MILLIS = 500;

    private Paint paint = new Paint();
    /**
     * Drawing size reported by native after setGeometry. It stays 0 until the first changed
     * layout, which lets setBackground detect that layout has not happened yet.
     */
    private int hardwareViewWidth = 0;
    private int hardwareViewHeight = 0;
    /**
     * Geometry of the locked surface buffer, filled by createSurface and used to size and decode
     * the read-back in getWriteBackBitmap.
     */
    private int writeBackWidth = 0;
    private int writeBackHeight = 0;
    private int writeBackStride = 0;
    private int writeBackBytesPerPixel = 0;
    private int bgRotate = 0;

    private Bitmap background = null;
    /**
     * Snapshot of the write-back buffer taken in surfaceDestroyed, so getBitmap still has content
     * while no surface is attached. It is cleared when a surface is created and recycled in
     * onStop.
     */
    private Bitmap savedPixmap = null;
    private Rect viewRect = new Rect();
    private Surface surface = null;
    /**
     * Set once quit has released the native view. It blocks a second release and stops onLayout
     * from sending geometry.
     */
    private boolean stopped = false;
    private NativeHelper nativeHelper = null;
    private int refreshCount = 0;
    /**
     * Handle returned by createView, passed to every per-view NativeHelper call.
     */
    private long nativeObject;
    private DrawStatusLisenter statusListenter = null;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the delayed enable
     * calls run there.
     */
    private Handler handler = new Handler();

    public EinkNoteView(Context context, NativeHelper nativeHelper) {
        super(context);
        this.nativeHelper = nativeHelper;
        nativeObject = this.nativeHelper.createView(this);
        init();
    }

    @Override
    public void setDrawStatusListener(DrawStatusLisenter l) {
        statusListenter = l;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // After the snapshot is recycled, getBitmap falls back to the live write-back buffer, or
        // to null when no surface is attached.
        enable(false);
        if (null != savedPixmap) {
            savedPixmap.recycle();
            savedPixmap = null;
        }
    }

    public Bitmap getBitmap() {
        // Prefers the surfaceDestroyed snapshot. Otherwise it reads the live buffer, which yields
        // null without a surface.
        if (savedPixmap != null) {
            return savedPixmap;
        }
        return getWriteBackBitmap();
    }

    @Override
    public int getFunctions() {
        // All bits are set, so any Drawer feature flag tested against this result is non-zero.
        return Drawer.FULL_FUNCTION;
    }

    private Bitmap getWriteBackBitmap() {

        if (null == surface) {
            System.out.println("EinkNoteView getBitmap failue surface is null");
            return null;
        }
        // One int for every stride slot of every row, e.g. height 800 and stride 608 allocate
        // 486,400 ints. setPixels uses writeBackStride as its row length, so it must be at least
        // writeBackWidth or setPixels throws.
        int[] writeBackBuffer = new int[writeBackHeight * writeBackStride];
        nativeHelper.getWriteBackBuffer(nativeObject, writeBackBuffer);

        Bitmap bitmap = Bitmap.createBitmap(writeBackWidth, writeBackHeight, Bitmap.Config.RGB_565);
        bitmap.setPixels(writeBackBuffer, 0, writeBackStride, 0, 0, bitmap.getWidth(), bitmap.getHeight());


        // The view counts as rotated when the native drawing width equals the laid-out view
        // height. In that case the transposed buffer image is turned 90 degrees before it is
        // returned.
        boolean rotated = hardwareViewWidth == viewRect.height();
        if (!rotated) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

    }

    @Override
    public void enable(boolean b) {
        Log.d(TAG, "enable :" + b);
        nativeHelper.enable(nativeObject, b);
    }

    @Override
    public void clean() {
        nativeHelper.blank(nativeObject);
    }

    @Override
    public void setBackground(Bitmap bg) {
        if (null == bg) {
            Log.d(TAG, "setBackground bg is null");
            return;
        }


        // Before the first layout the drawing size is unknown, so the bitmap is kept and onLayout
        // applies it later.
        if (hardwareViewWidth <= 0) {
            background = bg;
            return;
        }

        long start = System.nanoTime();

        // Scales to the native drawing size, transposing when the view is rotated. If bg already
        // has that size, fitTo returns it as is, so the recycle below recycles the caller's own
        // bitmap.
        bg = Util.fitTo(bg, hardwareViewWidth, hardwareViewHeight, hardwareViewWidth == viewRect.height());

        int[] paintIntBuffer = new int[bg.getHeight() * bg.getWidth()];
        bg.getPixels(paintIntBuffer, 0, bg.getWidth(), 0, 0, bg.getWidth(), bg.getHeight());
        // The size argument is the pixel count, width times height.
        nativeHelper.setBackground(nativeObject, paintIntBuffer, bg.getWidth() * bg.getHeight(), true);
        nativeHelper.blank(nativeObject);
        bg.recycle();
        Log.d(TAG, "setBackground bg spend " + (System.nanoTime() - start));
    }

    public void rotate() {
        // rotate() disables input and hides the view. rotated() shows it again and re-enables
        // input one second later.
        enable(false);
        setVisibility(View.INVISIBLE);
    }

    public void rotated() {
        setVisibility(View.VISIBLE);
        // This delayed enable is dropped if quit runs first, because quit clears all handler
        // callbacks.
        handler.postDelayed(() -> EinkNoteView.this.enable(true), 1000);
    }


    @Override
    public void start(Bitmap b) {
        // The bitmap must match the native drawing size. The assert only runs when assertions are
        // enabled, so a mismatch is otherwise not caught here.
        assert b.getWidth() == hardwareViewWidth && b.getHeight() == hardwareViewHeight;
        int[] paintIntBuffer = new int[b.getHeight() * b.getWidth()];
        b.getPixels(paintIntBuffer, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The size argument is the pixel count, e.g. 600 by 800 gives 480,000.
        nativeHelper.setBuffer(nativeObject, paintIntBuffer, b.getWidth() * b.getHeight());
    }

    @Override
    public void start() {

    }

    @Override
    public void quit() {
        Log.d(TAG, "quit stopped=" + stopped);
        // Guards against releasing the native view twice.
        if (stopped) {
            return;
        }
        // Pending delayed enable calls are cancelled so none reaches the released handle.
        handler.removeCallbacksAndMessages(null);
        nativeHelper.releaseView(nativeObject);
        stopped = true;

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Geometry is only recomputed on a changed layout of a view that has not quit.
        if (!changed || stopped) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        int outLocation[] = new int[2];
        Point outSize = new Point();
        getLocationOnScreen(outLocation);
        int w = right - left;
        int h = bottom - top;

        WindowManager windowManager = (WindowManager) (getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE));

        Log.d(TAG, "left:" + left + " top:" + top + " right:" + right + " bottom:" + bottom +
                " outLocation[0]:" + outLocation[0] + " outLocation[1]:" + outLocation[1] +
                " outSize.x()" + outSize.x + " outSize.y()" + outSize.y);
        windowManager.getDefaultDisplay().getRealSize(outSize);
        Log.d(TAG, "realSize: w:" + outSize.x + " h:" + outSize.y);

        // Sends the on-screen position, laid-out size and current orientation. Native answers with
        // the drawing size that is read back below.
        nativeHelper.setGeometry(nativeObject, outLocation[0], outLocation[1], w, h, getResources().getConfiguration().orientation);

        if (nativeHelper.getAppGeometryWidth(nativeObject) == h) {
            bgRotate = 270;
        }

        hardwareViewWidth = nativeHelper.getAppGeometryWidth(nativeObject);
        hardwareViewHeight = nativeHelper.getAppGeometryHeight(nativeObject);
        // viewRect.height() is later compared with hardwareViewWidth to decide whether the view is
        // rotated.
        viewRect.set(left, top, right, bottom);
        // A background passed before layout is applied now that the drawing size is known. It is
        // then dropped so it is not applied again.
        if (null != background) {
            setBackground(background);
            background = null;
        }

        keepSurfaceMemSameAsHandwrite();
        super.onLayout(changed, left, top, right, bottom);
    }

    private void keepSurfaceMemSameAsHandwrite() {
        Log.d(TAG, "keepSurfaceMemSameAsHandwrite hardwareViewHeight:" + hardwareViewHeight + " hardwareViewWidth:" + hardwareViewWidth);
        // The surface buffer is sized transposed, with width taken from the native height and
        // height from the native width. For example, native 600 by 800 gives an 800 by 600 surface
        // buffer.
        getHolder().setFixedSize(hardwareViewHeight, hardwareViewWidth);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "new surfaceCreated");
        // The surface is set up before READY is reported, so a listener reacting to READY finds
        // write-back already attached.
        createSurface(holder);
        if (null != statusListenter) {
            statusListenter.statusChanged(DrawStatusLisenter.Status.READY);
        }
    }

    private void createSurface(SurfaceHolder holder) {
        // When create runs again on the surface already held, native write-back is detached and
        // the buffer returned first, so the buffer is never acquired twice. The live surface
        // replaces any snapshot taken when the last one was lost.
        savedPixmap = null;
        if (holder.getSurface() == surface && null != surface) {
            Log.d(TAG, "createSurface holder.getSurface() == surface");
            nativeHelper.setWriteBack(nativeObject, 0, 0, 0, 0, 0);
            EPDHelper.getInstance().putBuffer(surface);
        }

        surface = holder.getSurface();
        // Acquires the surface buffer and reads its address, size, pixel format and row stride.
        // The buffer stays held until putBuffer in surfaceDestroyed or in a repeated
        // createSurface.
        long data = EPDHelper.getInstance().getBuffer(surface);
        long w = EPDHelper.getInstance().getBufferWidth(surface);
        long h = EPDHelper.getInstance().getBufferHeight(surface);
        long format = EPDHelper.getInstance().getBufferFormat(surface);
        long stride = EPDHelper.getInstance().getBufferStride(surface);

        Log.d(TAG, "createSurface: data" + data + "w:" + w + " h:" + h + " format:" + format + " stride:" + stride + " hardwareViewWidth:" + hardwareViewWidth + " hardwareViewHeight:" + hardwareViewHeight);

        int bytesPerPixel = 4;
        // Any format other than these four keeps the default of 4 bytes per pixel.
        if (format == PixelFormat.RGBA_8888 || format == PixelFormat.RGBX_8888) {
            bytesPerPixel = 4;
        } else if (format == PixelFormat.RGB_888) {
            bytesPerPixel = 3;
        } else if (format == PixelFormat.RGB_565) {
            bytesPerPixel = 2;
        }

        // Points native write-back at the locked surface memory. The cached sizes below drive
        // getWriteBackBitmap.
        nativeHelper.setWriteBack(nativeObject, data, w, h, bytesPerPixel, stride);
        writeBackHeight = (int) h;
        writeBackWidth = (int) w;
        writeBackStride = (int) stride;
        writeBackBytesPerPixel = bytesPerPixel;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.d(TAG, "surfaceChanged!! width:" + width + " height:" + height +
                " format:" + format + " writeBackWidth:" + writeBackWidth + " writeBackHeight:" + writeBackHeight +
                " writeBackStride:" + writeBackStride);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed!!");
        // Only the surface this view holds is released; a callback for any other surface does
        // nothing.
        if (surface == holder.getSurface()) {
            // The snapshot must be read before write-back is detached and the buffer returned,
            // because the read goes through the attached buffer.
            savedPixmap = getWriteBackBitmap();
            nativeHelper.setWriteBack(nativeObject, 0, 0, 0, 0, 0);
            EPDHelper.getInstance().putBuffer(surface);
            surface = null;
            if (null != statusListenter) {
                statusListenter.statusChanged(DrawStatusLisenter.Status.STOPPED);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSyncDuring(int during) {
        // setSyncDuring and setPen(byte[]) carry no view handle, unlike the per-view native calls.
        nativeHelper.setSyncDuring(during);
    }

    public void setPen(byte[] data) {
        nativeHelper.setPenProperties(data);
    }

    private void init() {
        getHolder().addCallback(this);
        paint.setAntiAlias(true);
        paint.setDither(false);
        setFocusable(true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        Log.d(TAG, "onFocusChanged previouslyFocusRect:" + previouslyFocusedRect);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d(TAG, "onWindowFocusChanged: " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Gaining focus re-enables native input after DELAY_MILLIS, while losing focus
            // disables it at once.
            handler.postDelayed(() -> EinkNoteView.this.enable(true), DELAY_MILLIS);
        } else {
            enable(hasWindowFocus);
        }

    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        Log.d(TAG, "onWindowVisibilityChanged: " + visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // processTouchEvent claims down, move, up and cancel, so those never reach the default
        // dispatch. Other actions fall through, including multi-touch pointer actions, whose
        // getAction() values differ.
        if (processTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean processTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return false;
    }


    @Override
    public void refresh() {
        Log.d(TAG, "refresh :" + refreshCount);
        // The counter is bumped before the test, so refreshAll runs on the 6th, 12th and 18th
        // calls and so on, while calls 1 to 5 only log.
        refreshCount++;
        if (refreshCount % 6 == 0) {
            refreshAll();
        }
    }

    @Override
    public void refreshAll() {

        nativeHelper.refreshAll(nativeObject);
    }

    @Override
    public void setPen(int pen, int penStyle, int color) {
        nativeHelper.setPen(nativeObject, pen, penStyle, color);
    }

    @Override
    public boolean redo() {
        return nativeHelper.redo(nativeObject);
    }

    @Override
    public boolean undo() {
        return nativeHelper.undo(nativeObject);
    }

    @Override
    public boolean canRedo() {
        return nativeHelper.canRedo(nativeObject);
    }

    @Override
    public boolean canUndo() {
        return nativeHelper.canUndo(nativeObject);
    }

    @Override
    public Bitmap getDirtyBitmap() {
        return null;
    }


    @Override
    public boolean isDirty() {
        return true;
    }

    @Override
    public void lock() {

    }

    @Override
    public void unlock() {

    }

    @Override
    public boolean saveTo(String s) {
        // With no snapshot and no surface this bitmap is null. Util.save then fails inside its try
        // block and returns false, after the target file has already been opened.
        Bitmap bitmap = getBitmap();
        return Util.save(bitmap, s);
    }

    public void draw(short dx, short dy, short dpressure, boolean dstate) {
        nativeHelper.draw(nativeObject, dx, dy, dpressure, dstate);
    }

    public void onPress(int type, int style, int color, int x, int y, int pressure) {
        if (null != statusListenter) {
            // Coordinates are transposed for the listener: x becomes hardwareViewHeight - y, and y
            // becomes x. For example, with height 800 the point (100, 200) arrives as (600, 100).
            statusListenter.onPress(type, style, color, hardwareViewHeight - y, x, pressure);
        }
    }

    public void onMove(int x, int y, int pressure) {
        if (null != statusListenter) {
            statusListenter.onMove(hardwareViewHeight - y, x, pressure);
        }
    }

    public void onRelease(int x, int y, int pressure) {
        if (null != statusListenter) {
            statusListenter.onRelease(hardwareViewHeight - y, x, pressure);
        }
    }

    @Override
    public void clearUpdater() {
        nativeHelper.clearUpdater();
    }

    @Override
    public void restoreUpdater() {
        nativeHelper.restoreUpdater();
    }
}
