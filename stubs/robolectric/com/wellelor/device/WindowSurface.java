/*
 * Stand-in for the device's window system handing a SurfaceView its drawing surface. The host
 * here is Robolectric, whose ShadowSurfaceView never creates one, so a camera preview would wait
 * for it forever. As on a device, once the view is attached the holder's callbacks are told the
 * surface was created, then its format and size. Registered with @Config by the tests that open
 * a camera preview (other SurfaceViews keep their own Robolectric shadows).
 */
package com.wellelor.device;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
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
}
