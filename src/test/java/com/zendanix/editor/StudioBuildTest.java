/*
 * Drives the building model end to end with a real physics space. The first test places a piece
 * and rejects an overlap. It then rotates, resizes and recolours the piece, deletes it, undoes and
 * redoes through EditHistory, and saves and reloads through WorldStore. The second test lets a
 * piece built with false as its last flag fall for four simulated seconds, then checks that
 * snapshot and save still work.
 */
package com.zendanix.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.zendanix.building.BlockData;
import com.zendanix.building.BlockWorld;
import com.zendanix.persistence.WorldStore;
import com.zendanix.world.StarterWorld;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudioBuildTest {
    @TempDir Path folder;

    @Test
    void placeEditDeleteUndoThenSaveAndReload() throws Exception {
        PhysicsSpace physics = new PhysicsSpace(PhysicsSpace.BroadphaseType.DBVT);
        BlockWorld blocks = new BlockWorld(new DesktopAssetManager(true), physics);
        EditHistory history = new EditHistory();
        WorldStore store = new WorldStore(folder.resolve("worlds"));
        // The starter count is the baseline for checking the delete below.
        blocks.replaceAll(StarterWorld.blocks());
        int starter = blocks.size();
        Vector3f feet = new Vector3f(0, 1, 30);

        // Sizes are full extents: this 2×1×2 brick centred at y .5 spans x 9 to 11 and y 0 to 1.
        BlockData placed = new BlockData(blocks.nextId(), new Vector3f(10, .5f, 20), new Vector3f(2, 1, 2), new Quaternion(), 0, true);
        assertTrue(blocks.canPlace(placed, 0, feet));
        // Each change is preceded by a snapshot of the state before it, so undo hands that state
        // back.
        history.record(blocks.snapshot());
        blocks.add(placed);
        // Centred at x 10.5, this piece spans 9.5 to 11.5 and so overlaps the first.
        assertFalse(blocks.canPlace(new BlockData(blocks.nextId(), new Vector3f(10.5f, .5f, 20), new Vector3f(2, 1, 2), new Quaternion(), 0, true), 0, feet),
                "an overlapping piece is refused");

        Quaternion turn = new Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_Y);
        BlockData edited = new BlockData(placed.id(), placed.position(), new Vector3f(4, 1, 2), turn.mult(placed.rotation()), 3, true);
        // Passing the piece's own id lets the edit overlap its current copy; new pieces pass 0.
        assertTrue(blocks.canPlace(edited, placed.id(), feet));
        history.record(blocks.snapshot());
        blocks.replaceOne(edited);
        // A quarter turn about y swings the 4-long side onto z, leaving a width of 2 along x, half
        // of which is 1.
        assertEquals(1f, BlockWorld.halfExtents(blocks.get(placed.id())).x, 1e-4f, "the rotated brick is narrow along x");

        history.record(blocks.snapshot());
        blocks.remove(placed.id());
        assertEquals(starter, blocks.size());
        // Three records are stacked. This undo returns the state before the delete, the redo
        // returns the state after it, and the second undo brings the edited piece back again.
        blocks.replaceAll(history.undo(blocks.snapshot()).orElseThrow());
        assertEquals(3, blocks.get(placed.id()).color(), "undo brings back the recoloured piece");
        blocks.replaceAll(history.redo(blocks.snapshot()).orElseThrow());
        assertFalse(blocks.contains(placed.id()));
        blocks.replaceAll(history.undo(blocks.snapshot()).orElseThrow());

        Path saved = store.save(blocks.snapshot());
        assertEquals(saved, store.latest());
        List<BlockData> loaded = store.load(saved);
        assertEquals(blocks.snapshot().size(), loaded.size());
        BlockData reloaded = loaded.stream().filter(b -> b.id() == placed.id()).findFirst().orElseThrow();
        assertEquals(edited.position(), reloaded.position());
        assertEquals(edited.size(), reloaded.size());
        // Quaternions are compared through the norm of their difference.
        assertEquals(0f, edited.rotation().subtract(reloaded.rotation()).norm(), 1e-6f);
        blocks.cleanup();
        physics.destroy();
    }

    @Test
    void aLoosePieceThatFallsOffTheEdgeStillSnapshotsAndSaves() throws Exception {
        PhysicsSpace physics = new PhysicsSpace(PhysicsSpace.BroadphaseType.DBVT);
        // With gravity 20 and 240 steps of 1/60 s, free fall covers up to ½·20·4² = 160 units.
        physics.setGravity(new Vector3f(0, -20, 0));
        BlockWorld blocks = new BlockWorld(new DesktopAssetManager(true), physics);
        WorldStore store = new WorldStore(folder.resolve("worlds"));
        blocks.add(new BlockData(1, new Vector3f(44, 5, 0), new Vector3f(2, 1, 2), new Quaternion(), 0, false));
        for (int frame = 0; frame < 240; frame++) {
            physics.update(1f / 60f);
            // Both scene graph passes run each step so the geometry's world translation follows
            // the physics result.
            blocks.getNode().updateLogicalState(1f / 60f);
            blocks.getNode().updateGeometricState();
        }
        assertTrue(blocks.geometry(1).getWorldTranslation().y < -50f, "the piece fell below the range BlockData accepts");
        // The geometry has gone lower, but the stored y stops at -50.
        assertEquals(-50f, blocks.get(1).position().y);
        // The third argument may be null.
        assertTrue(blocks.canPlace(new BlockData(2, new Vector3f(0, .5f, 0), new Vector3f(2, 1, 2), new Quaternion(), 0, true), 0, null));
        assertEquals(1, store.load(store.save(blocks.snapshot())).size());
        blocks.cleanup();
        physics.destroy();
    }
}
