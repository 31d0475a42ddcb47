// Display stand-in: under Robolectric the GLSurfaceView's GL thread never draws, so this driver
// plays its part for libGDX: it creates the surface (which runs create() and resize()), draws
// frames (posted runnables, input, render()) and lets a pause or destroy complete.
package com.badlogic.gdx.backends.android;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

public class GLThreadDriver {

    public final AndroidGraphics graphics;
    private final GL10 gl10;

    public GLThreadDriver(AndroidApplication app, int width, int height) {
        graphics = (AndroidGraphics) app.getGraphics();
        gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> !method.getName().equals("glGetString") ? null
                        : args[0].equals(GL10.GL_EXTENSIONS) ? "" : "OpenGL ES 2.0 stand-in");
        graphics.onSurfaceCreated(gl10, null);
        graphics.onSurfaceChanged(gl10, width, height);
    }

    /** One frame of the GL thread, after the main thread's pending messages. */
    public void drawFrame() {
        ShadowLooper.idleMainLooper();
        graphics.onDrawFrame(gl10);
    }

    public void drawFrames(int count) {
        for (int i = 0; i < count; i++) {
            drawFrame();
        }
    }

    /** Draws frames until done answers true (then true) or timeoutMillis pass (then false). */
    public boolean drawUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            drawFrame();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** Dispatches a touch to the libGDX view; the app sees it on the next frame. */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        graphics.getView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A touch down and up at one point, with a frame between them and after. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        drawFrame();
        touch(MotionEvent.ACTION_UP, x, y);
        drawFrame();
    }

    /** Runs a lifecycle step (pause, destroy) while a GL thread answers its wait for a frame. */
    public void duringLifecycle(Runnable step) throws InterruptedException {
        AtomicBoolean stepDone = new AtomicBoolean();
        Thread glThread = new Thread(() -> {
            while (!stepDone.get()) {
                if (graphics.pause || graphics.destroy) {
                    graphics.onDrawFrame(gl10);
                } else {
                    Thread.onSpinWait();
                }
            }
        });
        glThread.start();
        try {
            step.run();
            // the view's own GL thread runs the events the backend queues (a frame for the pause):
            // wait until it has run them
            CountDownLatch queued = new CountDownLatch(1);
            graphics.view.queueEvent(queued::countDown);
            queued.await(2, TimeUnit.SECONDS);
        } finally {
            stepDone.set(true);
            glThread.join();
        }
    }
}
