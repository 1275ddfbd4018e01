package android.view;

import android.content.Context;

/**
 * Stand-in for the e-ink framework's HandwrittenView, the SurfaceView that the device's Android
 * adds for handwriting. It adds nothing that the project calls. Not part of the library jar.
 */
public class HandwrittenView extends SurfaceView {
    public HandwrittenView(Context context) {
        super(context);
    }
}
