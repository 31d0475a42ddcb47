// Display stand-in: Robolectric can't run the framework's EGLContextImpl (its class init calls
// natives), so this one, first on the test classpath, takes its place. It holds no GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    final long handle;

    public EGLContextImpl(long handle) {
        this.handle = handle;
    }

    @Override
    public GL getGL() {
        // The framework's returns a GL; null here.
        return null;
    }
}
