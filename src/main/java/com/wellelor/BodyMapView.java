/*
 * Hosts an OpenGL ES 2 body map that is redrawn continuously and turns touch input into camera
 * moves on a BodyMapRenderer. Each touch event goes first to a tap detector, where single taps
 * place or select markers through the hosting activity. Other events go to a scale detector and to
 * touchState, which decides whether a drag rotates, translates or slides the model. The button
 * methods move the camera to preset poses from BodyMapUtils and do nothing while the view is
 * disabled. The fields x and y hold the last raw touch position, which both the drag logic and the
 * tap handler read.
 */
package com.wellelor;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;

public class BodyMapView extends GLSurfaceView implements GestureDetector.OnGestureListener{

    /**
     * Last raw screen position written by onTouchEvent; onSingleTapUp also reads it to place
     * markers.
     */
    private float x = 0f;
    private float y = 0f;
    private int width;
    private int height;
    /**
     * Passed as the duration argument of renderer.setCameraTargetPosition; durationOffScreen is
     * the shorter one, used when the camera snaps back after the map has left the screen.
     */
    private final float durationButton = 1.5f; //duration of navigating to a default position
    private final float durationOffScreen = 0.5f;

    /**
     * Position from the last event that reached the end of onTouchEvent; ACTION_MOVE subtracts it
     * to get the per-event drag delta.
     */
    private float previousX;
    private float previousY;

    private int gender;     // positive: male, otherwise female
    private boolean is3d;

    private BodyMapRenderer renderer;

    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat clickListener;
    private TouchState touchState;
    /**
     * Flipped before each zoomHand or zoomFoot call uses it, so starting at true makes the first
     * press go to the right side and the second to the left.
     */
    private boolean facingHand;
    private boolean facingFoot;

    public BodyMapView(BodyMapActivity context, int addpixels) {
        super(context);

        width = context.getResources().getDisplayMetrics().widthPixels;
        height = context.getResources().getDisplayMetrics().heightPixels;
        // The enlarged height is given to the renderer and also scales vertical drags in
        // onTouchEvent.
        height = height + addpixels;

        setEGLContextClientVersion(2);
        gender = context.getPatient().getGender();
        BodyMapUtils.setBoundary(gender);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference is missing the view starts in 3D, where a one-finger drag rotates
        // instead of translating.
        is3d = pref.getBoolean(context.getString(R.string.key_preference_bodymap), true);

        renderer = new BodyMapRenderer(context, width, height);

        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY); // The renderer is called continuously to re-render the scene.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        clickListener = new GestureDetectorCompat(context, this);  //This is being created and listening for taps
        facingHand = true;
        facingFoot = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A disabled view swallows every event. A handled tap ends processing here, so the same up
        // event does not also run the drag or snap-back code.
        if(!isEnabled() || clickListener.onTouchEvent(e)) {//Returns true when a tap was handled
            return true;
        }

