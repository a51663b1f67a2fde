/*
 * Replacement for the app's own native library "mole_pacs" (libmole_pacs.so, the PACS C++ code
 * behind MolePacs's native methods), which is missing with its sources. MolePacs loads it with
 * System.loadLibrary once OpenCV's library is loaded; each native gets the address of an 8-bit BGR
 * OpenCV Mat. The Mat's C++ layout is not assumed: its pixels are read and written back through
 * the Mat's own Java methods, on a handle made with new Mat(address) and released unowned.
 * Everything is computed from the image: the mole is the largest blob clearly darker than the skin
 * around it (Otsu's threshold of the smoothed grey image), focus is the variance of the Laplacian
 * at a fixed size, light the mean brightness, hair thin dark lines (black-hat filter) painted over
 * from around them. Segmentation keeps the mole and whitens the rest; the ABCD images are drawn
 * from that lesion: asymmetry from its overlap with its mirror images, border irregularity from
 * perimeter^2 / area, colour from the difference between its halves, size from its area.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include "mat.h"
#include <string.h>

/* Side, in pixels, the quality measures are taken at, so that they don't depend on the photo's size. */
#define MEASURE_SIZE 512
/* Below this Laplacian variance (at MEASURE_SIZE) the photo is out of focus. */
#define MIN_FOCUS 20
/* Mean brightness (0..255) above which the photo is too bright, and below which it is too dark. */
#define MAX_BRIGHTNESS 200
#define MIN_BRIGHTNESS 60
/* How much darker (0..255) than the skin around it a blob must be to be a mole. */
#define MIN_MOLE_CONTRAST 25
/* Grey level up to which a pixel is the dermatoscope's dark rim rather than skin. */
#define RIM 25
/* Black-hat response above which a pixel is hair. */
#define HAIR 20

typedef unsigned char u8;
typedef struct { int w, h, ch; u8 *px; } Img;
typedef struct { int x, y, w, h; } Rect;

/* ------------------------------ the Mat, through its Java methods ------------------------------ */

static jobject wrap(JNIEnv *env, jlong address, jclass *cls) {
    *cls = (*env)->FindClass(env, "org/opencv/core/Mat");
    if (*cls == NULL) return NULL;
    return (*env)->NewObject(env, *cls, (*env)->GetMethodID(env, *cls, "<init>", "(J)V"), address);
}

/* The handle must not free the caller's Mat when it is collected. */
static void unwrap(JNIEnv *env, jclass cls, jobject mat) {
    jthrowable pending = (*env)->ExceptionOccurred(env);
    if (pending) (*env)->ExceptionClear(env);
    (*env)->SetLongField(env, mat, (*env)->GetFieldID(env, cls, "nativeObj", "J"), 0);
    if (pending) (*env)->Throw(env, pending);
}

/* Reads the Mat's pixels; 0 (with a Java exception pending) if they can't be had. */
static int readMat(JNIEnv *env, jlong address, Img *img) {
    jclass cls;
    jobject mat = wrap(env, address, &cls);
    if (mat == NULL) return 0;
    img->h = callInt(env, cls, mat, "rows");
    img->w = callInt(env, cls, mat, "cols");
    img->ch = callInt(env, cls, mat, "channels");
    int depth = callInt(env, cls, mat, "depth");
    img->px = NULL;
    if (!(*env)->ExceptionCheck(env) && (depth != 0 || img->w < 1 || img->h < 1)) {
        jclass error = (*env)->FindClass(env, "org/opencv/core/CvException");
        if (error) (*env)->ThrowNew(env, error, "mole_pacs: an 8-bit image is needed");
    }
    if (!(*env)->ExceptionCheck(env)) {
        jsize n = img->w * img->h * img->ch;
        jbyteArray bytes = (*env)->NewByteArray(env, n);
        if (bytes) {
            (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, cls, "get", "(II[B)I"), 0, 0, bytes);
            img->px = malloc(n);
            (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) img->px);
        }
    }
    unwrap(env, cls, mat);
    if ((*env)->ExceptionCheck(env)) {
        free(img->px);
        return 0;
    }
    return 1;
}

