/*
 * Checks PlatformStore accounts persisted under a temp folder, salting in PasswordHashes and its
 * rejection of malformed stored values, and BootstrapAdmin creating the owner account exactly
 * once, with its console line captured.
 */
package com.zendanix.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendanix.world.StarterWorld;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformAccountsTest {
    @TempDir Path folder;

    @Test
    void registerThenLoginWithTheRightPasswordOnly() throws Exception {
        try (PlatformStore store = new PlatformStore(folder, StarterWorld.blocks())) {
            PlatformStore.Account created = store.register("Builder", "correct horse battery");
            // Login matches the name regardless of case, and the account file name below is
            // lower-case.
            assertEquals(created.id(), store.login("builder", "correct horse battery").id());
            assertThrows(IOException.class, () -> store.login("Builder", "wrong horse battery"));
            // The owner name used by the bootstrap test is refused even in this fresh store, where
            // it has no account.
            assertThrows(IOException.class, () -> store.register("Tumbriki", "correct horse battery"));
        }
        // Read after the store is closed; the file must not hold the password in plain text.
        String stored = Files.readString(folder.resolve("accounts/builder.properties"));
        assertFalse(stored.contains("correct horse battery"));
        // A new store over the same folder finds the account, so the account was persisted.
        try (PlatformStore reopened = new PlatformStore(folder, StarterWorld.blocks())) {
            assertEquals("Builder", reopened.login("Builder", "correct horse battery").name());
        }
    }

    @Test
    void hashesAreSaltedAndMalformedValuesFail() {
        String first = PasswordHashes.hash("same password here");
        // Two hashes of the same password differ, showing each carries its own salt.
        assertFalse(first.equals(PasswordHashes.hash("same password here")));
        assertTrue(PasswordHashes.verify("same password here", first));
        assertFalse(PasswordHashes.verify("same password herE", first));
        // Each of these values, from null and empty to a swapped prefix and a damaged ending, must
        // verify as false rather than throw.
        for (String bad : new String[] {null, "", "plain", "pbkdf2-sha256$x$AAAA$AAAA", "pbkdf2-sha256$10$$AAAA",
                first.replace("pbkdf2-sha256", "md5"), first.substring(0, first.length() - 3) + "!!="}) {
            assertFalse(PasswordHashes.verify("same password here", bad), String.valueOf(bad));
        }
    }

    @Test
    void bootstrapAdminCreatesTheOwnerOnce() throws Exception {
        Path credentials = folder.resolve("owner.properties");
        Files.writeString(credentials, "username=Tumbriki\npassword=owner password 123\n");
        Path data = folder.resolve("data");
        assertEquals("ADMIN_CREATED Tumbriki", bootstrap(data, credentials));
        // The second run finds the owner and changes nothing.
        assertEquals("ADMIN_ALREADY_EXISTS Tumbriki", bootstrap(data, credentials));
        try (PlatformStore store = new PlatformStore(data, StarterWorld.blocks())) {
            PlatformStore.Account owner = store.login("Tumbriki", "owner password 123");
            assertTrue(owner.admin());
            assertTrue(owner.style().cape());
            assertThrows(IOException.class, () -> store.login("Tumbriki", "owner password 124"));
        }
    }

    private static String bootstrap(Path data, Path credentials) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so the printed status line
        // can be returned trimmed.
        System.setOut(new PrintStream(printed, true));
        try {
            BootstrapAdmin.main(new String[] {data.toString(), credentials.toString()});
        } finally {
            System.setOut(original);
        }
        return printed.toString().trim();
    }
}
