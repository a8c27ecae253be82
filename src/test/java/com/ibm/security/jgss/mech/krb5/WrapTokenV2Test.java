/*
 * Checks RFC 4121 wrap and MIC tokens by building them on a sending side with random AES keys and
 * feeding the bytes to a receiving token of class 2. The receiver's unwrap() parses those bytes,
 * and the test checks the result or the GSSException major code each kind of damage gives.
 * Krb5WrapToken4/5, WrapToken2/3 and the stream readers are parallel implementations, so each case
 * runs through both and they must agree on bytes and errors. The debug test changes System.out and
 * the global Krb5Token.debug, so it restores both in a finally block.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** The RFC 4121 per-message tokens: wrap and MIC. */
class WrapTokenV2Test {

    private static final byte[] MESSAGE = "per-message token".getBytes();

    /**
     * A fresh random key per call: 16 bytes for etype 17 and 32 bytes for anything else (here 18),
     * so a token only unwraps with the same instance.
     */
    private static EncryptionKey key(int etype) {
        byte[] bytes = new byte[etype == 17 ? 16 : 32];
        new SecureRandom().nextBytes(bytes);
        return new EncryptionKey(etype, bytes);
    }

    /** A token of the given class: 1 to wrap (initiator), 2 to unwrap (acceptor). */
    private static Krb5Token3 wrapToken(boolean five, int type, byte[] data, boolean privacy, int seq,
            EncryptionKey key) throws GSSException {
        // The initiator flag is derived from the class, so a class 1 sender is the initiator and
        // the class 2 receiver is the acceptor, which is the direction the receiver's checks
        // expect.
        MessageProp prop = new MessageProp(privacy);
        return five ? new Krb5WrapToken5(type, data, 0, data.length, prop, seq, type == 1, key, null)
            : new Krb5WrapToken4(type, data, 0, data.length, prop, seq, type == 1, key, null);
    }

    private static Krb5Token3 unwrap(boolean five, byte[] token, EncryptionKey key) throws GSSException {
        // Privacy false and sequence 0 are placeholders, because a receiver reads both from the
        // token bytes.
        return (Krb5Token3) wrapToken(five, 2, token, false, 0, key).unwrap();
    }

    @Test
    void wrapTokensUnwrapAtThePeer() throws Exception {
        for (int etype : new int[] {17, 18}) {
            EncryptionKey key = key(etype);
            for (boolean five : new boolean[] {false, true}) {
                for (boolean privacy : new boolean[] {false, true}) {
                    byte[] token = wrapToken(five, 1, MESSAGE, privacy, 0x12345678, key).wrap();
                    // Octet 2 holds the RFC 4121 flags: 0x02 marks a sealed token, and 0x01 (sent
                    // by acceptor) stays clear because the sender is the initiator.
                    assertEquals(privacy ? 0x02 : 0x00, token[2]);
                    Krb5Token3 unwrapped = unwrap(five, token, key);
                    assertArrayEquals(MESSAGE, unwrapped.getPayload());
                    assertEquals(0x12345678, unwrapped.getSequenceNumber());
                    assertEquals(privacy, unwrapped.getMessageProp().getPrivacy());

                    byte[] changed = token.clone();
                    // Byte 20 lies past the 16-byte header. When sealed, decryption integrity
                    // fails (FAILURE); when unsealed, it is byte 4 of the clear message and the
                    // checksum no longer matches (BAD_MIC).
                    changed[20] ^= 1;
                    GSSException e = assertThrows(GSSException.class, () -> unwrap(five, changed, key));
                    assertEquals(privacy ? GSSException.FAILURE : GSSException.BAD_MIC, e.getMajor());

                    // the sequence number in the clear is covered by the checksum or the encrypted header copy
                    byte[] reordered = token.clone();
                    // Byte 15 is the low byte of SND_SEQ (0x78 becomes 0x79).
                    reordered[15] ^= 1;
                    e = assertThrows(GSSException.class, () -> unwrap(five, reordered, key));
                    assertEquals(GSSException.BAD_MIC, e.getMajor());
                }
            }
        }
    }

    @Test
    void unsealedTokenLayoutAndRotation() throws Exception {
        EncryptionKey key = key(17);
        // Unsealed with sequence 7, so the header's last byte is 7 and the body is the clear
        // message followed by the checksum.
        byte[] token = wrapToken(false, 1, MESSAGE, false, 7, key).wrap();
        // 05 04, flags, FF, EC = 12 (checksum length), RRC 0, SND_SEQ; then message and checksum
        assertArrayEquals(new byte[] {5, 4, 0, -1, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7},
            Arrays.copyOf(token, 16));
        assertArrayEquals(MESSAGE, Arrays.copyOfRange(token, 16, 16 + MESSAGE.length));

        // A peer may rotate the body right by RRC bytes
        int body = token.length - 16;
        // The token is built by Krb5WrapToken4 but unwrapped by Krb5WrapToken5, so this also
        // checks that the two implementations can read each other's tokens.
        byte[] rotated = token.clone();
        // Sets the low byte of RRC. The body is 17 message bytes plus 12 checksum bytes, which is
        // 29, so a right rotation by 28 moves body byte 0 to position 28 and byte 1 to position 0.
        rotated[7] = 28;
        for (int i = 0; i < body; i++)
            rotated[16 + (i + 28) % body] = token[16 + i];
        assertArrayEquals(MESSAGE, unwrap(true, rotated, key).getPayload());
    }

