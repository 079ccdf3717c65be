/*
 * Starts the dedicated server from a properties file. On first run it writes a default
 * configuration with a random access code and owner-only permissions. It then loads the settings
 * and the saved world, or a starter world, and hands them to GameServer. With --init it stops
 * after the file exists, and otherwise the main thread blocks until the server ends while a
 * shutdown hook closes it.
 */
package com.zendanix.network;

import com.zendanix.persistence.WorldStore;
import com.zendanix.world.StarterWorld;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

/** Ejecutable del servidor dedicado. */
public final class ServerMain {
    private ServerMain() {}

    public static void main(String[] args) throws Exception {
        // Arguments are an optional --init first, then an optional config path; without one,
        // server.properties in the working directory is used.
        boolean init = args.length > 0 && args[0].equals("--init");
        int configIndex = init ? 1 : 0;
        Path config = Path.of(args.length > configIndex ? args[configIndex] : "server.properties").toAbsolutePath();
        if (!Files.exists(config)) {
            // 24 random bytes encode to a 32-character URL-safe Base64 code with no padding.
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            Properties defaults = new Properties();
            // Binding to loopback by default means only local connections are accepted until bind
            // is changed.
            defaults.setProperty("bind", "127.0.0.1");
            defaults.setProperty("port", String.valueOf(Protocol.PORT));
            defaults.setProperty("maxPlayers", "8");
            defaults.setProperty("accessCode", Base64.getUrlEncoder().withoutPadding().encodeToString(random));
            defaults.setProperty("world", "server-world.rvworld");
            // On POSIX file systems the file is created readable and writable by its owner only,
            // keeping the access code from other users; elsewhere no attributes are passed.
            java.nio.file.attribute.FileAttribute<?>[] attributes = Files.getFileStore(config.getParent()).supportsFileAttributeView("posix")
                    ? new java.nio.file.attribute.FileAttribute<?>[]{PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))}
                    : new java.nio.file.attribute.FileAttribute<?>[0];
            // CREATE_NEW makes creation fail if the file appeared after the exists check, rather
            // than overwriting it.
            try (OutputStream out = Channels.newOutputStream(Files.newByteChannel(
                    config, Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), attributes))) {
                defaults.store(out, "Tumbriki: codigo privado de sala. No publicar este archivo.");
            }
            // Setting the mode again after writing leaves it exactly rw------- however creation
            // applied the attribute.
            if (Files.getFileStore(config).supportsFileAttributeView("posix"))
                Files.setPosixFilePermissions(config, PosixFilePermissions.fromString("rw-------"));
            System.out.println("Configuracion creada: " + config);
            System.out.println("El codigo de sala esta en accessCode. Por defecto solo acepta conexiones locales.");
        }
        if (init) return;

        // Files over 16,384 bytes are refused before Properties.load reads them.
        if (Files.size(config) > 16_384) throw new java.io.IOException("Configuracion demasiado grande");
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(config)) {settings.load(in);}
        // A non-numeric port throws NumberFormatException; numeric values outside 1 to 65,535 are
        // refused below.
        int port = Integer.parseInt(settings.getProperty("port", String.valueOf(Protocol.PORT)));
        if (port < 1 || port > 65_535) throw new IllegalArgumentException("Puerto no valido");

        // Resolved against the config's directory, so a relative name like server-world.rvworld
        // sits next to the config file.
        Path world = config.getParent().resolve(settings.getProperty("world", "server-world.rvworld")).normalize();
        java.util.List<com.zendanix.building.BlockData> data = Files.exists(world)
                ? new WorldStore(world.getParent()).load(world) : StarterWorld.blocks();
        // getProperty returns null for a missing accessCode; platform data lives in a platform
        // directory beside the config.
        GameServer server = new GameServer(InetAddress.getByName(settings.getProperty("bind", "127.0.0.1")),
                port, settings.getProperty("accessCode"),
                Integer.parseInt(settings.getProperty("maxPlayers", "8")), data,
                config.getParent().resolve("platform"));
        // The public proxy is opt-in, and its port defaults to 28743 when only publicProxyEnabled
        // is set.
        if (Boolean.parseBoolean(settings.getProperty("publicProxyEnabled", "false")))
            server.enablePublicProxy(Integer.parseInt(settings.getProperty("publicProxyPort", "28743")));
        Runtime.getRuntime().addShutdownHook(new Thread(server::close, "Tumbriki-shutdown"));
        System.out.println("Tumbriki servidor Alpha 0.20.0: "
                + settings.getProperty("bind", "127.0.0.1") + ":" + server.port());
        System.out.println("Sala privada de prueba. Ctrl+C detiene el servidor. No modifica tus mundos locales.");
        // awaitStop blocks the main thread. A failure the server recorded is then rethrown, so the
        // process ends with an exception instead of a normal exit.
        server.awaitStop();
        if (server.failure() != null) throw new java.io.IOException(server.failure());
    }
}