/* Makes the Mat hold the image (its size may change). Frees the pixels. */
static void writeMat(JNIEnv *env, jlong address, Img *img) {
    jclass cls;
    jobject mat = wrap(env, address, &cls);
    if (mat != NULL) {
        (*env)->CallVoidMethod(env, mat, (*env)->GetMethodID(env, cls, "create", "(III)V"), img->h, img->w, (img->ch - 1) << 3);
        jsize n = img->w * img->h * img->ch;
        jbyteArray bytes = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewByteArray(env, n);
        if (bytes) {
            (*env)->SetByteArrayRegion(env, bytes, 0, n, (jbyte *) img->px);
            (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, cls, "put", "(II[B)I"), 0, 0, bytes);
        }
        unwrap(env, cls, mat);
    }
    free(img->px);
}

/* ------------------------------------- image measures ------------------------------------- */

/* OpenCV's BGR to grey weights, in fixed point. */
static u8 *grey(const Img *img) {
    int n = img->w * img->h;
    u8 *g = malloc(n);
    for (int i = 0; i < n; i++) {
        const u8 *p = img->px + i * img->ch;
        g[i] = img->ch < 3 ? p[0] : (p[0] * 1868 + p[1] * 9617 + p[2] * 4899 + 8192) >> 14;
    }
    return g;
}

static int reflect(int i, int n) {
    if (n == 1) return 0;
    while (i < 0 || i >= n) i = i < 0 ? -i : 2 * n - 2 - i;
    return i;
}

static u8 *resize(const u8 *g, int w, int h, int W, int H) {
    float *src = malloc(sizeof(float) * w * h), *tmp = malloc(sizeof(float) * W * h);
    u8 *out = malloc(W * H);
    for (int i = 0; i < w * h; i++) src[i] = g[i];
    for (int y = 0; y < h; y++)
        for (int x = 0; x < W; x++) tmp[y * W + x] = sample(src + y * w, w, 1, x, W);
    for (int x = 0; x < W; x++)
        for (int y = 0; y < H; y++) out[y * W + x] = (u8) lround(sample(tmp + x, h, W, y, H));
    free(src);
    free(tmp);
    return out;
}

/* Gaussian smoothing (kernel of OpenCV's size for the sigma, mirrored borders). */
static u8 *blur(const u8 *g, int w, int h, double sigma) {
    int r = ((int) lround(sigma * 6 + 1) | 1) / 2;
    float *k = malloc(sizeof(float) * (2 * r + 1)), *tmp = malloc(sizeof(float) * w * h), sum = 0;
    u8 *out = malloc(w * h);
    for (int i = -r; i <= r; i++) sum += k[i + r] = expf(-i * i / (float) (2 * sigma * sigma));
    for (int i = 0; i <= 2 * r; i++) k[i] /= sum;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            float v = 0;
            for (int i = -r; i <= r; i++) v += k[i + r] * g[y * w + reflect(x + i, w)];
            tmp[y * w + x] = v;
        }
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            float v = 0;
            for (int i = -r; i <= r; i++) v += k[i + r] * tmp[reflect(y + i, h) * w + x];
            out[y * w + x] = (u8) lroundf(v);
        }
    free(k);
    free(tmp);
    return out;
}

/* Otsu's threshold: the grey level that best splits the histogram in two. */
static int otsu(const u8 *g, int n) {
    double hist[256] = {0}, mu = 0, q1 = 0, mu1 = 0, best = 0;
    int threshold = 0;
    for (int i = 0; i < n; i++) hist[g[i]]++;
    for (int i = 0; i < 256; i++) mu += i * (hist[i] /= n);
    for (int i = 0; i < 256; i++) {
        double p = hist[i];
        mu1 *= q1;
        q1 += p;
        double q2 = 1 - q1;
        if (fmin(q1, q2) < 1e-7 || fmax(q1, q2) > 1 - 1e-7) continue;
        mu1 = (mu1 + i * p) / q1;
        double mu2 = (mu - q1 * mu1) / q2, between = q1 * q2 * (mu1 - mu2) * (mu1 - mu2);
        if (between > best) {
            best = between;
            threshold = i;
        }
    }
    return threshold;
}

/*
 * The bounds of the largest blob that is clearly darker than the skin around it (Otsu's threshold
 * of the smoothed grey image, 8-connected), or 0 when there is none. mask, if given, gets 1 on the blob.
 */
