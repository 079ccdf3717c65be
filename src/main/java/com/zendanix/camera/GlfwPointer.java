/*
 * Supplies camera orbit motion by polling the GLFW cursor of one window, and install attaches it
 * only when the context is an LwjglWindow that is not a canvas context. The caller must call
 * capture before sample and release afterwards. capture turns on raw motion where supported,
 * remembering the previous mode, and takes a baseline position. Each sample returns the change
 * since the last call, with y flipped. release restores the mode. sample reuses one Vector2f, so
 * each call overwrites the vector returned by the previous call.
 */
package com.zendanix.camera;

import com.jme3.math.Vector2f;
import com.jme3.system.JmeCanvasContext;
import com.jme3.system.JmeContext;
import com.jme3.system.lwjgl.LwjglWindow;

import org.lwjgl.glfw.GLFW;

/** Puntero basado en la posicion del cursor GLFW, con movimiento raw cuando se admite. */
public final class GlfwPointer implements ThirdPersonCamera.Pointer {
    private final long window;
    /**
     * GLFW writes cursor coordinates into arrays, so one-element arrays are kept and reused for
     * every read.
     */
    private final double[] x = new double[1], y = new double[1];
    private final Vector2f delta = new Vector2f();
    private double previousX, previousY;
    private boolean resetSample, rawSupported;
    private int previousRawMode;

    private GlfwPointer(long window) { this.window = window; }

    public static void install(ThirdPersonCamera camera, JmeContext context) {
        if (!(context instanceof JmeCanvasContext) && context instanceof LwjglWindow glfw)
            camera.setPointer(new GlfwPointer(glfw.getWindowHandle()));
    }

    @Override public boolean isPressed() {
        // Orbiting needs both window focus and a held right button, so an unfocused window never
        // orbits.
        return GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE
                && GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
    }

    @Override public void capture() {
        rawSupported = GLFW.glfwRawMouseMotionSupported();
        if (rawSupported) {
            // The prior mode is saved so release puts back whatever was set before capture.
            previousRawMode = GLFW.glfwGetInputMode(window, GLFW.GLFW_RAW_MOUSE_MOTION);
            GLFW.glfwSetInputMode(window, GLFW.GLFW_RAW_MOUSE_MOTION, GLFW.GLFW_TRUE);
        }
        GLFW.glfwGetCursorPos(window, x, y); previousX = x[0]; previousY = y[0];
        resetSample = true;
    }

    @Override public Vector2f sample() {
        GLFW.glfwGetCursorPos(window, x, y);
        // GLFW y grows downward, so dy is previous minus current: moving the cursor from y 300 to
        // 290 gives dy = 10.
        double dx = x[0] - previousX, dy = previousY - y[0];
        previousX = x[0]; previousY = y[0];
        // The first sample after capture or release, and any non-finite step, yields zero while
        // still moving the baseline forward.
        if (resetSample || !Double.isFinite(dx) || !Double.isFinite(dy)) {
            resetSample = false;
            return delta.set(0, 0);
        }
        return delta.set((float) dx, (float) dy);
    }

    @Override public void release() {
        // rawSupported stays false until capture runs, so a release with no capture leaves the
        // input mode alone.
        if (rawSupported) GLFW.glfwSetInputMode(window, GLFW.GLFW_RAW_MOUSE_MOTION, previousRawMode);
        delta.set(0, 0); resetSample = true;
    }
}
