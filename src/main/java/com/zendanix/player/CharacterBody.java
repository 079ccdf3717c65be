/*
 * Bullet character controller with radius .70, the model's height and mass 1, whose warp also
 * zeroes velocity and clears the jump and ground flags.
 */
package com.zendanix.player;

import com.jme3.bullet.control.BetterCharacterControl;
import com.jme3.math.Vector3f;

/** Control de personaje que se detiene por completo al teletransportarse. */
public final class CharacterBody extends BetterCharacterControl {
    public CharacterBody() {
        super(.70f, PlayerModel.HEIGHT, 1f);
    }

    @Override public void warp(Vector3f position) {
        super.warp(position);
        rigidBody.setLinearVelocity(Vector3f.ZERO);
        velocity.set(Vector3f.ZERO);
        jump = false;
        onGround = false;
        rigidBody.activate();
    }
}
