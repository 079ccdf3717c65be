/*
 * Switching I18n to English translates Spanish source phrases, and switching back returns them
 * unchanged; the data folder property points at a temp folder and is always cleared afterwards.
 */
package com.zendanix.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class I18nTest {
    @Test
    void englishTurnsAPortalLabelAndAStudioHudPhrase(@TempDir Path folder) {
        System.setProperty("tumbriki.dataDir", folder.toString());
        try {
            I18n.setLanguage("en");
            assertEquals("Sign in", I18n.tr("Iniciar sesión"));
            assertEquals("SCENE  /  14 OF 200 PIECES", I18n.tr("ESCENA  /  14 DE 200 PIEZAS"));
            I18n.setLanguage("es");
            assertEquals("Iniciar sesión", I18n.tr("Iniciar sesión"));
        } finally {
            System.clearProperty("tumbriki.dataDir");
        }
    }
}
