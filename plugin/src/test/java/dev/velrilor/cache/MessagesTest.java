/*
 * Checks the message catalogue: how placeholders are filled, the fallbacks for missing arguments
 * and unknown keys, and how language codes and names are parsed.
 */
package dev.velrilor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessagesTest {

    /**
     * The active language is static state, so each test restores English; otherwise a switch to
     * German would leak into later tests.
     */
    @AfterEach
    void english() {
        Messages.setLanguage(Messages.Language.EN);
    }

    @Test
    void placeholdersAreFilledInTheActiveLanguage() {
        assertEquals("port must be between 1 and 65535", Messages.translate("err.range", "port", 1, 65535));
        // A missing argument leaves its placeholder; an unknown key comes back unchanged.
        assertEquals("{0} must be between 1 and {2}", Messages.translate("err.range", "{0}", 1));
        assertEquals("no.such.key", Messages.translate("no.such.key", "x"));
        Messages.setLanguage(Messages.Language.DE);
        assertEquals("Sprache auf Deutsch gestellt.", Messages.translate("language.changed", Messages.tag(Messages.Language.DE)));
        // Null is not kept as a language, and the catalogue falls back to English.
        Messages.setLanguage(null);
        assertEquals(Messages.Language.EN, Messages.getLanguage());
    }

    @Test
    void languageCodesAndNamesParse() {
        // Parsing trims the input and ignores case, and it accepts a hyphenated region tag or the
        // English name. It returns the fallback for unknown input and does not accept the
        // underscore form.
        assertEquals(Messages.Language.DE, Messages.Language.parse(" De-DE ", null));
        assertEquals(Messages.Language.DE, Messages.Language.parse("German", null));
        assertEquals(Messages.Language.EN, Messages.Language.parse("en-gb", Messages.Language.DE));
        assertEquals(Messages.Language.DE, Messages.Language.parse("fr", Messages.Language.DE));
        assertNull(Messages.Language.parse("de_DE", null));
        assertNull(Messages.Language.parse(null, null));
    }
}
