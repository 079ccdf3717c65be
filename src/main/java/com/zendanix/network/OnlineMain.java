/*
 * Runs a guest-only game client with Swing and jMonkeyEngine. A Swing window asks for host, port
 * and access code, and a background worker opens a GameClient. When the connection succeeds, the
 * window is disposed and this SimpleApplication starts with that client. simpleInitApp removes the
 * default debug states and the exit mapping, then attaches an OnlineState for the match. joinGame
 * and leaveGame swap matches on the jME thread, and simpleUpdate and simpleRender report "left"
 * and "ready" to the Swing thread through the registered callbacks. destroy closes the client, and
 * a helper thread runs onClosed once the context is released.
 */
package com.zendanix.network;

import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.renderer.RenderManager;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.jme3.system.JmeContext;
import com.jme3.system.JmeSystem;
import com.zendanix.engine.ApplicationIcon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Guest-only desktop client.
 */
public class OnlineMain extends SimpleApplication {
    /**
     * Connection of the current match; leaveGame sets it to null in canvas mode, so every other
     * use checks for null first.
     */
    private GameClient client;
    /**
     * State of the current match, or null between matches; startSession refuses to start while it
     * is set.
     */
    private OnlineState online;
    /**
     * The callbacks start as no-ops, so they can be invoked without null checks.
     */
    private Runnable onClosed = () -> { };
    private Runnable onReady = () -> { };
    private Runnable onLeft = () -> { };
    /**
     * Set by leaveGame on the jME thread and cleared by the next simpleUpdate, which hands onLeft
     * to Swing one frame after the state was detached.
     */
    private boolean pendingReturn;
    private Consumer<String> onFailure = ignored -> { };
    /**
     * Ensures onClosed is scheduled at most once, even if destroy runs more than once.
     */
    private final AtomicBoolean closedNotification = new AtomicBoolean();
    /**
     * Counts frames rendered with an initialized state and a snapshot, up to 3; startSession
     * resets it so each match reports ready again.
     */
    private int renderedFrames;

    /** Runs on the Swing thread after the current match has been left. */
    public void onLeft(Runnable action) { onLeft = Objects.requireNonNull(action); }

    /** Runs after the local avatar and server snapshot have rendered. */
    public void onReady(Runnable action) { onReady = Objects.requireNonNull(action); }

    /** Runs on the Swing thread if the game cannot be loaded. */
    public void onFailure(Consumer<String> action) {
        // Null is rejected here, so handleError can call accept without a check.
        onFailure = Objects.requireNonNull(action);
    }

    /** Runs after the 3D context has been released. */
    public void onClosed(Runnable action) { onClosed = Objects.requireNonNull(action); }
    /** Creates the application for an already connected client. */
    public OnlineMain(GameClient client) { this.client = client; }

    /** Creates the embedded 3D canvas context if none exists yet. */
    public void createCanvas() {
        // A second call keeps the first canvas and its settings.
        if (context != null) {
            return;
        }
        // Settings given earlier through setSettings are reused; otherwise the defaults are
        // loaded.
        if (settings == null) {
            settings = new AppSettings(true);
        }
        JmeSystem.initialize(settings);
        // PortalCanvas is an LwjglCanvas, so it is a JmeCanvasContext and leaveGame takes the
        // in-canvas path; the system listener lets the context drive this application's init,
        // update and destroy.
        context = new PortalCanvas();
        context.setSettings(settings);
        context.setSystemListener(this);
    }

    /** Leaves the current match; outside a canvas it stops the application. */
    public void leaveGame() {
        // In a standalone window, leaving ends the whole application: stop leads to destroy, which
        // schedules onClosed.
        if (!(getContext() instanceof JmeCanvasContext)) {
            if (client != null) {
                client.close();
            }
            stop();
            return;
        }
        // With no active match there is nothing to leave, so repeated calls do nothing.
        if (online == null) {
            return;
        }
        // Sends zero input before detaching, so no key stays held on the server side.
        online.clearInput();
        stateManager.detach(online);
        online = null;
        if (client != null) {
            client.close();
            client = null;
        }
        // onLeft is not called here; the next simpleUpdate posts it.
        pendingReturn = true;
    }

