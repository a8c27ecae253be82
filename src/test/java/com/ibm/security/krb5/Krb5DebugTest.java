/*
 * Checks that Krb5Debug prints only under categories that are switched on, for strings, byte
 * arrays and exceptions. Krb5Debug.on is static, so a category set on one instance is global; the
 * test switches everything OFF in finally. Output is caught by swapping System.out inside
 * captured.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class Krb5DebugTest {

    /**
     * Runs the action with System.out redirected to a buffer and restores the old stream in
     * finally, even if the action throws. The autoflush PrintStream makes every write reach the
     * buffer.
     */
    private static String captured(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return buffer.toString();
    }

    @Test
    void categoriesGateTheOutput() {
        Krb5Debug debug = new Krb5Debug("test");
        try {
            // without the setting no category is on; the description's words are blank strings
            assertFalse(Krb5Debug.on(Krb5Debug.CRYPTO));
            assertEquals("", debug.toString());
            debug.set(Krb5Debug.CRYPTO);
            assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
            assertFalse(Krb5Debug.on(Krb5Debug.KDC));

            assertTrue(captured(() -> debug.out(Krb5Debug.CRYPTO, "crypto message")).contains("crypto message"));
            assertEquals("", captured(() -> debug.out(Krb5Debug.KDC, "kdc message")));
            // Byte arrays are printed as upper-case hex pairs separated by spaces.
            assertTrue(captured(() -> debug.out(Krb5Debug.CRYPTO, new byte[] {0x4b, 0x35})).contains("4B 35"));
            assertEquals("", captured(() -> debug.out(Krb5Debug.KDC, new byte[] {1})));
            IOException failure = new IOException("broken");
            assertTrue(captured(() -> debug.out(Krb5Debug.CRYPTO, failure)).contains("broken"));
            assertEquals("", captured(() -> debug.out(Krb5Debug.KDC, failure)));
            // the EXCEPTION category always prints exceptions
            assertTrue(captured(() -> debug.out(Krb5Debug.EXCEPTION, failure)).contains("broken"));

            debug.unset(Krb5Debug.CRYPTO);
            assertFalse(Krb5Debug.on(Krb5Debug.CRYPTO));
            // ALL turns every category on, but is no category to print under
            debug.set(Krb5Debug.ALL);
            assertTrue(Krb5Debug.on(Krb5Debug.KDC));
            // Output under ALL must be empty, because ALL enables categories but is not itself one
            // that out() prints under.
            assertEquals("", captured(() -> debug.out(Krb5Debug.ALL, "not printed")));
            debug.unset(Krb5Debug.ALL);
            assertFalse(Krb5Debug.on(Krb5Debug.KDC));
            debug.set(Krb5Debug.TGS);
            // OFF clears every category, including TGS set just before, so on() with no argument
            // is false.
            debug.set(Krb5Debug.OFF);
            assertFalse(Krb5Debug.on());
        } finally {
            // Resets the global state even if an assertion fails.
            debug.set(Krb5Debug.OFF);
        }
    }
}
