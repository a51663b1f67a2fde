package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the body map view. It keeps the camera (position and target, with animated moves),
 * the markers of the patient's spots and the selection, and draws the body mesh (BodyMap) with
 * the markers on the GL thread.
 * <p>
 * Everything except drawing runs on the UI thread and works without a GL surface: picking
 * intersects the tap ray with the body mesh of the native library (a BodyMap made on the UI
 * thread, whose GL program is never used), and only when the library cannot be loaded with the
 * frontal plane of the body inside the body's silhouette taken from the colour maps.
 */
public class BodyMapRenderer implements GLSurfaceView.Renderer {

    private static final float FIELD_OF_VIEW = 40f;
    private static final float NEAR = 0.05f;
    private static final float FAR = 30f;
    private static final float MIN_DISTANCE = 0.25f;
    private static final float MAX_DISTANCE = 8f;
    private static final float MAX_PITCH = 80f;
    /**
     * Degrees of orbit per pixel of drag, before the caller's factor.
     */
    private static final float DEGREES_PER_PIXEL = 0.5f;
    /**
     * Offset of a marker along the surface normal, so it is drawn above the skin.
     */
    private static final float MARKER_LIFT = 0.006f;
    private static final float MARKER_SIZE = 22f;

    private final BodyMapActivity activity;
    private int width;
    private int height;
    private final int gender;

    private final Object cameraLock = new Object();
    private final float[] camera = new float[3];
    private final float[] target = new float[3];
    private float[] cameraPrevious = new float[3];
    private float[] targetPrevious = new float[3];
    // animation from start to end
    private float[] cameraStart;
    private float[] targetStart;
    private float[] cameraEnd;
    private float[] targetEnd;
    private long animationStart;
    private long animationDuration;

    private final List<Marker> markers = new ArrayList<>();
    private Marker selected;
    /**
     * The marker of a spot being placed (ADD) or moved (REPLACE).
     */
    private Marker placed;

    // silhouettes for picking without the mesh
    private Bitmap front;
    private Bitmap back;

    // UI thread: the mesh for picking
    private BodyMap mesh;
    private boolean meshFailed;
    // GL thread only
    private BodyMap bodyMap;
    private boolean bodyMapFailed;
    private int markerProgram;
    private FloatBuffer pointBuffer;

    private static class Marker {
        Wound wound;
        float[] position;
        float[] normal;

        Marker(Wound wound, float[] position, float[] normal) {
            this.wound = wound;
            this.position = position;
            this.normal = normal;
        }
    }

    public BodyMapRenderer(BodyMapActivity activity, int width, int height) {
        this.activity = activity;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        Patient patient = activity.getPatient();
        gender = patient != null ? patient.getGender() : 0;
        BodyMapUtils.setBodymapWidth(activity);

        float[] startCamera = activity.getCameraStartPosition();
        float[] startTarget = activity.getTargetStartPosition();
        if (startCamera == null || startCamera.length < 3 || startTarget == null || startTarget.length < 3) {
            startCamera = gender > 0 ? BodyMapUtils.defaultFrontTorsoPositionCameraM : BodyMapUtils.defaultFrontTorsoPositionCameraF;
            startTarget = gender > 0 ? BodyMapUtils.defaultFrontTorsoPositionTargetM : BodyMapUtils.defaultFrontTorsoPositionTargetF;
        }
        System.arraycopy(startCamera, 0, camera, 0, 3);
        System.arraycopy(startTarget, 0, target, 0, 3);
        cameraPrevious = camera.clone();
        targetPrevious = target.clone();

        // Moving a spot shows only that spot; every other task shows all of them.
        if (activity.getTask() == BodyMapActivity.REPLACE) {
            Wound wound = PageChangeClickListener.Current.getWound(activity);
            if (wound != null) {
                Marker marker = createMarker(wound);
                synchronized (markers) {
                    markers.add(marker);
                }
            }
        } else {
            loadMoles(activity);
        }
    }

    /* ---------- camera ---------- */

