/*
 * Holds every placed piece: a scene node, a map from id to Geometry in insertion order, one shared
 * material per palette color, and one Bullet rigid body per piece in the physics space. add turns
 * BlockData into geometry and a body; get reads BlockData back from the piece's current world
 * transform, so snapshots include physics movement. canPlace tests a candidate against the build
 * bounds, the player's box and every other piece using axis-aligned boxes. cleanup removes every
 * body and detaches the node.
 */
package com.zendanix.building;

import com.jme3.asset.AssetManager;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.BoxCollisionShape;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.material.Material;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix3f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.zendanix.world.StudSurface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Posee geometría, controles físicos y ciclo de vida de todas las piezas activas. */
public final class BlockWorld {
    /**
     * add and replaceAll reject anything beyond 200 pieces.
     */
    public static final int MAX_BLOCKS = 200;

    private final Node node = new Node("Piezas");
    /**
     * Insertion order sets the order used by at(index), snapshot and canPlace.
     */
    private final Map<Long, Geometry> pieces = new LinkedHashMap<>();
    private final PhysicsSpace physics;
    /**
     * One material per palette color, shared by all pieces of that color.
     */
    private final Material[] materials = new Material[Palette.COLORS.length];
    private long nextId = 1L;

    public BlockWorld(AssetManager assets, PhysicsSpace physics) {
        this.physics = physics;
        for (int i = 0; i < materials.length; i++) {
            Material material = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
            material.setBoolean("UseMaterialColors", true);
            material.setColor("Diffuse", Palette.COLORS[i]);
            material.setColor("Ambient", Palette.COLORS[i]);
            StudSurface.apply(assets, material);
            materials[i] = material;
        }
    }

    public Node getNode() { return node; }
    public int size() { return pieces.size(); }

    public long nextId() {
        // Ids wrap back to 1 after BlockData's limit of 1,000,000, then skip ids already in use;
        // the id is not reserved until add runs.
        if (nextId > 1_000_000L) nextId = 1L;
        while (pieces.containsKey(nextId)) nextId++;
        return nextId;
    }

    public boolean contains(long id) { return pieces.containsKey(id); }
    public Geometry geometry(long id) { return pieces.get(id); }

    /**
     * The index counts along the map's insertion order, so the lookup walks the keys one by one.
     */
    public BlockData at(int index) {
        if (index < 0 || index >= pieces.size()) return null;
        Iterator<Long> it = pieces.keySet().iterator();
        for (int i = 0; i < index; i++) it.next();
        return get(it.next());
    }

    public BlockData get(long id) {
        Geometry geometry = pieces.get(id);
        if (geometry == null) return null;
        RigidBodyControl body = geometry.getControl(RigidBodyControl.class);
        Vector3f size = geometry.getUserData("Size");
        // Size and Color are stored as user data by add.
        int color = geometry.getUserData("Color");
        // Position and rotation are read back from the world transform, so they include physics
        // movement. A piece that fell off the platform is held to the range BlockData accepts. A
        // mass of 0 means anchored.
        Vector3f position = geometry.getWorldTranslation();
        return new BlockData(id, new Vector3f(FastMath.clamp(position.x, -45f, 45f),
                FastMath.clamp(position.y, -50f, 50f), FastMath.clamp(position.z, -45f, 45f)),
                size, geometry.getWorldRotation(), color, body.getMass() == 0f);
    }

    public List<BlockData> snapshot() {
        List<BlockData> data = new ArrayList<>();
        for (long id : pieces.keySet()) data.add(get(id));
        // The returned list cannot be modified.
        return List.copyOf(data);
    }

    public void add(BlockData data) {
        // This check runs before any scene or physics change, so a rejected add leaves the world
        // unchanged.
        if (pieces.size() >= MAX_BLOCKS || pieces.containsKey(data.id())) {
            throw new IllegalArgumentException("Limite de piezas o identificador duplicado");
        }
        Geometry geometry = new Geometry("Pieza " + data.id(),
                StudSurface.box(data.size().x / 2f, data.size().y / 2f, data.size().z / 2f));
        geometry.setMaterial(materials[data.color()]);
        geometry.setLocalTranslation(data.position());
        geometry.setLocalRotation(data.rotation());
        geometry.setUserData("BlockId", data.id());
        geometry.setUserData("Size", data.size());
        geometry.setUserData("Color", data.color());
        node.attachChild(geometry);

        // Mass equals volume clamped to .5 to 50: a 6 x .5 x 4 plate weighs 12, an 8 x 8 x 8 block
        // is capped at 50, and anchored pieces get 0, which makes them static.
        float mass = data.anchored() ? 0f
                : Math.max(.5f, Math.min(50f, data.size().x * data.size().y * data.size().z));
        RigidBodyControl body = new RigidBodyControl(new BoxCollisionShape(data.size().mult(.5f)), mass);
        body.setFriction(.85f);
        body.setDamping(.10f, .40f);
        geometry.addControl(body);
        physics.add(body);
        pieces.put(data.id(), geometry);
        // Keeps nextId past every loaded id; after replaceAll with ids 1 to 3, it becomes 4.
        nextId = Math.max(nextId, data.id() + 1L);
    }

