// Display stand-in: Robolectric's GLES20 answers 0/false/null, so no shader would compile.
// This shadow reports every shader compiled and every program linked (with no active
// uniforms or attributes) and gives a GL ES 2.0 version string; nothing is drawn.
package com.drabelia.videowarp.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;

@Implements(GLES20.class)
public class ShadowGLES20Display extends ShadowGLES20 {

    static final String VERSION = "OpenGL ES 2.0 stand-in";

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? "" : VERSION;
    }
}