    @Test
    void wrongTokensAreDefective() throws Exception {
        EncryptionKey key = key(18);
        // A sealed token sent by the initiator with sequence 1.
        byte[] token = wrapToken(true, 1, MESSAGE, true, 1, key).wrap();
        // the initiator's own token back at the initiator
        GSSException e = assertThrows(GSSException.class,
            () -> new Krb5WrapToken5(2, token, 0, token.length, new MessageProp(false), 0, true, key, null).unwrap());
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        byte[] mic = token.clone();
        // Changes TOK_ID 05 04 to the MIC id 04 04, which a wrap receiver must reject before any
        // crypto.
        mic[0] = 4;
        e = assertThrows(GSSException.class, () -> unwrap(false, mic, key));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }

    /**
     * Every MIC token here uses sequence 99; three selects WrapToken3 and false selects
     * WrapToken2.
     */
    private static KerberosToken micToken(boolean three, int state, byte[] data, boolean initiator,
            EncryptionKey key) throws GSSException {
        MessageProp prop = new MessageProp(false);
        return three ? new WrapToken3(state, data, 0, data.length, prop, 99, initiator, key, null)
            : new WrapToken2(state, data, 0, data.length, prop, 99, initiator, key, null);
    }

    /**
     * WrapToken3 checks a message with verify, and the other class uses verifyMic.
     */
    private static void verify(KerberosToken parsed, byte[] message) throws GSSException {
        if (parsed instanceof WrapToken3)
            parsed.verify(message, 0, message.length);
        else
            parsed.verifyMic(message, 0, message.length);
    }

    @Test
    void micTokensVerifyAtThePeer() throws Exception {
        for (int etype : new int[] {17, 18}) {
            EncryptionKey key = key(etype);
            byte[] mic2 = micToken(false, 1, MESSAGE, false, key).wrap();
            byte[] mic3 = micToken(true, 1, MESSAGE, false, key).wrap();
            // Both implementations must produce identical bytes for the same key, message and
            // sequence.
            assertArrayEquals(mic2, mic3);
            // The header is 04 04, flags 1 (sent by acceptor, since the sender is not the
            // initiator), five FF filler bytes, then the 8-byte sequence 99. The 12-byte checksum
            // follows it.
            assertArrayEquals(new byte[] {4, 4, 1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 99},
                Arrays.copyOf(mic2, 16));
            assertEquals(16 + 12, mic2.length);

            // wrapToken frames the MIC bytes so that the stream readers can parse them from an
            // InputStream.
            byte[] framed = micToken(false, 1, MESSAGE, false, key).wrapToken(mic2);
            for (boolean three : new boolean[] {false, true}) {
                MessageProp prop = new MessageProp(false);
                KerberosToken[] received = {micToken(three, 2, mic2, true, key),
                    three ? new StreamWrapToken3(2, new ByteArrayInputStream(framed), prop, 0, true, key, null)
                        : new StreamWrapToken2(2, new ByteArrayInputStream(framed), prop, 0, true, key, null)};
                for (KerberosToken token : received) {
                    KerberosToken parsed = (KerberosToken) token.unwrap();
                    assertEquals(99, parsed.getSequenceNumber());
                    verify(parsed, MESSAGE);
                    // A one-bit change in the message must fail verification with BAD_MIC.
                    byte[] changed = MESSAGE.clone();
                    changed[0] ^= 1;
                    GSSException e = assertThrows(GSSException.class, () -> verify(parsed, changed));
                    assertEquals(GSSException.BAD_MIC, e.getMajor());
                }
            }
        }
    }

    @Test
    void micDebugOutputHoldsNoKey() throws Exception {
        // A readable key, so the captured output can be searched for its bytes.
        EncryptionKey key = new EncryptionKey(17, "sixteen key byte".getBytes());
        byte[] mic = micToken(false, 1, MESSAGE, false, key).wrap();
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // The debug setting is global, so it is unset in finally and later tests see no extra
        // output.
        Krb5Token.debug.set(Debug.OPTS_CAT_UNMARSHAL);
        try {
            for (boolean three : new boolean[] {false, true})
                verify((KerberosToken) micToken(three, 2, mic, true, key).unwrap(), MESSAGE);
        } finally {
            Krb5Token.debug.unset(Debug.OPTS_CAT_UNMARSHAL);
            System.setOut(saved);
        }
        // The message bytes appear in the unmarshal trace, but the key bytes must not.
        assertTrue(out.toString().contains("per-message tok"));
        assertFalse(out.toString().contains("sixteen key byte"));
    }

    @Test
    void wrongMicTokensAreDefective() throws Exception {
        EncryptionKey key = key(17);
        byte[] mic = micToken(true, 1, MESSAGE, false, key).wrap();
        // back at the sender's own side, with a broken filler, and a wrap token id
        byte[] filler = mic.clone();
        // Zeroes the last of the five FF filler bytes.
        filler[7] = 0;
        byte[] wrapId = mic.clone();
        wrapId[0] = 5;
        for (byte[] token : new byte[][] {mic, filler, wrapId}) {
            // The intact token is sent to a receiver on the sender's own side (initiator false,
            // like the sender), so only its direction is wrong. The damaged copies use the correct
            // side, so only their damage makes them fail.
            boolean initiator = token != mic;
            GSSException e = assertThrows(GSSException.class,
                () -> micToken(false, 2, token, initiator, key).unwrap());
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }
}
