/*
 * Carries a KRB_AP_ERR code through KrbException. The decoders in this package throw it with 39
 * for a wrong version and 40 for a wrong message type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos error of the application exchange (KRB_AP_ERR_* codes of RFC 4120).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 7545264413323118315L;

    public KrbApErrException(int returnCode) {
        super(returnCode);
    }

    public KrbApErrException(int returnCode, String message, Object[] messageArguments) {
        super(returnCode, message, messageArguments);
    }
}
