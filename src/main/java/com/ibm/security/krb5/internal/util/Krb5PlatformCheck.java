/*
 * Decides once, at class load, how the default charset encodes "A"; both methods return that same
 * stored answer.
 */
package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether the platform's default charset is ASCII based (and not EBCDIC),
 * by which the charset of Kerberos strings and key derivation constants is picked.
 */
public final class Krb5PlatformCheck {

    /**
     * Any charset that does not map "A" to the ASCII code of A counts as not ASCII.
     */
    private static final boolean ASCII = "A".getBytes(Charset.defaultCharset())[0] == 0x41;

    private Krb5PlatformCheck() {
    }

    /** Whether the key derivation constants can use the platform's charset. */
    public static boolean check() {
        return ASCII;
    }

    /** Whether the Kerberos strings can use the platform's charset. */
    public static boolean isSupported() {
        return ASCII;
    }
}
