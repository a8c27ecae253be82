/*
 * Maps an error code to its message key by appending the decimal code to krb5.error., so code 24
 * gives krb5.error.24; the class cannot be instantiated.
 */
package com.ibm.security.krb5.internal;

/**
 * Kerberos error codes and their message keys in the exception resource.
 */
public class Krb5 {

    private Krb5() {
    }

    /**
     * Returns the key of the message of a Kerberos error code: a protocol
     * error code of RFC 4120 or one of this library's own codes.
     */
    public static String getErrorMessageKey(int code) {
        return "krb5.error." + code;
    }
}
