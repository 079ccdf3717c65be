/*
 * Attaches a control to the target node that orbits the camera around a focus point above the
 * target, and listens to raw input. Motion comes either from a Pointer, polled each update while
 * it reports pressed, or from mouse motion events summed between updates while the right button is
 * held. The wheel scales the target distance. controlUpdate turns input into targetYaw and
 * targetPitch. updateCamera then eases yaw, pitch, distance and focus toward their targets, pulls
 * the camera in front of collision geometry, and hides the target when the camera is very close.
 * After cleanup, disposed makes updates and events do nothing.
 */
package com.zendanix.camera;

import com.jme3.collision.CollisionResults;
import com.jme3.input.InputManager;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.FastMath;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

import java.util.Objects;

public final class ThirdPersonCamera extends AbstractControl implements RawInputListener {
    /** Origen alternativo del movimiento del raton para orbitar la camara. */
    public interface Pointer {
        boolean isPressed();
        void capture();
        Vector2f sample();
        void release();
    }

    /**
     * Angles are in radians, since they feed sin, cos and atan2. The sensitivities convert pixels
     * of motion into radians.
     */
    private static final float SENSITIVITY = 0.001f, VERTICAL_SENSITIVITY = 0.0008f, MIN_PITCH = -0.12f, MAX_PITCH = 1.35f;
    private final InputManager input;
    private final Node target;
    private final Camera camera;
    private final Vector3f focus = new Vector3f();
    private Pointer pointer;
    /**
     * Empty until setCollisionScene, so no occlusion is tested by default.
     */
    private Spatial[] collisionScene = new Spatial[0];
    /**
     * yaw and pitch are the eased values used for placement; the target fields are what input
     * writes.
     */
    private float yaw, targetYaw, pitch = 0.3f, targetPitch = 0.3f;
    /**
     * resolvedDistance is the distance actually used after occlusion pulls the camera in.
     */
    private float distance = 14, targetDistance = 14, resolvedDistance = 14, sensitivity = 1;
    private boolean editing, orbiting, discardCaptureMotion, disposed, inputBlocked;
    /**
     * Summed by motion events and consumed, then zeroed, by the next controlUpdate.
     */
    private float mouseDeltaX, mouseDeltaY;

    public ThirdPersonCamera(Camera camera, InputManager input, Node target) {
        this.camera = camera; this.input = input; this.target = target;
        // El foco se situa por encima del objetivo.
        focus.set(target.getWorldTranslation()).addLocal(0, 2.2f, 0);
        // With tpf 0, every blend factor is 1 - e^0 = 0, so only the occlusion step (tpf == 0)
        // snaps, and the camera is placed at once.
        input.addRawInputListener(this);
        target.addControl(this);
        updateCamera(0);
    }

    /**
     * The varargs array is cloned, so later writes to the caller's array do not change the scene
     * tested.
     */
    public void setCollisionScene(Spatial... objects) { collisionScene = objects.clone(); }

    public void setEditing(boolean editing) {
        if (this.editing == editing) return;
        // Switching modes ends any orbit; the new distance and pitch are eased in by updateCamera
        // rather than jumped to.
        this.editing = editing; clearInput();
        targetDistance = editing ? 30 : 14; targetPitch = editing ? .65f : .3f;
    }
    /**
     * clearInput runs before the swap, so an orbit in progress is released on the old pointer. A
     * null pointer throws.
     */
    public void setPointer(Pointer pointer) { clearInput(); this.pointer = Objects.requireNonNull(pointer); }
    /**
     * RawInputListener callbacks this control does not use.
     */
    public void beginInput() { } public void endInput() { }
    @Override public void onJoyAxisEvent(JoyAxisEvent event) { }
    @Override public void onJoyButtonEvent(JoyButtonEvent event) { }
    @Override public void onKeyEvent(KeyInputEvent event) { }
    @Override public void onTouchEvent(TouchEvent event) { }