static int findMole(const u8 *g, int w, int h, Rect *bounds, u8 *mask) {
    int n = w * h, found = 0;
    u8 *smooth = blur(g, w, h, fmax(1, (w < h ? w : h) / 100.0));
    int threshold = otsu(smooth, n), *label = calloc(n, sizeof(int)), *stack = malloc(sizeof(int) * n);
    int best = 0, bestArea = 0, labels = 0;
    Rect box = {0};
    for (int start = 0; start < n; start++) {
        if (smooth[start] > threshold || label[start]) continue;
        int top = 0, area = 0, x0 = w, y0 = h, x1 = -1, y1 = -1;
        label[start] = ++labels;
        stack[top++] = start;
        while (top) {
            int i = stack[--top], x = i % w, y = i / w;
            area++;
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy, j = ny * w + nx;
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h || label[j] || smooth[j] > threshold) continue;
                    label[j] = labels;
                    stack[top++] = j;
                }
        }
        if (area > bestArea) {
            bestArea = area;
            best = labels;
            box = (Rect) {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
        }
    }
    if (best && bestArea >= n * 0.001 && bestArea < n) {
        double in = 0, out = 0;
        for (int i = 0; i < n; i++) {
            if (label[i] == best) in += smooth[i];
            else out += smooth[i];
        }
        if (out / (n - bestArea) - in / bestArea >= MIN_MOLE_CONTRAST) {
            found = 1;
            *bounds = box;
            if (mask)
                for (int i = 0; i < n; i++) mask[i] = label[i] == best;
        }
    }
    free(smooth);
    free(label);
    free(stack);
    return found;
}

/* The bounds of the pixels lighter than the dermatoscope's rim; 0 if there are none. */
static int skinBounds(const u8 *g, int w, int h, Rect *skin) {
    int x0 = w, y0 = h, x1 = -1, y1 = -1;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (g[y * w + x] > RIM) {
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
    *skin = (Rect) {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
    return x1 >= 0;
}

static u8 *crop(const u8 *px, int w, int ch, Rect r) {
    u8 *out = malloc(r.w * r.h * ch);
    for (int y = 0; y < r.h; y++) memcpy(out + y * r.w * ch, px + ((r.y + y) * w + r.x) * ch, r.w * ch);
    return out;
}

/* Cuts the photo to the skin inside the dermatoscope's rim, then to the largest square centred on
 * the mole. 1 if a mole was found and centred, 0 if not. */
JNIEXPORT jint JNICALL Java_com_wellelor_MolePacs_LoadAndCrop(JNIEnv *env, jobject self, jlong address) {
    Img img;
    Rect skin, mole;
    if (!readMat(env, address, &img)) return 0;
    u8 *g = grey(&img);
    int result = 0;
    if (skinBounds(g, img.w, img.h, &skin)) {
        u8 *part = crop(g, img.w, 1, skin);
        Rect cut = skin;
        if (findMole(part, skin.w, skin.h, &mole, NULL)) {
            int cx = skin.x + mole.x + mole.w / 2, cy = skin.y + mole.y + mole.h / 2;
            int half = cx - skin.x;
            if (skin.x + skin.w - cx < half) half = skin.x + skin.w - cx;
            if (cy - skin.y < half) half = cy - skin.y;
            if (skin.y + skin.h - cy < half) half = skin.y + skin.h - cy;
            cut = half < 1 ? (Rect) {0, 0, 0, 0} : (Rect) {cx - half, cy - half, 2 * half, 2 * half};
            result = half >= 1;
        }
        free(part);
        if (cut.w > 0) {
            u8 *px = crop(img.px, img.w, img.ch, cut);
            free(img.px);
            img.px = px;
            img.w = cut.w;
            img.h = cut.h;
            writeMat(env, address, &img);
            free(g);
            return result;
        }
    }
    free(g);
    free(img.px);
    return result;
}

/* The quality flags in MolePacs.getError's order: out of focus, too bright, too dark, no mole to
 * centre, the mole running off the photo's edge. */
JNIEXPORT jbooleanArray JNICALL Java_com_wellelor_MolePacs_CheckQuality(JNIEnv *env, jobject self, jlong address) {
    Img img;
    if (!readMat(env, address, &img)) return NULL;
    u8 *g = grey(&img);
    double scale = (double) MEASURE_SIZE / (img.w > img.h ? img.w : img.h);
    int w = (int) lround(img.w * scale), h = (int) lround(img.h * scale);
    if (w < 1) w = 1;
    if (h < 1) h = 1;
    u8 *small = resize(g, img.w, img.h, w, h);
    double sum = 0, squares = 0, light = 0;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            double v = small[reflect(y - 1, h) * w + x] + small[reflect(y + 1, h) * w + x]
                    + small[y * w + reflect(x - 1, w)] + small[y * w + reflect(x + 1, w)] - 4.0 * small[y * w + x];
            sum += v;
            squares += v * v;
            light += small[y * w + x];
        }
    int n = w * h;
    double focus = squares / n - (sum / n) * (sum / n), brightness = light / n;
    Rect mole;
    int found = findMole(small, w, h, &mole, NULL);
    int offEdge = found && (mole.x <= 1 || mole.y <= 1 || mole.x + mole.w >= w - 1 || mole.y + mole.h >= h - 1);
    jboolean flags[5] = {focus < MIN_FOCUS, brightness > MAX_BRIGHTNESS, brightness < MIN_BRIGHTNESS, !found, offEdge};
    free(g);
    free(small);
    free(img.px);
    jbooleanArray result = (*env)->NewBooleanArray(env, 5);
    if (result) (*env)->SetBooleanArrayRegion(env, result, 0, 5, flags);
    return result;
}

/* Greatest (grow) or least value over a square window of radius r, clipped to the image. */
static u8 *extreme(const u8 *g, int w, int h, int r, int grow) {
    u8 *tmp = malloc(w * h), *out = malloc(w * h);
    for (int pass = 0; pass < 2; pass++) {
        const u8 *in = pass ? tmp : g;
        u8 *to = pass ? out : tmp;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int v = in[y * w + x];
                for (int i = -r; i <= r; i++) {
                    int nx = pass ? x : x + i, ny = pass ? y + i : y;
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                    int u = in[ny * w + nx];
                    if (grow ? u > v : u < v) v = u;
                }
                to[y * w + x] = v;
            }
    }
    free(tmp);
    return out;
}

