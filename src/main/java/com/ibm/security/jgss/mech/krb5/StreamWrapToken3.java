/*
 * Unwraps a Kerberos wrap token whose bytes arrive on an input stream rather than in an array. The
 * constructor passes key and sequence settings to WrapToken3's no-token constructor and keeps the
 * stream. unwrap requires state 2, reads the token from the stream and hands it to the inherited
 * decodeToken, which builds a state-3 token for verification.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A WrapToken3 that reads the token to unwrap from a stream.
 */
class StreamWrapToken3 extends WrapToken3 {

    private InputStream stream;
    
    /**
     * Constructor when unwrapping.
     */
    protected StreamWrapToken3 (int state, InputStream is, MessageProp msgProp,
        int sequenceNumber, boolean initiator, EncryptionKey key, byte [] keyBytes)
        throws GSSException {

        // No token bytes are passed here, so parseToken does not run; the token is read only when
        // unwrap is called.
        super(state, msgProp, sequenceNumber, initiator, key, keyBytes);
        // A null stream fails construction with a FAILURE GSSException, before readToken could
        // ever see it.
        if (is != null)
            stream = is;
        else I18NException.throwGSSException(GSSException.FAILURE, 0,
                strings[1]);
    }

    //******************************* unwrap ***************************

    @Override
    Krb5Token unwrap() throws GSSException {
                                                       
        //Check whether this is a valid state.
        if (state != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                strings[0],
                new Integer [] {new Integer(state)});

        //Read in the token.
        return decodeToken(readToken(stream));
    }

    //************************ Strings *****************************

    private static final String [] strings;

    static {
        String [] masked = {
            "", "",
        };
        // strings[0] reports a bad state in unwrap; strings[1] reports a null stream.
        strings = new String[masked.length];
        for (int i = 0; i < masked.length; i++)
            strings[i] = decode(masked[i]);
    }

    // The strings are stored XOR-masked and unmasked once when the class loads.
    private static String decode(String masked) {
        // Each character is XORed with a key that repeats every five positions, so position 5 uses
        // the same key as position 0.
        char [] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 7;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
