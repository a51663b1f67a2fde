/*
 * Replacement for the app's own native library "bodymap" (libbodymap.so), which is missing with
 * its sources; BodyMap loads it with System.loadLibrary and calls its native methods. The body
 * mesh is missing art: this builds a plain placeholder body from cylinders and ellipsoids (the same
 * shapes the colour maps res/drawable-nodpi/bodymap_*_colormap.png are painted from). The mesh,
 * normals, texels and the ray intersection are computed, never fixed values.
 *
 * Model space (see BodyMapUtils): metres, standing on y = 0, facing +z, the body's left on +x.
 * Type 1 is the male body (1.80 m); any other type the female body, the same shape at 1.68 m.
 * Vertices are independent triangles (GL_TRIANGLES), three floats each; texels are two floats per
 * vertex, the point's place on the front (normal z >= 0) or back colour map, 0..1 from the top left.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define SEGMENTS 24
#define RINGS 12

enum { CYLINDER, ELLIPSOID, BOX };

/* centre x, y0, y1 (bottom, top; an ellipsoid's centre is their middle), radius x, radius z, centre z */
typedef struct { int kind; float x, y0, y1, rx, rz, z; } Shape;

static const Shape BODY[] = {
    {ELLIPSOID, 0, 1.57f, 1.80f, .085f, .10f, 0},        /* head */
    {CYLINDER, 0, 1.46f, 1.60f, .05f, .05f, 0},          /* neck */
    {CYLINDER, 0, .84f, 1.50f, .17f, .10f, 0},           /* trunk */
    {ELLIPSOID, -.20f, 1.37f, 1.51f, .075f, .07f, 0},    /* shoulders */
    {ELLIPSOID, .20f, 1.37f, 1.51f, .075f, .07f, 0},
    {CYLINDER, -.235f, 1.12f, 1.46f, .05f, .05f, 0},     /* upper arms */
    {CYLINDER, .235f, 1.12f, 1.46f, .05f, .05f, 0},
    {CYLINDER, -.245f, .86f, 1.12f, .04f, .04f, 0},      /* forearms */
    {CYLINDER, .245f, .86f, 1.12f, .04f, .04f, 0},
    {CYLINDER, -.25f, .74f, .86f, .045f, .02f, 0},       /* hands */
    {CYLINDER, .25f, .74f, .86f, .045f, .02f, 0},
    {CYLINDER, -.25f, .66f, .74f, .04f, .015f, 0},       /* fingers */
    {CYLINDER, .25f, .66f, .74f, .04f, .015f, 0},
    {CYLINDER, -.085f, .46f, .86f, .08f, .08f, 0},       /* thighs */
    {CYLINDER, .085f, .46f, .86f, .08f, .08f, 0},
    {CYLINDER, -.085f, .08f, .48f, .055f, .055f, 0},     /* lower legs */
    {CYLINDER, .085f, .08f, .48f, .055f, .055f, 0},
    {BOX, -.085f, 0, .08f, .045f, .11f, .05f},           /* feet */
    {BOX, .085f, 0, .08f, .045f, .11f, .05f},
};
#define SHAPES (int) (sizeof(BODY) / sizeof(BODY[0]))
#define MALE_HEIGHT 1.80f
#define FEMALE_HEIGHT 1.68f
/* half width of the colour maps in model units at the male size; they are twice as high as wide */
#define MAP_HALF_WIDTH .45f

static float *coords, *normals, *texels;
static int count, capacity;
static float scale = 1;

static void vertex(float x, float y, float z, float nx, float ny, float nz) {
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 4096;
        coords = realloc(coords, capacity * 3 * sizeof(float));
        normals = realloc(normals, capacity * 3 * sizeof(float));
        texels = realloc(texels, capacity * 2 * sizeof(float));
    }
    float length = sqrtf(nx * nx + ny * ny + nz * nz);
    if (length == 0) length = 1;
    float *c = coords + count * 3, *n = normals + count * 3, *t = texels + count * 2;
    c[0] = x * scale; c[1] = y * scale; c[2] = z * scale;
    n[0] = nx / length; n[1] = ny / length; n[2] = nz / length;
    /* the colour map's picture: front seen from +z (body's right on the left), back from -z */
    float u = (nz >= 0 ? x + MAP_HALF_WIDTH : MAP_HALF_WIDTH - x) / (2 * MAP_HALF_WIDTH);
    t[0] = u; t[1] = (MALE_HEIGHT - y) / (4 * MAP_HALF_WIDTH);
    count++;
}

