/*
 * Stand-in for the device's window system behind a GLSurfaceView (the body map). OpenGL drawing
 * does not run on this host, so, as with Robolectric's own ShadowGLSurfaceView, the GL surface is
 * never created: the GL thread waits for it, and the body map's renderer does everything but draw.
 * It extends WindowSurface because Robolectric calls the SurfaceView methods WindowSurface shadows
 * on this shadow too. Registered in robolectric.properties.
 */
package com.wellelor.device;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(GLSurfaceView.class)
public class GLWindowSurface extends WindowSurface {

    private static final ConcurrentLinkedQueue<WeakReference<GLSurfaceView>> views = new ConcurrentLinkedQueue<>();

    @RealObject
    private GLSurfaceView glView;

    @Implementation
    protected void __constructor__(Context context) {
        views.add(new WeakReference<>(glView));
    }

    @Implementation
    protected void __constructor__(Context context, AttributeSet attributes) {
        views.add(new WeakReference<>(glView));
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    /** Ends the GL threads of the test's views. */
    @Resetter
    public static void reset() {
        for (WeakReference<GLSurfaceView> reference; (reference = views.poll()) != null; ) {
            GLSurfaceView view = reference.get();
            Object thread = view == null ? null : ReflectionHelpers.getField(view, "mGLThread");
            if (thread != null)
                ReflectionHelpers.callInstanceMethod(thread, "requestExitAndWait");
        }
    }
}