    @Override protected void controlUpdate(float tpf) {
        if (disposed) return;
        // tpf is held to 0..0.1, so a long stall moves things at most as far as a 0.1 s step, and
        // a negative tpf counts as 0.
        tpf = Math.min(0.1f, Math.max(0, tpf));
        if (pointer != null) {
            // While input is blocked, pressed is false, so an active orbit is released on the next
            // update.
            boolean pressed = !inputBlocked && pointer.isPressed();
            if (pressed != orbiting) {
                orbiting = pressed;
                if (pressed) { input.setCursorVisible(false); pointer.capture(); }
                else { pointer.release(); input.setCursorVisible(true); }
            }
            if (orbiting) {
                Vector2f motion = pointer.sample();
                if (Float.isFinite(motion.x) && Float.isFinite(motion.y)) {
                    // El giro por fotograma queda limitado en proporcion al tiempo transcurrido.
                    targetYaw -= FastMath.clamp(motion.x * SENSITIVITY * sensitivity, -2.6f * tpf, 2.6f * tpf);
                    // Example at tpf 0.016: motion.y 100 gives 0.08, but the cap is 1.8 * 0.016 =
                    // 0.0288, so pitch moves by 0.0288.
                    targetPitch -= FastMath.clamp(motion.y * VERTICAL_SENSITIVITY * sensitivity, -1.8f * tpf, 1.8f * tpf);
                }
            }
        } else {
            // The event path caps the summed delta at 250 px per update and does not scale it by
            // tpf.
            targetYaw -= FastMath.clamp(mouseDeltaX, -250, 250) * SENSITIVITY * sensitivity;
            targetPitch -= FastMath.clamp(mouseDeltaY, -250, 250) * VERTICAL_SENSITIVITY * sensitivity;
        }
        // atan2(sin, cos) wraps the yaw into -π..π so it cannot grow without bound.
        targetYaw = FastMath.atan2(FastMath.sin(targetYaw), FastMath.cos(targetYaw));
        targetPitch = FastMath.clamp(targetPitch, MIN_PITCH, MAX_PITCH);
        mouseDeltaY = mouseDeltaX = 0;
        updateCamera(tpf);
    }

    private void updateCamera(float tpf) {
        // Frame-rate independent easing: at tpf 0.016, e^-0.56 ≈ 0.571, so blend ≈ 0.429 of the
        // remaining gap per frame.
        float blend = 1 - (float) Math.exp(-35 * tpf);
        // Takes the shortest signed angle: going from 3.0 to -3.0 gives -6.0 wrapped to about
        // 0.283, so the camera turns through π and not the long way.
        float yawError = FastMath.atan2(FastMath.sin(targetYaw - yaw), FastMath.cos(targetYaw - yaw));
        yaw += yawError * blend;
        pitch += (targetPitch - pitch) * blend;
        distance += (targetDistance - distance) * (1 - (float) Math.exp(-18 * tpf));
        // Si el objetivo se aleja demasiado, el foco salta en lugar de interpolar.
        Vector3f targetFocus = target.getWorldTranslation().add(0, editing ? 3.2f : 2.2f, 0);
        // The squared distance 64 means the focus snaps when more than 8 units away.
        if (focus.distanceSquared(targetFocus) > 64) focus.set(targetFocus);
        else focus.interpolateLocal(targetFocus, 1 - (float) Math.exp(-24 * tpf));
        // A unit vector from yaw and pitch; yaw 0 and pitch 0 give (0, 0, 1).
        Vector3f direction = new Vector3f(FastMath.sin(yaw) * FastMath.cos(pitch), FastMath.sin(pitch), FastMath.cos(yaw) * FastMath.cos(pitch));
        Vector3f desired = focus.add(direction.mult(distance));
        // The camera stays at least 0.35 above y = 0. direction is then rebuilt toward the clamped
        // point, so the distance may differ from distance.
        desired.y = Math.max(.35f, desired.y);
        direction.set(desired).subtractLocal(focus);
        float desiredDistance = direction.length(); direction.normalizeLocal();
        float goal = desiredDistance;
        // The ray limit ignores hits beyond the desired camera position.
        Ray ray = new Ray(focus, direction); ray.setLimit(desiredDistance);
        CollisionResults results = new CollisionResults();
        // Null entries and objects with no parent are skipped.
        for (Spatial object : collisionScene) if (object != null && object.getParent() != null) object.collideWith(ray, results);
        // The camera sits 0.3 in front of the nearest hit, but no closer than 0.25: a hit at 5
        // gives 4.7, and a hit at 0.4 gives 0.25.
        if (results.size() > 0) goal = Math.max(.25f, Math.min(goal, results.getClosestCollision().getDistance() - .3f));
        // La oclusion se acerca de inmediato y solo se libera suavemente.
        if (goal < resolvedDistance || tpf == 0) resolvedDistance = goal;
        else resolvedDistance += (goal - resolvedDistance) * (1 - (float) Math.exp(-12 * tpf));
        camera.setLocation(focus.add(direction.mult(resolvedDistance)));
        camera.lookAt(focus, Vector3f.UNIT_Y);
        // Below 1.4 units the target is culled, so the camera does not render from inside it.
        target.setCullHint(resolvedDistance < 1.4f ? Spatial.CullHint.Always : Spatial.CullHint.Dynamic);
    }

