package com.zendanix.player;

import com.jme3.material.Material;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.jme3.scene.shape.Box;

/** Efectos animados de los accesorios: destellos en orbita y el vaiven de la capa. */
public final class AccessoryEffects {
    private static final int SPARKS = 8;

    private AccessoryEffects() {}

    /**
     * The pieces share one small box mesh and sit evenly on a ring of the given radius around the
     * vertical axis, at the given height.
     */
    public static Spatial sparkles(Material material, float height, float radius) {
        Node ring = new Node("Sparkles");
        Box spark = new Box(.045f, .045f, .045f);
        for (int i = 0; i < SPARKS; i++) {
            float angle = i * FastMath.TWO_PI / SPARKS;
            Geometry piece = new Geometry("Sparkle", spark);
            piece.setMaterial(material);
            piece.setLocalTranslation(FastMath.cos(angle) * radius, height, FastMath.sin(angle) * radius);
            // A quarter of a right angle shows each box as a small diamond.
            piece.setLocalRotation(new Quaternion().fromAngles(FastMath.QUARTER_PI, 0f, FastMath.QUARTER_PI));
            ring.attachChild(piece);
        }
        ring.addControl(new Orbit(height));
        return ring;
    }

    /** Turns the ring about Y while each piece rises, falls and pulses on its own beat. */
    private static final class Orbit extends AbstractControl {
        private final float height;
        private float time;

        Orbit(float height) { this.height = height; }

        @Override
        protected void controlUpdate(float tpf) {
            time += tpf;
            Node ring = (Node) spatial;
            ring.setLocalRotation(new Quaternion().fromAngleAxis(time * .9f, Vector3f.UNIT_Y));
            for (int i = 0; i < ring.getQuantity(); i++) {
                Spatial piece = ring.getChild(i);
                float beat = time * 3f + i * 1.7f;
                Vector3f at = piece.getLocalTranslation();
                piece.setLocalTranslation(at.x, height + .12f * FastMath.sin(beat), at.z);
                piece.setLocalScale(.6f + .4f * FastMath.abs(FastMath.sin(beat * .5f)));
            }
        }

        @Override protected void controlRender(RenderManager renderManager, ViewPort viewPort) {}
    }

    /**
     * Sways the cape about its top edge. Flare grows with the avatar's horizontal speed, and a
     * slow breeze keeps it moving while standing.
     */
    public static final class CapeMotion extends AbstractControl {
        /** Top edge of the cloth in model space, where it hangs from the shoulders. */
        private static final Vector3f HANG = new Vector3f(0f, 2.42f, .46f);
        private final Vector3f offset = new Vector3f();
        private final Vector3f lastPosition = new Vector3f();
        private boolean started;
        private float time, flare;

        @Override
        protected void controlUpdate(float tpf) {
            if (tpf <= 0f) return;
            time += tpf;
            Spatial avatar = spatial.getParent() == null ? spatial : spatial.getParent();
            Vector3f position = avatar.getWorldTranslation();
            float planar = started ? FastMath.sqrt(FastMath.sqr(position.x - lastPosition.x)
                    + FastMath.sqr(position.z - lastPosition.z)) / tpf : 0f;
            lastPosition.set(position);
            started = true;
            float target = Math.min(.55f, planar * .06f);
            flare += (target - flare) * (1f - (float) Math.exp(-6f * tpf));
            Quaternion sway = new Quaternion().fromAngles(-(.05f + flare + .035f * FastMath.sin(time * 2.1f)),
                    0f, .02f * FastMath.sin(time * 1.3f));

            Quaternion rig = spatial.getUserData("RigRotation");
            if (rig == null) rig = Quaternion.IDENTITY;
            // When pose did not run since the last sway, the translation still carries that sway.
            Vector3f base = spatial.getLocalTranslation().clone();
            if (!spatial.getLocalRotation().equals(rig)) base.subtractLocal(offset);
            offset.set(rig.mult(HANG.subtract(sway.mult(HANG))));
            spatial.setLocalRotation(rig.mult(sway));
            spatial.setLocalTranslation(base.addLocal(offset));
        }

        @Override protected void controlRender(RenderManager renderManager, ViewPort viewPort) {}
    }
}
