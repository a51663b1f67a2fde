/*
 * Stand-in for OpenCV's Android-only org.opencv.android.OpenCVLoader. The rest of OpenCV comes from
 * the served org.openpnp:opencv jar (the same org.opencv classes, built for desktop JVMs); that jar
 * has no org.opencv.android package, so its own loader (nu.pattern.OpenCV) is used here to load
 * the native library that suits this machine.
 */
package org.opencv.android;

/**
 * Loads OpenCV's native library.
 */
public class OpenCVLoader {

    /**
     * Loads the native library bundled in the openpnp jar into this class loader.
     * @return true if it loaded (or was loaded before), false if this platform has no build of it
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