    /** Enters a freshly connected server room. */
    public void joinGame(GameClient next) {
        // Enqueued because the state manager must only be changed on the jME thread, and callers
        // may be on the Swing thread.
        enqueue(() -> startSession(next));
    }

    /** Activates a Guest room on the jME thread. */
    void startSession(GameClient next) {
        // Only one match runs at a time: the extra connection is closed before the exception so it
        // is not left open.
        if (online != null) {
            next.close();
            throw new IllegalStateException("Ya hay una partida activa.");
        }
        client = next;
        renderedFrames = 0;
        online = new OnlineState(next);
        stateManager.attach(online);
    }

    @Override
    public void simpleUpdate(float tpf) {
        if (pendingReturn) {
            pendingReturn = false;
            SwingUtilities.invokeLater(onLeft);
        }
    }

    /** Routes Escape to the match menu before falling back from an empty room. */
    public void requestExit() {
        // The check runs on the jME thread. If a match is initialized, Escape opens its menu; if
        // there is no match or it is still loading, the match is left.
        enqueue(() -> {
            if (online != null && online.isInitialized()) {
                online.openMenu();
            } else {
                leaveGame();
            }
        });
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(OnlineMain::connectionWindow);
    }

    /** Small first screen requesting server, port and room access code. */
    private static void connectionWindow() {
        JFrame frame = new JFrame("Tumbriki - Jugar como Guest");
        // Closing the window only disposes it; done() tests isDisplayable to notice this.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
        JTextField host = new JTextField("127.0.0.1", 22);
        JTextField port = new JTextField(String.valueOf(Protocol.PORT), 22);
        JPasswordField code = new JPasswordField(22);
        String[] titles = {
            "Direccion del servidor", "Puerto", "Codigo privado de la sala"
        };
        JComponent[] fields = {host, port, code};
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 4, 5, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        // Label i goes on row 2i and its field on row 2i+1, so the three pairs fill rows 0 to 5;
        // status, button and note sit on rows 8, 9 and 10.
        for (int i = 0; i < fields.length; i++) {
            c.gridx = 0;
            c.gridy = i * 2;
            panel.add(new JLabel(titles[i]), c);
            c.gridy = i * 2 + 1;
            panel.add(fields[i], c);
        }
        JLabel status = new JLabel("Guest numerado por el servidor. Solo jugar.");
        c.gridy = 8;
        panel.add(status, c);
        JButton join = new JButton("Jugar como Guest");
        c.gridy = 9;
        panel.add(join, c);
        JLabel note = new JLabel(
                "El codigo esta en server.properties / accessCode.");
        c.gridy = 10;
        panel.add(note, c);

        join.addActionListener(event -> {
            int selectedPort;
            try {
                // A non-numeric port shows a message and keeps the button enabled; the range is
                // not checked here.
                selectedPort = Integer.parseInt(port.getText().trim());
            } catch (NumberFormatException error) {
                status.setText("Escribe un puerto valido.");
                return;
            }
            String address = host.getText().trim();
            String accessCode = new String(code.getPassword());
            // Disabled so only one connection attempt runs at a time; the failure branch enables
            // it again.
            join.setEnabled(false);
            status.setText("Conectando...");
            new SwingWorker<GameClient, Void>() {
                // Runs off the Swing thread so the blocking connect does not freeze the window; an
                // IOException reaches done() wrapped by get().
                @Override protected GameClient doInBackground() throws IOException {
                    return new GameClient(address, selectedPort,
                            "Guest", accessCode);
                }

                @Override protected void done() {
                    try {
                        GameClient connected = get();
                        // The window was closed during connecting, so the new connection is
                        // dropped instead of starting a game.
                        if (!frame.isDisplayable()) {
                            connected.close();
                            return;
                        }
                        OnlineMain game = new OnlineMain(connected);
                        // When the game closes, a fresh connection window opens again.
                        game.onClosed(OnlineMain::connectionWindow);
                        AppSettings settings = new AppSettings(true);
                        settings.setTitle("Tumbriki - Alpha 0.16.0 Online");
                        settings.setResolution(1280, 720);
                        settings.setVSync(true);
                        settings.setAudioRenderer(null);
                        settings.setSamples(2);
                        ApplicationIcon.apply(settings);
                        game.setSettings(settings);
                        game.setShowSettings(false);
                        frame.dispose();
                        // If start fails, the connection is closed and the error is rethrown to
                        // the catch below, which shows a message.
                        try {
                            game.start();
                        } catch (RuntimeException error) {
                            connected.close();
                            throw error;
                        }
                    } catch (Exception error) {
                        // get() wraps failures in an ExecutionException, so the cause is
                        // unwrapped: an IOException message is shown as is, and anything else gets
                        // the generic text.
                        Throwable cause = error.getCause() == null
                                ? error : error.getCause();
                        status.setText(cause instanceof IOException
                                ? cause.getMessage()
                                : "No se pudo conectar.");
                        join.setEnabled(true);
                    }
                }
            }.execute();
        });
        frame.setContentPane(panel);
        // Pressing Enter in any field triggers the join button.
        frame.getRootPane().setDefaultButton(join);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    @Override
    public void simpleInitApp() {
        flyCam.setEnabled(false);
        // SimpleApplication attaches the stats and debug-key states by default; both are removed
        // for the game view.
        StatsAppState stats =
                stateManager.getState(StatsAppState.class);
        if (stats != null) {
            stateManager.detach(stats);
        }
        DebugKeysAppState debug =
                stateManager.getState(DebugKeysAppState.class);
        if (debug != null) {
            stateManager.detach(debug);
        }
        // Removes the default Escape-to-exit mapping, so Escape no longer stops the application
        // directly.
        if (inputManager.hasMapping(INPUT_MAPPING_EXIT)) {
            inputManager.deleteMapping(INPUT_MAPPING_EXIT);
        }
        // Starts the first match with the constructor's client, on the jME thread during
        // initialization.
        startSession(client);
    }

    @Override
    public void loseFocus() {
        // Held keys are cleared when focus is lost, since their release events may never arrive.
        if (online != null && online.isInitialized()) {
            online.clearInput();
        }
        super.loseFocus();
    }

    @Override
    public void simpleRender(RenderManager renderManager) {
        // Only qualifying frames count: with frames 1 and 2 the count rises, on frame 3 onReady is
        // posted once, and afterwards the count stays at 3.
        if (renderedFrames < 3
                && online != null && online.isInitialized()
                && client.latest() != null) {
            renderedFrames++;
            if (renderedFrames == 3) {
                SwingUtilities.invokeLater(onReady);
            }
        }
    }

    @Override
    public void handleError(String message, Throwable error) {
        // Logs the error, posts onFailure to Swing, closes the connection and stops, which leads
        // to destroy.
        Logger.getLogger(OnlineMain.class.getName())
                .log(Level.SEVERE, message, error);
        SwingUtilities.invokeLater(() -> onFailure.accept(
                "No se pudo cargar la partida. Vuelve a intentarlo."));
        if (client != null) {
            client.close();
        }
        stop();
    }

    @Override
    public void destroy() {
        if (client != null) {
            client.close();
        }
        try {
            super.destroy();
        } finally {
            // Inside finally so onClosed is still scheduled when super.destroy throws.
            if (closedNotification.compareAndSet(false, true)) {
                notifyAfterContextRelease(getContext(), onClosed);
            }
        }
    }

    /** Waits for jME to release the context, then runs the callback on the
     *  Swing thread. */
    static void notifyAfterContextRelease(
            JmeContext context, Runnable callback) {
        // Polls isCreated every 10 ms until the context reports it is released, then posts the
        // callback; a null context skips the wait.
        Thread released = new Thread(() -> {
            while (context != null && context.isCreated()) {
                LockSupport.parkNanos(10_000_000L);
            }
            SwingUtilities.invokeLater(callback);
        }, "Tumbriki-return-to-home");
        // Not a daemon: with the game window gone it may be the last thread left, and the JVM must
        // live until the callback has run. It ends as soon as the context is released.
        released.start();
    }
}
