package android.view;

/**
 * Stand-in for the e-ink framework's additions to Surface: one buffer per surface, handed out by
 * getBuffer and given back by putBuffer, with the geometry set by whoever plays the display, and
 * the window focus given. stubs/MergeStubs.java adds these members to android-all's Surface for
 * Robolectric. Not part of the library jar.
 */
public class Surface {
    private static long epdHandles;
    private long epdBuffer;
    private long epdBufferWidth;
    private long epdBufferHeight;
    private long epdBufferFormat;
    private long epdBufferStride;
    private boolean epdWindowFocus;

    /** Set by whoever plays the display. */
    public void setBufferGeometry(long width, long height, long format, long stride) {
        epdBufferWidth = width;
        epdBufferHeight = height;
        epdBufferFormat = format;
        epdBufferStride = stride;
    }

    public long getBuffer() {
        if (epdBuffer != 0) {
            throw new IllegalStateException("buffer already taken");
        }
        epdBuffer = ++epdHandles;
        return epdBuffer;
    }

    public void putBuffer() {
        if (epdBuffer == 0) {
            throw new IllegalStateException("buffer not held");
        }
        epdBuffer = 0;
    }

    public long getBufferWidth() {
        return epdBufferWidth;
    }

    public long getBufferHeight() {
        return epdBufferHeight;
    }

    public long getBufferFormat() {
        return epdBufferFormat;
    }

    public long getBufferStride() {
        return epdBufferStride;
    }

    public void setWindowFocus(boolean hasWindowFocus) {
        epdWindowFocus = hasWindowFocus;
    }

    /** The focus the firmware was given. */
    public boolean hasWindowFocus() {
        return epdWindowFocus;
    }
}