/* Removes hair: thin dark lines found by a black-hat filter are painted over, ring by ring, with
 * the mean of the pixels around them. */
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_AutoEnhanceImage(JNIEnv *env, jobject self, jlong address) {
    Img img;
    if (!readMat(env, address, &img)) return;
    int w = img.w, h = img.h, n = w * h, ch = img.ch, size = ((w > h ? w : h) / 60 > 9 ? (w > h ? w : h) / 60 : 9) | 1;
    u8 *g = grey(&img), *dilated = extreme(g, w, h, size / 2, 1), *closed = extreme(dilated, w, h, size / 2, 0);
    u8 *hair = malloc(n), *next = malloc(n);
    int left = 0;
    for (int i = 0; i < n; i++) left += hair[i] = closed[i] - g[i] > HAIR;
    u8 *px = malloc(n * ch);
    while (left > 0) {
        int painted = 0;
        memcpy(px, img.px, n * ch);
        memcpy(next, hair, n);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (!hair[y * w + x]) continue;
                int sums[4] = {0}, count = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h || hair[ny * w + nx]) continue;
                        for (int c = 0; c < ch; c++) sums[c] += img.px[(ny * w + nx) * ch + c];
                        count++;
                    }
                if (!count) continue;
                for (int c = 0; c < ch; c++) px[(y * w + x) * ch + c] = (sums[c] + count / 2) / count;
                next[y * w + x] = 0;
                painted++;
            }
        if (!painted) break;
        left -= painted;
        memcpy(img.px, px, n * ch);
        memcpy(hair, next, n);
    }
    free(px);
    free(g);
    free(dilated);
    free(closed);
    free(hair);
    free(next);
    writeMat(env, address, &img);
}

/* ------------------------------------------- ABCD ------------------------------------------- */

/* Keeps the mole (the largest clearly dark blob inside the dermatoscope's rim) and whitens the rest. */
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_AutoSegmentation(JNIEnv *env, jobject self, jlong address) {
    Img img;
    Rect skin, mole;
    if (!readMat(env, address, &img)) return;
    int n = img.w * img.h;
    u8 *g = grey(&img), *mask = calloc(n, 1);
    if (skinBounds(g, img.w, img.h, &skin)) {
        u8 *part = crop(g, img.w, 1, skin), *partMask = malloc(skin.w * skin.h);
        if (findMole(part, skin.w, skin.h, &mole, partMask))
            for (int y = 0; y < skin.h; y++) memcpy(mask + (skin.y + y) * img.w + skin.x, partMask + y * skin.w, skin.w);
        free(part);
        free(partMask);
    }
    for (int i = 0; i < n; i++)
        for (int c = 0; c < img.ch; c++) {
            u8 *p = img.px + i * img.ch + c;
            *p = mask[i] ? (*p == 255 ? 254 : *p) : 255;
        }
    free(g);
    free(mask);
    writeMat(env, address, &img);
}

