/*
 * Turns WASD and space key states into movement of a physics character. onAction only records
 * which keys are down, and update, run once per frame, turns them into a camera-relative walk
 * direction and eases the character's facing toward it. update also passes the current speed to
 * any AvatarMotion control on the player. The constructor registers the control, physics body and
 * key mappings, and cleanup removes them once, after which update and onAction do nothing.
 */
package com.zendanix.player;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.control.BetterCharacterControl;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;

public final class PlayerController implements ActionListener {
    private static final String FORWARD = "ZendaNix.Forward";
    private static final String BACKWARD = "ZendaNix.Backward";
    private static final String LEFT = "ZendaNix.Left";
    private static final String RIGHT = "ZendaNix.Right";
    private static final String JUMP = "ZendaNix.Jump";
    private static final String[] MAPPINGS = {FORWARD, BACKWARD, LEFT, RIGHT, JUMP};
    private static final float SPEED = 7f;
    private static final float TURN_RESPONSE = 12f;

    private final Node player;
    private final Camera camera;
    private final InputManager input;
    private final PhysicsSpace physics;
    private final BetterCharacterControl character;
    /**
     * These vectors are reused every frame, so update allocates no new vectors of its own.
     */
    private final Vector3f forwardDirection = new Vector3f(0f, 0f, -1f);
    private final Vector3f rightDirection = new Vector3f();
    private final Vector3f movement = new Vector3f();
    /**
     * Holds the facing built from yaw; the control is always given its negation, which starts as
     * (0, 0, -1).
     */
    private final Vector3f viewDirection = new Vector3f(0f, 0f, 1f);
    private final Vector3f spawnPoint = new Vector3f(0f, 1f, 0f);
    private boolean forward;
    private boolean backward;
    private boolean left;
    private boolean right;
    private boolean jumpHeld;
    private boolean disposed;
    private boolean inputEnabled = true;
    /**
     * Facing angle in radians, eased toward the movement heading in update.
     */
    private float yaw;

    public PlayerController(Node player, Camera camera, InputManager input, PhysicsSpace physics) {
        this.player = player;
        this.camera = camera;
        this.input = input;
        this.physics = physics;
        character = new CharacterBody();
        player.addControl(character);
        physics.add(character);
        character.setGravity(new Vector3f(0f, -20f, 0f));
        character.setJumpForce(new Vector3f(0f, 8f, 0f));
        character.setViewDirection(viewDirection.negate());
        input.addMapping(FORWARD, new KeyTrigger(KeyInput.KEY_W));
        input.addMapping(BACKWARD, new KeyTrigger(KeyInput.KEY_S));
        input.addMapping(LEFT, new KeyTrigger(KeyInput.KEY_A));
        input.addMapping(RIGHT, new KeyTrigger(KeyInput.KEY_D));
        input.addMapping(JUMP, new KeyTrigger(KeyInput.KEY_SPACE));
        input.addListener(this, MAPPINGS);
    }

    @Override
    public void onAction(String name, boolean pressed, float tpf) {
        if (disposed || !inputEnabled) {
            return;
        }
        switch (name) {
            case FORWARD -> forward = pressed;
            case BACKWARD -> backward = pressed;
            case LEFT -> left = pressed;
            case RIGHT -> right = pressed;
            case JUMP -> {
                // A jump fires only on the press edge while on the ground. Holding space keeps
                // jumpHeld true, so space must be released before another jump.
                if (pressed && !jumpHeld && character.isOnGround()) {
                    character.jump();
                }
                jumpHeld = pressed;
            }
        }
    }

    public void update(float tpf) {
        if (disposed) {
            return;
        }
        AvatarMotion motion = player.getControl(AvatarMotion.class);
        if (motion != null) {
            Vector3f velocity = character.getVelocity();
            // Passes horizontal speed only, e.g. velocity (3, -1, 4) gives 5, with vertical speed
            // and ground state sent separately. This runs before the input check, so animation
            // keeps following physics while input is off.
            motion.drive((float) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z),
                    velocity.y, character.isOnGround());
        }
        if (!inputEnabled) {
            return;
        }
        // Falling below y -20 drops the held keys and moves the body back to (0, 1, 0).
        if (player.getWorldTranslation().y < -20f) {
            clearInput();
            character.warp(spawnPoint);
        }
        forwardDirection.set(camera.getDirection().x, 0f, camera.getDirection().z);
        // A camera looking nearly straight up or down leaves almost no horizontal part, so -z is
        // used rather than normalizing a near-zero vector.
        if (forwardDirection.lengthSquared() < 0.0001f) {
            forwardDirection.set(0f, 0f, -1f);
        } else {
            forwardDirection.normalizeLocal();
        }
        // A quarter turn in the ground plane: forward (0, 0, -1) gives right (1, 0, 0).
        rightDirection.set(-forwardDirection.z, 0f, forwardDirection.x);

        movement.set(0f, 0f, 0f);
        if (forward) {
            movement.addLocal(forwardDirection);
        }
        if (backward) {
            movement.subtractLocal(forwardDirection);
        }
        if (right) {
            movement.addLocal(rightDirection);
        }
        if (left) {
            movement.subtractLocal(rightDirection);
        }

        if (movement.lengthSquared() > 0.0001f) {
            // Normalizing keeps diagonal speed at SPEED instead of about 1.41 times it.
            movement.normalizeLocal();
            float target = FastMath.atan2(movement.x, movement.z);
            // atan2 of sine and cosine wraps the gap into -π..π, so the turn takes the short way:
            // yaw 3.0 and target -3.0 give about 0.28 instead of -6.0.
            float difference = FastMath.atan2(FastMath.sin(target - yaw),
                    FastMath.cos(target - yaw));
            // Frame-rate independent easing: at tpf 1/60, blend is 1 - e^-0.2, about 0.18 of the
            // remaining gap per frame.
            float blend = 1f - (float) Math.exp(-TURN_RESPONSE * Math.max(0f, tpf));
            yaw += difference * blend;
            viewDirection.set(FastMath.sin(yaw), 0f, FastMath.cos(yaw));
            character.setViewDirection(viewDirection.negate());
            movement.multLocal(SPEED);
        }
        // With no keys held, movement stays zero and walking stops, while yaw is kept as it was.
        character.setWalkDirection(movement);
    }

    public void setInputEnabled(boolean enabled) {
        // Held keys are cleared only when the state actually changes, so repeated calls with the
        // same value keep them.
        if (inputEnabled == enabled) {
            return;
        }
        inputEnabled = enabled;
        clearInput();
    }

    public void clearInput() {
        // Resets every held key and stops walking at once, so no key stays stuck after input is
        // toggled, after a respawn or at cleanup.
        forward = backward = left = right = jumpHeld = false;
        movement.set(0f, 0f, 0f);
        character.setWalkDirection(movement);
    }

    public BetterCharacterControl getCharacter() {
        return character;
    }

    public void cleanup() {
        // A second call returns at once. The first stops movement, removes the listener, mappings,
        // physics body and control, then marks the controller disposed.
        if (disposed) {
            return;
        }
        clearInput();
        input.removeListener(this);
        for (String mapping : MAPPINGS) {
            input.deleteMapping(mapping);
        }
        physics.remove(character);
        player.removeControl(character);
        disposed = true;
    }
}
