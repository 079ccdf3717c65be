/*
 * Starts the game window at 1280x720 with 2x antialiasing, vsync and no engine audio, then opens
 * straight into the game without the settings dialog. In simpleInitApp it turns off the default
 * free camera, removes the stats overlay, the debug keys and the default hide-stats and exit
 * mappings, and then attaches SandboxState, which runs the game. When the window loses focus,
 * loseFocus asks that state to clear its input, but only after it has been initialized.
 */
package com.zendanix;

import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.system.AppSettings;
import com.zendanix.engine.ApplicationIcon;
import com.zendanix.engine.SandboxState;

public class Main extends SimpleApplication {

    public static void main(String[] args) {
        Main app = new Main();

        AppSettings settings = new AppSettings(true);
        settings.setTitle("Tumbriki Studio - Alpha 0.20.0");
        settings.setResolution(1280, 720);
        settings.setSamples(2); // 2x MSAA
        settings.setVSync(true);
        // Passing null turns off the engine's own audio renderer.
        settings.setAudioRenderer(null);
        ApplicationIcon.apply(settings);

        app.setSettings(settings);
        app.setShowSettings(false); // Entra directamente
        app.start();
    }

    @Override
    public void simpleInitApp() {
        // Desactivamos la camara libre por defecto
        flyCam.setEnabled(false);

        // Quitamos stats y hud de debug
        StatsAppState stats = stateManager.getState(StatsAppState.class);
        if (stats != null) {
            stateManager.detach(stats);
        }
        DebugKeysAppState debug = stateManager.getState(DebugKeysAppState.class);
        if (debug != null) {
            stateManager.detach(debug);
        }
        // Removing the default exit mapping stops Esc from quitting at once; the help printed
        // below gives Esc to closing a menu or quitting.
        if (inputManager.hasMapping("SIMPLEAPP_HideStats")) {
            inputManager.deleteMapping("SIMPLEAPP_HideStats");
        }
        if (inputManager.hasMapping("SIMPLEAPP_Exit")) {
            inputManager.deleteMapping("SIMPLEAPP_Exit");
        }

        stateManager.attach(new SandboxState());

        System.out.println("Tumbriki Alpha 0.20.0 | B: construir/jugar | H: ayuda | F5: guardar");
        System.out.println("Boton derecho + raton: camara | Rueda: zoom | Esc: cerrar menu o salir");
        System.out.println("Sonidos de movimiento: F9 para silenciar.");
    }

    @Override
    public void loseFocus() {
        SandboxState gameState = stateManager.getState(SandboxState.class);
        // The state can be attached but not yet initialized, for example if focus is lost before
        // its first update, so clearInput is skipped then.
        if (gameState != null && gameState.isInitialized()) {
            gameState.clearInput();
        }
        super.loseFocus();
    }
}
