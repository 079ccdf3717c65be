/*
 * Checks the AvatarMotion control on the model from PlayerModel.create by recording every event it
 * reports through onEvent. Tests either drive it once per 60 Hz frame with planar speed, vertical
 * speed and a grounded flag, or feed it positions with tick numbers, then advance the scene and
 * check the STEP, STOP, JUMP and LAND order and the leg rotations.
 */
package com.zendanix.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AvatarMotionTest {
    private final Node avatar = PlayerModel.create(new DesktopAssetManager(true));
    private final AvatarMotion motion = avatar.getControl(AvatarMotion.class);
    private final List<AvatarMotion.Event> events = new ArrayList<>();

    /**
     * The listener also requires every strength to lie in (0, 1], so an event outside that range
     * fails whichever test raised it.
     */
    AvatarMotionTest() { motion.onEvent((event, strength) -> {
        assertTrue(strength > 0f && strength <= 1f);
        events.add(event);
    }); }

    /**
     * The loop runs seconds times 60 frames, so .2 seconds is 12 iterations, each a drive call
     * followed by one 1/60 s logical update.
     */
    private void run(float planar, float vertical, boolean grounded, float seconds) {
        for (int i = 0; i < seconds * 60; i++) {
            motion.drive(planar, vertical, grounded);
            avatar.updateLogicalState(1f / 60f);
        }
    }

    @Test
    void walkingStepsAndSwingsTheLegsThenStops() {
        // Standing still and grounded first gives a rest pose for the left leg to compare against.
        run(0f, 0f, true, .2f);
        Quaternion rest = avatar.getChild("LeftLeg").getLocalRotation().clone();
        run(7f, 0f, true, 1f);
        assertTrue(events.stream().filter(e -> e == AvatarMotion.Event.STEP).count() >= 3, events::toString);
        assertNotEquals(rest, avatar.getChild("LeftLeg").getLocalRotation());
        assertNotEquals(avatar.getChild("LeftLeg").getLocalRotation(), avatar.getChild("RightLeg").getLocalRotation());
        events.clear();
        // Coming to rest after walking must report exactly one STOP and no further STEP.
        run(0f, 0f, true, .2f);
        assertEquals(List.of(AvatarMotion.Event.STOP), events);
    }

    @Test
    void leavingTheGroundUpwardJumpsAndTouchingDownLands() {
        run(0f, 0f, true, .2f);
        run(0f, 8f, false, .3f);
        assertEquals(List.of(AvatarMotion.Event.JUMP), events);
        run(0f, -8f, false, .3f);
        run(0f, 0f, true, .1f);
        assertEquals(List.of(AvatarMotion.Event.JUMP, AvatarMotion.Event.LAND), events);
        events.clear();
        // Falling without an upward phase must report LAND alone.
        run(0f, -3f, false, .3f);
        run(0f, 0f, true, .1f);
        assertEquals(List.of(AvatarMotion.Event.LAND), events, "walking off an edge lands without a jump");
    }

    @Test
    void snapshotsGiveSpeedFromTheTicksBetweenThem() {
        Vector3f at = new Vector3f(0, 1, 0);
        // Samples come every 3 ticks up to tick 60 and advance 7 * 3 / 60 = 0.35 on z each time,
        // so the speed is 7 per 60 ticks, as in the walking test.
        for (long tick = 0; tick <= 60; tick += 3) {
            motion.sample(at, tick, true);
            avatar.updateLogicalState(1f / 20f);
            at = at.add(0, 0, 7f * 3 / 60f);
        }
        assertTrue(events.contains(AvatarMotion.Event.STEP), events::toString);
        events.clear();
        // Two airborne samples three ticks apart, rising 0.4, must read as upward motion and give
        // a single JUMP.
        motion.sample(at, 63, false);
        motion.sample(at.add(0, .4f, 0), 66, false);
        avatar.updateLogicalState(1f / 20f);
        assertEquals(List.of(AvatarMotion.Event.JUMP), events);
    }
}
