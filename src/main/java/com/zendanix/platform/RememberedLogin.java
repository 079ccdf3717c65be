package com.zendanix.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * The remember-me token of one signed-in account on this PC, bound to the server, port and room
 * code it was issued for. Only a digest of the room code is kept.
 */
public final class RememberedLogin {
    public record Saved(String name, String token) {}

    private final Path file;

    public RememberedLogin(Path file) {
        this.file = file.toAbsolutePath().normalize();
    }

    public boolean exists() { return Files.isRegularFile(file); }

    /**
     * Written to a sibling file first and moved over the old one, so the file is whole or absent.
     * On POSIX systems only the owner may read it.
     */
    public void save(String host, int port, String code, String name, String token) throws IOException {
        PlatformStore.sessionDigest(token);
        Properties p = new Properties();
        p.setProperty("host", host);
        p.setProperty("port", Integer.toString(port));
        p.setProperty("code", digest(code));
        p.setProperty("name", name);
        p.setProperty("token", token);
        Files.createDirectories(file.getParent());
        Path pending = file.resolveSibling(file.getFileName() + ".pending");
        Files.deleteIfExists(pending);
        boolean posix = Files.getFileStore(file.getParent()).supportsFileAttributeView("posix");
        FileAttribute<?>[] attributes = posix
                ? new FileAttribute<?>[]{PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))}
                : new FileAttribute<?>[0];
        try (OutputStream out = Channels.newOutputStream(Files.newByteChannel(pending,
                Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), attributes))) {
            p.store(out, "Tumbriki: sesion recordada. No compartir este archivo.");
        }
        // The creation mode is subject to the umask, so the exact mode is applied again.
        if (posix) Files.setPosixFilePermissions(pending, PosixFilePermissions.fromString("rw-------"));
        Files.move(pending, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Empty when nothing is saved or it was saved for another server, port or code. A file that
     * cannot be read or lacks a well-formed entry throws IOException.
     */
    public Optional<Saved> load(String host, int port, String code) throws IOException {
        if (!exists()) return Optional.empty();
        if (Files.size(file) > 4096) throw new IOException("Sesion guardada no valida");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) { p.load(in); }
        String name = p.getProperty("name"), token = p.getProperty("token");
        if (p.getProperty("host") == null || p.getProperty("port") == null || p.getProperty("code") == null
                || !PlatformStore.validName(name)) throw new IOException("Sesion guardada no valida");
        PlatformStore.sessionDigest(token);
        boolean same = p.getProperty("host").equals(host) && p.getProperty("port").equals(Integer.toString(port))
                && MessageDigest.isEqual(p.getProperty("code").getBytes(StandardCharsets.US_ASCII),
                        digest(code).getBytes(StandardCharsets.US_ASCII));
        return same ? Optional.of(new Saved(name, token)) : Optional.empty();
    }

    public void clear() throws IOException { Files.deleteIfExists(file); }

    private static String digest(String code) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }
}
