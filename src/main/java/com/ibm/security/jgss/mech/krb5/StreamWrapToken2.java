/*
 * Reads an incoming wrap token from an input stream instead of a byte array. The constructor keeps
 * a non-null stream without parsing anything. unwrap, allowed only in state 2, reads the token
 * bytes and passes them to the inherited decodeToken, which returns a new state-3 WrapToken2.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2 extends WrapToken2 {

    private InputStream stream;
    private static final String[] messages;

    static {
        String[] encoded = {"", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // Undoes the XOR masking of the message strings.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so character 7 uses the case-2 mask since 7
            // % 5 = 2.
            switch (i % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 122;
                    break;
                case 3:
                    mask = 56;
                    break;
                default:
                    mask = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a wrap token from the application data that needs to be
     * protected.
     */
    protected StreamWrapToken2(int state, InputStream is, MessageProp msgProp, int sequenceNumber,
            boolean initiator, EncryptionKey key, byte[] seed) throws GSSException {
        // This superclass constructor never calls parse, so no token bytes exist until unwrap
        // reads them from the stream.
        super(state, msgProp, sequenceNumber,
            initiator, key, seed);
        if (is != null)
            this.stream = is;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
    }

    /**
     * Calls an internal routine to parse the wrap token.
     */
    @Override
    Krb5Token unwrap() throws GSSException {
        if (state != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(state)});

        // The stream is consumed only here, after the state check.
        return decodeToken(readToken(stream));
    }
}
