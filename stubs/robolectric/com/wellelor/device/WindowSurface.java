/*
 * Stand-in for the device's window system handing a SurfaceView its drawing surface. The host
 * here is Robolectric, whose ShadowSurfaceView never creates one, so a camera preview would wait
 * for it forever. As on a device, once the view is attached the holder's callbacks are told the
 * surface was created, then its format and size. Registered with @Config by the tests that open
 * a camera preview (other SurfaceViews keep their own Robolectric shadows; the body map's
 * GLSurfaceView gets Gl below, for every test through robolectric.properties).
 */
package com.wellelor.device;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class WindowSurface extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(() -> {
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
        });
    }

    /**
     * Robolectric's shadow of GLSurfaceView (the body map), except that attaching it does not go on
     * to SurfaceView's: that would run the method above on a shadow that is no WindowSurface (a
     * ClassCastException). Robolectric did nothing there either: the body map gets no surface and
     * draws nothing on the host. So a body map and a camera preview attach in one run.
     */
    @Implements(GLSurfaceView.class)
    public static class Gl extends ShadowGLSurfaceView {

        @Implementation
        @Override
        protected void onAttachedToWindow() {
        }
    }
}