/* two triangles a b c, a c d of points p (x, y, z) with normals q */
static void quad(const float p[4][3], const float q[4][3]) {
    static const int order[6] = {0, 1, 2, 0, 2, 3};
    for (int i = 0; i < 6; i++) {
        const float *a = p[order[i]], *b = q[order[i]];
        vertex(a[0], a[1], a[2], b[0], b[1], b[2]);
    }
}

/* point of a shape's surface at angle a around y, height h (0..1 bottom to top), with its normal */
static void surface(const Shape *s, float a, float h, float *p, float *n) {
    float c = cosf(a), d = sinf(a);
    if (s->kind == ELLIPSOID) {
        float ry = (s->y1 - s->y0) / 2, phi = (float) M_PI * (h - .5f), r = cosf(phi);
        p[0] = s->x + s->rx * r * d; p[1] = s->y0 + ry + ry * sinf(phi); p[2] = s->z + s->rz * r * c;
        n[0] = r * d / s->rx; n[1] = sinf(phi) / ry; n[2] = r * c / s->rz;
    } else {
        p[0] = s->x + s->rx * d; p[1] = s->y0 + (s->y1 - s->y0) * h; p[2] = s->z + s->rz * c;
        n[0] = d / s->rx; n[1] = 0; n[2] = c / s->rz;
    }
}

