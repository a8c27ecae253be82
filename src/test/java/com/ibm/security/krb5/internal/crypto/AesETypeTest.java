/*
 * Checks the Kerberos AES crypto with fixed vectors and round trips: n-fold output, string-to-key
 * for etypes 17 and 18, encryption under key usage 22, refusal of a ciphertext with one flipped
 * bit, refusal of etypes it does not offer, and the etype list chosen with and without keys.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class AesETypeTest {

    /**
     * Decodes the hexadecimal vectors; an odd length or a non-hex character throws
     * IllegalArgumentException.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void nfoldVectorsOfRfc3961() {
        // The argument of nfold is the output length in bytes, 8 and 21 here, matching the lengths
        // of the expected hex.
        assertArrayEquals(hex("be072631276b1955"), new NFoldUtil("012345").nfold(8));
        assertArrayEquals(hex("59429585e66c284b061919421d2cd1ba90a53a4477"), new NFoldUtil("password").nfold(21));
    }

    @Test
    void stringToKeyVectorsOfRfc3962() throws KrbException {
        char[] password = "password".toCharArray();
        String salt = "ATHENA.MIT.EDUraeburn";
        // iteration counts 1200 and 1 as string-to-key parameters
        assertArrayEquals(hex("4c01cd46d632d01e6dbe230a01ed642a"),
                KerberosEType.stringToKey(password, salt, new byte[] {0, 0, 0x04, (byte) 0xb0}, 17));
        assertArrayEquals(hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"),
                KerberosEType.stringToKey(password, salt, new byte[] {0, 0, 0, 1}, 18));
        // An unknown etype such as 99 fails with a KrbException of return code 14 rather than
        // yielding a key.
        assertEquals(14, assertThrows(KrbException.class,
                () -> KerberosEType.stringToKey(password, salt, null, 99)).returnCode());
    }

    @Test
    void encryptsDecryptsAndRefusesATamperedText() throws KrbException {
        byte[] key = hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161");
        byte[] plain = "a message of more than one AES block".getBytes(StandardCharsets.US_ASCII);
        // With the 36-byte text the ciphertext is 16 + 36 + 12 = 64 bytes, and the text spans more
        // than one 16-byte block.
        byte[] cipher = KerberosEType.getInstance(18).encrypt(plain, key, 22);
        // confounder, text, 96-bit HMAC
        assertEquals(16 + plain.length + 12, cipher.length);

        // decrypt keeps its result inside the Decryptor, where decryptedData hands it out; the
        // same instance is reused for the tampered text below.
        Decryptor decryptor = new Decryptor();
        decryptor.decrypt(cipher, key, null, 22);
        assertArrayEquals(plain, decryptor.decryptedData(null));

        // Byte 20 lies past the 16-byte confounder, inside the encrypted text, so the HMAC check
        // must fail instead of yielding altered plaintext.
        cipher[20] ^= 1;
        KrbApErrException e = assertThrows(KrbApErrException.class, () -> decryptor.decrypt(cipher, key, null, 22));
        assertEquals(31, e.returnCode());
        assertEquals("Integrity check on decrypted field failed", e.getMessage());
        // getInstance refuses etype 23 with the same return code that string-to-key gives an
        // unknown etype.
        assertEquals(14, assertThrows(KrbException.class, () -> KerberosEType.getInstance(23)).returnCode());
    }

    @Test
    void etypesOfTheKeys() {
        // An empty argument gives 18 before 17; given keys, only etypes one of the keys carries
        // are kept, so the etype 16 key adds nothing.
        assertArrayEquals(new int[] {18, 17}, KerberosEType.getETypes(""));
        assertArrayEquals(new int[] {17}, KerberosEType.getETypes("",
                new EncryptionKey[] {new EncryptionKey(16, new byte[24]), new EncryptionKey(17, new byte[16])}));
    }
}
