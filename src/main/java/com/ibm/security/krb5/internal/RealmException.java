/*
 * Reports a realm error through KrbException, passing null as its first argument together with the
 * return code and the text.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A missing or invalid realm name.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = -3596215468395381906L;

    /** The message of the code, followed by the text. */
    public RealmException(int returnCode, String text) {
        super(null, returnCode, text);
    }
}
