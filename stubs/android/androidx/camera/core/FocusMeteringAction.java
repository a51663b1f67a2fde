/*
 * Plain stand-in for CameraX's androidx.camera.core.FocusMeteringAction (camera-core). A camera is a device that
 * cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the
 * pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries. The
 * stand-in camera's sensor sees a frame generated in code; what the app does with it runs for real.
 */
package androidx.camera.core;

import java.util.Collections;
import java.util.List;

/**
 * A request to focus (and meter) at a point of the frame.
 */
public final class FocusMeteringAction {

    private final List<MeteringPoint> meteringPointsAf;

    private FocusMeteringAction(List<MeteringPoint> meteringPointsAf) {
        this.meteringPointsAf = meteringPointsAf;
    }

    /** The points to focus at. */
    public List<MeteringPoint> getMeteringPointsAf() {
        return meteringPointsAf;
    }

    public static class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(Collections.singletonList(point));
        }
    }
}
