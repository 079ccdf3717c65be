/*
 * Renders one online room on the client from server snapshots. initialize builds a private physics
 * space, the sandbox world, the blocks from the welcome data, the local avatar, a third-person
 * camera, the key mappings and the GUI pieces, then chat and menu. Each update turns held keys
 * into a camera-relative direction sent through client.input. It then adopts the newest snapshot,
 * creates, smooths and removes avatars and their name labels, samples footstep motion once per
 * server tick, and places the blocks. Chat and menu block movement through callbacks that clear
 * held keys and block the camera. cleanup releases these pieces and closes the client.
 */
package com.zendanix.network;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.zendanix.audio.MovementAudio;
import com.zendanix.audio.SurfaceProbe;
import com.zendanix.building.BlockWorld;
import com.zendanix.camera.GlfwPointer;
import com.zendanix.camera.ThirdPersonCamera;
import com.zendanix.i18n.I18n;
import com.zendanix.player.AvatarMotion;
import com.zendanix.player.PlayerModel;
import com.zendanix.ui.OnlineChat;
import com.zendanix.ui.OnlineMenu;
import com.zendanix.ui.PlayerLeaderboard;
import com.zendanix.ui.SpeechBubbles;
import com.zendanix.world.SandboxWorld;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Client-side state of an online multiplayer room. */
public final class OnlineState extends BaseAppState implements ActionListener {
    /**
     * Mapping names matched by index to the key codes in initialize; cleanup deletes the same
     * names.
     */
    private static final String[] KEYS = {
            "Online.forward", "Online.back", "Online.left", "Online.right",
            "Online.jump", "Online.slower", "Online.faster"};

    private final GameClient client;
    /**
     * One node per player id, including the local one; remote nodes are created on demand and
     * removed when a snapshot no longer lists them.
     */
    private final Map<Integer, Node> avatars = new HashMap<>();
    private SimpleApplication app;
    private PhysicsSpace physics;
    private SandboxWorld world;
    private BlockWorld blocks;
    private ThirdPersonCamera orbit;
    private Node local, labels;
    private BitmapText hud;
    private Geometry header;
    private MovementAudio sounds;
    /**
     * Surface under the local player at the last sampled tick, used for footstep sounds; it stays
     * GRASS until the first sample.
     */
    private SurfaceProbe.Surface localSurface = SurfaceProbe.Surface.GRASS;
    private OnlineChat chat;
    private OnlineMenu menu;
    private PlayerLeaderboard leaderboard;
    private SpeechBubbles speech;
    /**
     * Clock for the rainbow colour of admin names; each step adds at most 0.1 s.
     */
    private float badgeTime;
    /**
     * Held-key flags set by onAction and reset by clearInput.
     */
    private boolean forward;
    private boolean back;
    private boolean left;
    private boolean right;
    private boolean jump;
    /**
     * Last snapshot received; kept so frames without a new one still draw it. Null until the first
     * arrives.
     */
    private Protocol.State state;
    /**
     * Tick of the last sampled snapshot, starting at -1 so a first snapshot with a different tick
     * is sampled.
     */
    private long motionTick = -1L;
    private final Map<Integer, BitmapText> names = new HashMap<>();

    public OnlineState(GameClient client) { this.client = client; }

