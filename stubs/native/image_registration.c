/*
 * Replacement for the app's own native library "image_registration" (libimage_registration.so),
 * which is missing with its sources; ImageRegistration loads it with System.loadLibrary and calls
 * SetReferenceImage and RegisterImage with the address of an 8-bit RGB OpenCV Mat. The Mat's C++
 * layout is not assumed: its pixels are read through the Mat's own Java methods, on a handle made
 * with new Mat(address) and released unowned. As the original library used OpenCV's, loading this
 * one loads OpenCV's native library (OpenCVLoader.initDebug) so that ImageRegistration's Mats work.
 * Registration is computed from the images: both are cut to their centred square and shrunk to
 * SIDE x SIDE grey; the turn (a coarse sweep of the full circle, then a fine one) and shift that
 * give the best normalised correlation with the reference inside a centred disc are the result.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include "mat.h"

#define SIDE 64
/* largest shift tried, in SIDE pixels each way */
#define SHIFT 6
/* radius of the compared disc, so that every shift stays inside the picture */
#define RADIUS (SIDE / 2 - SHIFT - 1)

typedef unsigned char u8;

static float reference[SIDE * SIDE];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass loader = (*env)->FindClass(env, "org/opencv/android/OpenCVLoader");
    if (loader) (*env)->CallStaticBooleanMethod(env, loader, (*env)->GetStaticMethodID(env, loader, "initDebug", "()Z"));
    (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}

/*
 * The image's centred square, grey, shrunk to SIDE x SIDE into out; its side in image pixels, or 0
 * (with a Java exception pending) if the pixels can't be had.
 */
static int prepare(JNIEnv *env, jlong address, float *out) {
    jclass cls = (*env)->FindClass(env, "org/opencv/core/Mat");
    if (cls == NULL) return 0;
    jobject mat = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), address);
    if (mat == NULL) return 0;
    int h = callInt(env, cls, mat, "rows"), w = callInt(env, cls, mat, "cols"), ch = callInt(env, cls, mat, "channels");
    int depth = callInt(env, cls, mat, "depth"), side = w < h ? w : h;
    u8 *px = NULL;
    if (!(*env)->ExceptionCheck(env) && (depth != 0 || side < 1)) {
        jclass error = (*env)->FindClass(env, "org/opencv/core/CvException");
        if (error) (*env)->ThrowNew(env, error, "image_registration: an 8-bit image is needed");
    }
    if (!(*env)->ExceptionCheck(env)) {
        jbyteArray bytes = (*env)->NewByteArray(env, w * h * ch);
        if (bytes) {
            (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, cls, "get", "(II[B)I"), 0, 0, bytes);
            px = malloc(w * h * ch);
            (*env)->GetByteArrayRegion(env, bytes, 0, w * h * ch, (jbyte *) px);
        }
    }
    /* the handle must not free the caller's Mat when it is collected */
    jthrowable pending = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    (*env)->SetLongField(env, mat, (*env)->GetFieldID(env, cls, "nativeObj", "J"), 0);
    if (pending) {
        (*env)->Throw(env, pending);
        free(px);
        return 0;
    }
    float *square = malloc(sizeof(float) * side * side), *tmp = malloc(sizeof(float) * SIDE * side);
    int x0 = (w - side) / 2, y0 = (h - side) / 2;
    for (int y = 0; y < side; y++)
        for (int x = 0; x < side; x++) {
            const u8 *p = px + ((y0 + y) * w + x0 + x) * ch;
            square[y * side + x] = ch < 3 ? p[0] : (p[0] * 4899 + p[1] * 9617 + p[2] * 1868) / 16384.f;
        }
    for (int y = 0; y < side; y++)
        for (int x = 0; x < SIDE; x++) tmp[y * SIDE + x] = sample(square + y * side, side, 1, x, SIDE);
    for (int x = 0; x < SIDE; x++)
        for (int y = 0; y < SIDE; y++) out[y * SIDE + x] = sample(tmp + x, side, SIDE, y, SIDE);
    free(px);
    free(square);
    free(tmp);
    return side;
}

/* The image turned by angle (radians, clockwise as seen, y down) about its centre; NAN outside it. */
static void turn(const float *in, double angle, float *out) {
    double c = (SIDE - 1) / 2.0, cs = cos(angle), sn = sin(angle);
    for (int y = 0; y < SIDE; y++)
        for (int x = 0; x < SIDE; x++) {
            double sx = c + cs * (x - c) + sn * (y - c), sy = c - sn * (x - c) + cs * (y - c);
            int ix = (int) floor(sx), iy = (int) floor(sy);
            float fx = sx - ix, fy = sy - iy;
            out[y * SIDE + x] = ix < 0 || iy < 0 || ix >= SIDE - 1 || iy >= SIDE - 1 ? NAN
                    : (in[iy * SIDE + ix] * (1 - fx) + in[iy * SIDE + ix + 1] * fx) * (1 - fy)
                    + (in[(iy + 1) * SIDE + ix] * (1 - fx) + in[(iy + 1) * SIDE + ix + 1] * fx) * fy;
        }
}

/* Normalised correlation of the reference with the turned image moved by (dx, dy), over the disc. */
static double correlation(const float *turned, int dx, int dy) {
    double c = (SIDE - 1) / 2.0, sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
    int n = 0;
    for (int y = 0; y < SIDE; y++)
        for (int x = 0; x < SIDE; x++) {
            if ((x - c) * (x - c) + (y - c) * (y - c) > RADIUS * RADIUS) continue;
            float b = turned[(y - dy) * SIDE + x - dx], a = reference[y * SIDE + x];
            if (isnan(b)) continue;
            sa += a;
            sb += b;
            saa += a * a;
            sbb += b * b;
            sab += a * b;
            n++;
        }
    if (n == 0) return 0;
    double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
    return va <= 1e-6 || vb <= 1e-6 ? 0 : (sab - sa * sb / n) / sqrt(va * vb);
}

JNIEXPORT void JNICALL Java_com_wellelor_ImageRegistration_SetReferenceImage(JNIEnv *env, jobject self, jlong address) {
    prepare(env, address, reference);
}

/* {dx, dy, angle}: turning the image by angle (radians, clockwise as seen) about its centre, then
 * moving it by (dx, dy) pixels, lines it up with the reference. Zeros when nothing correlates. */
JNIEXPORT jdoubleArray JNICALL Java_com_wellelor_ImageRegistration_RegisterImage(JNIEnv *env, jobject self, jlong address) {
    float image[SIDE * SIDE], turned[SIDE * SIDE];
    int side = prepare(env, address, image);
    if (side == 0) return NULL;
    double best = 0, result[3] = {0, 0, 0};
    for (int pass = 0; pass < 2; pass++) {
        double centre = result[2], step = pass ? M_PI / 360 : M_PI / 45;
        int steps = pass ? 7 : 45;
        for (int k = -steps; k < steps + pass; k++) {
            double angle = pass ? centre + k * step : k * step;
            turn(image, angle, turned);
            for (int dy = -SHIFT; dy <= SHIFT; dy++)
                for (int dx = -SHIFT; dx <= SHIFT; dx++) {
                    double score = correlation(turned, dx, dy);
                    if (score > best) {
                        best = score;
                        result[0] = dx * (double) side / SIDE;
                        result[1] = dy * (double) side / SIDE;
                        result[2] = atan2(sin(angle), cos(angle));
                    }
                }
        }
    }
    jdoubleArray out = (*env)->NewDoubleArray(env, 3);
    if (out) (*env)->SetDoubleArrayRegion(env, out, 0, 3, result);
    return out;
}
