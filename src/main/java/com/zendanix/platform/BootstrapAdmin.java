/*
 * Command-line entry that opens the platform store in the given data folder and creates the
 * reserved administrator account. It reads the username and password from a small properties file
 * and prints whether the account was created or already existed.
 */
package com.zendanix.platform;

import com.zendanix.world.StarterWorld;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class BootstrapAdmin {
    private BootstrapAdmin() {}
    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("Uso: BootstrapAdmin carpeta-datos archivo-privado");
        Path credentials = Path.of(args[1]);
        // The file's size is checked before it is loaded, so anything over 4096 bytes is rejected
        // without being parsed.
        if (Files.size(credentials) > 4096) throw new IllegalArgumentException("Archivo privado no valido");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(credentials)) { p.load(in); }
        // Only the single reserved username is accepted; any other value, or a missing one, stops
        // the run.
        if (!"Tumbriki".equals(p.getProperty("username"))) throw new IllegalArgumentException("Nombre reservado no valido");
        // Try-with-resources closes the store even if bootstrapping throws.
        try (PlatformStore store = new PlatformStore(Path.of(args[0]), StarterWorld.blocks())) {
            boolean created = store.bootstrapAdmin(p.getProperty("password"));
            System.out.println(created ? "ADMIN_CREATED Tumbriki" : "ADMIN_ALREADY_EXISTS Tumbriki");
        }
    }
}