    /**
     * Remembers the current camera, so that a move that loses the body can be undone.
     */
    public void setPositionPrevious() {
        synchronized (cameraLock) {
            updateAnimation();
            cameraPrevious = camera.clone();
            targetPrevious = target.clone();
        }
    }

    public float[] getCameraPositionPrevious() {
        synchronized (cameraLock) {
            return cameraPrevious.clone();
        }
    }

    public float[] getTargetPositionPrevious() {
        synchronized (cameraLock) {
            return targetPrevious.clone();
        }
    }

    /**
     * Orbits the camera around the target.
     *
     * @param dx     horizontal drag in pixels
     * @param dy     vertical drag in pixels
     * @param factor speed factor
     */
    public void setRotation(float dx, float dy, float factor) {
        synchronized (cameraLock) {
            stopAnimation();
            float[] offset = subtract(camera, target);
            float distance = length(offset);
            if (distance == 0)
                return;
            double yaw = Math.atan2(offset[0], offset[2]) - Math.toRadians(dx * factor * DEGREES_PER_PIXEL);
            double pitch = Math.asin(offset[1] / distance) + Math.toRadians(dy * factor * DEGREES_PER_PIXEL);
            pitch = Math.max(-Math.toRadians(MAX_PITCH), Math.min(Math.toRadians(MAX_PITCH), pitch));
            camera[0] = target[0] + (float) (distance * Math.cos(pitch) * Math.sin(yaw));
            camera[1] = target[1] + (float) (distance * Math.sin(pitch));
            camera[2] = target[2] + (float) (distance * Math.cos(pitch) * Math.cos(yaw));
        }
    }

    /**
     * Pans camera and target together.
     *
     * @param dx horizontal drag as a fraction of the screen width
     * @param dy vertical drag as a fraction of the screen height
     */
    public void setTranslation(float dx, float dy) {
        synchronized (cameraLock) {
            stopAnimation();
            float[] forward = subtract(target, camera);
            float distance = length(forward);
            if (distance == 0)
                return;
            float[] right = normalize(cross(forward, new float[]{0f, 1f, 0f}));
            float[] up = normalize(cross(right, forward));
            // the visible height at the target distance
            float visibleHeight = (float) (2 * distance * Math.tan(Math.toRadians(FIELD_OF_VIEW / 2)));
            float visibleWidth = visibleHeight * width / height;
            for (int i = 0; i < 3; i++) {
                float shift = -right[i] * dx * visibleWidth + up[i] * dy * visibleHeight;
                camera[i] += shift;
                target[i] += shift;
            }
        }
    }