    /**
     * Removing an unknown id does nothing.
     */
    public void remove(long id) {
        Geometry geometry = pieces.remove(id);
        if (geometry != null) {
            physics.remove(geometry.getControl(RigidBodyControl.class));
            geometry.removeFromParent();
        }
    }

    public void replaceOne(BlockData data) {
        if (!contains(data.id())) throw new IllegalArgumentException("Pieza inexistente");
        // The piece is rebuilt with a new geometry and body but keeps its id.
        remove(data.id());
        add(data);
    }

    public void replaceAll(List<BlockData> data) {
        // The count and duplicate-id checks run before any existing piece is removed.
        if (data.size() > MAX_BLOCKS) throw new IllegalArgumentException("Demasiadas piezas");
        Set<Long> ids = new HashSet<>();
        for (BlockData item : data) if (item == null || !ids.add(item.id())) {
            throw new IllegalArgumentException("Identificadores duplicados");
        }
        // The keys are copied because remove changes the map during the loop.
        for (long id : List.copyOf(pieces.keySet())) remove(id);
        nextId = 1L;
        for (BlockData item : data) add(item);
    }

    /** Usa extensiones reales con rotación para mantener el margen físico entre bordes. */
    public boolean canPlace(BlockData candidate, long ignoreId, Vector3f playerFeet) {
        Vector3f center = candidate.position();
        Vector3f extents = halfExtents(candidate);
        // Pieces must stay within 39.2 of the center on x and z, tighter than BlockData's 45, must
        // not sink more than .03 below y 0, and must not rise above 30.
        if (Math.abs(center.x) + extents.x > 39.2f
                || Math.abs(center.z) + extents.z > 39.2f
                || center.y - extents.y < -.03f || center.y + extents.y > 30f) {
            return false;
        }
        // The player is a box 1.6 wide and 3.4 tall whose center is 1.7 above the feet.
        if (playerFeet != null && overlaps(center, extents,
                playerFeet.add(0, 1.7f, 0),
                new Vector3f(.8f, 1.7f, .8f))) return false;
        for (long id : pieces.keySet()) {
            // ignoreId lets a piece being moved skip the test against itself.
            if (id == ignoreId) continue;
            BlockData other = get(id);
            if (overlaps(center, extents, other.position(), halfExtents(other))) return false;
        }
        return true;
    }
    private static boolean overlaps(Vector3f a, Vector3f ah, Vector3f b, Vector3f bh) {
        // Boxes must overlap by more than .035 on every axis to collide: two cubes 2 wide with
        // centers 1.98 apart pass, since 1.98 < 1.965 is false, while 1.9 apart they collide.
        return Math.abs(a.x - b.x) < ah.x + bh.x - .035f
                && Math.abs(a.y - b.y) < ah.y + bh.y - .035f
                && Math.abs(a.z - b.z) < ah.z + bh.z - .035f;
    }

    public static Vector3f halfExtents(BlockData data) {
        // The half-extents of the axis-aligned box around the rotated piece: each world axis adds
        // up the absolute rotation entries times the local half-sizes. A cube with half-size 1
        // turned 45 degrees about y gets about 1.414 on x and z.
        Matrix3f m = data.rotation().toRotationMatrix();
        Vector3f h = data.size().mult(.5f);
        return new Vector3f(
                Math.abs(m.get(0, 0)) * h.x + Math.abs(m.get(0, 1)) * h.y + Math.abs(m.get(0, 2)) * h.z,
                Math.abs(m.get(1, 0)) * h.x + Math.abs(m.get(1, 1)) * h.y + Math.abs(m.get(1, 2)) * h.z,
                Math.abs(m.get(2, 0)) * h.x + Math.abs(m.get(2, 1)) * h.y + Math.abs(m.get(2, 2)) * h.z);
    }

    public void cleanup() {
        // Bodies are taken out of the physics space before the node is detached.
        for (long id : List.copyOf(pieces.keySet())) remove(id);
        node.removeFromParent();
    }
}
