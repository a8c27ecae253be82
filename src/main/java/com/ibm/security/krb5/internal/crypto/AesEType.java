/*
 * Encrypt and decrypt derive Ke and Ki from the base key and usage, run cts over confounder plus
 * text, and add or check a 12-byte HMAC; calculateChecksum derives Kc, and stringToKey runs PBKDF2
 * before a final deriveKey. deriveKey itself encrypts through cts, so cts is the one cipher path
 * of the class. Only the overloads that take a usage work; the others throw. A successful decrypt
 * stores its plain text in the decrypted field, which is what decryptedData returns.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The etypes aes128-cts-hmac-sha1-96 (17) and aes256-cts-hmac-sha1-96 (18) of
 * RFC 3962 on the simplified profile of RFC 3961: keys Ke, Ki and Kc derived
 * from the base key and the key usage, a random confounder, AES in CBC mode
 * with ciphertext stealing, and HMAC-SHA1 truncated to 96 bits. The keyed
 * checksum is checksum type 15 (etype 17) or 16 (etype 18).
 */
public final class AesEType extends KerberosEType {

    /**
     * This is both the AES block size and the confounder size, so the confounder is exactly one
     * block.
     */
    private static final int BLOCK_SIZE = 16;
    private static final int HMAC_SIZE = 12;
    private static final int DEFAULT_ITERATIONS = 4096;

    private static final Krb5Debug debug = new Krb5Debug(AesEType.class.getName());

    private final int eType;
    /**
     * This stays null until a decrypt passes its integrity check; a failed decrypt leaves the
     * previous value in place.
     */
    private byte[] decrypted = null;

    AesEType(int eType) {
        this.eType = eType;
    }

    @Override
    public int eType() {
        return eType;
    }

    @Override
    public byte[] decryptedData(byte[] edata) {
        // The argument is ignored; the result comes from the last successful decrypt on this
        // instance, or is null if there was none.
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    /** There is no checksum without a key: use calculateChecksum(data, key, usage). */
    @Override
    public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException("krb5.crypto.key.required");
        return null;
    }

    @Override
    public int checksumSize() {
        return HMAC_SIZE;
    }

    @Override
    public int checksumType() {
        // Etype 17 pairs with checksum type 15, and every other etype, which getInstance only ever
        // makes as 18, pairs with 16.
        return eType == 17 ? 15 : 16;
    }

    @Override
    public int keyType() {
        return eType;
    }

    @Override
    public int keySize() {
        return eType == 17 ? 16 : 32;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException("krb5.crypto.usage.required");
        return null;
    }