/* The segmented lesion: its mask (every pixel not white), area, centre and main axis (unit vector). */
typedef struct { u8 *mask; int area; double cx, cy, ux, uy; } Lesion;

static Lesion lesion(const Img *img) {
    Lesion l = {malloc(img->w * img->h), 0, 0, 0, 1, 0};
    double sxx = 0, syy = 0, sxy = 0;
    for (int i = 0; i < img->w * img->h; i++) {
        int white = 1;
        for (int c = 0; c < img->ch; c++) white &= img->px[i * img->ch + c] == 255;
        if ((l.mask[i] = !white)) {
            l.area++;
            l.cx += i % img->w;
            l.cy += i / img->w;
        }
    }
    if (!l.area) return l;
    l.cx /= l.area;
    l.cy /= l.area;
    for (int i = 0; i < img->w * img->h; i++)
        if (l.mask[i]) {
            double dx = i % img->w - l.cx, dy = i / img->w - l.cy;
            sxx += dx * dx;
            syy += dy * dy;
            sxy += dx * dy;
        }
    double angle = .5 * atan2(2 * sxy, sxx - syy);
    l.ux = cos(angle);
    l.uy = sin(angle);
    return l;
}

static int inLesion(const Img *img, const Lesion *l, double x, double y) {
    int ix = (int) lround(x), iy = (int) lround(y);
    return ix >= 0 && iy >= 0 && ix < img->w && iy < img->h && l->mask[iy * img->w + ix];
}

/* Blends the pixel half way to the colour (B, G, R). */
static void tint(Img *img, int i, int b, int g, int r) {
    u8 *p = img->px + i * img->ch;
    int colour[3] = {b, g, r};
    for (int c = 0; c < img->ch && c < 3; c++) p[c] = (p[c] + colour[c]) / 2;
}

/* Draws the line through the lesion's centre along (ux, uy), as long as the lesion reaches. */
static void axis(Img *img, const Lesion *l, double ux, double uy, int b, int g, int r) {
    double reach = 0;
    for (int i = 0; i < img->w * img->h; i++)
        if (l->mask[i]) reach = fmax(reach, fabs((i % img->w - l->cx) * ux + (i / img->w - l->cy) * uy));
    int thick = img->w / 200 > 1 ? img->w / 200 : 1;
    for (double t = -reach; t <= reach; t += .5)
        for (int a = 0; a < thick; a++)
            for (int d = 0; d < thick; d++) {
                int x = (int) lround(l->cx + t * ux) + a, y = (int) lround(l->cy + t * uy) + d;
                if (x < 0 || y < 0 || x >= img->w || y >= img->h) continue;
                u8 *p = img->px + (y * img->w + x) * img->ch, colour[3] = {b, g, r};
                memcpy(p, colour, img->ch < 3 ? img->ch : 3);
            }
}

/* A: the parts of the lesion whose mirror image across its main axis (red) or across the
 * perpendicular axis (blue) falls outside it are tinted; the axes are drawn. */
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_evaluateLesionReflectionAsymmetry(JNIEnv *env, jobject self, jlong address) {
    Img img;
    if (!readMat(env, address, &img)) return;
    Lesion l = lesion(&img);
    if (l.area) {
        u8 *off = calloc(img.w * img.h, 1);
        for (int i = 0; i < img.w * img.h; i++) {
            if (!l.mask[i]) continue;
            double dx = i % img.w - l.cx, dy = i / img.w - l.cy, along = dx * l.ux + dy * l.uy, across = -dx * l.uy + dy * l.ux;
            /* mirrored across the main axis the across part changes sign, across the other the along part */
            off[i] = (!inLesion(&img, &l, l.cx + along * l.ux + across * l.uy, l.cy + along * l.uy - across * l.ux))
                    | (!inLesion(&img, &l, l.cx - along * l.ux - across * l.uy, l.cy - along * l.uy + across * l.ux)) << 1;
        }
        for (int i = 0; i < img.w * img.h; i++)
            if (off[i]) tint(&img, i, off[i] & 2 ? 255 : 0, 0, off[i] & 1 ? 255 : 0);
        free(off);
        axis(&img, &l, l.ux, l.uy, 0, 255, 0);
        axis(&img, &l, -l.uy, l.ux, 0, 255, 0);
    }
    free(l.mask);
    writeMat(env, address, &img);
}

