/*
 * A jME app state that builds the playable sandbox and wires its subsystems together. initialize
 * attaches Bullet physics, then creates the world, the player and its footstep audio, the camera,
 * the block world, the HUD, the storage and the editor, and finally opens the initial world. The
 * order matters because the camera and editor receive nodes that must already exist. Each frame,
 * update advances the player controller and then the editor. F9 toggles mute and F10 opens
 * language selection. Disabling the state pauses physics, and cleanup releases each subsystem,
 * with null checks in case initialize stopped partway.
 */
package com.zendanix.engine;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bullet.BulletAppState;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.zendanix.audio.MovementAudio;
import com.zendanix.audio.SurfaceProbe;
import com.zendanix.building.BlockWorld;
import com.zendanix.camera.GlfwPointer;
import com.zendanix.camera.ThirdPersonCamera;
import com.zendanix.editor.EditorController;
import com.zendanix.i18n.I18n;
import com.zendanix.persistence.WorldStore;
import com.zendanix.player.AvatarMotion;
import com.zendanix.player.PlayerController;
import com.zendanix.player.PlayerModel;
import com.zendanix.ui.WorkshopHud;
import com.zendanix.world.SandboxWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SandboxState extends BaseAppState implements ActionListener {
    private BulletAppState physics;
    private SandboxWorld world;
    private BlockWorld blocks;
    private PlayerController playerController;
    private ThirdPersonCamera camera;
    private EditorController editor;
    private MovementAudio sounds;

    @Override
    protected void initialize(Application application) {
        SimpleApplication app = (SimpleApplication) application;
        app.getViewPort().setBackgroundColor(new ColorRGBA(0.57f, 0.78f, 0.88f, 1f));
        physics = new BulletAppState();
        getStateManager().attach(physics);
        // Gravity of -20 is stronger than Earth's roughly -9.8, and the physics step is fixed at
        // 1/60 second.
        physics.getPhysicsSpace().setGravity(new Vector3f(0, -20, 0));
        physics.getPhysicsSpace().setAccuracy(1f / 60f);
        world = new SandboxWorld(app.getAssetManager(), physics.getPhysicsSpace());
        app.getRootNode().attachChild(world.getNode());

        Node player = PlayerModel.create(app.getAssetManager());
        sounds = new MovementAudio();
        // Each movement event probes the surface below the player. blocks is created only later in
        // this method, so any event before that point probes the baseplate alone.
        player.getControl(AvatarMotion.class).onEvent((event, speed) -> {
            SurfaceProbe.Contact contact = SurfaceProbe.below(player.getLocalTranslation(),
                    world.getNode().getChild("Baseplate"), blocks == null ? null : blocks.getNode());
            sounds.emit(event, speed, contact.surface());
        });
        app.getInputManager().addMapping("Studio.audio", new KeyTrigger(KeyInput.KEY_F9));
        app.getInputManager().addMapping("Studio.language", new KeyTrigger(KeyInput.KEY_F10));
        app.getInputManager().addListener(this, "Studio.audio", "Studio.language");
        // The player spawns one unit up and twelve units back from the origin.
        player.setLocalTranslation(0, 1, 12);
        world.getNode().attachChild(player);
        playerController = new PlayerController(player, app.getCamera(), app.getInputManager(), physics.getPhysicsSpace());
        camera = new ThirdPersonCamera(app.getCamera(), app.getInputManager(), player);
        GlfwPointer.install(camera, app.getContext());
        blocks = new BlockWorld(app.getAssetManager(), physics.getPhysicsSpace());
        world.getNode().attachChild(blocks.getNode());
        // The camera avoids passing through both the placed blocks and the baseplate.
        camera.setCollisionScene(blocks.getNode(), world.getNode().getChild("Baseplate"));
        WorkshopHud hud = new WorkshopHud(app.getAssetManager(), app.getGuiNode());
        WorldStore storage = new WorldStore(Path.of("worlds"));
        Path importMarker = Path.of(".tools", "world-import-source.txt");
        // If the marker file exists, its trimmed text is read as a source folder to import. Any
        // failure, including an invalid path (InvalidPathException is an
        // IllegalArgumentException), is only logged, and startup continues.
        if (Files.isRegularFile(importMarker)) {
            try {
                Path source = Path.of(Files.readString(importMarker).trim());
                storage.importFrom(source);
            } catch (IOException | IllegalArgumentException error) {
                System.err.println("Tumbriki: no se pudieron importar las copias: " + error.getMessage());
            }
        }
        editor = new EditorController(app.getAssetManager(), blocks, app.getRootNode(),
                world.getNode().getChild("Baseplate"), player, playerController, camera,
                app.getInputManager(), app.getCamera(), storage, hud);
        // Exiting the editor stops the whole application.
        editor.setExitAction(app::stop);
        editor.openInitialWorld();
        // Refreshes world transforms and bounds at once, so the world is consistent before the
        // first frame.
        world.getNode().updateGeometricState();
    }

    /**
     * Runs only while the state is enabled, so the pause call here always resumes sounds paused by
     * onDisable.
     */
    @Override public void update(float tpf) {
        playerController.update(tpf);
        editor.update(tpf);
        sounds.pause(!isEnabled());
    }

    @Override
    public void onAction(String name, boolean pressed, float tpf) {
        // Held input is released before the language choice opens, so keys held at that moment do
        // not stay pressed.
        if (pressed && name.equals("Studio.language")) { clearInput(); I18n.chooseLanguage(); }
        // Mute is a global flag on MovementAudio, and F9 flips it.
        if (pressed && name.equals("Studio.audio")) MovementAudio.setMuted(
                !MovementAudio.muted());
    }

    /** Releases any held input on the player, camera and editor. */
    public void clearInput() { if (playerController != null) playerController.clearInput(); if (camera != null) camera.clearInput(); if (editor != null) editor.clearInput(); }
    @Override protected void onEnable() { physics.setEnabled(true); }
    /**
     * Input is cleared and movement sounds pause before physics pauses so nothing stays held or
     * playing while disabled; update unpauses them once enabled again.
     */
    @Override protected void onDisable() { clearInput(); sounds.pause(true); physics.setEnabled(false); }

    @Override
    protected void cleanup(Application application) {
        if (sounds != null) sounds.close();
        // The listener and both key mappings are removed so F9 and F10 no longer reach this state
        // after cleanup.
        application.getInputManager().removeListener(this);
        application.getInputManager().deleteMapping("Studio.audio");
        application.getInputManager().deleteMapping("Studio.language");
        if (editor != null) editor.cleanup();
        if (camera != null) camera.cleanup();
        if (playerController != null) playerController.cleanup();
        if (blocks != null) blocks.cleanup();
        if (world != null) world.cleanup();
        // Physics is detached from the state manager and then stopped.
        if (physics != null) { getStateManager().detach(physics); physics.stopPhysics(); }
    }
}
