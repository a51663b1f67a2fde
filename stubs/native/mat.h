/* Helpers shared by the native replacements in stubs/native (each includes this; only *.c are built). */
#include <jni.h>
#include <math.h>

/* An int getter of the Mat's Java class, such as rows() or cols(). */
static jint callInt(JNIEnv *env, jclass cls, jobject mat, const char *name) {
    return (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, cls, name, "()I"));
}

/* One axis of a resize from n to m samples: the mean over the covered span when shrinking, linear when growing. */
static float sample(const float *in, int n, int step, int i, int m) {
    double s = (double) n / m;
    if (s >= 1) {
        double a = i * s, b = a + s, sum = 0;
        for (int k = (int) a; k < b && k < n; k++) sum += (fmin(b, k + 1) - fmax(a, k)) * in[k * step];
        return sum / s;
    }
    double f = fmax(0, (i + .5) * s - .5);
    int k = (int) f;
    if (k >= n - 1) return in[(n - 1) * step];
    return in[k * step] * (1 - (f - k)) + in[(k + 1) * step] * (f - k);
}
