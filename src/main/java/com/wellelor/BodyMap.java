package com.wellelor;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class BodyMap {
    private static int vertexCount = 0;
    private static int type = -1;

    // Number of coordinates per vertex in this array
    private static final int COORDS_PER_VERTEX = 3;
    private static final int BYTES_PER_FLOAT = 4;
    private static final float PROXIMITY_THRESHOLD = 0.01f;

    private static float[] positions;

    private static FloatBuffer vertexBuffer;
    private static FloatBuffer normalBuffer;

    private int program;

    /* GLSL vertex shader code
    A directional light source with ambient, diffuse and specular terms
     */
    private final String vertexShaderCode =
                    // This matrix member variable provides a hook to manipulate
                    // the coordinates of the objects that use this vertex shader
                    "uniform mat4 uMVPMatrix;   \n" +
                    "uniform vec4 uLight;" +

                    "attribute vec4 vPosition;" +
                    "attribute vec4 aNormal;" +   // The model perspective normal vector

                    "varying vec4 vColor;" +      // This will be passed into the fragment shader.

                    "void main() {" +
                            "vec4 normal = aNormal / length(aNormal);" +
                            "vec4 ambientColor = vec4(1.0, 0.8, 0.6, 1) * (80.0/255.0);" +

                            "vec4 diffuseColor = vec4(1.0, 1.0, 1.0, 1) * (150.0/255.0) *  max(0.0, dot(normal, uLight));" +

                            "vec4 reflection = reflect(-uLight, normal);" +
                            "float r = dot(reflection/length(reflection), uLight);" +
                            "vec4 specularColor = vec4(1.0, 0.9, 0.8, 1) * (20.0/255.0)* r*r*r*r;" +

                            "vColor = ambientColor + diffuseColor + specularColor;" +

                        // The matrix must be included as a modifier of gl_Position.
                        // Note that the uMVPMatrix factor *must be first* in order
                        // for the matrix multiplication product to be correct.
                        "gl_Position = uMVPMatrix * vPosition; \n" +
                    "}";

    private final String fragmentShaderCode =
            "precision mediump float;" +
                    "varying vec4 vColor;" +
                    "void main() {" +
                    "gl_FragColor = vColor;" +
                    "}";

    public BodyMap(int inputType) {
        // The mesh fields are static, so every instance shares them and they are only reloaded
        // when a different type is requested; each instance still builds its own GL program.
        if (type != inputType || type == -1) {
            BodyMapUtils.reset();
            type = inputType;
            vertexCount = this.getBodymapVertexCount(inputType);
            positions = this.getBodymapCoords();
            float[] normals = this.getBodymapNormals();

            vertexBuffer = BodyMapUtils.setBuffer(positions, BYTES_PER_FLOAT);
            normalBuffer = BodyMapUtils.setBuffer(normals, BYTES_PER_FLOAT);
        }

        // The program must exist before loadShader runs, because each shader is attached to it.
        program = GLES20.glCreateProgram();
        loadShader(GLES20.GL_VERTEX_SHADER, this.vertexShaderCode);
        loadShader(GLES20.GL_FRAGMENT_SHADER, this.fragmentShaderCode);
        GLES20.glLinkProgram(program);
    }


    private void loadShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(program, shader);
    }

    public void draw(float[] mvpMatrix, float[] light) {

        GLES20.glUseProgram(program);

        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Tightly packed xyz floats, giving a stride of 12 bytes; normalBuffer uses the same
        // layout.
        GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                COORDS_PER_VERTEX * BYTES_PER_FLOAT, this.vertexBuffer);

        int normalHandle = GLES20.glGetAttribLocation(program, "aNormal");
        GLES20.glEnableVertexAttribArray(normalHandle);
        GLES20.glVertexAttribPointer(normalHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                COORDS_PER_VERTEX * BYTES_PER_FLOAT, this.normalBuffer);

        int lightHandle = GLES20.glGetUniformLocation(program, "uLight");
        // The normal attribute has three components, so GL fills its w with 1 and the light's w
        // enters the shader's dot products.
        GLES20.glUniform4f(lightHandle, light[0], light[1], light[2], 0.6f);

        int mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

        // Draws vertexCount vertices as independent triangles, three vertices per face.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(normalHandle);
    }

    public boolean isVisible(float[] mvpMatrix){
        // first thing we do is define the clipping planes of our mvp transformation
        // the six values returned are 4d vectors representing each of the six planes in mvp space
        //
        // all equations are made by adding or subtracting an element of the 4th row
        // with the same element of each of the other 3 rows

        float[] l = new float[6];
        float[] m = new float[6];
        float[] n = new float[6];
        float[] d = new float[6];

        int matrixTransposeOffset = 0;

        float[] mtrx = new float[16];
        float[] mvp = mvpMatrix;

        // transpose the matrix so we can take columns instead of rows
        Matrix.transposeM(mtrx, matrixTransposeOffset, mvp, 0);

        // plane A (left)
        l[0] = mtrx[12] + mtrx[0];
        m[0] = mtrx[13] + mtrx[1];
        n[0] = mtrx[14] + mtrx[2];
        d[0] = mtrx[15] + mtrx[3];

        //plane B (right)
        l[1] = mtrx[12] - mtrx[0];
        m[1] = mtrx[13] - mtrx[1];
        n[1] = mtrx[14] - mtrx[2];
        d[1] = mtrx[15] - mtrx[3];

        //plane C (bottom)
        l[2] = mtrx[12] + mtrx[4];
        m[2] = mtrx[13] + mtrx[5];
        n[2] = mtrx[14] + mtrx[6];
        d[2] = mtrx[15] + mtrx[7];

        //plane D (top)
        l[3] = mtrx[12] - mtrx[4];
        m[3] = mtrx[13] - mtrx[5];
        n[3] = mtrx[14] - mtrx[6];
        d[3] = mtrx[15] - mtrx[7];

        //plane E (near)
        l[4] = mtrx[12] + mtrx[8];
        m[4] = mtrx[13] + mtrx[9];
        n[4] = mtrx[14] + mtrx[10];
        d[4] = mtrx[15] + mtrx[11];

        // plane f (far)
        l[5] = mtrx[12] - mtrx[8];
        m[5] = mtrx[13] - mtrx[9];
        n[5] = mtrx[14] - mtrx[10];
        d[5] = mtrx[15] - mtrx[11];

        int count = 0;
        // positions must hold packed x, y, z triples for at least vertexCount vertices.
        for(int i = 0; i < vertexCount*3; i+=3) {
            float x = positions[i];
            float y = positions[i+1];
            float z = positions[i+2];
            // The planes are not normalized, so only the sign of each value is meaningful; a
            // vertex lying exactly on a plane counts as inside.
            boolean a = (l[0] * x + m[0] * y + n[0] * z + d[0]) >= 0;
            boolean b = (l[1] * x + m[1] * y + n[1] * z + d[1]) >= 0;
            boolean c = (l[2] * x + m[2] * y + n[2] * z + d[2]) >= 0;
            boolean e = (l[3] * x + m[3] * y + n[3] * z + d[3]) >= 0;
            boolean f = (l[4] * x + m[4] * y + n[4] * z + d[4]) >= 0;
            boolean g = (l[5] * x + m[5] * y + n[5] * z + d[5]) >= 0;

            // Non-short-circuit &, so all six tests are evaluated before the result is combined.
            if(a & b & c & e & f & g){
                count++;
            }
        }
        // Visible only when more than 1% of vertices lie inside all six planes; with 10000
        // vertices at least 101 are needed.
        return count > vertexCount * PROXIMITY_THRESHOLD ? true : false;
    }

    public native float[] getIntersectionPoint(float r0x, float r0y, float r0z, float r1x, float r1y, float r1z);
    public native int getBodymapVertexCount(int type);
    public native float[] getBodymapCoords();
    public native float[] getBodymapNormals();
    public native float[] getBodymapTexels();

    static {
        // Runs when the class is loaded, before any native method can be called.
        System.loadLibrary("bodymap");
    }

}
