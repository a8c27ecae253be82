/*
 * Reports cryptographic failures as the library's KrbException; both constructors pass straight
 * through, either a finished message flagged preFormatted or a message with its arguments.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = -1657367919979982250L;

    public KrbCryptoException(String message, boolean preFormatted) {
        super(message, preFormatted);
    }

    public KrbCryptoException(String message, Object[] messageArguments) {
        super(message, messageArguments);
    }
}
