/*
 * In-game menu plus two corner buttons, drawn as jME GUI quads and text and hit-tested through a
 * list of Button rectangles rebuilt on each draw. The page field selects what is drawn. show()
 * changes the page, blocks or unblocks the chat, reports the open state to the blocked callback,
 * then redraws. update() is polled and redraws only when the camera size or the I18n revision
 * changes. As a raw input listener it handles Esc, F9 and F10, runs button actions on left click,
 * and consumes key and mouse events while open.
 */
package com.zendanix.ui;

import com.jme3.app.SimpleApplication;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Quad;
import com.jme3.system.JmeCanvasContext;
import com.zendanix.audio.MovementAudio;
import com.zendanix.i18n.I18n;

import java.awt.Canvas;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class OnlineMenu implements RawInputListener {

    private static final ColorRGBA NAVY = new ColorRGBA(0.035f, 0.13f, 0.19f, 1f);
    private static final ColorRGBA GOLD = new ColorRGBA(1f, 0.72f, 0.26f, 1f);
    private static final ColorRGBA PAPER = new ColorRGBA(0.98f, 0.97f, 0.90f, 1f);

    /**
     * Bounds are inclusive on every edge and use the same GUI coordinates as the drawn quads.
     */
    private record Button(float x, float y, float w, float h, Runnable action) {
        boolean contains(float px, float py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    private final SimpleApplication app;
    private final OnlineChat chat;
    private final Consumer<Boolean> blocked;
    private final Consumer<Float> sensitivity;
    private final Runnable exit;
    private final Node node = new Node("MenuPartida");
    /**
     * Cleared and refilled by draw(), so the hit areas match what is on screen.
     */
    private final List<Button> buttons = new ArrayList<>();
    private int width;
    private int height;
    // 0 cerrado, 1 menu principal, 2 opciones, 3 confirmar salida.
    private int page;
    private long languageRevision = -1;

    public OnlineMenu(SimpleApplication app, OnlineChat chat, Consumer<Boolean> blocked,
                      Consumer<Float> sensitivity, Runnable exit) {
        this.app = app;
        this.chat = chat;
        this.blocked = blocked;
        this.sensitivity = sensitivity;
        this.exit = exit;
        app.getGuiNode().attachChild(node);
        app.getInputManager().addRawInputListener(this);
        update();
    }

    public boolean isOpen() { return page != 0; }

    public void open() { show(1); }

    private void show(int next) {
        page = next;
        // Blocking the chat while open also cancels any draft in progress.
        chat.setBlocked(isOpen());
        blocked.accept(isOpen());
        draw();
    }

    public void update() {
        if (width != app.getCamera().getWidth() || height != app.getCamera().getHeight()
                || languageRevision != I18n.revision()) {
            languageRevision = I18n.revision();
            draw();
        }
    }

    private void draw() {
        width = app.getCamera().getWidth();
        height = app.getCamera().getHeight();
        // Every draw rebuilds the scene from scratch, with new geometries and materials, and drops
        // the old hit areas.
        node.detachAllChildren();
        buttons.clear();
        // When closed, only two 44x44 top-left buttons are drawn: a gold disc with the logo at
        // x=12 that opens the main page, and a chat icon at x=68 that toggles chat visibility.
        if (!isOpen()) {
            // A closed cylinder of radius 22 and height 0.1, seen end-on as a disc centred at (34,
            // height-32).
            Geometry toggle = new Geometry("BotonT", new Cylinder(2, 32, 22f, 0.1f, true));
            paint(toggle, GOLD);
            toggle.setLocalTranslation(34, height - 32, 10);
            node.attachChild(toggle);
            Geometry badge = new Geometry("TumbrikiMenuLogo", new Quad(36, 36));
            Material badgeMaterial = new Material(app.getAssetManager(),
                    "Common/MatDefs/Misc/Unshaded.j3md");
            badgeMaterial.setTexture("ColorMap", app.getAssetManager()
                    .loadTexture("Interface/tumbriki-logo.png"));
            badgeMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            badge.setMaterial(badgeMaterial);
            badge.setQueueBucket(RenderQueue.Bucket.Transparent);
            badge.setLocalTranslation(16, height - 50, 11);
            node.attachChild(badge);
            buttons.add(new Button(12, height - 54, 44, 44, () -> show(1)));
            // These four rectangles form the chat icon; higher z values draw over lower ones.
            rectangle(68, height - 50, 44, 36, 10, PAPER);
            rectangle(76, height - 39, 28, 18, 11, NAVY);
            rectangle(80, height - 35, 20, 10, 12, PAPER);
            rectangle(79, height - 43, 5, 6, 11, NAVY);
            buttons.add(new Button(68, height - 54, 44, 44, chat::toggleVisible));
            return;
        }
        // The panel is capped at 440 wide and keeps 16px on each side when the screen is narrow.
        // For a width of 400, w=368 and x=16; for a height of 720, the 350-high panel gets y=185.
        float w = Math.min(440, width - 32);
        float x = (width - w) / 2f;
        float y = (height - 350) / 2f;
        // Layering: backdrop at z=8, panel at z=10, labels and button fills at z=11, button text
        // at z=12.
        rectangle(0, 0, width, height, 8, new ColorRGBA(0.025f, 0.08f, 0.12f, 1f));
        rectangle(x, y, w, 350, 10, NAVY);
        String title = page == 2 ? "Opciones" : page == 3 ? "Salir de la partida?" : "TUMBRIKI";
        text(title, 26, x + 24, y + 310, 11, GOLD);
        if (page == 2)
            button("Idioma / Language", x + w - 184, y + 292, 160, I18n::chooseLanguage);
        if (page == 1) {
            button("Continuar", x + 24, y + 226, w - 48, () -> show(0));
            button("Opciones", x + 24, y + 166, w - 48, () -> show(2));
            button("Salir de la partida", x + 24, y + 106, w - 48, () -> show(3));
            text("Esc: volver a la partida", 15, x + 24, y + 50, 11, PAPER);
        } else if (page == 2) {
            text("Sensibilidad de la camara", 18, x + 24, y + 256, 11, PAPER);
            // Each click passes a fixed value, 0.8 or 1.25, to the sensitivity callback; the menu
            // keeps no sensitivity state of its own.
            button("Reducir", x + 24, y + 184, (w - 60) / 2f, () -> sensitivity.accept(0.8f));
            button("Aumentar", x + w / 2f + 6, y + 184, (w - 60) / 2f, () -> sensitivity.accept(1.25f));
            text("Pasos, salto y aterrizaje \u00b7 F9: silenciar", 14, x + 24, y + 276, 11, PAPER);
            // Labels are read at draw time, so these actions call draw() to refresh their own
            // text.
            button(MovementAudio.muted() ? "Sonido: silenciado" : "Sonido: activado", x + 24, y + 138, w - 48, () -> {
                MovementAudio.setMuted(!MovementAudio.muted());
                draw();
            });
            button("Volumen: " + Math.round(MovementAudio.volume() * 100f) + "% (cambiar)",
                    x + 24, y + 88, w - 48, () -> {
                        float level = MovementAudio.volume();
                        // Rounds down to a quarter step and moves up one: 0.6 gives (int)2.4=2, so
                        // 0.75; 0.75 gives 1.0; at 0.99 or above it wraps to 0.25.
                        MovementAudio.setVolume(level >= 0.99f ? 0.25f : Math.min(1f, ((int) (level * 4) + 1) / 4f));
                        draw();
                    });
            button("Volver", x + 24, y + 38, w - 48, () -> show(1));
        } else {
            text("Volveras al inicio sin cerrar Tumbriki.", 18, x + 24, y + 254, 11, PAPER);
            button("Seguir jugando", x + 24, y + 156, w - 48, () -> show(0));
            // exit runs directly; the page is not reset first.
            button("Si, salir", x + 24, y + 86, w - 48, exit);
        }
    }

    private void button(String label, float x, float y, float w, Runnable action) {
        rectangle(x, y, w, 44, 11, GOLD);
        text(label, 19, x + 14, y + 29, 12, NAVY);
        buttons.add(new Button(x, y, w, 44, action));
    }

    private void rectangle(float x, float y, float w, float h, float z, ColorRGBA color) {
        Geometry geometry = new Geometry("PanelMenu", new Quad(w, h));
        paint(geometry, color);
        geometry.setLocalTranslation(x, y, z);
        node.attachChild(geometry);
    }

    private void paint(Geometry geometry, ColorRGBA color) {
        // Every geometry gets its own unshaded material in a single flat color.
        Material material = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", color);
        geometry.setMaterial(material);
    }

    private void text(String value, float size, float x, float y, float z, ColorRGBA color) {
        BitmapText label = new BitmapText(app.getAssetManager().loadFont("Interface/Fonts/Default.fnt"));
        label.setSize(size);
        // Text goes through I18n.tr at draw time, which is why update() redraws when the revision
        // changes.
        label.setText(I18n.tr(value));
        label.setColor(color);
        label.setLocalTranslation(x, y, z);
        node.attachChild(label);
    }

    @Override
    public void onKeyEvent(KeyInputEvent event) {
        if (event.isConsumed()) return;
        // F10 re-sends the current open state and then calls chooseLanguage. If that changes
        // I18n.revision(), the next update() redraws.
        if (event.getKeyCode() == KeyInput.KEY_F10 && event.isPressed()) {
            blocked.accept(isOpen());
            I18n.chooseLanguage();
            event.setConsumed();
            return;
        }
        if (event.getKeyCode() == KeyInput.KEY_F9 && event.isPressed()) {
            MovementAudio.setMuted(!MovementAudio.muted());
            // Only the options page shows the sound label, so only that page needs a redraw.
            if (page == 2) draw();
            event.setConsumed();
            return;
        }
        // While the chat is typing, Esc is left to it. Otherwise: closed goes to main, main goes
        // to closed, and options or confirm go back to main.
        if (event.getKeyCode() == KeyInput.KEY_ESCAPE && event.isPressed() && !chat.isTyping()) {
            show(page == 0 ? 1 : page == 1 ? 0 : 1);
            event.setConsumed();
        } else if (isOpen()) event.setConsumed();
    }

    @Override
    public void onMouseButtonEvent(MouseButtonEvent event) {
        if (event.isConsumed()) return;
        if (event.getButtonIndex() == 0 && event.isPressed()) {
            float x = event.getX();
            float y = event.getY();
            if (app.getContext() instanceof JmeCanvasContext context) {
                Canvas canvas = context.getCanvas();
                // A zero-sized canvas would make the scale below divide by zero, so the click is
                // dropped. With an 800px canvas and a 1600px camera, x is doubled.
                if (canvas.getWidth() <= 0 || canvas.getHeight() <= 0) return;
                // AWT usa coordenadas del lienzo; la GUI de JME usa el tamano del framebuffer.
                x *= (float) app.getCamera().getWidth() / canvas.getWidth();
                y *= (float) app.getCamera().getHeight() / canvas.getHeight();
            }
            // Iterates a copy because actions such as show() call draw(), which clears buttons
            // mid-loop. The first matching button in insertion order wins.
            for (Button button : List.copyOf(buttons)) {
                if (button.contains(x, y)) {
                    button.action().run();
                    event.setConsumed();
                    return;
                }
            }
        }
        // While open, clicks that miss every button are still consumed so the game underneath does
        // not react.
        if (isOpen()) event.setConsumed();
    }

    @Override
    public void onMouseMotionEvent(MouseMotionEvent event) {
        if (isOpen()) event.setConsumed();
    }

    @Override
    public void beginInput() {}

    @Override
    public void endInput() {}

    @Override
    public void onJoyAxisEvent(JoyAxisEvent event) {}

    @Override
    public void onJoyButtonEvent(JoyButtonEvent event) {}

    @Override
    public void onTouchEvent(TouchEvent event) {}

    /**
     * Must be called when the menu is discarded, or the listener keeps receiving input.
     */
    public void cleanup() {
        app.getInputManager().removeRawInputListener(this);
        node.removeFromParent();
    }
}
