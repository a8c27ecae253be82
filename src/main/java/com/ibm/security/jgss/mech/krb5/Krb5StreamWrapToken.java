/*
 * Reads a received wrap token from a stream and hands it to the parent's byte-array parsing. The
 * stream is checked when the token is constructed and is consumed only in derive.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * MIC token of the token types 6 and 8 that is read from an input stream.
 */
class Krb5StreamWrapToken extends Krb5WrapToken2 {

    private InputStream is;

    Krb5StreamWrapToken(int mode, InputStream is, MessageProp prop, int seqNum, boolean initiator,
            EncryptionKey key, Krb5Context algorithm) throws GSSException {
        super(mode, prop, seqNum, initiator, key, algorithm);
        // Rejecting a null stream here lets derive read from it without a check.
        if (is == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.stream");
        }
        this.is = is;
    }

    /** Reads the token from the stream and parses it. Only mode 2 is accepted. */
    @Override
    Krb5Token derive() throws GSSException {
        // Only a received token, mode 2, has a stream to read; any attempt to build a token or
        // return a message is refused.
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "jgss.krb5.token.mode",
                new Integer[] {mode});
        }
        return decodeToken(readToken(is));
    }
}
