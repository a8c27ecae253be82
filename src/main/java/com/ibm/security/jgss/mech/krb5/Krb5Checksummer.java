/*
 * Protects the RC4-HMAC sequence number field in both directions. Both methods derive the same key
 * from the key and the token's checksum on each call, so a token's field can be read back only
 * with that same checksum. The sending side writes its own direction bytes, and the receiving side
 * expects the peer's.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import java.security.GeneralSecurityException;

import org.ietf.jgss.GSSException;

/**
 * The SND_SEQ field of the RC4-HMAC tokens (RFC 4757 section 7): the sequence number (four
 * bytes big-endian) and four direction bytes (00 from the initiator, FF from the acceptor),
 * RC4-encrypted under Kseq = HMAC(HMAC(key, 0), checksum of the token).
 */
class Krb5Checksummer {

    private final boolean initiator;
    private final byte[] checksum;
    private final EncryptionKey key;

    /**
     * @param initiator true on the initiator's side
     * @param checksum the SGN_CKSUM field of the token
     */
    Krb5Checksummer(boolean initiator, byte[] checksum, EncryptionKey key) {
        this.initiator = initiator;
        this.checksum = checksum;
        this.key = key;
    }

    byte[] encryptSequenceNumber(int sequenceNumber) throws Exception {
        byte[] field = new byte[8];
        Krb5Token.writeIntBigEndian(sequenceNumber, field);
        byte direction = initiator ? 0 : (byte) 0xff;
        // On the initiator, the field for sequence 1 is 00 00 00 01 00 00 00 00 before encryption.
        field[4] = field[5] = field[6] = field[7] = direction;
        return CryptoUtils.crypt(seqKey(), field, 0, 8, true);
    }

    /** Decrypts the field of a token from the peer and checks its direction bytes. */
    int decryptSequenceNumber(byte[] field) throws Exception {
        byte[] plain = CryptoUtils.crypt(seqKey(), field, 0, 8, false);
        // The peer writes the opposite direction, so an initiator expects FF and an acceptor 00;
        // any mismatch fails as BAD_MIC.
        byte direction = initiator ? (byte) 0xff : 0;
        for (int i = 4; i < 8; i++) {
            if (plain[i] != direction) {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, "jgss.krb5.token.direction");
            }
        }
        return Krb5Token.readIntBigEndian(plain);
    }

    private byte[] seqKey() throws GeneralSecurityException {
        return new Krb5KeyDerivation(key, checksum, 0).deriveKey();
    }
}