/* B: the lesion's border, coloured from green (a circle's perimeter^2 / area) to red (twice that or more). */
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_evaluateStructuralShapeIrregularity(JNIEnv *env, jobject self, jlong address) {
    Img img;
    if (!readMat(env, address, &img)) return;
    Lesion l = lesion(&img);
    if (l.area) {
        int w = img.w, h = img.h;
        double edges = 0;
        u8 *border = calloc(w * h, 1);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (!l.mask[y * w + x]) continue;
                int out = (x == 0 || !l.mask[y * w + x - 1]) + (x == w - 1 || !l.mask[y * w + x + 1])
                        + (y == 0 || !l.mask[(y - 1) * w + x]) + (y == h - 1 || !l.mask[(y + 1) * w + x]);
                edges += out;
                border[y * w + x] = out > 0;
            }
        /* pixel edges overstate a smooth curve's length by 4 / pi on average */
        double perimeter = edges * M_PI / 4, irregularity = perimeter * perimeter / (4 * M_PI * l.area);
        double t = fmin(1, fmax(0, irregularity - 1));
        int thick = w / 300 > 0 ? w / 300 : 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (!border[y * w + x]) continue;
                for (int dy = -thick; dy <= thick; dy++)
                    for (int dx = -thick; dx <= thick; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                        u8 *p = img.px + (ny * w + nx) * img.ch, colour[3] = {0, (u8) lround(255 * (1 - t)), (u8) lround(255 * t)};
                        memcpy(p, colour, img.ch < 3 ? img.ch : 3);
                    }
            }
        free(border);
    }
    free(l.mask);
    writeMat(env, address, &img);
}

/* C: each half of the lesion (split along its main axis) is tinted with its own mean colour; the
 * dividing line goes from green (the same colours) to red (mean colours 60 or more apart). */
JNIEXPORT void JNICALL Java_com_wellelor_MolePacs_evaluateColorAsymmetry(JNIEnv *env, jobject self, jlong address) {
    Img img;
    if (!readMat(env, address, &img)) return;
    Lesion l = lesion(&img);
    if (l.area) {
        double mean[2][3] = {{0}}, count[2] = {0}, distance = 0;
        int n = img.w * img.h, ch = img.ch < 3 ? img.ch : 3;
        u8 *side = malloc(n);
        for (int i = 0; i < n; i++) {
            if (!l.mask[i]) continue;
            side[i] = -(i % img.w - l.cx) * l.uy + (i / img.w - l.cy) * l.ux > 0;
            count[side[i]]++;
            for (int c = 0; c < ch; c++) mean[side[i]][c] += img.px[i * img.ch + c];
        }
        for (int s = 0; s < 2; s++)
            for (int c = 0; c < ch; c++) mean[s][c] /= fmax(1, count[s]);
        for (int c = 0; c < ch; c++) distance += (mean[0][c] - mean[1][c]) * (mean[0][c] - mean[1][c]);
        for (int i = 0; i < n; i++)
            if (l.mask[i]) tint(&img, i, (int) mean[side[i]][0], (int) mean[side[i]][ch > 1], (int) mean[side[i]][ch > 2 ? 2 : 0]);
        double t = fmin(1, sqrt(distance) / 60);
        axis(&img, &l, l.ux, l.uy, 0, (int) lround(255 * (1 - t)), (int) lround(255 * t));
        free(side);
    }
    free(l.mask);
    writeMat(env, address, &img);
}

/* D: the lesion's area in pixels; its bounds are drawn. */
JNIEXPORT jdouble JNICALL Java_com_wellelor_MolePacs_getLesionSize(JNIEnv *env, jobject self, jlong address) {
    Img img;
    if (!readMat(env, address, &img)) return 0;
    Lesion l = lesion(&img);
    int area = l.area;
    if (area) {
        int x0 = img.w, y0 = img.h, x1 = 0, y1 = 0;
        for (int i = 0; i < img.w * img.h; i++)
            if (l.mask[i]) {
                int x = i % img.w, y = i / img.w;
                x0 = x < x0 ? x : x0;
                x1 = x > x1 ? x : x1;
                y0 = y < y0 ? y : y0;
                y1 = y > y1 ? y : y1;
            }
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                if (x == x0 || x == x1 || y == y0 || y == y1) {
                    u8 *p = img.px + (y * img.w + x) * img.ch, colour[3] = {255, 0, 0};
                    memcpy(p, colour, img.ch < 3 ? img.ch : 3);
                }
    }
    free(l.mask);
    writeMat(env, address, &img);
    return area;
}
