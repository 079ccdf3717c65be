/*
 * Checks the launcher's child command lines against the shipped profile folder, then runs its
 * self-test against a fake runtime, restoring every system property and file it touches.
 */
package com.zendanix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendanix.network.Connections;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Launcher's child commands and its self-test, with the profile that the build ships. */
class LauncherTest {
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    static final Path SHIPPED = Path.of("src/main/app");

    @Test
    void portalGetsThePublicProfileAndTheStudioNone() throws Exception {
        Path runtime = Path.of("runtime"), data = Path.of("data");
        List<String> portal = Launcher.command(runtime, SHIPPED, data, false);
        // The child runs the runtime's own bin/javaw.exe.
        assertEquals(runtime.resolve("bin/javaw.exe").toString(), portal.get(0));
        assertTrue(portal.containsAll(List.of("-Dtumbriki.public=true", "-Dtumbriki.dataDir=" + data)));
        // The last three arguments are the portal main class, --profile and the profile path,
        // which is read below.
        assertEquals(List.of("com.zendanix.platform.PortalMain", "--profile"), portal.subList(portal.size() - 3, portal.size() - 1));
        Properties profile = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(portal.get(portal.size() - 1)))) { profile.load(in); }
        assertEquals(Connections.PUBLIC_CODE, profile.getProperty("accessCode"));
        assertEquals("28743", profile.getProperty("connectPort"));

        List<String> studio = Launcher.command(runtime, SHIPPED, data, true);
        assertEquals("com.zendanix.Main", studio.get(studio.size() - 1));
        assertFalse(studio.contains("--profile"));
    }

    @Test
    void selfTestWritesItsMarkerInTheDataFolder(@TempDir Path folder) throws Exception {
        Path runtime = folder.resolve("runtime"), data = folder.resolve("data");
        Files.createDirectories(runtime.resolve("bin"));
        Files.writeString(runtime.resolve("bin/javaw.exe"), "");
        // This is the folder containing the launcher's code location; the profile is copied there
        // for the self-test when it is absent and removed afterwards.
        Path app = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path profile = app.resolve("public-client.properties");
        boolean present = Files.exists(profile);
        if (!present) Files.copy(SHIPPED.resolve("public-client.properties"), profile);
        String home = System.getProperty("java.home");
        // Points java.home at the fake runtime, whose javaw.exe is an empty file; both properties
        // are restored in finally.
        System.setProperty("java.home", runtime.toString());
        System.setProperty("tumbriki.dataDir", data.toString());
        try {
            Launcher.main(new String[] {"--self-test"});
        } finally {
            System.setProperty("java.home", home);
            System.clearProperty("tumbriki.dataDir");
            if (!present) Files.delete(profile);
        }
        // The marker holds the ready line, the runtime path and the data path.
        assertEquals(List.of("GAME_AND_STUDIO_LAUNCHERS_READY", runtime.toString(), data.toString()),
                Files.readAllLines(data.resolve("logs/game-launcher-self-test.txt")));
    }
}
