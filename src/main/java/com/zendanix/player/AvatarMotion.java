package com.zendanix.player;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.control.AbstractControl;
import com.zendanix.network.ServerSimulation;

/**
 * Anima el rig del avatar a partir de su velocidad, sea de la fisica local o de las instantaneas
 * del servidor, y avisa de pasos, saltos, aterrizajes y paradas.
 */
public final class AvatarMotion extends AbstractControl {
    public enum Event { STEP, JUMP, LAND, STOP }

    @FunctionalInterface public interface Listener { void on(Event event, float strength); }

    /** Planar speed of a full stride; PlayerController walks at 7. */
    private static final float FULL_SPEED = 7f;
    private static final float RUN_SPEED = 5f;
    /** Radians of gait phase per unit walked; each half turn is one footfall. */
    private static final float STRIDE = 1.6f;

    private Listener listener = (event, strength) -> {};
    private float planar, vertical;
    private boolean grounded = true;
    private float phase, speed, landing, airTime, fallSpeed;
    private boolean wasGrounded = true, walking;
    private Vector3f sampled;
    private long sampledTick;

    public void onEvent(Listener listener) { this.listener = listener; }

    /**
     * Speeds in units per second: planar is horizontal, vertical positive upward.
     */
    public void drive(float planar, float vertical, boolean grounded) {
        this.planar = Float.isFinite(planar) ? Math.max(0f, planar) : 0f;
        this.vertical = Float.isFinite(vertical) ? vertical : 0f;
        this.grounded = grounded;
    }

    /**
     * The first snapshot only records the position. A tick that is not newer than the last one
     * leaves the speeds as they were.
     */
    public void sample(Vector3f position, long tick, boolean grounded) {
        if (sampled == null) drive(0f, 0f, grounded);
        else if (tick > sampledTick) {
            float seconds = (tick - sampledTick) * ServerSimulation.DT;
            Vector3f change = position.subtract(sampled);
            drive(FastMath.sqrt(change.x * change.x + change.z * change.z) / seconds, change.y / seconds, grounded);
        } else return;
        sampled = position.clone();
        sampledTick = tick;
    }

    @Override
    protected void controlUpdate(float tpf) {
        float dt = Math.max(0f, Math.min(tpf, .1f));
        float target = grounded ? Math.min(planar, FULL_SPEED) / FULL_SPEED : 0f;
        // Eases towards the target so that starting and stopping do not snap the limbs.
        speed += (target - speed) * (1f - (float) Math.exp(-10f * dt));
        if (grounded && !wasGrounded) {
            if (airTime > .1f) listener.on(Event.LAND, Math.min(1f, .3f + fallSpeed / 20f));
            landing = 1f;
        } else if (!grounded && wasGrounded && vertical > 1f) {
            listener.on(Event.JUMP, Math.min(1f, vertical / 8f));
        }
        if (grounded) { airTime = 0f; fallSpeed = 0f; }
        else { airTime += dt; fallSpeed = Math.max(fallSpeed, -vertical); }
        wasGrounded = grounded;
        landing = Math.max(0f, landing - dt * 5f);

        boolean moving = grounded && planar > .5f;
        if (moving) {
            float before = phase;
            phase += Math.min(planar, 2f * FULL_SPEED) * STRIDE * dt;
            // A foot lands each time the phase passes a multiple of pi.
            if ((int) (phase / FastMath.PI) != (int) (before / FastMath.PI)) listener.on(Event.STEP, Math.max(.25f, target));
            if (phase > FastMath.TWO_PI * 64f) phase -= FastMath.TWO_PI * 64f;
        } else if (walking && grounded) {
            listener.on(Event.STOP, Math.max(.25f, speed));
        }
        walking = moving;
        if (spatial instanceof Node model) {
            AvatarRig.pose(model, phase, speed, planar >= RUN_SPEED, grounded, vertical, landing);
        }
    }

    @Override
    protected void controlRender(RenderManager renderManager, ViewPort viewPort) {}
}
