/*
 * Tests the RFC 1964-style per-message tokens. WrapToken4.fromBytes and fromStream build wrap
 * tokens, and Krb5WrapToken.createWrapToken and createStreamWrapToken build MIC tokens. The tests
 * check which class each factory picks for a QOP and key etype, AES round trips on the receiving
 * side, and the major status each path reports for DES, DES3 and RC4-HMAC keys and for altered
 * tokens. The helpers wrap and mic use sequence number 5 and pass mode 1 as the initiator side
 * that builds a token; mode 2 is the side that derives one from received bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The RFC 1964 per-message tokens: wrap (tokenId 02 01) and MIC (tokenId 01 01). */
class Rfc1964TokenTest {

    private static final byte[] MESSAGE = "RFC 1964 token".getBytes();

    /**
     * Each etype gets a key of its usual length: AES 17 with 16 bytes, DES3 16 with 24, RC4 23
     * with 16 and DES 3 with 8.
     */
    private static final EncryptionKey AES = key(17, 16), DES3 = key(16, 24), RC4 = key(23, 16), DES = key(3, 8);

    /** The session key of an RC4-HMAC context of MIT's python3-gssapi, whose tokens of MESSAGE the tests take. */
    private static final EncryptionKey MIT_RC4 = new EncryptionKey(23, HexFormat.of().parseHex(
        "d0846180a41b53d64767eab49cfcd559"));

    private static EncryptionKey key(int etype, int length) {
        // The bytes are random on every run, so only checks that build and derive with the same
        // key can expect success.
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return new EncryptionKey(etype, bytes);
    }

    private static int major(Executable call) {
        // Returns the major status of the GSSException the call must throw, so assertions compare
        // major codes only.
        return assertThrows(GSSException.class, call).getMajor();
    }

