/*
 * Starts the game or the studio as a separate Java process, using the runtime the launcher itself
 * runs on and a per-user data directory as the working directory. main creates the data and log
 * folders. It then either runs a self-test that checks the application image and writes a marker
 * file, or starts the child with its output appended to a log and returns without waiting. Any
 * failure is shown in an error dialog.
 */
package com.zendanix.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

public final class Launcher {
  private Launcher() {}

  /**
   * A non-blank data-directory property wins; otherwise the LOCALAPPDATA folder is used, or the
   * home directory when that variable is unset, each with an application subfolder.
   */
  public static Path dataDirectory() {
    String override = System.getProperty("tumbriki.dataDir");
    if (override != null && !override.isBlank()) return Path.of(override).toAbsolutePath().normalize();
    String local = System.getenv("LOCALAPPDATA");
    return Path.of(local == null ? System.getProperty("user.home") : local, "Tumbriki")
        .toAbsolutePath().normalize();
  }

  /**
   * Both the data-directory property and user.dir point at the data folder, where the child
   * resolves its language preference. The passed language is "es" only for an "es" default locale
   * and "en" for every other locale; a saved preference still overrides it.
   */
  public static List<String> command(Path runtime, Path app, Path data, boolean studio) {
    ArrayList<String> args = new ArrayList<>();
    args.add(runtime.resolve("bin/javaw.exe").toString());
    args.add("-Dtumbriki.public=true");
    args.add("-Dtumbriki.dataDir=" + data);
    args.add("-Duser.dir=" + data);
    args.add("-Dtumbriki.language=" + (Locale.getDefault().getLanguage().equals("es") ? "es" : "en"));
    args.add("-cp");
    args.add(app.toString() + java.io.File.separator + "*");
    args.add(studio ? "com.zendanix.Main" : "com.zendanix.platform.PortalMain");
    if (!studio) {
      args.add("--profile");
      args.add(app.resolve("public-client.properties").toString());
    }
    return List.copyOf(args);
  }

  public static void main(String[] args) {
    try {
      // "--studio" counts only as the first argument, while "--self-test" may appear anywhere.
      boolean studio = args.length > 0 && args[0].equals("--studio");
      // The folder holding the launcher's own code location is taken as the application folder.
      Path app = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().getParent();
      Path runtime = Path.of(System.getProperty("java.home")).toAbsolutePath();
      Path data = dataDirectory();
      Files.createDirectories(data);
      Files.createDirectories(data.resolve("logs"));
      if (java.util.Arrays.asList(args).contains("--self-test")) {
        // Succeeds only if both the runtime executable and the client profile exist; otherwise the
        // thrown error reaches the dialog.
        if (Files.isRegularFile(runtime.resolve("bin/javaw.exe"))
            && Files.isRegularFile(app.resolve("public-client.properties"))) {
          Files.writeString(data.resolve(studio ? "logs/studio-launcher-self-test.txt"
              : "logs/game-launcher-self-test.txt"), "GAME_AND_STUDIO_LAUNCHERS_READY\n" + runtime + "\n" + data,
              StandardCharsets.UTF_8);
          return;
        }
        throw new IOException("Incomplete application image");
      }
      ProcessBuilder process = new ProcessBuilder(command(runtime, app, data, studio));
      process.directory(data.toFile());
      process.redirectErrorStream(true);
      // Appending keeps output from earlier sessions, and the line above merges stderr into the
      // same log.
      process.redirectOutput(ProcessBuilder.Redirect.appendTo(
          data.resolve(studio ? "logs/studio.log" : "logs/game.log").toFile()));
      // The child is not waited on, so main returns right after starting it.
      process.start();
    } catch (Exception error) {
      JOptionPane.showMessageDialog(null, "Tumbriki: " + error.getMessage(), "Tumbriki", JOptionPane.ERROR_MESSAGE);
    }
  }
}