    @Override
    public void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException("krb5.crypto.usage.required");
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException("krb5.crypto.usage.required");
        return null;
    }

    @Override
    public void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException("krb5.crypto.usage.required");
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    /**
     * Encrypts: confounder and plain text in CBC-CTS under Ke, followed by the
     * truncated HMAC of confounder and plain text under Ki.
     */
    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug.out(Krb5Debug.CRYPTO, "AES encrypt, etype " + eType + ", usage " + usage);
        }
        checkKey(key);
        // The plain text is one random block followed by the data, so equal data gives different
        // ciphertexts; for example, 5 bytes of data become a 21-byte plain text.
        byte[] plain = new byte[BLOCK_SIZE + data.length];
        System.arraycopy(ConfounderGenerator.generate(BLOCK_SIZE), 0, plain, 0, BLOCK_SIZE);
        System.arraycopy(data, 0, plain, BLOCK_SIZE, data.length);
        try {
            // Ke and Ki come from the same key and usage with different kind bytes; cts keeps the
            // length, so 21 plain bytes give 21 cipher bytes.
            byte[] cipher = cts(Cipher.ENCRYPT_MODE, deriveKey(key, usage, Des3EType.KD_ENCRYPTION), iv, plain);
            // The HMAC covers the plain text including its confounder, not the ciphertext, so
            // decrypt can check it only after decrypting.
            byte[] hmac = hmac(deriveKey(key, usage, Des3EType.KD_INTEGRITY), plain);
            // The output is the cipher text followed by the first 12 HMAC bytes, so the example
            // gives 21 + 12 = 33 bytes.
            byte[] out = Arrays.copyOf(cipher, cipher.length + HMAC_SIZE);
            System.arraycopy(hmac, 0, out, cipher.length, HMAC_SIZE);
            return out;
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    @Override
    public void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, usage);
    }

    /**
     * Decrypts and verifies the HMAC; the plain text without its confounder
     * is then given by decryptedData.
     *
     * @exception KrbApErrException KRB_AP_ERR_BAD_INTEGRITY when the HMAC differs
     */
    @Override
    public void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug.out(Krb5Debug.CRYPTO, "AES decrypt, etype " + eType + ", usage " + usage);
        }
        checkKey(key);
        // Anything shorter than one confounder block plus the HMAC fails like a bad HMAC, before
        // any key derivation.
        if (data.length < BLOCK_SIZE + HMAC_SIZE) {
            throw new KrbApErrException(31);
        }
        // The last 12 bytes are the HMAC; everything before them is cipher text as long as the
        // plain text.
        int length = data.length - HMAC_SIZE;
        try {
            byte[] plain = cts(Cipher.DECRYPT_MODE, deriveKey(key, usage, Des3EType.KD_ENCRYPTION), iv,
                    Arrays.copyOf(data, length));
            byte[] hmac = hmac(deriveKey(key, usage, Des3EType.KD_INTEGRITY), plain);
            if (!MessageDigest.isEqual(Arrays.copyOf(hmac, HMAC_SIZE), Arrays.copyOfRange(data, length, data.length))) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    debug.out(Krb5Debug.CRYPTO, "AES integrity check failed, computed HMAC " + new HexDumpEncoder().encode(hmac));
                }
                throw new KrbApErrException(31);
            }
            // This is reached only when the HMAC matches; the confounder block is dropped, so 33
            // input bytes give 5 bytes of data.
            decrypted = Arrays.copyOfRange(plain, BLOCK_SIZE, plain.length);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * The keyed checksum (types 15 and 16): HMAC-SHA1 under Kc truncated to 96 bits.
     */
    @Override
    public byte[] calculateChecksum(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        checkKey(key);
        try {
            // Unlike encrypt, no confounder is used, so the same data, key and usage always give
            // the same checksum.
            return Arrays.copyOf(hmac(deriveKey(key, usage, Des3EType.KD_CHECKSUM), data), HMAC_SIZE);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * String-to-key of RFC 3962: PBKDF2-HMAC-SHA1 of the password and salt,
     * with the iteration count of s2kparams (four bytes, big-endian) or 4096,
     * then DK(key, "kerberos").
     */
    byte[] stringToKey(char[] password, String salt, byte[] s2kparams) throws KrbCryptoException {
        try {
            // The count is a big-endian int: 00 00 10 00 gives 4096, bytes past the fourth are
            // ignored, and fewer than four throw BufferUnderflowException, which the catch turns
            // into KrbCryptoException.
            int iterations = (s2kparams == null) ? DEFAULT_ITERATIONS : ByteBuffer.wrap(s2kparams).getInt();
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                debug.out(Krb5Debug.CRYPTO, "AES string-to-key, etype " + eType + ", iterations " + iterations);
            }
            // The salt is encoded as UTF-8, and PBKDF2 yields keySize() * 8 bits (128 or 256), so
            // tkey already has the length deriveKey expects.
            PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8), iterations,
                    keySize() * 8);
            byte[] tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return deriveKey(tkey, "kerberos".getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    private void checkKey(byte[] key) {
        // Every working entry point calls this first, so a key of the wrong length fails here with
        // both lengths reported, before any cipher is set up.
        if (key.length != keySize()) {
            I18NException.throwIllegalArgumentException("krb5.crypto.key.length",
                    new Integer[] {keySize(), key.length});
        }
    }

    // The key of a usage: DK(key, usage as four bytes big-endian | kind).
    private byte[] deriveKey(byte[] key, int usage, byte kind) throws GeneralSecurityException {
        // For example, usage 3 gives 00 00 00 03 followed by the kind byte, five bytes that
        // deriveKey folds to one block.
        return deriveKey(key, new byte[] {
            (byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage, kind
        });
    }

    // DK(key, constant) of RFC 3961 5.1: the constant n-folded to a block, encrypted again
    // and again until the key size is filled; random-to-key is the identity for AES.
    private byte[] deriveKey(byte[] key, byte[] constant) throws GeneralSecurityException {
        byte[] block = new NFoldUtil(constant).nfold(BLOCK_SIZE);
        byte[] derived = new byte[keySize()];
        // This runs once for a 16-byte key and twice for a 32-byte key; each pass encrypts the
        // previous block, so the second half of a 256-bit key is the encryption of the first half.
        for (int off = 0; off < derived.length; off += BLOCK_SIZE) {
            // On exactly one block cts does no stealing, so this is a single AES block encryption
            // under the base key with a zero IV.
            block = cts(Cipher.ENCRYPT_MODE, key, null, block);
            System.arraycopy(block, 0, derived, off, BLOCK_SIZE);
        }
        return derived;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    // AES in CBC mode with ciphertext stealing (RFC 3962 section 5): CBC over the text padded
    // with zeros to whole blocks, the last two blocks swapped and the output cut to the input length.
    private static byte[] cts(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        int length = data.length;
        // last is the offset of the final, possibly partial, block: 20 bytes give 16, 32 give 16,
        // and 16 give 0.
        int last = (length - 1) / BLOCK_SIZE * BLOCK_SIZE;
        byte[] buffer = Arrays.copyOf(data, last + BLOCK_SIZE);
        // A cipher text of one block or less was never swapped, so it decrypts as plain CBC.
        if (mode == Cipher.DECRYPT_MODE && length > BLOCK_SIZE) {
            // the stolen tail of the next to last cipher block: the tail of the last full block decrypted
            cipher.init(mode, aesKey, new IvParameterSpec(new byte[BLOCK_SIZE]));
            byte[] stolen = cipher.doFinal(data, last - BLOCK_SIZE, BLOCK_SIZE);
            // Worked for 20 bytes: data is C2 followed by 4 bytes of C1; raw-decrypting C2 gives
            // the zero-padded P2 XOR C1, so its bytes 4 to 15 are the missing tail of C1 and fill
            // buffer bytes 20 to 31.
            System.arraycopy(stolen, length - last, buffer, length, last + BLOCK_SIZE - length);
            swapLastBlocks(buffer, last);
        }
        cipher.init(mode, aesKey, new IvParameterSpec(iv == null ? new byte[BLOCK_SIZE] : iv));
        byte[] out = cipher.doFinal(buffer);
        if (mode == Cipher.ENCRYPT_MODE && length > BLOCK_SIZE) {
            // This puts the full last cipher block first, so cutting to the input length drops the
            // tail of the next-to-last block, which decryption rebuilds as above.
            swapLastBlocks(out, last);
        }
        return Arrays.copyOf(out, length);
    }

    private static void swapLastBlocks(byte[] bytes, int last) {
        // This swaps the block at last with the one before it, so last must be at least 16.
        byte[] block = Arrays.copyOfRange(bytes, last - BLOCK_SIZE, last);
        System.arraycopy(bytes, last, bytes, last - BLOCK_SIZE, BLOCK_SIZE);
        System.arraycopy(block, 0, bytes, last, BLOCK_SIZE);
    }
}
