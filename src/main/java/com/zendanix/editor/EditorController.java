/*
 * Runs the building workshop of a block-building world: it turns key, mouse and HUD actions into
 * edits of a BlockWorld, draws a placement preview and a selection outline, and saves, loads and
 * replaces scenes through a WorldStore. Input reaches onAction, which tracks modifier keys and
 * routes clicks, and passes every other action to command, which the HUD also calls directly. Each
 * edit snapshots the world into EditHistory before it changes anything, so undo and redo swap
 * whole block lists. update must run every frame to recompute the preview, move the outlines,
 * expire messages and refresh the HUD, and cleanup should run once at shutdown.
 */
package com.zendanix.editor;

import com.jme3.asset.AssetManager;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.zendanix.building.BlockData;
import com.zendanix.building.BlockPreset;
import com.zendanix.building.BlockWorld;
import com.zendanix.building.Palette;
import com.zendanix.camera.ThirdPersonCamera;
import com.zendanix.persistence.WorldStore;
import com.zendanix.player.PlayerController;
import com.zendanix.ui.WorkshopHud;
import com.zendanix.ui.WorldBrowser;
import com.zendanix.world.StarterWorld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class EditorController implements ActionListener {
    /**
     * Added to every input mapping name; onAction strips it again, so each action string here must
     * start with it.
     */
    private static final String PREFIX = "Workshop.";

    public enum Tool { PLACE, SELECT, MOVE }

    private final BlockWorld blocks;
    /**
     * Holds the preview and selection geometries under the root, so cleanup can detach both at
     * once.
     */
    private final Node root, overlay = new Node("GuiasDeConstruccion");
    private final Node player;
    private final PlayerController movement;
    private final ThirdPersonCamera orbit;
    private final InputManager input;
    private final Camera camera;
    private final Spatial ground;
    private final WorldStore store;
    private final WorkshopHud hud;
    private final Geometry ghost, selection;
    /**
     * Mapping names that this controller registered, without duplicates, so one listener call
     * covers them all and cleanup can delete each one.
     */
    private final List<String> mappings = new ArrayList<>();
    private final EditHistory history = new EditHistory();
    private final WorldBrowser browser;
    /**
     * Starts as a no-op, so Escape does nothing outside the help panel until setExitAction is
     * called.
     */
    private Runnable exitAction = () -> {};
    private Tool tool = Tool.PLACE;
    private boolean building, shift, control, dirty, disposed;
    /**
     * Block id of the chosen piece; 0 means no selection, and the code treats 0 as never matching
     * a stored block.
     */
    private long selected;
    /**
     * Index of the six-row page of the scene list shown by the HUD.
     */
    private int scenePage;
    /**
     * Draft values are the size, rotation, colour and anchoring used for the next placed piece,
     * and they are also changed whenever a piece is selected.
     */
    private Vector3f draftSize = new Vector3f(2, 1, 2);
    private Quaternion draftRotation = new Quaternion();
    private int draftColor;
    private boolean draftAnchored = true;
    /**
     * Preview block under the cursor for this frame, or null; candidateValid says whether clicking
     * would actually place it.
     */
    private BlockData candidate;
    private boolean candidateValid;
    private String message = "Bienvenido. Explora la plaza o pulsa B para construir.";
    /**
     * Seconds the current message stays visible; tell sets it to 6, and this first greeting gets
     * 8.
     */
    private float messageTime = 8f;

    public EditorController(AssetManager assets, BlockWorld blocks, Node root, Spatial ground,
                            Node player, PlayerController movement, ThirdPersonCamera orbit,
                            InputManager input, Camera camera, WorldStore store, WorkshopHud hud) {
        this.blocks = blocks;
        this.root = root;
        this.player = player;
        this.movement = movement;
        this.orbit = orbit;
        this.input = input;
        this.camera = camera;
        this.ground = ground;
        this.store = store;
        this.hud = hud;
        // The preview is translucent green and the selection is a solid wireframe; both stay
        // hidden until update shows them.
        this.ghost = guide(assets, "VistaPrevia", new ColorRGBA(0.30f, 0.95f, 0.60f, 0.35f), false);
        this.selection = guide(assets, "Seleccion", new ColorRGBA(1f, 0.73f, 0.10f, 1f), true);
        overlay.attachChild(ghost); overlay.attachChild(selection); root.attachChild(overlay);
        ghost.setCullHint(Spatial.CullHint.Always); selection.setCullHint(Spatial.CullHint.Always);
        this.browser = new WorldBrowser(assets, hud.guiNode(), store, this::loadFrom, this::newWorld);
        register(); hud.setActionHandler(this::command);
    }

    private static Geometry guide(AssetManager assets, String name, ColorRGBA color, boolean wire) {
        // Half-extents of .5 make a unit cube, so a scale equal to a block size gives that block's
        // exact dimensions.
        Geometry g = new Geometry(name, new Box(.5f,.5f,.5f));
        Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", color); m.getAdditionalRenderState().setWireframe(wire);
        // Filled guides blend with alpha, skip depth writes and go to the transparent bucket, so
        // the preview does not hide blocks behind it.
        m.getAdditionalRenderState().setLineWidth(2); if (!wire) { m.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha); m.getAdditionalRenderState().setDepthWrite(false); g.setQueueBucket(RenderQueue.Bucket.Transparent); }
        g.setMaterial(m); return g;
    }

    /**
     * Calling addMapping again with the same name adds one more trigger to it, which is how both
     * Shift keys share one action while the name list stays free of duplicates.
     */
    private void key(String name, int key) { String mapping = PREFIX + name; if (!mappings.contains(mapping)) mappings.add(mapping); input.addMapping(mapping, new KeyTrigger(key)); }

    private void register() {
        key("build", KeyInput.KEY_B); key("tool:PLACE", KeyInput.KEY_1); key("tool:SELECT", KeyInput.KEY_2); key("tool:MOVE", KeyInput.KEY_3);
        key("rotate", KeyInput.KEY_R); key("color", KeyInput.KEY_C); key("anchor", KeyInput.KEY_F); key("delete", KeyInput.KEY_DELETE);
        key("axis:0", KeyInput.KEY_X); key("axis:1", KeyInput.KEY_Y); key("axis:2", KeyInput.KEY_Z); key("duplicate", KeyInput.KEY_D);
        key("shift", KeyInput.KEY_LSHIFT); key("shift", KeyInput.KEY_RSHIFT); key("control", KeyInput.KEY_LCONTROL); key("control", KeyInput.KEY_RCONTROL);
        key("left", KeyInput.KEY_LEFT); key("right", KeyInput.KEY_RIGHT); key("forward", KeyInput.KEY_UP); key("backward", KeyInput.KEY_DOWN); key("up", KeyInput.KEY_PGUP); key("down", KeyInput.KEY_PGDN);
        key("save", KeyInput.KEY_F5); key("load", KeyInput.KEY_F9); key("help", KeyInput.KEY_H);
        key("camera:slower", KeyInput.KEY_LBRACKET); key("camera:faster", KeyInput.KEY_RBRACKET); key("escape", KeyInput.KEY_ESCAPE); key("confirm", KeyInput.KEY_RETURN);
        key("preset:BRICK", KeyInput.KEY_4); key("preset:CUBE", KeyInput.KEY_5); key("preset:PLATE", KeyInput.KEY_6); key("preset:COLUMN", KeyInput.KEY_7);
        // The mouse trigger is added here instead of through key because key only builds
        // KeyTriggers.
        input.addMapping(PREFIX + "click", new MouseButtonTrigger(MouseInput.BUTTON_LEFT)); mappings.add(PREFIX + "click");
        // Must come after every mapping above; names added later would not reach this listener.
        input.addListener(this, mappings.toArray(String[]::new));
    }

    public boolean isBuilding() { return building; }
    public String toolAction() { return "tool:" + tool; }
    public int count() { return blocks.size(); }
    public void setBuilding(boolean enabled) {
        // Even with no change, modal input is resynced, because a panel may have opened or closed
        // since the last call.
        if (building == enabled) { syncModalInput(); return; }
        building = enabled; orbit.setEditing(enabled); clearInput(); syncModalInput();
        tell(enabled ? "Construye con 1, 2 y 3. H muestra todos los controles." : "Modo jugar. WASD y Espacio; las piezas sueltas tienen fisica.");
    }
    public void clearInput() { shift = false; control = false; movement.clearInput(); orbit.clearInput(); }

    @Override public void onAction(String name, boolean pressed, float tpf) {
        if (disposed) return;
        String action = name.substring(PREFIX.length());
        // Modifiers are tracked on both press and release; every other action fires only on press.
        if (action.equals("shift")) { shift = pressed; return; }
        if (action.equals("control")) { control = pressed; return; }
        if (!pressed) return;
        if (action.equals("click")) {
            Vector2f mouse = input.getCursorPosition();
            // Clicks go first to an open world browser, then to the HUD, and reach the scene only
            // in build mode when neither used them.
            if (browser.isOpen()) browser.click(mouse.x, mouse.y);
            else if (!hud.consumeClick(mouse.x, mouse.y) && building) clickWorld();
            syncModalInput();
        } else command(action);
    }

    /**
     * Checks run in a fixed priority: browser keys, Escape, help, global actions that work in play
     * mode, and only then the build-only edits, so moving a branch changes which keys work where.
     */
    public void command(String action) {
        if (disposed) return;
        if (browser.isOpen()) { browser.key(action); syncModalInput(); return; }
        if (action.equals("escape")) {
            if (hud.isHelpOpen()) { hud.toggleHelp(); syncModalInput(); }
            else exitAction.run();
            return;
        }
        if (action.equals("help")) { hud.toggleHelp(); clearInput(); syncModalInput(); return; }
        if (hud.isHelpOpen()) return;
        if (action.startsWith("camera:")) {
            // 0.8 and 1.25 are reciprocal, so one slower step followed by one faster step restores
            // the original sensitivity.
            orbit.adjustSensitivity(action.equals("camera:slower") ? 0.8f : 1.25f);
            tell("Sensibilidad de camara ajustada. [ baja, ] sube."); return;
        }
        if (action.equals("build")) { setBuilding(!building); return; }
        if (action.equals("save")) { save(); return; }
        if (action.equals("load")) {
            // Ctrl+F9 loads the newest save at once, while plain F9 opens the browser and releases
            // held movement keys.
            if (control) load();
            else { browser.open(camera.getWidth(), camera.getHeight()); clearInput(); syncModalInput(); }
            return;
        }
        if (action.startsWith("preset:")) {
            // valueOf throws for a name that is not a BlockPreset constant, so HUD actions must
            // use exact constant names.
            BlockPreset preset = BlockPreset.valueOf(action.substring(7));
            draftSize = preset.size(); draftRotation = new Quaternion(); selected = 0; tool = Tool.PLACE;
            setBuilding(true); tell(preset.label() + " listo para colocar."); return;
        }
        if (action.startsWith("tool:")) { tool = Tool.valueOf(action.substring(5)); if (tool == Tool.PLACE) selected = 0; setBuilding(true); return; }
        if (action.startsWith("scene:")) {
            // Six rows per page; with 13 blocks lastPage is (12)/6 = 2, and with none Java's
            // truncating division gives 0.
            int lastPage = Math.max(0, (blocks.size() - 1) / 6);
            scenePage = Math.max(0, Math.min(lastPage, scenePage + (action.equals("scene:next") ? 1 : -1)));
            return;
        }
        if (action.startsWith("row:")) {
            // The row index is relative to the page, so on page 2 row 3 maps to list position 15.
            int row = scenePage * 6 + Integer.parseInt(action.substring(4));
            List<BlockData> data = blocks.snapshot();
            if (row < data.size()) select(data.get(row).id());
            return;
        }
        if (!building) return;
        // Redo is tested before undo so Ctrl+Shift+Z is not caught by the undo rule; Ctrl+Y also
        // redoes, which is why the Y and Z size keys do not resize while Ctrl is held.
        if (action.equals("redo") || (control && (action.equals("axis:1") || (shift && action.equals("axis:2"))))) { redo(); return; }
        if (action.equals("undo") || (action.equals("axis:2") && control)) { undo(); return; }
        if (action.equals("duplicate")) { if (control) duplicate(); return; }
        if (action.startsWith("palette:")) { setColor(Integer.parseInt(action.substring(8))); return; }
        // Cycles through the palette and wraps from the last colour back to index 0.
        if (action.equals("color")) { setColor((current().color()+1)%Palette.COLORS.length); return; }
        if (action.equals("rotate")) {
            // Left-multiplying applies the quarter turn about world Y after the block's existing
            // rotation.
            BlockData b = current(); Quaternion turn = new Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_Y);
            apply(new BlockData(b.id(), b.position(), b.size(), turn.mult(b.rotation()), b.color(), b.anchored())); return;
        }
        if (action.equals("anchor")) { BlockData b=current(); apply(new BlockData(b.id(), b.position(), b.size(), b.rotation(), b.color(), !b.anchored())); return; }
        // Shift shrinks and no modifier grows, by 1 unit, within the limits set in resize.
        if (action.startsWith("axis:")) { resize(Integer.parseInt(action.substring(5)), shift ? -1 : 1); return; }
        if (action.equals("delete")) { if (selected != 0 && blocks.contains(selected)) { remember(); blocks.remove(selected); selected=0; changed("Pieza borrada. Ctrl+Z la recupera."); } return; }
        // Arrow and page keys nudge the selected block by one whole unit, twice the placement grid
        // step.
        Vector3f delta = switch (action) {
            case "left" -> new Vector3f(-1,0,0); case "right" -> new Vector3f(1,0,0); case "forward" -> new Vector3f(0,0,-1);
            case "backward" -> new Vector3f(0,0,1); case "up" -> new Vector3f(0,1,0); case "down" -> new Vector3f(0,-1,0); default -> null;
        };
        if (delta != null && selected != 0) {
            BlockData b=blocks.get(selected); if (b != null) edit(new BlockData(b.id(), b.position().add(delta), b.size(), b.rotation(), b.color(), b.anchored()));
        }
    }

    /**
     * Outside PLACE with a valid selection this returns the real block; otherwise it builds the
     * draft with the next free id, and its fixed position is replaced by the cursor position in
     * updateCandidate.
     */
    private BlockData current() {
        if (tool != Tool.PLACE && blocks.contains(selected)) return blocks.get(selected);
        return new BlockData(blocks.nextId(), new Vector3f(0,5,0), draftSize, draftRotation, draftColor, draftAnchored);
    }
    private void setColor(int color) { BlockData b = current(); apply(new BlockData(b.id(), b.position(), b.size(), b.rotation(), color, b.anchored())); }
    private void resize(int axis, float delta) {
        BlockData b=current(); Vector3f size=b.size(); float before=size.get(axis);
        // Each dimension stays within 0.5 to 8.
        size.set(axis, Math.max(.5f, Math.min(8f, before + delta)));
        Vector3f position=b.position();
        // Moving the center by half the height change keeps the bottom face where it was: growing
        // from 1 to 2 lifts the center by 0.5.
        if (axis == 1) position.y += (size.y - before)/2f;
        apply(new BlockData(b.id(), position, size, b.rotation(), b.color(), b.anchored()));
    }
    /**
     * Routes a change either to the selected block, with a collision check and history, or only to
     * the draft values.
     */
    private void apply(BlockData data) {
        if (tool != Tool.PLACE && blocks.contains(selected)) edit(data);
        else { draftSize=data.size(); draftRotation=data.rotation(); draftColor=data.color(); draftAnchored=data.anchored(); tell("Nueva pieza: " + Palette.NAMES[draftColor] + (draftAnchored ? " / fija" : " / suelta")); }
    }
    private void edit(BlockData data) {
        // Passing the block's own id lets the check ignore the block being replaced; the player
        // position keeps edits from trapping the character.
        if (!blocks.canPlace(data, data.id(), player.getWorldTranslation())) { tell("No hay espacio. Evita otras piezas, el personaje y el borde."); return; }
        remember(); blocks.replaceOne(data); changed("Pieza actualizada.");
    }
    /**
     * Copies the chosen block's properties into the draft, so switching to PLACE afterwards places
     * pieces like it.
     */
    private void select(long id) { if (!blocks.contains(id)) return; selected = id; tool = Tool.SELECT; setBuilding(true); BlockData b=blocks.get(id); draftSize=b.size(); draftRotation=b.rotation(); draftColor=b.color(); draftAnchored=b.anchored(); tell("Pieza " + id + " elegida. R gira, F fija/suelta, Supr borra."); }

    private Ray ray() {
        Vector2f cursor = input.getCursorPosition();
        // Depth 0 and 1 are the near and far planes, so the ray goes from the camera through the
        // cursor into the scene.
        Vector3f origin = camera.getWorldCoordinates(cursor, 0), target = camera.getWorldCoordinates(cursor, 1);
        return new Ray(origin, target.subtractLocal(origin).normalizeLocal());
    }
    private CollisionResult pick(boolean ignoreSelected) {
        CollisionResults hits = new CollisionResults(); Ray ray=ray(); blocks.getNode().collideWith(ray, hits); ground.collideWith(ray, hits);
        for (CollisionResult hit : hits) {
            // CollisionResults iterates in distance order, so this takes the nearest hit within
            // 110 units; in MOVE mode it skips the block being moved so it cannot be placed
            // against itself.
            Long id = hit.getGeometry().getUserData("BlockId"); if (hit.getDistance() <= 110 && (!ignoreSelected || id == null || id != selected)) return hit;
        }
        return null;
    }
    private void updateCandidate() {
        // Cleared first so every early return leaves no preview.
        candidate = null; candidateValid = false; Vector2f cursor=input.getCursorPosition();
        if (browser.isOpen() || hud.isHelpOpen() || !building || tool == Tool.SELECT || hud.isOverPanel(cursor.x, cursor.y)) return;
        if (tool == Tool.MOVE && !blocks.contains(selected)) return;
        CollisionResult hit = pick(tool == Tool.MOVE); if (hit == null) return;
        BlockData source = tool == Tool.MOVE ? blocks.get(selected) : current();
        Vector3f normal = hit.getContactNormal(); Vector3f axis = new Vector3f();
        // Snaps the contact normal to its dominant axis, preferring Y then X on ties; a normal of
        // (0.2, 0.9, 0.1) becomes +Y.
        if (Math.abs(normal.y) >= Math.abs(normal.x) && Math.abs(normal.y) >= Math.abs(normal.z)) axis.y = Math.signum(normal.y);
        else if (Math.abs(normal.x) >= Math.abs(normal.z)) axis.x = Math.signum(normal.x); else axis.z = Math.signum(normal.z);
        // Offsetting by the half-extents along that axis puts the new block against the face that
        // was hit instead of inside it.
        Vector3f half=BlockWorld.halfExtents(source); Vector3f center=hit.getContactPoint().add(axis.mult(half));
        // After snapping, a center below half the height is raised so the block's bottom rests at
        // y = 0.
        center.set(snap(center.x), snap(center.y), snap(center.z)); if (center.y < half.y) center.y=half.y;
        // The preview is dropped outside ±42 horizontally or above 40 in height.
        if (Math.abs(center.x) > 42f || Math.abs(center.z) > 42f || center.y > 40f) return;
        candidate = new BlockData(tool == Tool.MOVE ? selected : blocks.nextId(), center, source.size(), source.rotation(), source.color(), source.anchored());
        // MOVE excludes the moved block's own id from the overlap test and skips the block limit,
        // because moving does not add a piece.
        candidateValid = blocks.canPlace(candidate, tool == Tool.MOVE ? selected : 0, player.getWorldTranslation()) && (tool == Tool.MOVE || blocks.size() < BlockWorld.MAX_BLOCKS);
    }
    /**
     * Rounds to the nearest 0.5: 1.3 becomes 1.5 and 1.2 becomes 1.0.
     */
    private static float snap(float value) { return Math.round(value * 2f) * .5f; }

    private void clickWorld() {
        // Clicking empty space or the ground clears the selection instead of keeping the old one.
        if (tool == Tool.SELECT) { CollisionResult hit=pick(false); Long id = hit == null ? null : hit.getGeometry().getUserData("BlockId"); if (id == null) { selected=0; tell("Ninguna pieza elegida."); } else select(id); return; }
        if (tool == Tool.MOVE && !blocks.contains(selected)) { tell("Primero elige una pieza con la herramienta 2."); return; }
        // Recomputed here so the click acts on the cursor position at this moment, not on last
        // frame's preview.
        updateCandidate();
        if (candidate != null && candidateValid) {
            // The snapshot is taken before the change, so undo returns to the scene without this
            // piece.
            remember(); if (tool == Tool.MOVE) blocks.replaceOne(candidate); else blocks.add(candidate);
            selected=candidate.id(); changed(tool == Tool.MOVE ? "Pieza movida." : "Pieza colocada. Sigue construyendo.");
        } else tell(tool != Tool.MOVE && blocks.size() >= BlockWorld.MAX_BLOCKS ? "Limite de 200 piezas." : "No hay espacio para esa pieza. La vista roja indica una colision.");
    }
    private void duplicate() {
        if (!blocks.contains(selected)) { tell("Elige una pieza para duplicar."); return; }
        BlockData b=blocks.get(selected);
        for (Vector3f direction : List.of(Vector3f.UNIT_X, Vector3f.UNIT_Z, Vector3f.UNIT_Y)) {
            // Steps one full block width plus 0.5 along each axis; a block 2 wide is copied 2.5
            // units away, trying X, then Z, then Y, and keeping the first spot that fits.
            Vector3f offset = direction.mult(BlockWorld.halfExtents(b).mult(2).add(.5f,.5f,.5f));
            Vector3f destination = b.position().add(offset);
            // These bounds are tighter than the preview's ±42 horizontal and 40 height limits.
            if (Math.abs(destination.x) > 40f || Math.abs(destination.z) > 40f || destination.y > 30f) continue;
            BlockData copy = new BlockData(blocks.nextId(), destination, b.size(), b.rotation(), b.color(), b.anchored());
            if (blocks.size() < BlockWorld.MAX_BLOCKS && blocks.canPlace(copy, 0, player.getWorldTranslation())) { remember(); blocks.add(copy); select(copy.id()); changed("Pieza duplicada."); return; }
        }
        tell("No hay espacio al lado para duplicar.");
    }
    private void remember() { history.record(blocks.snapshot()); }
    private void undo() { Optional<List<BlockData>> previous = history.undo(blocks.snapshot()); if (previous.isEmpty()) { tell("No hay cambios para deshacer."); return; } restoreHistory(previous.get(), "Cambio deshecho. Ctrl+Y lo rehace."); }
    private void redo() { Optional<List<BlockData>> next = history.redo(blocks.snapshot()); if (next.isEmpty()) { tell("No hay cambios para rehacer."); return; } restoreHistory(next.get(), "Cambio rehecho."); }
    /**
     * Selection and page are reset because restored ids may no longer exist, and the player is
     * moved if a restored block now overlaps them.
     */
    private void restoreHistory(List<BlockData> state, String message) { blocks.replaceAll(state); selected=0; scenePage=0; resetPlayerIfBlocked(); changed(message); }
    public void setExitAction(Runnable action) { exitAction=Objects.requireNonNull(action); }
    public boolean isWorldBrowserOpen() { return browser.isOpen(); }
    /**
     * Character movement works only in play mode with no panel open, while the camera is blocked
     * only by panels, so it still orbits while building.
     */
    private void syncModalInput() { boolean modal = browser.isOpen() || hud.isHelpOpen(); movement.setInputEnabled(!building && !modal); orbit.setInputBlocked(modal); }
    /**
     * Marks unsaved work for cleanup and refreshes scene bounds so picking sees the change at
     * once.
     */
    private void changed(String text) { dirty=true; root.updateGeometricState(); tell(text); }
    private void tell(String text) { message=text; messageTime=6f; }
    /**
     * Once the timer runs out, a fixed hint for the current mode replaces the message.
     */
    public String message() { if (messageTime > 0) return message; return building ? "Rejilla 0.5  /  Piezas de 0.5 a 8 unidades  /  F5 guarda una copia" : "Tumbriki: explora, construye y prueba tus ideas."; }
    public String properties() { BlockData b=current(); return (tool==Tool.PLACE ? "NUEVA PIEZA" : blocks.contains(selected) ? "PIEZA "+selected : "ELIGE UNA PIEZA") + "\n\nTamano  "+format(b.size()) + "\nColor   "+Palette.NAMES[b.color()] + "\nEstado  "+(b.anchored()?"FIJA":"SUELTA") + "\n" + (tool==Tool.PLACE || !blocks.contains(selected) ? "Apunta al suelo o a una pieza" : "Pos.    "+format(b.position())); }
    private static String format(Vector3f v) { return String.format(Locale.ROOT, "%.1f / %.1f / %.1f", v.x, v.y, v.z); }
    /**
     * A leading marker shows which row holds the selected block.
     */
    public String rowLabel(int index) { BlockData b=blocks.at(scenePage*6 + index); if (b == null) return "-"; return (b.id() == selected ? "> " : "  ") + "Pieza "+b.id() + (b.anchored() ? "  [fija]" : "  [libre]"); }

    /**
     * Order matters: modal state and timers first, then the preview, then the selection outline,
     * and last the HUD, which reads this controller's current state.
     */
    public void update(float tpf) {
        syncModalInput(); browser.resize(camera.getWidth(), camera.getHeight());
        if (messageTime > 0) messageTime -= tpf;
        updateCandidate(); ghost.setCullHint(candidate==null ? Spatial.CullHint.Always : Spatial.CullHint.Never);
        if (candidate != null) {
            // The small extra scale, 0.02 here and 0.055 for the selection, makes each guide
            // slightly larger than the block it outlines.
            transformGuide(ghost, candidate, .02f);
            ghost.getMaterial().setColor("Color", candidateValid ? new ColorRGBA(.28f,.95f,.60f,.38f) : new ColorRGBA(1f,.2f,.16f,.40f));
        }
        // blocks.get returns null for id 0 or a deleted block, which hides the outline.
        BlockData chosen=blocks.get(selected);
        selection.setCullHint(building && chosen != null ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        if (chosen != null) transformGuide(selection, chosen, .055f);
        hud.update(this, camera.getWidth(), camera.getHeight(), tpf);
    }
    private static void transformGuide(Geometry g, BlockData b, float grow) { g.setLocalTranslation(b.position()); g.setLocalRotation(b.rotation()); g.setLocalScale(b.size().add(grow,grow,grow)); }

    /**
     * dirty is cleared only when the store returns a file; any failure leaves it set and is shown
     * and printed to standard error.
     */
    public void save() { try { Path file=store.save(blocks.snapshot()); dirty=false; tell("Guardado: "+file.getFileName()); } catch (IOException | RuntimeException e) { tell("No se pudo guardar: " + e.getMessage()); System.err.println("Tumbriki: " + message); } }
    public void load() { try { Path file=store.latest(); if (file == null) { tell("Todavia no hay mundos guardados. Pulsa F5."); return; } loadFrom(file); } catch (IOException error) { tell("No se cargo el mundo: " + error.getMessage()); } }
    public String loadFrom(Path file) {
        // Returns null on success and an error text on failure, for the browser callback. The file
        // is read before anything changes, and the current scene is saved as a backup first; if
        // either step throws, the scene is left untouched.
        try { List<BlockData> data=store.load(file); store.save(blocks.snapshot()); remember(); blocks.replaceAll(data); selected=0; scenePage=0; resetPlayerIfBlocked(); root.updateGeometricState(); dirty=true; tell("Copia cargada. Ctrl+Z recupera la escena anterior."); return null; }
        catch (IOException | RuntimeException error) { String message="No se cargo el mundo: " + error.getMessage(); tell(message); return message; }
    }

    public String newWorld() {
        // A new base is refused unless the current scene is saved first.
        try { store.save(blocks.snapshot()); }
        catch (IOException | RuntimeException error) { String message="No se creo la base: no se pudo guardar la escena anterior."; tell(message); return message; }
        // The cleared scene is recorded in history, so Ctrl+Z brings back the previous blocks.
        remember(); blocks.replaceAll(List.of()); selected=0; scenePage=0; setBuilding(true); changed("Base vacia lista. Ctrl+Z recupera tu construccion."); return null;
    }

    public void openInitialWorld() {
        // With no save, or an unreadable latest save, this falls through to the starter world.
        try { Path file=store.latest(); if (file != null) { blocks.replaceAll(store.load(file)); resetPlayerIfBlocked(); tell("Tu mundo esta listo. B abre las herramientas."); return; } }
        catch (IOException e) { tell("La ultima copia no es valida. Tus archivos se conservaron."); }
        // The starter world is marked dirty, so cleanup saves it.
        createPlayground(); dirty=true;
    }

    private void createPlayground() { blocks.replaceAll(StarterWorld.blocks()); root.updateGeometricState(); }
    /**
     * Tries a grid with z from 12 to 33 and x from -30 to 30 in steps of 3 (8 by 21 points) at
     * height 1, and warps the character to the first free one, or high above the center if none is
     * free.
     */
    private void resetPlayerIfBlocked() { Vector3f feet=player.getWorldTranslation(); if (isFree(feet)) return; for (int z=12; z <= 34; z+=3) for (int x=-30; x <= 30; x+=3) { Vector3f point=new Vector3f(x,1,z); if (isFree(point)) { movement.getCharacter().warp(point); return; } } movement.getCharacter().warp(new Vector3f(0,32,0)); }
    /**
     * Treats the body as a box centered 1.7 above the feet, reaching 0.8 sideways and 1.65 up and
     * down; a block of half-height 0.5 at y 0.5 with feet at y 1 gives a gap of 2.2, above 2.15,
     * so that spot counts as free.
     */
    private boolean isFree(Vector3f feet) { for (BlockData b : blocks.snapshot()) { Vector3f half=BlockWorld.halfExtents(b), delta=b.position().subtract(feet.add(0,1.7f,0)); if (Math.abs(delta.x) < half.x + .8f && Math.abs(delta.y) < half.y + 1.65f && Math.abs(delta.z) < half.z + .8f) return false; } return true; }

    /**
     * Saves when edits are unsaved or any piece is not anchored, then removes listeners, mappings
     * and overlays; disposed makes later calls and input events do nothing, so calling it twice is
     * harmless.
     */
    public void cleanup() { if (disposed) return; if (dirty || blocks.snapshot().stream().anyMatch(b -> !b.anchored())) save(); input.removeListener(this); for (String mapping : mappings) input.deleteMapping(mapping); overlay.removeFromParent(); browser.cleanup(); hud.cleanup(); disposed=true; }
}
