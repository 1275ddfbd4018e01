package android.view;

/**
 * Stand-in for the e-ink framework's additions to Window: setRefreshMode and forceGlobalRefresh,
 * kept for the firmware to act on. stubs/MergeStubs.java adds them to android-all's Window for
 * Robolectric. Not part of the library jar.
 */
public abstract class Window {
    private int epdRefreshMode;
    private Boolean epdGlobalRefresh;

    public void setRefreshMode(int mode) {
        epdRefreshMode = mode;
    }

    public void forceGlobalRefresh(boolean rightNow) {
        epdGlobalRefresh = rightNow;
    }

    /** The mode the firmware would refresh this window with. */
    public int getRefreshMode() {
        return epdRefreshMode;
    }

    /** The global refresh asked for: null for none, true for now, false for later. */
    public Boolean getGlobalRefresh() {
        return epdGlobalRefresh;
    }
}