    @Override
    protected void initialize(Application application) {
        // Requires a SimpleApplication, and the menu below further requires it to be an
        // OnlineMain.
        app = (SimpleApplication) application;
        physics = new PhysicsSpace(PhysicsSpace.BroadphaseType.DBVT);
        world = new SandboxWorld(app.getAssetManager(), physics);
        app.getRootNode().attachChild(world.getNode());
        app.getViewPort().setBackgroundColor(new ColorRGBA(0.57f, 0.78f, 0.88f, 1));
        blocks = new BlockWorld(app.getAssetManager(), physics);
        world.getNode().attachChild(blocks.getNode());
        // Blocks come from the welcome data, before any snapshot arrives.
        blocks.replaceAll(client.welcome().blocks());
        // Created before the local avatar, whose motion events feed these sounds.
        sounds = new MovementAudio();
        local = addAvatar(client.welcome().id());
        // A spawn position shown until snapshots move the avatar; applyPose snaps it if the server
        // position is more than 8 units away.
        local.setLocalTranslation(0, 1, 12);
        // Brings world transforms up to date before the camera and its collision setup read them.
        world.getNode().updateGeometricState();
        orbit = new ThirdPersonCamera(app.getCamera(), app.getInputManager(), local);
        GlfwPointer.install(orbit, app.getContext());
        orbit.setCollisionScene(blocks.getNode(), world.getNode().getChild("Baseplate"));
        // Same order as KEYS: W, S, A, D, Space, [ and ].
        int[] keys = {KeyInput.KEY_W, KeyInput.KEY_S, KeyInput.KEY_A, KeyInput.KEY_D,
                KeyInput.KEY_SPACE, KeyInput.KEY_LBRACKET, KeyInput.KEY_RBRACKET};
        for (int i = 0; i < KEYS.length; i++) {
            app.getInputManager().addMapping(KEYS[i], new KeyTrigger(keys[i]));
        }
        app.getInputManager().addListener(this, KEYS);
        leaderboard = new PlayerLeaderboard(
                app.getAssetManager(), app.getGuiNode());
        speech = new SpeechBubbles(app.getAssetManager(), app.getGuiNode());
        labels = new Node("NombresOnline");
        app.getGuiNode().attachChild(labels);
        // A 1x1 quad that update scales to a bar 65 px tall across the screen.
        header = new Geometry("CabeceraOnline", new Quad(1, 1));
        Material material = new Material(
                app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", new ColorRGBA(0.003f, 0.015f, 0.029f, 1));
        header.setMaterial(material);
        app.getGuiNode().attachChild(header);
        hud = new BitmapText(app.getAssetManager().loadFont("Interface/Fonts/Default.fnt"));
        hud.setSize(14);
        app.getGuiNode().attachChild(hud);
        // When typing starts or stops, held keys are cleared and the camera stays blocked while
        // either chat or menu is active; the menu callback below checks chat the same way.
        chat = new OnlineChat(app.getAssetManager(), app.getGuiNode(),
                app.getInputManager(), client, typing -> {
                    clearInput();
                    orbit.setInputBlocked(typing || (menu != null && menu.isOpen()));
                });
        menu = new OnlineMenu(app, chat, blocked -> {
            clearInput();
            orbit.setInputBlocked(blocked || chat.isTyping());
        }, orbit::adjustSensitivity, ((OnlineMain) app)::leaveGame);
    }

    /**
     * Only the local avatar gets a footstep handler, and it is also named and registered here;
     * remote avatars are made in update.
     */
    private Node addAvatar(int id) {
        Node node = PlayerModel.create(app.getAssetManager());
        if (id == client.welcome().id()) {
            node.getControl(AvatarMotion.class).onEvent((event, speed) ->
                    sounds.emit(event, speed, localSurface));
        }
        node.setName("Jugador " + id);
        world.getNode().attachChild(node);
        avatars.put(id, node);
        return node;
    }

    @Override
    public void update(float tpf) {
        // Capped so a long frame does not jump the colour cycle.
        badgeTime += Math.min(tpf, 0.1f);
        // While disconnected, input is cleared every frame so no key stays held.
        if (!client.connected()) {
            clearInput();
        }
        chat.update();
        menu.update();
        sounds.pause(!client.connected() || chat.isTyping() || menu.isOpen());
        // Camera forward flattened to the ground; if the camera looks nearly straight up or down
        // (length squared below 0.0001), -Z is used instead.
        Vector3f f = app.getCamera().getDirection().clone();
        f.y = 0;
        if (f.lengthSquared() < 0.0001f) f.set(0, 0, -1); else f.normalizeLocal();
        // Right vector: for f = (0, 0, -1) it gives r = (1, 0, 0).
        Vector3f r = new Vector3f(-f.z, 0, f.x);
        Vector3f move = new Vector3f();
        if (forward) move.addLocal(f);
        if (back) move.subtractLocal(f);
        if (right) move.addLocal(r);
        if (left) move.subtractLocal(r);
        // Forward plus right gives (1, 0, -1), length squared 2, normalized to about 0.707 each; a
        // single key keeps length 1, and opposite keys cancel to zero.
        if (move.lengthSquared() > 1) move.normalizeLocal();
        // Sent every frame, zero input included.
        client.input(move.x, move.z, jump);

        Protocol.State newest = client.latest();
        if (newest != null) {
            state = newest;
        }
        if (state != null) {
            Set<Integer> present = new HashSet<>();
            for (Protocol.Player p : state.players()) {
                present.add(p.id());
                // Remote avatars are created here with no name and no footstep handler.
                Node node = avatars.computeIfAbsent(p.id(), id -> {
                    Node created = PlayerModel.create(app.getAssetManager());
                    world.getNode().attachChild(created);
                    return created;
                });
                PlayerModel.applyStyle(
                        node, app.getAssetManager(), p.style());
                applyPose(node, p, tpf);
                // Motion is sampled only once per server tick, not once per rendered frame of the
                // same snapshot; motionTick moves on after the loop, so every player is sampled
                // for that tick.
                if (state.tick() != motionTick) {
                    // Local footsteps plus local/remote rig pose. Server coordinates are untouched.
                    SurfaceProbe.Contact contact = SurfaceProbe.below(p.position(),
                            world.getNode().getChild("Baseplate"), blocks.getNode());
                    if (p.id() == client.welcome().id()) {
                        localSurface = contact.surface();
                    }
                    node.getControl(AvatarMotion.class).sample(p.position(), state.tick(), contact.grounded());
                }
                BitmapText label = names.computeIfAbsent(p.id(), id -> {
                    BitmapText text = new BitmapText(app.getAssetManager()
                            .loadFont("Interface/Fonts/Default.fnt"));
                    text.setSize(14); labels.attachChild(text); return text; });
                label.setText(Protocol.displayName(p.name()));
                label.setColor(p.admin()
                        ? PlayerLeaderboard.rainbow(badgeTime, 0)
                        : ColorRGBA.White);
                // Projects a point 4 units above the avatar and centres the label on it; depth
                // outside 0 to 1 means behind the camera or past the far plane, so the label is
                // hidden.
                Vector3f screen = app.getCamera().getScreenCoordinates(node.getLocalTranslation().add(0, 4f, 0));
                label.setLocalTranslation(screen.x - label.getLineWidth() / 2f, screen.y, 0);
                label.setCullHint(screen.z < 0 || screen.z > 1
                        ? Spatial.CullHint.Always : Spatial.CullHint.Never);
            }
            // The keys are copied because removing entries while iterating the key set would
            // throw; the local avatar is kept even when it is missing from the snapshot.
            for (int id : List.copyOf(avatars.keySet())) {
                if (!present.contains(id) && id != client.welcome().id()) {
                    avatars.remove(id).removeFromParent();
                    BitmapText label = names.remove(id);
                    if (label != null) label.removeFromParent();
                }
            }
            motionTick = state.tick();
            // Block poses are written straight into their bodies; ids not known to BlockWorld are
            // skipped.
            for (Protocol.Pose pose : state.blocks()) {
                Geometry piece = blocks.geometry(pose.id());
                if (piece == null) continue;
                RigidBodyControl body = piece.getControl(RigidBodyControl.class);
                body.setPhysicsLocation(pose.position());
                body.setPhysicsRotation(pose.rotation());
            }
        }
        leaderboard.update(state == null ? List.of() : state.players(),
                client.welcome().id(), tpf, app.getCamera().getWidth(),
                app.getCamera().getHeight(), menu.isOpen());
        speech.accept(client.drainSpeech());
        speech.update(tpf, state == null ? List.of() : state.players(), avatars,
                app.getCamera(), menu.isOpen() || !client.connected());
        // The local player's display name, or "Guest" if there is no snapshot or the player is not
        // listed.
        String identity = state == null ? "Guest" : state.players().stream()
                .filter(p -> p.id() == client.welcome().id())
                .map(p -> Protocol.displayName(p.name())).findFirst().orElse("Guest");
        hud.setText("TUMBRIKI / " + identity
                + "  |  " + I18n.tr(client.status())
                + "  |  " + (state == null ? 0 : state.players().size()) + " " + I18n.tr("jugadores")
                + "\n" + I18n.tr("WASD: caminar  Espacio: saltar  Boton derecho: camara  Rueda: zoom  [/]: sensibilidad  F9: sonido  Esc: menu")
                + "  F10: Language");
        // At 720 px height the bar spans y 655 to 720, and the HUD baseline sits at 702.
        header.setLocalScale(app.getCamera().getWidth(), 65, 1);
        header.setLocalTranslation(0, app.getCamera().getHeight() - 65, 1);
        hud.setLocalTranslation(128, app.getCamera().getHeight() - 18, 2);
    }

    static void applyPose(Node node, Protocol.Player player, float tpf) {
        // Exponential smoothing with dt clamped to 0..0.1 s: at 60 fps, e^(-22·0.0167) ≈ 0.69, so
        // blend ≈ 0.31; at 0.1 s blend ≈ 0.89; a negative tpf gives 0.
        float blend = 1f - (float) Math.exp(-22f * Math.min(Math.max(tpf, 0f), 0.1f));
        Vector3f target = player.position();
        Vector3f location = node.getLocalTranslation().clone();
        // More than 8 units away (64 squared) snaps to the target instead of gliding.
        if (location.distanceSquared(target) > 64f) {
            location.set(target);
        } else {
            location.interpolateLocal(target, blend);
        }
        node.setLocalTranslation(location);

        // Half a turn is added to the server yaw before the avatar rotation is slerped toward it.
        Quaternion rotation = new Quaternion()
                .fromAngleAxis(player.yaw() + FastMath.PI, Vector3f.UNIT_Y);
        Quaternion smoothed = node.getLocalRotation().clone();
        smoothed.slerp(rotation, blend);
        node.setLocalRotation(smoothed);
    }

    @Override
    public void onAction(String name, boolean pressed, float tpf) {
        // Presses and releases are ignored while typing or in the menu; the chat and menu
        // callbacks clear held keys on those changes.
        if (chat.isTyping() || menu.isOpen()) return;
        switch (name) {
            case "Online.forward" -> forward = pressed;
            case "Online.back" -> back = pressed;
            case "Online.left" -> left = pressed;
            case "Online.right" -> right = pressed;
            case "Online.jump" -> jump = pressed;
            // Acts on press only; 0.8 and 1.25 are reciprocal, so one step each way restores the
            // sensitivity.
            case "Online.slower" -> { if (pressed) orbit.adjustSensitivity(0.8f); }
            case "Online.faster" -> { if (pressed) orbit.adjustSensitivity(1.25f); }
            default -> { }
        }
    }

    public void openMenu() {
        if (menu != null) {
            menu.open();
        }
    }

    /**
     * Also sends zero input right away; orbit may still be null if this runs before initialize.
     */
    public void clearInput() {
        forward = back = left = right = jump = false;
        client.input(0, 0, false);
        if (orbit != null) {
            orbit.clearInput();
        }
    }

    @Override
    protected void onEnable() { }

    @Override
    protected void onDisable() { clearInput(); }

    /**
     * Deleting the mappings lets a later OnlineState add the same names again; the physics space
     * is destroyed after the world and blocks that use it.
     */
    @Override
    protected void cleanup(Application application) {
        if (leaderboard != null) {
            leaderboard.cleanup();
        }
        if (speech != null) {
            speech.cleanup();
        }
        if (sounds != null) {
            sounds.close();
        }
        if (menu != null) {
            menu.cleanup();
        }
        if (chat != null) chat.cleanup();
        client.close();
        if (orbit != null) orbit.cleanup();
        app.getInputManager().removeListener(this);
        for (String key : KEYS) app.getInputManager().deleteMapping(key);
        if (labels != null) labels.removeFromParent();
        if (hud != null) hud.removeFromParent();
        if (header != null) header.removeFromParent();
        if (blocks != null) blocks.cleanup();
        if (world != null) world.cleanup();
        if (physics != null) physics.destroy();
        avatars.clear();
        names.clear();
    }
}
