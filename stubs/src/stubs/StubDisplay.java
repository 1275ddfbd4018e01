package stubs;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the device's display, which Robolectric lacks: its SurfaceView holder has no
 * surface and fires no callbacks. Whoever plays the display makes a Surface, gives it its buffer
 * geometry and hands the view's surfaceCreated / surfaceDestroyed this holder. Not part of the
 * library jar.
 */
public final class StubDisplay {
    private StubDisplay() {
    }

    /** A holder whose getSurface returns surface; its other methods do nothing. */
    public static SurfaceHolder holder(Surface surface) {
        // Added callbacks never run here, unlike SurfaceView's holder, which fires surfaceCreated
        // and surfaceDestroyed.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
    }
}
