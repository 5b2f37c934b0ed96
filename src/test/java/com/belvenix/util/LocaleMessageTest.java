/*
 * Reads messages through LocaleMessage from the msgs bundle in ISO-8859-1 and UTF-8, checking
 * locale fallback, the text given for a missing key, and lookups in a fallback package set in the
 * global Config.
 */
package com.belvenix.util;

import static org.junit.Assert.assertEquals;

import com.belvenix.base.Config;

import java.util.Locale;

import org.junit.Test;

public class LocaleMessageTest {

    private static final String BUNDLE = "com.belvenix.util.msgs";

    private static String message(String key, String encoding, String locale) {
        // Splits a name such as de_AT into language de and country AT; a name with no underscore
        // gets an empty country. Found text comes back wrapped in [ and ].
        return new LocaleMessage(key, BUNDLE, encoding, "[", "]").getMessage(new Locale(locale.split("_")[0],
                locale.contains("_") ? locale.split("_")[1] : ""));
    }

    @Test
    public void answersTheBundlesTextForTheLocaleInEitherEncoding() {
        // msgs_fr.properties is written in ISO-8859-1, msgs_de.properties in UTF-8
        assertEquals("[\u00c7a va]", message("greeting", LocaleMessage.ISO_8859, "fr"));
        assertEquals("[Gr\u00fc\u00dfe]", message("greeting", LocaleMessage.UTF8, "de"));

        // in UTF-8, read by LocaleMessage itself: a more specific locale falls back to the language, a key missing
        // there to the base bundle
        assertEquals("[Gr\u00fc\u00dfe]", message("greeting", LocaleMessage.UTF8, "de_AT"));
        assertEquals("[Goodbye]", message("farewell", LocaleMessage.UTF8, "de"));
        assertEquals("[Hello]", message("greeting", LocaleMessage.UTF8, "ja"));

        // A key found nowhere is answered as this tag text, without the brackets.
        assertEquals("<fmt:message key=\"missing\">", message("missing", LocaleMessage.UTF8, "de"));
        assertEquals("<fmt:message key=\"missing\">", message("missing", LocaleMessage.ISO_8859, "fr"));
    }

    @Test
    public void aKeyFoundInAFallbackPackageLeavesThePrimaryBundleInUse() {
        // fallback/com/belvenix/util/msgs.properties has only "extra"
        Config.getGlobal().put("i18n.resourceBundle.packages", "fallback");
        try {
            for (String encoding : new String[] {LocaleMessage.ISO_8859, LocaleMessage.UTF8}) {
                assertEquals(encoding, "[Extra]", message("extra", encoding, "fr"));
                assertEquals(encoding, "[Goodbye]", message("farewell", encoding, "fr"));
            }
        } finally {
            // The global Config is shared with other tests, so the package setting is removed even
            // when an assertion fails.
            Config.getGlobal().remove("i18n.resourceBundle.packages");
        }
    }
}