    /**
     * Moves the camera towards the target (pinch out) or away from it (pinch in).
     *
     * @param scaleFactor the pinch factor of the gesture step
     */
    public void setSlide(float scaleFactor) {
        if (scaleFactor <= 0)
            return;
        synchronized (cameraLock) {
            stopAnimation();
            float[] offset = subtract(camera, target);
            float distance = length(offset);
            if (distance == 0)
                return;
            float newDistance = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, distance / scaleFactor));
            for (int i = 0; i < 3; i++)
                camera[i] = target[i] + offset[i] * newDistance / distance;
        }
    }

    /**
     * Moves the camera to the given position and target.
     *
     * @param cameraPosition camera position {x, y, z}
     * @param targetPosition target position {x, y, z}
     * @param duration       length of the move in seconds; 0 jumps at once
     */
    public void setCameraTargetPosition(float[] cameraPosition, float[] targetPosition, float duration) {
        synchronized (cameraLock) {
            updateAnimation();
            if (duration <= 0) {
                System.arraycopy(cameraPosition, 0, camera, 0, 3);
                System.arraycopy(targetPosition, 0, target, 0, 3);
                cameraEnd = null;
                return;
            }
            cameraStart = camera.clone();
            targetStart = target.clone();
            cameraEnd = new float[]{cameraPosition[0], cameraPosition[1], cameraPosition[2]};
            targetEnd = new float[]{targetPosition[0], targetPosition[1], targetPosition[2]};
            animationStart = SystemClock.uptimeMillis();
            animationDuration = (long) (duration * 1000);
        }
    }

    /**
     * Turns the camera half way round the target, to the other side of the body.
     */
    public void switchFrontBack() {
        float[] newCamera;
        float[] newTarget;
        synchronized (cameraLock) {
            updateAnimation();
            newTarget = target.clone();
            newCamera = new float[]{2 * target[0] - camera[0], camera[1], 2 * target[2] - camera[2]};
        }
        setCameraTargetPosition(newCamera, newTarget, 1f);
    }

    /**
     * @return true when enough of the body is in view
     */
    public boolean isBodyMapVisible() {
        float[] mvp = computeMvp();
        BodyMap map = mesh();
        if (map != null) {
            try {
                return map.isVisible(mvp);
            } catch (Throwable ignored) {
                // falls back to the bounding box below
            }
        }
        // Samples the frontal plane of the body; visible when more than 1% of samples are in
        // view, the same threshold BodyMap uses for its vertices.
        float[] boundary = BodyMapUtils.getBoundary();
        int inside = 0;
        int total = 0;
        for (int i = 0; i <= 10; i++) {
            for (int j = 0; j <= 20; j++) {
                float x = boundary[0] + (boundary[1] - boundary[0]) * i / 10f;
                float y = boundary[2] + (boundary[3] - boundary[2]) * j / 20f;
                float[] clip = project(mvp, new float[]{x, y, 0f});
                total++;
                if (clip != null && Math.abs(clip[0]) <= 1 && Math.abs(clip[1]) <= 1)
                    inside++;
            }
        }
        return inside > total * 0.01f;
    }

    /* ---------- markers ---------- */

    /**
     * Shows every spot of the patient again.
     */
    public void showAllMoles(BodyMapActivity activity) {
        loadMoles(activity);
    }

    /**
     * Reloads the spots from the database, keeping the selection and a spot being placed.
     */
    public void update(BodyMapActivity activity) {
        loadMoles(activity);
    }

    /**
     * @return ADD when the tap hits no spot, otherwise SELECT
     */
    public int getActionToPerform(float x, float y) {
        return findMarker(x, y) != null ? BodyMapActivity.SELECT : BodyMapActivity.ADD;
    }

    /**
     * Selects the spot under the tap (SELECT), or places a spot where the tap hits the body (ADD,
     * REPLACE). Any other task, or a tap outside the body, clears the selection.
     *
     * @return the selected or placed spot, or null
     */
    public Wound setMarker(float x, float y, int task) {
        if (task == BodyMapActivity.SELECT && x >= 0 && y >= 0) {
            Marker marker = findMarker(x, y);
            synchronized (markers) {
                selected = marker;
            }
            return marker != null ? marker.wound : null;
        } else if ((task == BodyMapActivity.ADD || task == BodyMapActivity.REPLACE) && x >= 0 && y >= 0) {
            float[] hit = intersect(x, y);
            if (hit == null) {
                synchronized (markers) {
                    placed = null;
                    selected = null;
                }
                return null;
            }
            Wound wound = new Wound();
            Patient patient = activity.getPatient();
            if (patient != null)
                wound.setPatient_id(patient.getSsid());
            wound.setX3d(hit[0]);
            wound.setY3d(hit[1]);
            wound.setZ3d(hit[2]);
            wound.setXn(hit[3]);
            wound.setYn(hit[4]);
            wound.setZn(hit[5]);
            Marker marker = new Marker(wound, new float[]{hit[0], hit[1], hit[2]}, new float[]{hit[3], hit[4], hit[5]});
            synchronized (markers) {
                if (task == BodyMapActivity.REPLACE) {
                    // the spot being moved is drawn only at its new place
                    Wound moving = PageChangeClickListener.Current.getWound(activity);
                    for (int i = markers.size() - 1; i >= 0; i--) {
                        if (moving != null && markers.get(i).wound.getSsid() == moving.getSsid())
                            markers.remove(i);
                    }
                }
                placed = marker;
                selected = marker;
            }
            return wound;
        }
        synchronized (markers) {
            selected = null;
            placed = null;
        }
        return null;
    }

    private void loadMoles(BodyMapActivity activity) {
        Patient patient = activity.getPatient();
        List<Marker> loaded = new ArrayList<>();
        if (patient != null) {
            List<Wound> moles = WoundDatabaseHandler.getInstance(activity).getMoleList(patient);
            if (moles != null) {
                for (Wound mole : moles) {
                    if (!mole.getIs_deleted() && activity.skinConditionMatches(mole))
                        loaded.add(createMarker(mole));
                }
            }
        }
        synchronized (markers) {
            Marker newSelection = null;
            if (selected != null && selected != placed) {
                for (Marker marker : loaded) {
                    if (marker.wound.getSsid() == selected.wound.getSsid())
                        newSelection = marker;
                }
            }
            markers.clear();
            markers.addAll(loaded);
            selected = placed != null && selected == placed ? placed : newSelection;
        }
    }

    private Marker createMarker(Wound wound) {
        float[] position = {wound.getX3d(), wound.getY3d(), wound.getZ3d()};
        float[] normal = {wound.getXn(), wound.getYn(), wound.getZn()};
        // Spots saved on the 2-D body map have no 3-D position; they go on the frontal plane.
        if (position[0] == 0 && position[1] == 0 && position[2] == 0 && (wound.getX() != 0 || wound.getY() != 0)) {
            float[] point = BodyMapUtils.get3d(wound.getX(), wound.getY(), wound.getFacing());
            position = new float[]{point[0], point[1], point[2]};
            normal = new float[]{point[3], point[4], point[5]};
        }
        return new Marker(wound, position, normal);
    }

    /**
     * @return the visible marker nearest to the tap within the touch radius, or null
     */
    private Marker findMarker(float x, float y) {
        float[] mvp = computeMvp();
        float[] eye;
        synchronized (cameraLock) {
            eye = camera.clone();
        }
        float radius = Math.min(width, height) * 0.06f;
        Marker best = null;
        float bestDistance = radius * radius;
        synchronized (markers) {
            for (Marker marker : markers) {
                // markers on the far side of the body cannot be tapped
                float[] toEye = subtract(eye, marker.position);
                if (dot(toEye, marker.normal) < 0)
                    continue;
                float[] screen = toScreen(mvp, marker.position);
                if (screen == null)
                    continue;
                float ddx = screen[0] - x;
                float ddy = screen[1] - y;
                float distance = ddx * ddx + ddy * ddy;
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = marker;
                }
            }
        }
        return best;
    }

    /**
     * @return {x, y, z, nx, ny, nz} where the tap ray meets the body, or null
     */
    private float[] intersect(float x, float y) {
        float[] inverse = new float[16];
        if (!Matrix.invertM(inverse, 0, computeMvp(), 0))
            return null;
        float ndcX = 2f * x / width - 1f;
        float ndcY = 1f - 2f * y / height;
        float[] near = unproject(inverse, ndcX, ndcY, -1f);
        float[] far = unproject(inverse, ndcX, ndcY, 1f);
        if (near == null || far == null)
            return null;

        BodyMap map = mesh();
        if (map != null) {
            try {
                float[] point = map.getIntersectionPoint(near[0], near[1], near[2], far[0], far[1], far[2]);
                if (point != null && point.length >= 3) {
                    float[] normal;
                    if (point.length >= 6)
                        normal = normalize(new float[]{point[3], point[4], point[5]});
                    else
                        normal = normalize(subtract(near, point));
                    return new float[]{point[0], point[1], point[2], normal[0], normal[1], normal[2]};
                }
                return null;
            } catch (Throwable ignored) {
                // falls back to the frontal plane below
            }
        }

        // the frontal plane z = 0
        float dz = far[2] - near[2];
        if (dz == 0)
            return null;
        float t = -near[2] / dz;
        if (t < 0 || t > 1)
            return null;
        float px = near[0] + t * (far[0] - near[0]);
        float py = near[1] + t * (far[1] - near[1]);
        float[] boundary = BodyMapUtils.getBoundary();
        if (px < boundary[0] || px > boundary[1] || py < boundary[2] || py > boundary[3])
            return null;
        float zn = near[2] >= 0 ? 1f : -1f;
        if (!insideSilhouette(px, py, zn))
            return null;
        return new float[]{px, py, 0f, 0f, 0f, zn};
    }

    /**
     * @return the body mesh for picking, or null when the native library cannot be loaded
     */
    private BodyMap mesh() {
        if (mesh == null && !meshFailed) {
            try {
                mesh = new BodyMap(gender > 0 ? 1 : 0);
            } catch (Throwable e) {
                meshFailed = true;
                ParseUtils.log(activity, "Body map mesh could not be loaded: " + e);
            }
        }
        return mesh;
    }

    /**
     * Checks the colour map of the side facing the camera: transparent or white pixels are off the
     * body. Without a colour map every point of the bounding box counts.
     */
    private boolean insideSilhouette(float x3d, float y3d, float zn) {
        int[] xy = BodyMapUtils.get2d(x3d, y3d, zn);
        Bitmap map = loadSilhouette(xy[2]);
        if (map == null)
            return true;
        float scale = 1f * map.getWidth() / BodyMapUtils.getBodymapWidth();
        int px = Math.min(map.getWidth() - 1, (int) (xy[0] * scale));
        int py = Math.min(map.getHeight() - 1, (int) (xy[1] * scale));
        if (px < 0 || py < 0)
            return false;
        int color = map.getPixel(px, py);
        boolean white = Color.red(color) > 245 && Color.green(color) > 245 && Color.blue(color) > 245;
        return Color.alpha(color) > 0 && !white;
    }

    private synchronized Bitmap loadSilhouette(int facing) {
        if (facing == 0 && front == null) {
            front = BitmapFactory.decodeResource(activity.getResources(),
                    gender > 0 ? R.drawable.bodymap_male_front_colormap : R.drawable.bodymap_female_front_colormap);
        } else if (facing != 0 && back == null) {
            back = BitmapFactory.decodeResource(activity.getResources(),
                    gender > 0 ? R.drawable.bodymap_male_back_colormap : R.drawable.bodymap_female_back_colormap);
        }
        return facing == 0 ? front : back;
    }

    /* ---------- GL ---------- */

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        int background = ContextCompat.getColor(activity, R.color.background);
        GLES20.glClearColor(Color.red(background) / 255f, Color.green(background) / 255f,
                Color.blue(background) / 255f, 1f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        if (bodyMap == null && !bodyMapFailed) {
            try {
                bodyMap = new BodyMap(gender > 0 ? 1 : 0);
            } catch (Throwable e) {
                // the native mesh library is missing; markers and picking work without it
                bodyMapFailed = true;
                ParseUtils.log(activity, "Body map mesh could not be loaded: " + e.getMessage());
            }
        }
        markerProgram = createMarkerProgram();
        pointBuffer = BodyMapUtils.setBuffer(new float[3], 4);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        float[] mvp = computeMvp();
        float[] light;
        synchronized (cameraLock) {
            light = normalize(subtract(camera, target));
        }
        if (bodyMap != null)
            bodyMap.draw(mvp, light);

        List<Marker> toDraw;
        Marker selection;
        Marker newSpot;
        synchronized (markers) {
            toDraw = new ArrayList<>(markers);
            selection = selected;
            newSpot = placed;
        }
        if (newSpot != null && !toDraw.contains(newSpot))
            toDraw.add(newSpot);
        int selectedColor = ContextCompat.getColor(activity, R.color.teal);
        for (Marker marker : toDraw) {
            int color = marker == selection ? selectedColor : BodyMapUtils.getSpotColor(activity, marker.wound);
            float size = marker == selection ? MARKER_SIZE * 1.5f : MARKER_SIZE;
            drawMarker(mvp, marker, color, size);
        }
    }

    private void drawMarker(float[] mvp, Marker marker, int color, float size) {
        float[] normal = normalize(marker.normal);
        pointBuffer.put(0, marker.position[0] + normal[0] * MARKER_LIFT);
        pointBuffer.put(1, marker.position[1] + normal[1] * MARKER_LIFT);
        pointBuffer.put(2, marker.position[2] + normal[2] * MARKER_LIFT);
        pointBuffer.position(0);

        GLES20.glUseProgram(markerProgram);
        int positionHandle = GLES20.glGetAttribLocation(markerProgram, "aPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, pointBuffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(markerProgram, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(markerProgram, "uSize"), size);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(markerProgram, "uColor"),
                Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    private static int createMarkerProgram() {
        String vertexShader =
                "uniform mat4 uMVPMatrix;" +
                "uniform float uSize;" +
                "attribute vec4 aPosition;" +
                "void main() {" +
                "  gl_Position = uMVPMatrix * aPosition;" +
                "  gl_PointSize = uSize;" +
                "}";
        // round points with a white rim
        String fragmentShader =
                "precision mediump float;" +
                "uniform vec4 uColor;" +
                "void main() {" +
                "  vec2 c = gl_PointCoord - vec2(0.5);" +
                "  float r = dot(c, c);" +
                "  if (r > 0.25) discard;" +
                "  gl_FragColor = r > 0.16 ? vec4(1.0) : uColor;" +
                "}";
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compile(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /* ---------- maths ---------- */

    private float[] computeMvp() {
        float[] eye;
        float[] center;
        synchronized (cameraLock) {
            updateAnimation();
            eye = camera.clone();
            center = target.clone();
        }
        float[] view = new float[16];
        float[] projection = new float[16];
        float[] mvp = new float[16];
        Matrix.setLookAtM(view, 0, eye[0], eye[1], eye[2], center[0], center[1], center[2], 0f, 1f, 0f);
        Matrix.perspectiveM(projection, 0, FIELD_OF_VIEW, 1f * width / height, NEAR, FAR);
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);
        return mvp;
    }

    /**
     * Advances an animated move to the current time. Must hold cameraLock.
     */
    private void updateAnimation() {
        if (cameraEnd == null)
            return;
        float t = animationDuration <= 0 ? 1f : (SystemClock.uptimeMillis() - animationStart) * 1f / animationDuration;
        if (t >= 1f) {
            System.arraycopy(cameraEnd, 0, camera, 0, 3);
            System.arraycopy(targetEnd, 0, target, 0, 3);
            cameraEnd = null;
            return;
        }
        t = Math.max(0f, t);
        float eased = t * t * (3 - 2 * t);
        for (int i = 0; i < 3; i++) {
            camera[i] = cameraStart[i] + (cameraEnd[i] - cameraStart[i]) * eased;
            target[i] = targetStart[i] + (targetEnd[i] - targetStart[i]) * eased;
        }
    }

    /**
     * Ends an animated move where it is now. Must hold cameraLock.
     */
    private void stopAnimation() {
        updateAnimation();
        cameraEnd = null;
    }

    /**
     * @return normalised device coordinates {x, y, z}, or null behind the camera
     */
    private static float[] project(float[] mvp, float[] point) {
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, mvp, 0, new float[]{point[0], point[1], point[2], 1f}, 0);
        if (clip[3] <= 0)
            return null;
        return new float[]{clip[0] / clip[3], clip[1] / clip[3], clip[2] / clip[3]};
    }

    /**
     * @return screen pixels {x, y}, or null behind the camera
     */
    private float[] toScreen(float[] mvp, float[] point) {
        float[] ndc = project(mvp, point);
        if (ndc == null)
            return null;
        return new float[]{(ndc[0] + 1f) / 2f * width, (1f - ndc[1]) / 2f * height};
    }

    private static float[] unproject(float[] inverse, float x, float y, float z) {
        float[] world = new float[4];
        Matrix.multiplyMV(world, 0, inverse, 0, new float[]{x, y, z, 1f}, 0);
        if (world[3] == 0)
            return null;
        return new float[]{world[0] / world[3], world[1] / world[3], world[2] / world[3]};
    }

    private static float[] subtract(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static float length(float[] a) {
        return (float) Math.sqrt(dot(a, a));
    }

    private static float[] normalize(float[] a) {
        float length = length(a);
        if (length == 0)
            return new float[]{0f, 0f, 1f};
        return new float[]{a[0] / length, a[1] / length, a[2] / length};
    }
}
