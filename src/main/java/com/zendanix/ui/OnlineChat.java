/*
 * Room chat overlay in the jME GUI: a dark panel with the last wrapped message lines and a prompt
 * line, fed by the GameClient and driven by raw keyboard and mouse input. The constructor
 * registers the instance as a raw input listener and draws once. After that, update() must be
 * called repeatedly to pull notices and messages from the client, and cleanup() unregisters it and
 * detaches it. Typing mode is entered with T, Enter or a click on the panel, and each change is
 * reported through the typingChanged callback. setBlocked lets an outer menu suspend input and
 * discard any draft.
 */
package com.zendanix.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.zendanix.i18n.I18n;
import com.zendanix.network.GameClient;
import com.zendanix.network.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class OnlineChat implements RawInputListener {

    private final Node node = new Node("ChatSala");
    private final InputManager input;
    private final GameClient client;
    private final Consumer<Boolean> typingChanged;
    private final BitmapText history;
    private final BitmapText prompt;
    private final StringBuilder draft = new StringBuilder();
    /**
     * Holds the list last rendered, so update() can skip re-wrapping when the client returns an
     * equal list.
     */
    private List<Protocol.Chat> displayed = List.of();
    private boolean typing;
    private boolean blocked;
    private boolean visible = true;
    /**
     * Set to 't' when a T press opened the prompt without carrying a character; the first
     * printable character that follows is dropped if it matches, so the opening key does not land
     * in the draft.
     */
    private char openingChar;
    private String notice = "T o Enter: escribir en el chat";

    public OnlineChat(AssetManager assets, Node gui, InputManager input, GameClient client,
                      Consumer<Boolean> typingChanged) {
        this.input = input;
        this.client = client;
        this.typingChanged = typingChanged;
        Geometry panel = new Geometry("PanelChat", new Quad(560, 180));
        Material paper = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        paper.setColor("Color", new ColorRGBA(0.003f, 0.015f, 0.029f, 1f));
        panel.setMaterial(paper);
        panel.setLocalTranslation(10, 10, 3);
        node.attachChild(panel);
        BitmapFont font = assets.loadFont("Interface/Fonts/Default.fnt");
        history = new BitmapText(font);
        history.setSize(13);
        history.setLocalTranslation(22, 178, 4);
        prompt = new BitmapText(font);
        prompt.setSize(13);
        prompt.setColor(new ColorRGBA(1f, 0.85f, 0.35f, 1f));
        prompt.setLocalTranslation(22, 44, 4);
        node.attachChild(history);
        node.attachChild(prompt);
        gui.attachChild(node);
        input.addRawInputListener(this);
        update();
    }

    public boolean isTyping() { return typing; }

    public void setBlocked(boolean value) {
        // cancel runs before the flag is set, so the draft is cleared and typingChanged(false)
        // fires even while blocking.
        if (value) cancel();
        blocked = value;
    }

    public void toggleVisible() {
        visible = !visible;
        if (!visible) cancel();
        node.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    private void setTyping(boolean enabled) {
        // The early return keeps typingChanged from firing twice for the same state.
        if (typing == enabled) return;
        if (enabled) {
            // Entering typing mode re-shows a panel hidden by toggleVisible.
            visible = true;
            node.setCullHint(Spatial.CullHint.Inherit);
        }
        typing = enabled;
        typingChanged.accept(enabled);
        notice = enabled ? "Enter envia / Esc cancela" : "T o Enter: escribir en el chat";
        update();
    }

    public void cancel() {
        draft.setLength(0);
        openingChar = 0;
        setTyping(false);
    }

    public void update() {
        String serverNotice = client.takeNotice();
        // Only CHAT_FILTERED changes the notice; any other value leaves the current text. equals
        // is called on the returned value, so takeNotice must not return null.
        if (serverNotice.equals("CHAT_FILTERED")) {
            notice = "Mensaje bloqueado por el filtro. Escribe con respeto.";
        }
        List<Protocol.Chat> messages = client.messages();
        if (!messages.equals(displayed)) {
            displayed = messages;
            List<String> wrapped = new java.util.ArrayList<>();
            for (Protocol.Chat message : messages) {
                String text = Protocol.displayName(message.name()) + ": " + message.text();
                // Wraps at 70 characters, breaking at the last space at or before index 70. If
                // that space is before index 20, the line is hard-cut at 70. Example: with a space
                // at 64, the first line is characters 0..63 and the rest starts after the stripped
                // space.
                while (text.length() > 70) {
                    int cut = text.lastIndexOf(' ', 70);
                    if (cut < 20) cut = 70;
                    wrapped.add(text.substring(0, cut));
                    text = text.substring(cut).stripLeading();
                }
                wrapped.add(text);
            }
            // Only the last 6 wrapped lines are shown; with 9 lines this is subList(3, 9).
            String text = I18n.tr("CHAT DE SALA") + "\n"
                    + String.join("\n", wrapped.subList(Math.max(0, wrapped.size() - 6),
                                                         wrapped.size()));
            history.setText(text);
        }
        // With no messages the list equals the initial empty one, so the block above is skipped
        // and this placeholder is written on every update.
        if (displayed.isEmpty())
            history.setText(I18n.tr("CHAT DE SALA") + "\n"
                    + I18n.tr("Todavia no hay mensajes."));
        // Shows only the tail of the draft, which can reach 160 chars. A 100-char draft shows
        // chars 34..99. This local shadows the visible field.
        String visible = draft.length() > 66 ? draft.substring(draft.length() - 66) : draft.toString();
        prompt.setText(typing ? "> " + visible + "_\n" + I18n.tr(notice) : I18n.tr(notice));
    }

    @Override
    public void onKeyEvent(KeyInputEvent event) {
        if (blocked || event.isConsumed()) return;
        if (!typing) {
            if (event.isPressed() && (event.getKeyCode() == KeyInput.KEY_T
                    || event.getKeyCode() == KeyInput.KEY_RETURN)) {
                setTyping(true);
                // See openingChar: a T press with keyChar 0 expects its character in a later
                // event.
                openingChar = event.getKeyCode() == KeyInput.KEY_T
                        && event.getKeyChar() == 0 ? 't' : 0;
                event.setConsumed();
            }
            return;
        }
        // While typing, every key event is consumed, releases included, so other listeners ignore
        // keys meant for the chat.
        event.setConsumed();
        if (!event.isPressed()) return;
        switch (event.getKeyCode()) {
            case KeyInput.KEY_ESCAPE -> cancel();
            case KeyInput.KEY_RETURN -> {
                // A blank draft closes the prompt without sending anything.
                if (draft.toString().isBlank()) {
                    cancel();
                    return;
                } else if (client.sendChat(draft.toString().trim())) {
                    draft.setLength(0);
                    setTyping(false);
                } else {
                    // When sendChat returns false the draft is kept, and the notice tells whether
                    // the connection is closed or the send was refused while connected.
                    notice = client.connected()
                            ? "Espera un segundo para enviar otro mensaje."
                            : "La conexion esta cerrada.";
                }
            }
            case KeyInput.KEY_BACK -> {
                if (!draft.isEmpty()) draft.deleteCharAt(draft.length() - 1);
            }
            default -> {
                char c = event.getKeyChar();
                // Any printable character clears openingChar, but only one matching it ignoring
                // case is dropped. For example, T opens the prompt and a later 'T' char becomes
                // 't' and is swallowed.
                if (c >= 32 && openingChar != 0) {
                    boolean duplicatedOpeningKey = Character.toLowerCase(c) == openingChar;
                    openingChar = 0;
                    if (duplicatedOpeningKey) break;
                }
                // Accepts printable, non-control, non-format characters while the draft is under
                // 160, so the draft never exceeds 160 chars.
                if (c >= 32 && !Character.isISOControl(c)
                        && Character.getType(c) != Character.FORMAT && draft.length() < 160)
                    draft.append(c);
            }
        }
        update();
    }

    @Override
    public void onMouseButtonEvent(MouseButtonEvent event) {
        if (blocked || !visible || event.isConsumed()) return;
        // The bounds match the 560x180 panel quad placed at (10,10) in GUI coordinates.
        if (event.getButtonIndex() == 0 && event.isPressed()
                && event.getX() >= 10 && event.getX() <= 570 && event.getY() >= 10 && event.getY() <= 190) {
            setTyping(true);
            event.setConsumed();
        }
    }

    @Override
    public void onMouseMotionEvent(MouseMotionEvent event) {}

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
     * Must be called once the chat is discarded, or the listener keeps receiving input.
     */
    public void cleanup() {
        input.removeRawInputListener(this);
        node.removeFromParent();
    }
}