    @Override public void onMouseMotionEvent(MouseMotionEvent event) {
        // enabled is the AbstractControl field that setEnabled updates.
        if (!enabled || disposed || inputBlocked) return;
        // Motion events feed the orbit only when no Pointer is set; the wheel below works in both
        // modes.
        if (orbiting && pointer == null) {
            if (event.getDX() != 0 || event.getDY() != 0) {
                // Se descarta el primer movimiento tras capturar el raton.
                if (discardCaptureMotion) discardCaptureMotion = false;
                else {
                    mouseDeltaX = FastMath.clamp(mouseDeltaX + event.getDX(), -10_000, 10_000);
                    mouseDeltaY = FastMath.clamp(mouseDeltaY + event.getDY(), -10_000, 10_000);
                }
            }
            // While orbiting, motion is consumed even when it is zero.
            event.setConsumed();
        }
        if (event.getDeltaWheel() != 0) {
            // A delta of 120 counts as one step. One step multiplies by e^-0.16 ≈ 0.852, so 14
            // becomes about 11.93. Positive steps move closer.
            float steps = event.getDeltaWheel() / 120f;
            targetDistance *= (float) Math.exp(-steps * .16f); targetDistance = FastMath.clamp(targetDistance, 3.5f, editing ? 65 : 35);
            event.setConsumed();
        }
    }

    @Override public void onMouseButtonEvent(MouseButtonEvent e) {
        if (!enabled || disposed || inputBlocked || e.getButtonIndex() != MouseInput.BUTTON_RIGHT) return;
        // With a Pointer, the orbit state comes from polling, so the button is only swallowed
        // here.
        if (pointer != null) { e.setConsumed(); return; }
        // A press starts the orbit, hides the cursor and marks the next nonzero motion to be
        // dropped. A release ends the orbit and shows the cursor again.
        orbiting = e.isPressed(); discardCaptureMotion = orbiting; mouseDeltaY = mouseDeltaX = 0; input.setCursorVisible(!orbiting); e.setConsumed();
    }

    public void adjustSensitivity(float factor) {
        if (!Float.isFinite(factor) || factor <= 0) throw new IllegalArgumentException("Sensibilidad no valida");
        // Factors multiply and are clamped to 0.25..2, so two calls with 1.5 give 2 rather than
        // 2.25.
        sensitivity = FastMath.clamp(sensitivity * factor, .25f, 2f);
    }
    /** Disabling ends an orbit, since the button release that would end it is no longer heard. */
    @Override public void setEnabled(boolean enabled) { if (!enabled) clearInput(); super.setEnabled(enabled); }
    public void setInputBlocked(boolean blocked) { if (inputBlocked == blocked) return; inputBlocked = blocked; clearInput(); }
    /**
     * The pointer is released only if it is mid-orbit. The cursor is always made visible again.
     */
    public void clearInput() { if (orbiting && pointer != null) pointer.release(); orbiting = discardCaptureMotion = false; mouseDeltaY = mouseDeltaX = 0; input.setCursorVisible(true); }

    public void cleanup() {
        if (disposed) return;
        // Safe to call repeatedly; the cull hint is reset because updateCamera may have left it at
        // Always.
        clearInput(); input.removeRawInputListener(this); target.removeControl(this);
        target.setCullHint(Spatial.CullHint.Dynamic); disposed = true;
    }
    @Override protected void controlRender(RenderManager rm, ViewPort vp) { }
}
