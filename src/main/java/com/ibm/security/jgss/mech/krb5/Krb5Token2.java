/*
 * Builds and reads the Kerberos part of GSS context-establishment tokens. An initiator-side
 * instance assembles an AP_REQ whose authenticator carries a checksum built from channel bindings,
 * context flags and optional delegated credentials, and buildToken prefixes the encoded message
 * with a two-byte token id. An acceptor-side instance holds raw bytes; derive splits off the id
 * and returns a new instance holding the parsed AP_REQ, AP_REP or KRB_ERROR, and parse reads the
 * checksum field back into checksum, flags and krbCred. The state set by each constructor decides
 * which body buildToken encodes and which accessors answer rather than throw.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class Krb5Token2 extends Krb5Token {

    /**
     * Fixed part of the checksum field: a 4-byte bindings length, the 16-byte bindings and 4-byte
     * context flags (4 + 16 + 4 = 24), written by buildChecksumInput and read back by parse.
     */
    public static final int HEADER_LENGTH = 24;

    public static final int BINDINGS_LENGTH = 16;

    static final byte NULL_BYTE = (byte) 0x00;

    /**
     * derive compares both id bytes with Arrays.equals, so {0x02, 0x00} selects AP_REP and any
     * other second byte is rejected.
     */
    public static final byte[] TOK_ID_AP_REQ = { (byte) 0x01, NULL_BYTE };

    public static final byte[] TOK_ID_AP_REP = { (byte) 0x02, NULL_BYTE };

    public static final byte[] TOK_ID_KRB_ERROR = { (byte) 0x03, NULL_BYTE };

    public static final int TOKEN_ID_LENGTH = 2;
    
    /**
     * Checksum type code handed to Checksum when the authenticator is built.
     */
    public static final int CHECKSUM_TYPE = 32771;

    // mutually exclusive states
    static final int STATE_NONE = 0;
    /**
     * Each constructor fixes the state; the acceptor constructor leaves STATE_NONE, so that
     * instance answers only derive and parse.
     */
    static final int STATE_REQ = 1;
    static final int STATE_REP = 2;
    static final int STATE_ERROR = 3;

    // Parts of the token.
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;
    /**
     * rawData keeps the caller's array by reference, while tokenData is a private copy of just the
     * token slice.
     */
    private byte[] rawData = null;
    private byte[] tokenData = null;

    // object support
    private int state = STATE_NONE;
    private APOptions apOptions = null;
    private Credentials credentials = null;
    private KRBCred krbCred = null;
    private EncryptionKey subKey = null;
    private Authenticator authenticator = null;
    private int seqNumber = 0;
    private KrbChannelBinding channelBindings = null;

    /**
     * On the initiator these are the context flags written into the checksum; on the acceptor
     * parse overwrites them with the flags read from the token.
     */
    private int flags = 0;
    /**
     * Only parse fills this; an instance that never ran parse returns null from getChecksum.
     */
    private byte[] checksum = null;
    /**
     * Gates the methods: buildToken needs 1, derive needs 2, and getFlags, getCredentials and
     * getChecksum need 3, which is the version derive gives the instances it creates.
     */
    private int version;

    /**
     * Message texts for every throw site, looked up by fixed index.
     */
    private static final String[] MESSAGES;

    static {
        // encoded message texts, decoded by index
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with one of five masks picked by its position modulo 5, so
        // positions 0, 5, 10 share a mask; the result is interned.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 65;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 70;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        MESSAGES = decoded;
    }

    // initiator's constructor
    Krb5Token2(int version,
            APOptions apOptions,
            Credentials creds,
            int seqNumber,
            KrbChannelBinding channelBindings,
            int contextFlags,
            KRBCred krbCred,
            EncryptionKey subKey) throws GSSException {
        // Only versions 1, 2 and 3 are accepted; any other value goes to throwGSSException with
        // the version as its argument, the same check every constructor repeats.
        if (version != 1 &&
                version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[29],
                    new Integer[] {
                            new Integer(version)
                    });
        } else {
            this.version = version;
        }
        // apReq stays null here, which makes buildToken build the authenticator and AP_REQ from
        // these credentials.
        this.state = STATE_REQ;
        this.apOptions = apOptions;
        this.credentials = creds;
        this.seqNumber = seqNumber;
        this.channelBindings = channelBindings;
        this.flags = contextFlags;
        this.krbCred = krbCred;
        this.subKey = subKey;
    }

    // constructor for AP_REQ
    Krb5Token2(int version, APReq apReq) throws GSSException {
        if (version != 1 &&
                version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[22],
                    new Integer[] {
                            new Integer(version)
                    });
        } else {
            this.version = version;
        }
        // With apReq already set, buildToken encodes it as it stands and skips building an
        // authenticator.
        this.apReq = apReq;
        this.state = STATE_REQ;
    }

    // constructor for AP_REP
    Krb5Token2(int version, APRep apRep) throws GSSException {
        if (version != 1 &&
                version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[24],
                    new Integer[] {
                        new Integer(version)
                    });
        } else {
            this.version = version;
        }
        this.apRep = apRep;
        this.state = STATE_REP;
    }

    // constructor for KRB_ERROR
    Krb5Token2(int version, KRBError krbError) throws GSSException {
        if (version != 1 &&
                version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[23],
                    new Integer[] {
                        new Integer(version)
                    });
        } else {
            this.version = version;
        }
        this.krbError = krbError;
        this.state = STATE_ERROR;
    }

    // acceptor's constructor
    Krb5Token2(int version, byte[] tokenData, int tokenOffset, int tokenLen) throws GSSException {
        if (version != 1 &&
                version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[19],
                    new Integer[] {
                        new Integer(version)
                    });
        } else {
            this.version = version;
        }
        this.rawData = tokenData;
        // Copies tokenLen bytes starting at tokenOffset, e.g. offset 5 and length 10 copy bytes 5
        // to 14; a slice past the array end makes arraycopy throw an unchecked exception, not a
        // GSSException.
        this.tokenData = new byte[tokenLen];
        System.arraycopy(rawData, tokenOffset, this.tokenData, 0, tokenLen);
    }

    // initiator: build the token
    @Override
    byte[] buildToken() throws GSSException {

        // Only version 1 instances may build; acceptor-derived instances are version 3 and are
        // refused here.
        if (version != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[15],
                    new Integer[] {
                            new Integer(version)
                    });
        }

        try {
            byte[] tokenId = null;
            byte[] tokenBody = null;

            if (state == STATE_REQ) {
                tokenId = TOK_ID_AP_REQ;
                if (apReq != null) {
                    tokenBody = apReq.asn1Encode();
                } else {
                    // The checksum input is built first because it becomes the authenticator's
                    // checksum.
                    byte[] checksumInput = buildChecksumInput();
                    KerberosTime now = KerberosTime.now();
                    Realm realm = credentials.getClient().getRealm();
                    // With no realm on the client principal, the configured default realm is
                    // tried; its exceptions are swallowed, so a failed lookup only leaves realm
                    // null.
                    if (realm == null) {
                        try {
                            realm = new Realm(Config.getInstance().getDefaultRealm());
                        } catch (RealmException e) {
                        } catch (KrbException e) {
                        }
                        if (realm == null) {
                            credentials.getServer().getRealm();
                        }
                    }
                    // Authenticator uses the client principal, the checksum, the current time's
                    // microseconds and time, the optional subkey and the sequence number; it is
                    // kept in the field so getAuthenticator can return it afterwards.
                    authenticator = new Authenticator(credentials.getClient(),
                            new Checksum(checksumInput, CHECKSUM_TYPE),
                            now.getMicroSeconds(),
                            now,
                            subKey,
                            new Integer(seqNumber),
                            null);
                    // The credentials' session key encrypts the encoded authenticator under the
                    // KD_AP_REQ_AUTH key usage.
                    EncryptionKey sessionKey = credentials.getSessionKey();
                    EncryptedData encAuthenticator;
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        encAuthenticator = new EncryptedData(sessionKey, authenticator.asn1Encode(),
                                Des3EType.KD_AP_REQ_AUTH);
                    } else {
                        encAuthenticator = new EncryptedData(sessionKey, authenticator.asn1Encode(),
                                Des3EType.KD_AP_REQ_AUTH);
                    }
                    // Stored in the field, so a second buildToken call encodes this same AP_REQ
                    // instead of building a new authenticator.
                    apReq = new APReq(apOptions, credentials.getTicket(), encAuthenticator);
                    tokenBody = apReq.asn1Encode();
                }
            } else if (state == STATE_REP && apRep != null) {
                tokenId = TOK_ID_AP_REP;
                tokenBody = apRep.asn1Encode();
            } else if (state == STATE_ERROR && krbError != null) {
                tokenId = TOK_ID_KRB_ERROR;
                tokenBody = krbError.asn1Encode();
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        MESSAGES[16],
                        new Integer[] {
                                new Integer(state)
                        });
            }

            // token id followed by the encoded body
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Output is the 2-byte id then the body, e.g. a 500-byte AP_REQ encoding yields 502
            // bytes starting 0x01 0x00.
            out.write(tokenId, 0, TOKEN_ID_LENGTH);
            out.write(tokenBody, 0, tokenBody.length);
            return out.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    MESSAGES[18],
                    new String[] {
                            e.toString()
                    });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[17],
                    new String[] {
                            e.toString()
                    });
        }
        return null; // $ keep compiler happy
    }

    // acceptor: derive the token type
    @Override
    Krb5Token derive() throws GSSException {

        // Only version 2 instances, as made by the acceptor constructor, may derive.
        if (version != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[13],
                    new Integer[] {
                            new Integer(version)
                    });
        }

        try {
            // get the tokenIdentifier
            byte tokenId[] = new byte[TOKEN_ID_LENGTH];
            // A token under 2 bytes makes the copy or the body size fail, which ends in the
            // generic Exception branch as FAILURE; exactly 2 bytes gives an empty body to the
            // parser.
            System.arraycopy(tokenData, 0, tokenId, 0, TOKEN_ID_LENGTH);

            // build body
            byte tokenBody[] = new byte[tokenData.length - TOKEN_ID_LENGTH];
            System.arraycopy(tokenData, TOKEN_ID_LENGTH, tokenBody, 0, tokenBody.length);

            // derive the token type
            if (Arrays.equals(tokenId, TOK_ID_AP_REQ)) {
                return new Krb5Token2(3, new APReq(tokenBody));
            } else if (Arrays.equals(tokenId, TOK_ID_AP_REP)) {
                return new Krb5Token2(3, new APRep(tokenBody));
            } else if (Arrays.equals(tokenId, TOK_ID_KRB_ERROR)) {
                return new Krb5Token2(3, new KRBError(tokenBody));
            } else {
                // Unknown ids are reported as the two bytes in decimal, joined, e.g. 5 and 0 give
                // "50".
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        MESSAGES[12],
                        new String[] {
                            Byte.toString(tokenId[0]) +
                            Byte.toString(tokenId[1])
                        });
            }
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    MESSAGES[14],
                    new String[] {
                            e.toString()
                    });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[11],
                    new String[] {
                            e.toString()
                    });
        }
        return null; // $ keep compiler happy
    }

    // access the state
    int getState() {
        return (state);
    }

    // access the AP_REP
    APRep getApRep() throws GSSException {
        // Each message accessor answers only in its own state and otherwise throws UNAVAILABLE
        // with the current state.
        if (state == STATE_REP) {
            return (apRep);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    MESSAGES[1],
                    new Integer[] {
                            new Integer(state)
                    });
        }
        return null; // $ keep compiler happy
    }

    // access the AP_REQ
    APReq getApReq() throws GSSException {
        if (state == STATE_REQ) {
            return (apReq);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    MESSAGES[30],
                    new Integer[] {
                            new Integer(state)
                    });

        }
        return null; // $ keep compiler happy
    }

    // access the AP_ERROR
    KRBError getKrbError() throws GSSException {
        if (state == STATE_ERROR) {
            return (krbError);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    MESSAGES[0],
                    new Integer[] {
                            new Integer(state)
                    });
        }
        return null; // $ keep compiler happy
    }

    // not supported by this token type; always throws
    byte[] getMic() throws GSSException {
        // MIC tokens are not produced here; the call always raises UNAVAILABLE.
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                MESSAGES[25],
                new String[] {
                    MESSAGES[26]
                });
        return null; // $ keep compiler happy
    }

    // build the checksum input
    private byte[] buildChecksumInput() throws GSSException {
        // Layout: 4-byte length 16, 16-byte bindings, 4-byte flags, and with delegation a 2-byte
        // value 1, a 2-byte length and the encoded KRBCred, the same layout parse reads back.
        try {
            // build array
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // first three fields
            byte[] tmp = null;

            // #1: 4-byte length
            tmp = intToFourBytes(BINDINGS_LENGTH);
            out.write(tmp, 0, tmp.length);

            // #2: 16-byte bindings value or zero
            if (channelBindings == null) {
                // Without channel bindings, zeroDigest supplies the bindings field so the layout
                // keeps its fixed size.
                tmp = KrbChannelBinding.zeroDigest();
            } else {
                // encode runs before computeDigest, which digests the bindings.
                channelBindings.encode();
                tmp = channelBindings.computeDigest();
            }
            out.write(tmp, 0, tmp.length);

            // #3: 4-byte context options
            tmp = intToFourBytes(flags);
            out.write(tmp, 0, tmp.length);

            // if delegation set, #4 & #5
            if (krbCred != null) {
                // #4: 2-byte value 1
                tmp = intToBytes(1, 2);
                out.write(tmp, 0, tmp.length);

                // #5: 2-byte length followed by the encoded delegate data
                tmp = krbCred.asn1Encode();
                out.write(intToBytes(tmp.length, 2), 0, 2);
                out.write(tmp, 0, tmp.length);
            }
            return out.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    MESSAGES[20],
                    new String[] {
                        e.toString()
                    });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[21],
                    new String[] {
                        e.toString()
                    });
        }
        return null; // $ keep compiler happy
    }

    // access the authenticator
    Authenticator getAuthenticator() throws GSSException {
        // Returns the authenticator made by buildToken; before that build, or on a parsed token,
        // it is null.
        if (state != STATE_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    MESSAGES[3],
                    new Integer[] {
                        new Integer(state)
                    });
        }
        return authenticator;
    }

    // access the compound flags
    int getFlags() throws GSSException {
        // Flags, delegated credentials and checksum are only given out by version 3 request
        // tokens, the kind derive creates, and hold whatever parse last stored.
        if (state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    MESSAGES[2],
                    new Integer[] {
                        new Integer(state), new Integer(version)
                    });
        }
        return flags;
    }

    // access the KRBCred
    KRBCred getCredentials() throws GSSException {
        if (state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    MESSAGES[27],
                    new Integer[] {
                        new Integer(state), new Integer(version)
                    });
        }
        return krbCred;
    }

    // access the checksum
    byte[] getChecksum() throws GSSException {
        if (state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    MESSAGES[28],
                    new Integer[] {
                        new Integer(state), new Integer(version)
                    });
        }
        return checksum;
    }

    // parse the compound (GSS V2) portion
    void parse(byte[] data) throws GSSException {
        try {
            // Anything shorter than the 24-byte fixed part is a defective token, reported with the
            // actual and required lengths.
            if (data.length < HEADER_LENGTH) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        MESSAGES[9],
                        new Integer[] {
                                new Integer(data.length),
                                new Integer(HEADER_LENGTH)
                        });
            }
            
            int offset = 0;
            byte[] tmp = null;
            // 4-byte Bindings Length
            int chkLen = readIntLittleEndian(data);
            if (chkLen != BINDINGS_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                MESSAGES[8] + chkLen +
                MESSAGES[6] + BINDINGS_LENGTH);
            }
            offset += 4;

            // 16-byte Bindings
            checksum = new byte[chkLen];
            System.arraycopy(data, offset, checksum, 0, checksum.length);
            offset += checksum.length;

            // 4-byte Context Flags
            tmp = new byte[4];
            System.arraycopy(data, offset, tmp, 0, tmp.length);
            flags = readIntLittleEndian(tmp);
            offset += 4;
            // if there's no more data, then we're done
            if (data.length == HEADER_LENGTH)
                return;
            // Delegation needs at least 28 bytes: the 24-byte fixed part plus the 2-byte option
            // and 2-byte length.
            if (data.length < 28) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        MESSAGES[4],
                        new Integer[] {
                                new Integer(data.length),
                                new Integer(28)
                        });
            }

            // skip 2 bytes, then read the 2-byte delegate length
            offset += 2;
            tmp = new byte[2];
            System.arraycopy(data, offset, tmp, 0, tmp.length);
            int credsLen = readIntOfLength(tmp, 2);
            offset += 2;
            // The stated length must cover the rest exactly, e.g. a 128-byte field needs credsLen
            // 100; shorter or trailing data is rejected.
            if (credsLen != (data.length - HEADER_LENGTH - 4)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        MESSAGES[10],
                        new Integer[] {
                                new Integer(credsLen),
                                new Integer((data.length - HEADER_LENGTH -
                                        4))
                        });
            }

            // Delegate data
            byte[] credsData = new byte[credsLen];
            System.arraycopy(data, offset, credsData, 0, credsData.length);
            // The delegated credential bytes are decoded into a KRBCred; a decoding KrbException
            // becomes FAILURE with its return code.
            krbCred = new KRBCred(credsData);
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    MESSAGES[7],
                    new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    MESSAGES[5],
                    new String[] { e.toString() });
        }

    }
}