    /** A framed token of the given header, a zero SND_SEQ and checksum, and 16 bytes of data. */
    private static byte[] token(int checksumLength, int... header) throws GSSException {
        // Mechanism bytes: 8 header bytes from the arguments, 8 zero SND_SEQ bytes, a zero
        // checksum of the given length and 16 zero data bytes.
        byte[] mech = new byte[8 + 8 + checksumLength + 16];
        for (int i = 0; i < 8; i++)
            mech[i] = (byte) header[i];
        // Framed with the Kerberos mechanism OID, as a received token would be.
        return new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, mech).asn1Encode();
    }

    private static WrapToken4 wrap(int mode, byte[] data, MessageProp prop, EncryptionKey key) throws GSSException {
        // The initiator flag is true only in mode 1, so a mode 2 call derives on the acceptor's
        // side of an initiator's token.
        return WrapToken4.fromBytes(mode, data, 0, data.length, prop, 5, mode == 1, key);
    }

    private static Krb5WrapToken mic(int mode, byte[] data, int qop, EncryptionKey key) throws GSSException {
        // A MIC never asks for privacy; only the QOP and the key's etype choose the class.
        return Krb5WrapToken.createWrapToken(mode, data, 0, data.length, new MessageProp(qop, false), 5,
            mode == 1, key);
    }

    @Test
    void wrapTokensJ16() throws Exception {
        // the token class of each QOP (0: by the key's etype)
        Object[][] picks = { {0, AES, Krb5WrapBytesToken.class, StreamWrapToken4.class},
            {0, DES3, Krb5WrapBytesToken.class, StreamWrapToken4.class},
            {0, RC4, Krb5WrapToken3.class, Krb5WrapStreamToken.class},
            {6, AES, Krb5WrapBytesToken.class, StreamWrapToken4.class},
            {7, AES, Krb5WrapToken3.class, Krb5WrapStreamToken.class},
            {8, AES, Krb5WrapBytesToken.class, StreamWrapToken4.class},
            {9, RC4, Krb5WrapBytesToken.class, StreamWrapToken4.class} };
        // Each row builds from bytes in mode 1 and reads from a stream in mode 2, and checks both
        // classes chosen for that QOP and key.
        for (Object[] p : picks) {
            MessageProp prop = new MessageProp((Integer) p[0], true);
            EncryptionKey key = (EncryptionKey) p[1];
            assertEquals(p[2], wrap(1, MESSAGE, prop, key).getClass());
            assertEquals(p[3], WrapToken4.fromStream(2, new ByteArrayInputStream(MESSAGE), prop, 0, false, key)
                .getClass());
        }
        // QOP 5 is not one of the wrap QOPs, so both factories report BAD_QOP before any token
        // exists.
        MessageProp unknown = new MessageProp(5, true);
        assertEquals(GSSException.BAD_QOP, major(() -> wrap(1, MESSAGE, unknown, AES)));
        assertEquals(GSSException.BAD_QOP, major(() -> WrapToken4.fromStream(2, new ByteArrayInputStream(MESSAGE),
            unknown, 0, false, AES)));

        // AES: wrap with and without privacy, derive from bytes and from a stream on the acceptor's side
        for (EncryptionKey key : new EncryptionKey[] {AES, key(18, 32)}) {
            for (boolean privacy : new boolean[] {false, true}) {
                byte[] token = wrap(1, MESSAGE, new MessageProp(0, privacy), key).buildToken();
                // The receiver passes the opposite privacy; derive sets prop to the token's real
                // privacy, which is checked after the inner loop.
                MessageProp prop = new MessageProp(0, !privacy);
                Krb5Token[] derived = { wrap(2, token, prop, key).derive(),
                    WrapToken4.fromStream(2, new ByteArrayInputStream(token), prop, 0, false, key).derive() };
                for (Krb5Token t : derived) {
                    // encodeToken on a derived token returns the recovered message, and the
                    // sequence number is the sender's 5.
                    assertArrayEquals(MESSAGE, ((WrapToken4) t).encodeToken());
                    assertEquals(5, ((WrapToken4) t).getSequenceNumber());
                }
                assertEquals(privacy, prop.getPrivacy());
            }
        }

        // DES3: KrbChecksumToken has no checksum for it; its SND_SEQ reaches
        // the blank cipher names of Des3EType
        assertEquals(GSSException.BAD_QOP, major(() -> wrap(1, MESSAGE, new MessageProp(0, true), DES3).buildToken()));
        // A DES3 wrap header (02 01, SGN_ALG 04 00, SEAL_ALG 02 00, fill FF FF) with a 20-byte
        // zero checksum; deriving it ends in FAILURE.
        byte[] des3 = token(20, 2, 1, 4, 0, 2, 0, 255, 255);
        assertEquals(GSSException.FAILURE, major(() -> wrap(2, des3, new MessageProp(0, true), DES3).derive()));

        // RC4-HMAC: Krb5WrapToken3's checksum stops at its blank digest name, for MIT's sealed token
        // after its SND_SEQ and payload are decrypted
        assertEquals(GSSException.FAILURE, major(() -> wrap(1, MESSAGE, new MessageProp(0, true), RC4).buildToken()));
        byte[] mit = HexFormat.of().parseHex("603a06092a864886f712010202020111001000ffffea711858d8de1e905b4d0b8152"
            + "242ed012c2bce2be8394a3dfb9bb529dd80d7136810e36bafc40");
        assertEquals(GSSException.FAILURE, major(() -> wrap(2, mit, new MessageProp(0, true), MIT_RC4).derive()));
    }

    @Test
    void wrapTokenRules() throws Exception {
        // QOP 9 never seals
        byte[] token = wrap(1, MESSAGE, new MessageProp(9, true), AES).buildToken();
        MessageProp prop = new MessageProp(9, true);
        assertArrayEquals(MESSAGE, ((WrapToken4) wrap(2, token, prop, AES).derive()).encodeToken());
        assertFalse(prop.getPrivacy());

        byte[] changed = token.clone();
        // Flipping one bit in the last byte breaks the checksum, which derive reports as BAD_MIC.
        changed[changed.length - 1] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> wrap(2, changed, new MessageProp(0, false), AES).derive()));
        // a token of the initiator does not unwrap on the initiator's side
        assertEquals(GSSException.BAD_MIC, major(() -> WrapToken4.fromBytes(2, token, 0, token.length,
            new MessageProp(0, false), 0, true, AES).derive()));
        // another SGN_ALG than the QOP's
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> wrap(2, token, new MessageProp(8, false), AES).derive()));
        // A token made in mode 2 cannot be built, and buildToken reports FAILURE.
        assertEquals(GSSException.FAILURE, major(() -> wrap(2, token, prop, AES).buildToken()));
        // Offset 4 with the whole message length runs past the end of the array, and the factory
        // reports FAILURE.
        assertEquals(GSSException.FAILURE, major(() -> WrapToken4.fromBytes(1, MESSAGE, 4, MESSAGE.length, prop, 0,
            true, AES)));
    }

    @Test
    void micTokensJ17() throws Exception {
        // the token class of each QOP (0: by the key's etype)
        Object[][] picks = { {0, AES, Krb5WrapToken2.class, Krb5StreamWrapToken.class},
            {0, DES3, Krb5WrapToken2.class, Krb5StreamWrapToken.class},
            {0, RC4, WrapToken.class, StreamWrapToken.class},
            {2, AES, Krb5WrapToken2.class, Krb5StreamWrapToken.class},
            {4, AES, WrapToken.class, StreamWrapToken.class},
            {5, AES, Krb5WrapToken2.class, Krb5StreamWrapToken.class} };
        // QOP 0 picks by etype, RC4 giving WrapToken and StreamWrapToken and AES or DES3 the Krb5
        // pair; QOP 4 picks the former pair, while 2 and 5 pick the latter.
        for (Object[] p : picks) {
            EncryptionKey key = (EncryptionKey) p[1];
            assertEquals(p[2], mic(1, MESSAGE, (Integer) p[0], key).getClass());
            assertEquals(p[3], Krb5WrapToken.createStreamWrapToken(2, new ByteArrayInputStream(MESSAGE),
                new MessageProp((Integer) p[0], false), 0, false, key).getClass());
        }
        // QOP 3 is not a MIC QOP, so both factories refuse it with BAD_QOP.
        assertEquals(GSSException.BAD_QOP, major(() -> mic(1, MESSAGE, 3, AES)));
        assertEquals(GSSException.BAD_QOP, major(() -> Krb5WrapToken.createStreamWrapToken(2,
            new ByteArrayInputStream(MESSAGE), new MessageProp(3, false), 0, false, AES)));

        // AES: the acceptor parses the token from bytes and from a stream and verifies the message
        byte[] token = mic(1, MESSAGE, 0, AES).buildToken();
        // The bare mechanism bytes, used below to check that the trailer is the eight bytes after
        // the header and SND_SEQ.
        byte[] mech = Krb5Token.unwrapToken(token, 0, token.length);
        Krb5WrapToken[] parsed = { (Krb5WrapToken) mic(2, token, 0, AES).derive(),
            (Krb5WrapToken) Krb5WrapToken.createStreamWrapToken(2, new ByteArrayInputStream(token),
                new MessageProp(0, false), 0, false, AES).derive() };
        for (Krb5WrapToken t : parsed) {
            // unwrap checks MESSAGE against the token's checksum; any changed byte gives BAD_MIC,
            // as the end of the loop shows.
            t.unwrap(MESSAGE, 0, MESSAGE.length);
            // The initiator's header: id 01 01, SGN_ALG 00 00 and four FF fill bytes;
            // getAlgorithmType reports 6 for it.
            assertArrayEquals(new byte[] {1, 1, 0, 0, -1, -1, -1, -1}, t.getHeader());
            assertArrayEquals(Arrays.copyOfRange(mech, 16, 24), t.getTrailer());
            assertEquals(5, t.getSequenceNumber());
            assertEquals(6, t.getAlgorithmType());
            byte[] changed = MESSAGE.clone();
            changed[0] ^= 1;
            assertEquals(GSSException.BAD_MIC, major(() -> t.unwrap(changed, 0, changed.length)));
        }

        // DES, DES3 and RC4-HMAC: KrbChecksumToken refuses their keys; a peer's SND_SEQ reaches the
        // blank cipher names of Krb5Checksum (DES) and Des3EType (DES3); RC4's, zero, decrypts to
        // wrong direction bytes
        Object[][] stops = { {DES, token(8, 1, 1, 0, 0, 255, 255, 255, 255), GSSException.FAILURE},
            {DES3, token(20, 1, 1, 4, 0, 255, 255, 255, 255), GSSException.FAILURE},
            {RC4, token(8, 1, 1, 17, 0, 255, 255, 255, 255), GSSException.BAD_MIC} };
        // Building a MIC with any of these keys reports BAD_QOP, and deriving the hand-built peer
        // token reports the row's code: FAILURE for DES and DES3, BAD_MIC for RC4.
        for (Object[] s : stops) {
            EncryptionKey key = (EncryptionKey) s[0];
            assertEquals(GSSException.BAD_QOP, major(() -> mic(1, MESSAGE, 0, key).buildToken()));
            assertEquals(s[2], major(() -> mic(2, (byte[]) s[1], 0, key).derive()));
        }
        // MIT's RC4-HMAC token (RFC 4757) derives to its sequence number; KrbChecksumToken refuses to verify it
        byte[] mit = HexFormat.of().parseHex("602306092a864886f71201020201011100ffffffff9668e7131604666b7d9e68a7"
            + "08505e25");
        Krb5WrapToken rc4 = (Krb5WrapToken) mic(2, mit, 0, MIT_RC4).derive();
        // derive recovers the sequence number carried in the recorded token without unwrap, which
        // is the step that reports BAD_QOP.
        assertEquals(0x3b4484cc, rc4.getSequenceNumber());
        assertEquals(GSSException.BAD_QOP, major(() -> rc4.unwrap(MESSAGE, 0, MESSAGE.length)));
    }

    @Test
    void micTokenRules() throws Exception {
        // A mode 1 token before any parsing: header, trailer and algorithm all report UNAVAILABLE.
        Krb5WrapToken built = mic(1, MESSAGE, 0, AES);
        // the header, trailer and algorithm are those of a parsed token only
        assertEquals(GSSException.UNAVAILABLE, major(built::getHeader));
        assertEquals(GSSException.UNAVAILABLE, major(built::getTrailer));
        assertEquals(GSSException.UNAVAILABLE, major(built::getAlgorithmType));
        byte[] token = built.buildToken();
        // another SGN_ALG than the QOP's, and the acceptor's fill bytes expected on the acceptor's side
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> mic(2, token, 4, AES).derive()));
        // With sequence number 0 and the initiator flag set, deriving the initiator's own token
        // expects the acceptor's fill bytes and reports BAD_MIC.
        assertEquals(GSSException.BAD_MIC, major(() -> Krb5WrapToken.createWrapToken(2, token, 0, token.length,
            new MessageProp(0, false), 0, true, AES).derive()));
    }
}