        x = e.getRawX();
        y = e.getRawY();
        // The scale detector runs before the slide check, so onScaleBegin can switch to slide
        // within this same event and skip the switch below.
        scaleDetector.onTouchEvent(e);
        // While sliding, only ScaleListener moves the model, and previousX and previousY are left
        // unchanged.
        if (touchState == TouchState.slide)
            return true;
        //Checks what kind of motion it is
        switch (e.getActionMasked()) {
            // A second finger always means translation, even in 3D.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchState = TouchState.translation;
                break;
            case MotionEvent.ACTION_DOWN:
                // Saves the current pose so ACTION_UP and onScaleEnd can go back to it if the map
                // ends up off-screen.
                renderer.setPositionPrevious();
                if(is3d) {
                    touchState = TouchState.rotation;
                } else {
                    touchState = TouchState.translation;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - previousX;
                float dy = y - previousY;

                /* Check enum TouchState for touch states:
                 * Single finger: rotation (3D) or translation (2D)
                 * Two fingers: translation
                 * Scaling gesture: slide
                 * none: none */

                if (touchState == TouchState.rotation) {
                    touchState = TouchState.rotation;
                    renderer.setRotation(dx, dy, 0.5625f); //9/16
                }
                else if (touchState == TouchState.translation) {
                    touchState = TouchState.translation;
                    // The deltas become fractions of the screen; for example, a 540 px drag on a
                    // 1080 px wide screen passes 0.5.
                    renderer.setTranslation(dx/width, dy/height);
                }

                break;

            case MotionEvent.ACTION_UP:
                touchState = TouchState.none;
                try {
                    if (!renderer.isBodyMapVisible()) {
                        // A drag that pushed the map out of view is undone by animating back to
                        // the pose saved on ACTION_DOWN.
                        renderer.setCameraTargetPosition(renderer.getCameraPositionPrevious(), renderer.getTargetPositionPrevious(), durationOffScreen);
                    }
                } catch (NullPointerException ex) {
                    ParseUtils.log(getContext(), ex, this.getClass(), "NullPointerException on motion event ACTION_UP in body map view: "+ex.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                }
                // Returns before the previous position is updated; the next ACTION_DOWN starts a
                // new gesture anyway.
                return false;

        }

        previousX = x;
        previousY = y;

        return true;
    }

    public void switchFrontBack() {
        if(isEnabled()) {
            renderer.switchFrontBack();
        }
    }

    public void reset() {
        if(isEnabled()) {
            renderer.setCameraTargetPosition(BodyMapUtils.defaultFrontTorsoPositionCameraM, BodyMapUtils.defaultFrontTorsoPositionTargetM, durationButton);
        }

    }

    public void zoomHead(boolean onLine) {
        if(isEnabled()) {
            float[] camera;
            float[] target;

            if (gender > 0) {
                camera = BodyMapUtils.defaultFrontHeadPositionCameraM.clone();
                target = BodyMapUtils.defaultFrontHeadPositionTargetM;
            } else {
                camera = BodyMapUtils.defaultFrontHeadPositionCameraF.clone();
                target = BodyMapUtils.defaultFrontHeadPositionTargetF;
            }

            // Mirrors the camera across the X axis by flipping the sign of its first coordinate.
            if (onLine)
                camera[0] *= (-1f);

            renderer.setCameraTargetPosition(camera, target, durationButton);
        }
    }

    public void zoomHand() {
        if(isEnabled()) {
            // The toggle happens inside the first condition, so it runs exactly once per call
            // before any branch is chosen; gender above zero selects the M presets and any other
            // value the F presets.
            if ((facingHand ^= true) && gender > 0) {
                renderer.setCameraTargetPosition(BodyMapUtils.defaultLeftPalmPositionCameraM, BodyMapUtils.defaultLeftPalmPositionTargetM, durationButton);
            } else if (facingHand && gender <= 0) {
                renderer.setCameraTargetPosition(BodyMapUtils.defaultLeftPalmPositionCameraF, BodyMapUtils.defaultLeftPalmPositionTargetF, durationButton);
            } else if (!facingHand && gender > 0) {
                renderer.setCameraTargetPosition(BodyMapUtils.defaultRightPalmPositionCameraM, BodyMapUtils.defaultRightPalmPositionTargetM, durationButton);
            } else if (!facingHand && gender <= 0) {
                renderer.setCameraTargetPosition(BodyMapUtils.defaultRightPalmPositionCameraF, BodyMapUtils.defaultRightPalmPositionTargetF, durationButton);
            }
        }
    }

    public void zoomFoot() {
        if(isEnabled()) {
            if ((facingFoot ^= true) && gender > 0) {
                renderer.setCameraTargetPosition(BodyMapUtils.defaultLeftFootPositionCameraM, BodyMapUtils.defaultLeftFootPositionTargetM, durationButton);
            } else if (facingFoot && gender <= 0) {
                renderer.setCameraTargetPosition(BodyMapUtils.defaultLeftFootPositionCameraF, BodyMapUtils.defaultLeftFootPositionTargetF, durationButton);
            } else if (!facingFoot && gender > 0) {
                renderer.setCameraTargetPosition(BodyMapUtils.defaultRightFootPositionCameraM, BodyMapUtils.defaultRightFootPositionTargetM, durationButton);
            } else if (!facingFoot && gender <= 0) {
                renderer.setCameraTargetPosition(BodyMapUtils.defaultRightFootPositionCameraF, BodyMapUtils.defaultRightFootPositionTargetF, durationButton);
            }
        }
    }

    public void update(BodyMapActivity context) {
        renderer.update(context);
    }

    /* OnGestureListener methods */

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning false here makes the tap detector report ACTION_DOWN as unhandled, so the down
        // event still reaches the drag code and records the previous pose.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        return;
    }

    /* Sets or selects a marker on the bodymap at the tapped position, depending on the activity's current task. */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (getContext() instanceof BodyMapActivity && renderer != null) {
            BodyMapActivity context = (BodyMapActivity) getContext();

            // In this mode the renderer picks the task from the tapped position before any marker
            // is set.
            if (context.getIsDermtech()) {
                context.setTask(renderer.getActionToPerform(x, y));
            }


            //-1 means no task
            if(context.getTask() != -1)
                context.setSelected(renderer.setMarker(x,y,context.getTask()));
            else
                context.setSelected(renderer.setMarker(-1,-1,context.getTask()));
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        return;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    /* Calls the setSlide method in the body map renderer and also specifies the amount to slide the bodymap nodes,
     * arms, etc. */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Counts scale events in which the span stayed close to its start while the focus moved;
         * the counter resets whenever a slide is applied.
         */
        private int translateCount;
        private float originalSpan;
        private float focusX;
        private float focusY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchState = TouchState.slide;
            translateCount = 0;
            originalSpan = detector.getCurrentSpan();
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The ratio is against the span at gesture start. For example, fingers moving from 200
            // px to 230 px apart give 1.15, which is above 1.1 and so slides. Ratios between 0.9
            // and 1.1 with focus movement over half a pixel on both axes add to the count. The
            // sixth such event switches to translation, and no further slides happen until the
            // next onScaleBegin.
            float scale = detector.getCurrentSpan()/originalSpan;
            if((scale < 0.9f || scale > 1.1f) && touchState == TouchState.slide) {
                // The threshold is tested on the total span change, but the renderer receives the
                // detector's per-event scale factor.
                renderer.setSlide(detector.getScaleFactor());
                translateCount = 0;
            } else if ((Math.abs(focusX-detector.getFocusX()) > 0.5f) && (Math.abs(focusY-detector.getFocusY()) > 0.5f)) {
                if(++translateCount > 5)
                    touchState = TouchState.translation;
            }
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clears the slide state and repeats the off-screen snap-back that ACTION_UP performs.
            touchState = TouchState.none;
            try {
                if (!renderer.isBodyMapVisible()) {
                    renderer.setCameraTargetPosition(renderer.getCameraPositionPrevious(), renderer.getTargetPositionPrevious(), durationOffScreen);
                }
            } catch (NullPointerException ex) {
                ParseUtils.log(getContext(), ex, this.getClass(), "NullPointerException while at onScaleEnd in bodymap view: "+ex.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            }
        }
    }

    /* Lets the renderer show all moles of the activity on the body map. */
    public void showAllMoles(BodyMapActivity activity)
    {
        renderer.showAllMoles(activity);
    }
    /* Touch gesture states */
    private enum TouchState {
        rotation,
        translation,
        slide,
        scalegesture,
        none
    }
}
