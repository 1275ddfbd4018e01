package android.view;

import android.content.Context;

/**
 * Stand-in for the e-ink framework's addition to SurfaceView: setRefreshMode, whose mode it keeps.
 * The constructor and getHolder are declared for javac only; at run time they come from
 * android-all, which stubs/MergeStubs.java gives the added members. Not part of the library jar.
 */
public class SurfaceView extends View {
    private int epdRefreshMode;

    public SurfaceView(Context context) {
        super(context);
    }

    /**
     * getHolder throws here, unlike Android's SurfaceView, which returns its SurfaceHolder.
     */
    public SurfaceHolder getHolder() {
        throw new UnsupportedOperationException();
    }

    public void setRefreshMode(int mode) {
        epdRefreshMode = mode;
    }

    /** The mode the firmware would refresh this surface with. */
    public int getRefreshMode() {
        return epdRefreshMode;
    }
}