static void add_shape(const Shape *s) {
    if (s->kind == BOX) {
        float x0 = s->x - s->rx, x1 = s->x + s->rx, z0 = s->z - s->rz, z1 = s->z + s->rz;
        float v[8][3] = {{x0, s->y0, z0}, {x1, s->y0, z0}, {x1, s->y1, z0}, {x0, s->y1, z0},
                         {x0, s->y0, z1}, {x1, s->y0, z1}, {x1, s->y1, z1}, {x0, s->y1, z1}};
        static const int faces[6][4] = {{4, 5, 6, 7}, {1, 0, 3, 2}, {0, 4, 7, 3}, {5, 1, 2, 6}, {3, 7, 6, 2}, {0, 1, 5, 4}};
        static const float face_normals[6][3] = {{0, 0, 1}, {0, 0, -1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
        for (int f = 0; f < 6; f++) {
            float p[4][3], q[4][3];
            for (int i = 0; i < 4; i++)
                for (int k = 0; k < 3; k++) { p[i][k] = v[faces[f][i]][k]; q[i][k] = face_normals[f][k]; }
            quad(p, q);
        }
        return;
    }
    int rings = s->kind == ELLIPSOID ? RINGS : 1;
    for (int j = 0; j < rings; j++) {
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = 2 * (float) M_PI * i / SEGMENTS, a1 = 2 * (float) M_PI * (i + 1) / SEGMENTS;
            float h0 = (float) j / rings, h1 = (float) (j + 1) / rings;
            float p[4][3], q[4][3];
            surface(s, a0, h0, p[0], q[0]);
            surface(s, a1, h0, p[1], q[1]);
            surface(s, a1, h1, p[2], q[2]);
            surface(s, a0, h1, p[3], q[3]);
            quad(p, q);
            if (s->kind == CYLINDER) { /* the end caps */
                float yb = s->y0, yt = s->y1;
                vertex(s->x, yb, s->z, 0, -1, 0); vertex(p[1][0], yb, p[1][2], 0, -1, 0); vertex(p[0][0], yb, p[0][2], 0, -1, 0);
                vertex(s->x, yt, s->z, 0, 1, 0); vertex(p[3][0], yt, p[3][2], 0, 1, 0); vertex(p[2][0], yt, p[2][2], 0, 1, 0);
            }
        }
    }
}

static void build(int type) {
    count = 0;
    scale = type == 1 ? 1 : FEMALE_HEIGHT / MALE_HEIGHT;
    for (int i = 0; i < SHAPES; i++)
        add_shape(&BODY[i]);
}

static jfloatArray to_array(JNIEnv *env, const float *values, int n) {
    jfloatArray array = (*env)->NewFloatArray(env, n);
    if (array != NULL)
        (*env)->SetFloatArrayRegion(env, array, 0, n, values);
    return array;
}

JNIEXPORT jint JNICALL Java_com_wellelor_BodyMap_getBodymapVertexCount(JNIEnv *env, jobject self, jint type) {
    build(type);
    return count;
}

JNIEXPORT jfloatArray JNICALL Java_com_wellelor_BodyMap_getBodymapCoords(JNIEnv *env, jobject self) {
    return to_array(env, coords, count * 3);
}

JNIEXPORT jfloatArray JNICALL Java_com_wellelor_BodyMap_getBodymapNormals(JNIEnv *env, jobject self) {
    return to_array(env, normals, count * 3);
}

JNIEXPORT jfloatArray JNICALL Java_com_wellelor_BodyMap_getBodymapTexels(JNIEnv *env, jobject self) {
    return to_array(env, texels, count * 2);
}

/*
 * The first point where the segment r0 -> r1 meets the mesh (Moeller-Trumbore), with the normal
 * interpolated there: {x, y, z, nx, ny, nz}; null when it misses or no mesh is loaded.
 */
JNIEXPORT jfloatArray JNICALL Java_com_wellelor_BodyMap_getIntersectionPoint(JNIEnv *env, jobject self,
        jfloat r0x, jfloat r0y, jfloat r0z, jfloat r1x, jfloat r1y, jfloat r1z) {
    float o[3] = {r0x, r0y, r0z}, d[3] = {r1x - r0x, r1y - r0y, r1z - r0z};
    float best = 2, bu = 0, bv = 0;
    int hit = -1;
    for (int i = 0; i + 2 < count; i += 3) {
        const float *a = coords + i * 3, *b = a + 3, *c = a + 6;
        float e1[3] = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, e2[3] = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        float p[3] = {d[1] * e2[2] - d[2] * e2[1], d[2] * e2[0] - d[0] * e2[2], d[0] * e2[1] - d[1] * e2[0]};
        float det = e1[0] * p[0] + e1[1] * p[1] + e1[2] * p[2];
        if (fabsf(det) < 1e-12f) continue;
        float s[3] = {o[0] - a[0], o[1] - a[1], o[2] - a[2]};
        float u = (s[0] * p[0] + s[1] * p[1] + s[2] * p[2]) / det;
        if (u < 0 || u > 1) continue;
        float q[3] = {s[1] * e1[2] - s[2] * e1[1], s[2] * e1[0] - s[0] * e1[2], s[0] * e1[1] - s[1] * e1[0]};
        float v = (d[0] * q[0] + d[1] * q[1] + d[2] * q[2]) / det;
        if (v < 0 || u + v > 1) continue;
        float t = (e2[0] * q[0] + e2[1] * q[1] + e2[2] * q[2]) / det;
        if (t >= 0 && t <= 1 && t < best) { best = t; bu = u; bv = v; hit = i; }
    }
    if (hit < 0)
        return NULL;
    float result[6];
    const float *n = normals + hit * 3;
    for (int k = 0; k < 3; k++) {
        result[k] = o[k] + best * d[k];
        result[3 + k] = (1 - bu - bv) * n[k] + bu * n[3 + k] + bv * n[6 + k];
    }
    float length = sqrtf(result[3] * result[3] + result[4] * result[4] + result[5] * result[5]);
    for (int k = 3; k < 6 && length > 0; k++)
        result[k] /= length;
    return to_array(env, result, 6);
}
