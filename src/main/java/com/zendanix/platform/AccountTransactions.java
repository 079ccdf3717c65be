/*
 * Journals an update that touches two account files, so both are written even if the process stops
 * partway. commit first replays any leftover journal, then writes one entry holding both full
 * accounts as Base64 property blobs, runs the publisher, and calls recover. recover rewrites each
 * account file from the journal and then deletes it. Because every replay writes whole account
 * contents, repeating it after a crash gives the same files. All writes, the journal included, go
 * through the injected Writer.
 */
package com.zendanix.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

/**
 * Protege las dos piezas de una transacción. El registro incluye las dos
 * cuentas completas; si el proceso se interrumpe, recover vuelve a aplicar
 * el mismo registro y deja exactamente el mismo resultado.
 */
final class AccountTransactions {
    /**
     * Every file write goes through this, so whether a write is atomic is up to the implementation
     * supplied.
     */
    @FunctionalInterface
    interface Writer {
        void write(Path file, Properties account) throws IOException;
    }

    private final Path accounts;
    private final Path journal;
    private final Writer writer;

    /**
     * The journal name is fixed, so at most one transaction can be pending. Only the transactions
     * directory is created here, not the accounts directory.
     */
    AccountTransactions(Path accounts, Path transactions, Writer writer) throws IOException {
        this.accounts = accounts;
        Files.createDirectories(transactions);
        journal = transactions.resolve("clothing-purchase.properties");
        this.writer = writer;
    }

    /**
     * Base64 turns the multi-line output of Properties.store into one token that fits in a single
     * property value of the journal.
     */
    private static String encode(Properties account) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        account.store(output, "Account transaction");
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    /**
     * The 1,048,576-character limit and the name and passwordHash checks run before recover uses
     * the name to build a file path; bad Base64 is reported as IOException.
     */
    private static Properties decode(String value) throws IOException {
        if (value == null || value.length() > 1048576) {
            throw new IOException("Transaccion no valida");
        }
        Properties account = new Properties();
        try {
            account.load(new ByteArrayInputStream(Base64.getDecoder().decode(value)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Transaccion no valida", e);
        }
        if (!PlatformStore.validName(account.getProperty("name")) || account.getProperty("passwordHash") == null) {
            throw new IOException("Cuenta de transaccion no valida");
        }
        return account;
    }

    /**
     * Escribe el registro con ambas cuentas, ejecuta la publicación y después
     * aplica el registro a los archivos de cuenta.
     */
    void commit(Properties buyer, Properties seller, Runnable publisher) throws IOException {
        // Finishes any earlier unfinished transaction first; otherwise writing the new entry would
        // overwrite that journal and lose it.
        recover();
        Properties entry = new Properties();
        entry.setProperty("version", "1");
        entry.setProperty("buyer", encode(buyer));
        entry.setProperty("seller", encode(seller));
        // The journal is written before the publisher runs. If the publisher throws, the journal
        // stays and the next recover or commit still applies both accounts.
        writer.write(journal, entry);
        publisher.run();
        recover();
    }

    void recover() throws IOException {
        if (!Files.exists(journal)) {
            return;
        }
        // Un registro contiene dos cuentas codificadas; se rechaza si es demasiado grande.
        if (Files.size(journal) > 2097152L) {
            throw new IOException("Transaccion demasiado grande");
        }
        Properties entry = new Properties();
        try (InputStream input = Files.newInputStream(journal)) {
            entry.load(input);
        }
        if (!"1".equals(entry.getProperty("version"))) {
            throw new IOException("Transaccion no compatible");
        }
        Properties buyer = decode(entry.getProperty("buyer"));
        Properties seller = decode(entry.getProperty("seller"));
        // The comparison ignores case because file names are lowercased. Matching names would map
        // to one file, and the seller write would replace the buyer's.
        if (buyer.getProperty("name").equalsIgnoreCase(seller.getProperty("name"))) {
            throw new IOException("Transaccion entre la misma cuenta");
        }
        // Files are named by the lowercased account name, e.g. "Buyer" becomes "buyer.properties".
        writer.write(accounts.resolve(buyer.getProperty("name").toLowerCase(Locale.ROOT) + ".properties"), buyer);
        writer.write(accounts.resolve(seller.getProperty("name").toLowerCase(Locale.ROOT) + ".properties"), seller);
        // The journal is deleted only after both writes succeed; if either write throws, it
        // remains and is replayed next time.
        Files.delete(journal);
    }
}
