/*
 * Builds the fixed play area: a studded green baseplate whose top sits at y 0, four invisible
 * walls around it, and an ambient plus a directional light, all under one node that the caller
 * attaches to the scene. Each collider is a zero-mass box added to the given physics space and
 * recorded, so cleanup can remove them before the node is detached.
 */
package com.zendanix.world;

import com.jme3.asset.AssetManager;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.BoxCollisionShape;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.List;

public final class SandboxWorld {
    public static final float WORLD_LIMIT = 39f;

    private static final float GROUND_HALF_SIZE = 40f;
    private static final float BOUNDARY_INNER_EDGE = 39.7f;
    private static final float BOUNDARY_HALF_THICKNESS = 0.5f;
    private static final float BOUNDARY_HALF_HEIGHT = 6f;

    /**
     * Root for the ground, the walls and the lights; lights added here only affect spatials under
     * this node.
     */
    private final Node node = new Node("SandboxWorld");
    private final PhysicsSpace physics;
    /**
     * Holds every body this class adds to physics, so cleanup removes exactly these from the
     * shared space.
     */
    private final List<RigidBodyControl> staticBodies = new ArrayList<>();

    public SandboxWorld(AssetManager assets, PhysicsSpace physics) {
        this.physics = physics;
        createGround(assets);
        createBoundaries();
        createLighting();
    }

    public Node getNode() {
        return node;
    }

    /**
     * Bodies are removed first because detaching the node alone would leave the colliders active.
     * A second call does nothing more, since the list is then empty.
     */
    public void cleanup() {
        for (RigidBodyControl body : staticBodies) {
            physics.remove(body);
        }
        staticBodies.clear();
        node.removeFromParent();
    }

    private void createGround(AssetManager assets) {
        Geometry ground = new Geometry("Baseplate", StudSurface.box(GROUND_HALF_SIZE, 0.2f, GROUND_HALF_SIZE));
        // A half height of 0.2 centred at -0.2 puts the top face at y 0.
        ground.setLocalTranslation(0f, -0.2f, 0f);
        Material material = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        ColorRGBA plate = new ColorRGBA(0.06f, 0.19f, 0.07f, 1f);
        material.setBoolean("UseMaterialColors", true);
        material.setColor("Diffuse", plate);
        material.setColor("Ambient", plate);
        StudSurface.apply(assets, material);
        ground.setMaterial(material);
        node.attachChild(ground);

        addStaticBody(ground, new Vector3f(GROUND_HALF_SIZE, 0.2f, GROUND_HALF_SIZE));
    }

    private void createBoundaries() {
        // Worked numbers: the centre is 39.7 + 0.5 = 40.2, so each inner face lies 39.7 from the
        // origin; the half length is 39.7 + 1 = 40.7, so wall ends reach the outer faces of the
        // crossing walls and close the corners.
        float center = BOUNDARY_INNER_EDGE + BOUNDARY_HALF_THICKNESS;
        float halfLength = BOUNDARY_INNER_EDGE + 2f * BOUNDARY_HALF_THICKNESS;
        Vector3f xWall = new Vector3f(BOUNDARY_HALF_THICKNESS, BOUNDARY_HALF_HEIGHT, halfLength);
        Vector3f zWall = new Vector3f(halfLength, BOUNDARY_HALF_HEIGHT, BOUNDARY_HALF_THICKNESS);

        addBoundary("WestBoundary", -center, 0f, xWall);
        addBoundary("EastBoundary", center, 0f, xWall);
        addBoundary("NorthBoundary", 0f, -center, zWall);
        addBoundary("SouthBoundary", 0f, center, zWall);
    }

    private void addBoundary(String name, float x, float z, Vector3f halfExtents) {
        Node boundary = new Node(name);
        // Raising each wall by its half height makes it span y 0 to 12; the node has no geometry,
        // so the wall collides but is never drawn.
        boundary.setLocalTranslation(x, BOUNDARY_HALF_HEIGHT, z);
        node.attachChild(boundary);
        addStaticBody(boundary, halfExtents);
    }

    private void addStaticBody(Spatial spatial, Vector3f halfExtents) {
        // Mass 0 makes the body static, so gravity and impacts do not move it.
        RigidBodyControl body = new RigidBodyControl(new BoxCollisionShape(halfExtents), 0f);
        spatial.addControl(body);
        physics.add(body);
        staticBodies.add(body);
    }

    private void createLighting() {
        AmbientLight ambient = new AmbientLight();
        ambient.setColor(ColorRGBA.White.mult(0.55f));
        node.addLight(ambient);

        DirectionalLight sun = new DirectionalLight();
        sun.setDirection(new Vector3f(-1f, -2f, -1f).normalizeLocal());
        sun.setColor(ColorRGBA.White.mult(0.75f));
        node.addLight(sun);
    }
}
