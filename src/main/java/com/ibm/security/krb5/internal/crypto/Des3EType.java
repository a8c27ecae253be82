/*
 * Implements Kerberos triple-DES encryption with HMAC-SHA1 integrity, using keys derived per usage
 * from a 24-byte base key. The usage-taking encrypt derives an encryption key and an integrity key
 * from the big-endian usage number plus a tag byte. It then prefixes an 8-byte random confounder,
 * zero-pads to a multiple of 8, encrypts, and appends a 20-byte HMAC of the padded plaintext.
 * Decrypt reverses these steps, checks the HMAC and stores the plaintext in an instance field that
 * decryptedData returns, so decryptedData only has a result after a successful decrypt on the same
 * instance. deriveKey and stringToKey both end in makeKey, which expands 21 bytes of key material
 * into a 24-byte key.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.Krb5PlatformCheck;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends KerberosEType {

    /**
     * Key usage numbers for the usage argument of the usage-taking encrypt and decrypt; the chosen
     * value becomes the first four bytes, big-endian, of the derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY  = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY  = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM   = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM   = 17;
    public static final int KD_KRB_ERROR_CKSUM  = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    /**
     * Tag bytes placed in the fifth byte of the derivation constant to pick which key is derived;
     * encrypt and decrypt use KD_ENCRYPTION and KD_INTEGRITY. As signed bytes, -103 is 0x99 and
     * (byte)170 is 0xAA.
     */
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = (byte)170;
    public static final byte KD_INTEGRITY = 85;
    /**
     * A 24-byte key is three 8-byte DES keys; NFOLD_SIZE is the 21 bytes (three groups of 7) that
     * makeKey expands into it.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    /**
     * Length of the HMAC that encrypt appends and decrypt splits off the end of its input.
     */
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Constant used for deriving a key.
     */
    private static final byte[] KERBEROS;
    /**
     * Used whenever the caller passes a null IV, so encrypt and decrypt agree on the default.
     */
    private static final byte[] ZERO_IV = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private static String DES3 = null;
    /**
     * Plaintext from the most recent successful decrypt; it is assigned only after the HMAC and
     * length checks pass, so a failing decrypt leaves the earlier value in place.
     */
    private byte[] decrypted =  null;


    /**
     * Message and algorithm-name table filled once at class load; every method reads it by fixed
     * index.
     */
    private static final String[] encodedStrings;

    static {
        String[] strings = new String[49];
        for (int off = 0; off < strings.length; off++) {
            strings[off] = decode("");
        }
        encodedStrings = strings;
    }

    static
    {
        KERBEROS = new byte[] {
        };
        DES3 = decode("");
    }

    // Reverses the XOR masking of the embedded string constants.
    private static String decode(String param) {
        // The XOR mask cycles every five characters, so positions 0, 5, 10 share one mask; the
        // result is interned, so equal strings share one instance.
        char[] chars = param.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            char one = chars[pos];
            switch (pos % 5) {
               case 0:
                  one ^= 67; break;
               case 1:
                  one ^= 98; break;
               case 2:
                  one ^= 82; break;
               case 3:
                  one ^= 31; break;
               default:
                  one ^= 97; break;
            }
            chars[pos] = one;
        }
        return new String(chars).intern();
    }


    public Des3EType()
    {
    }

    /**
     * Reports the same number as keyType.
     */
    @Override
    public int eType()
    {
        return 16;
    }

    /**
     * Returns the stored array itself, not a copy, or null if no decrypt has succeeded on this
     * instance.
     */
    @Override
    public final byte[] decryptedData(byte edata[])
    {
        return decrypted;
    }

    /**
     * Matches the 8-byte confounder that encrypt prefixes and decrypt strips.
     */
    @Override
    public int confounderSize()
    {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize()
    {
        // Zero because encrypt pads only up to the next multiple of BLOCK_SIZE and adds nothing
        // when the length already fits.
        return 0;
    }

    @Override
    public int blockSize()
    {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte data[], int usage)
        throws KrbCryptoException
    {
        return null;
    }

    @Override
    public int checksumSize()
    {
        return -1;
    }

    @Override
    public int checksumType()
    {
        return -1;
    }

    @Override
    public int keyType()
    {
        return 16;
    }

    @Override
    public int keySize()
    {
        return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(byte data[], byte key[], byte iv[])
        throws KrbCryptoException
    {
        // Overloads without a usage number are rejected through I18NException; only the
        // usage-taking forms do any work.
        I18NException.throwUnsupportedOperationException(encodedStrings[16]);
        return null;
    }

    @Override
    public final void decrypt(byte data[], byte key[], byte iv[])
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(encodedStrings[9]);
    }

    @Override
    public final byte[] encrypt(byte data[], byte key[])
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(encodedStrings[23]);
        return null;
    }

    @Override
    public final void decrypt(byte data[], byte key[])
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(encodedStrings[25]);
    }

    /**
     * Decrypts the encrypted data
     *
     * @param data Cipher text
     * @param key Key
     * @param usage Usage - key usage number
     *
     * @exception KrbApErrException
     *
     * @exception KrbCryptoException
     *
     *
     */
    @Override
    public final void decrypt(byte data[], byte key[], int usage)
        throws KrbApErrException, KrbCryptoException
    {
        // Passing null makes the four-argument decrypt use ZERO_IV.
        decrypt(data, key, null, usage);
    }

    /**
     * Decrypts the encrypted data
     *
     * @param data Cipher text
     * @param key Key
     * @param iv Initialization Vector
     * @param usage Key usage number
     *
     * @exception KrbApErrException
     *
     * @exception KrbCryptoException
     *
     */
    @Override
    public final void decrypt(byte data[], byte key[], byte iv[], int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            (new Krb5Debug((new StringBuilder()).append(encodedStrings[36]).append(Thread.currentThread().getName()).append(encodedStrings[35]).toString())).out(Krb5Debug.CRYPTO, (new StringBuilder()).append(DES3).append(encodedStrings[30]).append(usage).toString());
        }
        // Requires non-null data and key, a key of exactly 24 bytes, and an IV of exactly 8 bytes
        // when one is given.
        checkInputs(data, key, iv, usage);
        // Input shorter than 20 bytes cannot even hold the trailing HMAC.
        if(data.length < SHA1_DIGEST_SIZE)
            I18NException.throwIllegalArgumentException(encodedStrings[31]);
        if(iv == null)
        {
            iv = ZERO_IV;
        }
        byte[] encKey = null;
        byte[] macKey = null;
        try
        {
            // Five bytes: the usage number big-endian in bytes 0 to 3, then a tag byte. For usage
            // 3 this gives 00 00 00 03 AA for the encryption key and 00 00 00 03 55 for the
            // integrity key.
            byte usageArray[] = new byte[5];
            intToBytesMSBF(usage, usageArray);
            // Everything before the last 20 bytes is ciphertext; a 52-byte input gives 32 bytes of
            // ciphertext and 20 bytes of HMAC.
            int len = data.length - SHA1_DIGEST_SIZE;
            byte iCipher[] = new byte[len];
            System.arraycopy(data, 0, iCipher, 0, len);
            usageArray[4] = KD_ENCRYPTION;
            encKey = deriveKey(key, usageArray);
            // Decryption must come first because the HMAC covers the plaintext (confounder, data
            // and padding), not the ciphertext.
            byte plainText[] = des3encrypt(iCipher, iv, encKey, Cipher.DECRYPT_MODE);
            byte iHmac[] = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(data, len, iHmac, 0, SHA1_DIGEST_SIZE);
            usageArray[4] = KD_INTEGRITY;
            macKey = deriveKey(key, usageArray);
            byte cHmac[] = hmacSha1(plainText, macKey);
            // MessageDigest.isEqual compares the computed and received HMACs; any mismatch ends in
            // KrbApErrException 31 and leaves the stored plaintext unchanged.
            if(!MessageDigest.isEqual(cHmac, iHmac))
            {
                if(Krb5Debug.on(Krb5Debug.CRYPTO))
                {
                    Krb5Debug krb5debug = new Krb5Debug(encodedStrings[28] + Thread.currentThread().getName() + encodedStrings[27]);
                    krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[33]);
                    krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[37] + (new HexDumpEncoder()).encodeBuffer(iHmac));
                }
                throw new KrbApErrException(31);
            }
            if(plainText.length < BLOCK_SIZE)
                throw new KrbApErrException(31, encodedStrings[26], null);
            // Drops the 8-byte confounder; zero padding added by encrypt is not recorded, so it
            // stays. A 32-byte plaintext yields 24 bytes.
            decrypted = new byte[plainText.length - BLOCK_SIZE];
            System.arraycopy(plainText, BLOCK_SIZE, decrypted, 0, decrypted.length);
            if(Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug krb5debug = new Krb5Debug(encodedStrings[32] + Thread.currentThread().getName() + encodedStrings[34]);
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[29]);
            }
        }
        catch(KrbCryptoException ke) {
            throw ke;
        }
        catch(KrbApErrException ae) {
            throw ae;
        }
        catch(Exception e)
        {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            // Clears both derived keys on every exit path; the caller's base key is left as it is.
            if(encKey != null)
                Arrays.fill(encKey, (byte) 0);
            if(macKey != null)
                Arrays.fill(macKey, (byte) 0);
        }
    }

    /**
     * Encrypts the data
     *
     * @param data Plain text
     * @param key Key
     * @param usage Usage - key usage number
     *
     * @exception KrbCryptoException
     *
     *
     */
    @Override
    public final byte[] encrypt(byte data[], byte key[], int usage)
        throws KrbCryptoException
    {
        // Passing null makes the four-argument encrypt use ZERO_IV.
        return encrypt(data, key, null, usage);
    }

    /**
     * Encrypts the data
     *
     * @param data Plain text
     * @param key Key
     * @param iv - Initialization Vector
     * @param usage - Key usage number
     *
     * @exception KrbCryptoException
     *
     *
     */
    @Override
    public final byte[] encrypt(byte data[], byte key[], byte iv[], int usage)
        throws KrbCryptoException
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(encodedStrings[19]).append(Thread.currentThread().getName()).append(encodedStrings[18]).toString());
            krb5debug.out(Krb5Debug.CRYPTO, (new StringBuilder()).append(DES3).append(encodedStrings[20]).append(usage).toString());
        }
        // Same validation as decrypt, but with no minimum length: empty data gives an 8-byte
        // plaintext (confounder only) and a 28-byte result.
        checkInputs(data, key, iv, usage);
        if(iv == null)
        {
            iv = ZERO_IV;
        }
        byte[] encKey = null;
        byte[] macKey = null;
        try
        {
            byte usageArray[] = new byte[5];
            intToBytesMSBF(usage, usageArray);
            usageArray[4] = KD_ENCRYPTION;
            encKey = deriveKey(key, usageArray);
            usageArray[4] = KD_INTEGRITY;
            macKey = deriveKey(key, usageArray);
            int padSize = 0;
            // Pads to the next multiple of 8. With 13 data bytes the remainder is 5, padSize is 3,
            // the plaintext is 8+13+3 = 24 bytes, and the output is 24+20 = 44 bytes.
            int remainder = data.length % BLOCK_SIZE;
            if(remainder != 0)
            {
                padSize = BLOCK_SIZE - remainder;
            }
            // A fresh confounder on each call makes equal data under the same key and IV encrypt
            // differently.
            byte confounder[] = ConfounderGenerator.generate(BLOCK_SIZE);
            byte plainText[] = new byte[confounder.length + data.length + padSize];
            System.arraycopy(confounder, 0, plainText, 0, confounder.length);
            System.arraycopy(data, 0, plainText, confounder.length, data.length);
            if(padSize != 0)
                Arrays.fill(plainText, confounder.length + data.length, plainText.length, (byte) 0);
            byte eData[] = des3encrypt(plainText, iv, encKey, Cipher.ENCRYPT_MODE);
            // The HMAC covers the same padded plaintext that decrypt recomputes it over, so both
            // sides must build the plaintext identically.
            byte hmac[] = hmacSha1(plainText, macKey);
            // Output layout is ciphertext followed by the 20-byte HMAC, which is the split that
            // decrypt expects.
            byte returnData[] = new byte[eData.length + hmac.length];
            System.arraycopy(eData, 0, returnData, 0, eData.length);
            System.arraycopy(hmac, 0, returnData, eData.length, hmac.length);
            if(Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(encodedStrings[17]).append(Thread.currentThread().getName()).append(encodedStrings[22]).toString());
                krb5debug.out(Krb5Debug.CRYPTO, (new StringBuilder()).append(DES3).append(encodedStrings[21]).toString());
                krb5debug.out(Krb5Debug.CRYPTO, returnData);
            }
            return returnData;
        }
        catch(KrbCryptoException e) {
            throw e;
        }
        catch(Exception exception)
        {
            throw new KrbCryptoException(exception.toString(), true);
        }
        finally {
            // Zeroes the derived keys whether encryption succeeds or throws.
            if(encKey != null)
                Arrays.fill(encKey, (byte) 0);
            if(macKey != null)
                Arrays.fill(macKey, (byte) 0);
        }
    }

    /**
     * Rejects a null data or key array, a key that is not 24 bytes, and a non-null IV that is not
     * 8 bytes; a null IV is accepted here and replaced by the callers.
     */
    private void checkInputs(byte data[], byte key[], byte iv[], int usage)
    {
        if(data == null)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[39]);
        }
        if(key == null)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[40]);
        }
        if(key.length != KEY_SIZE)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[41], new Integer[] {
                new Integer(KEY_SIZE), new Integer(key.length)
            });
        }
        if(iv != null && iv.length != BLOCK_SIZE)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[38], new Integer[] {
                new Integer(BLOCK_SIZE), new Integer(iv.length)
            });
        }
    }

    /**
     * The mode argument is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; a null IV means all zeros.
     * Any provider failure, including input that the cipher rejects, is wrapped into
     * KrbCryptoException.
     */
    public static final byte[] des3encrypt(byte plainText[], byte iv[], byte key[], int mode)
        throws KrbCryptoException
    {
        try
        {
            Cipher cipher = Cipher.getInstance(encodedStrings[42]);
            SecretKeySpec sk = new SecretKeySpec(key, encodedStrings[44]);
            if(iv == null)
            {
                iv = ZERO_IV;
            }
            cipher.init(mode, sk, new IvParameterSpec(iv), new SecureRandom());
            byte returnValue[] = cipher.doFinal(plainText);
            if(Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(encodedStrings[45]).append(Thread.currentThread().getName()).append(encodedStrings[46]).toString());
                krb5debug.out(Krb5Debug.CRYPTO, (new StringBuilder()).append(DES3).append(encodedStrings[43]).toString());
            }
            return returnValue;
        }
        catch(Exception exception)
        {
            throw new KrbCryptoException(exception.toString(), true);
        }
    }

    /**
     * Computes an HMAC over the whole array with a fresh Mac instance on each call. A result whose
     * length is not 20 is refused with both lengths in the exception.
     */
    static final byte[] hmacSha1(byte data[], byte key[])
        throws KrbCryptoException
    {
        byte digest[] =  null;
        try
        {
            Mac mac = Mac.getInstance(encodedStrings[14]);
            mac.init(new SecretKeySpec(key, encodedStrings[12]));
            mac.update(data);
            digest = mac.doFinal();
        }
        catch(Exception exception)
        {
            throw new KrbCryptoException(exception.toString(), true);
        }
        if(digest.length != SHA1_DIGEST_SIZE)
        {
            throw new KrbCryptoException(encodedStrings[15], new Integer[] {
                new Integer(digest.length), new Integer(SHA1_DIGEST_SIZE)
            });
        }
        if(Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(encodedStrings[10]).append(Thread.currentThread().getName()).append(encodedStrings[11]).toString());
            krb5debug.out(Krb5Debug.CRYPTO, (new StringBuilder()).append(DES3).append(encodedStrings[13]).toString());
            krb5debug.out(Krb5Debug.CRYPTO, digest);
        }
        return digest;
    }

    /**
     * Writes only bytes 0 to 3 of a caller array, which must hold at least four bytes. Later bytes
     * are untouched, which is why encrypt and decrypt can set byte 4 afterwards. For example,
     * 0x0102030A is written as 01 02 03 0A.
     */
    static final void intToBytesMSBF(int value, byte retVal[])
    {
        retVal[0] = (byte)(value >>> 24);
        retVal[1] = (byte)(value >>> 16);
        retVal[2] = (byte)(value >>> 8);
        retVal[3] = (byte)value;
    }

    /**
     * Four-byte form used by deriveKey(byte[], int).
     */
    private static final byte[] intToBytesMSBF(int value)
    {
        byte retVal[] = new byte[4];
        retVal[0] = (byte)(value >>> 24);
        retVal[1] = (byte)(value >>> 16);
        retVal[2] = (byte)(value >>> 8);
        retVal[3] = (byte)value;
        return retVal;
    }

    /**
     * Folds the password through NFoldUtil to 21 bytes, expands them to a 24-byte key with
     * makeKey, and then derives the final key from that with the KERBEROS constant.
     */
    public static final byte[] stringToKey(String password)
        throws KrbCryptoException
    {
        if(password == null)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[24]);
        }
        byte key[] = makeKey((new NFoldUtil(password)).nfold(NFOLD_SIZE));
        return deriveKey(key, KERBEROS);
    }

    /**
     * The salt is appended to the password before folding; a null salt gives the same key as the
     * password alone.
     */
    public static final byte[] stringToKey(String password, String salt)
        throws KrbCryptoException
    {
        byte returnValue[] = null;
        if(salt != null)
            returnValue = stringToKey((new StringBuilder()).append(password).append(salt).toString());
        else
            returnValue = stringToKey(password);
        return returnValue;
    }

    /**
     * The charset used to encode the constant depends on Krb5PlatformCheck. If that encoding
     * throws, the platform default charset is used, so the derivation does not fail on an
     * unavailable charset name.
     */
    public static final byte[] deriveKey(byte inputKey[], String constant)
        throws KrbCryptoException
    {
        if(constant == null)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[1]);
        }
        byte constantBytes[] = null;
        try
        {
            if(Krb5PlatformCheck.check())
            {
                constantBytes = constant.getBytes(encodedStrings[0]);
            } else {
                constantBytes = constant.getBytes(encodedStrings[2]);
            }
        }
        catch(Exception e)
        {
            constantBytes = constant.getBytes();
        }
        return deriveKey(inputKey, constantBytes);
    }

    public static final byte[] deriveKey(byte inputKey[], int constant)
        throws KrbCryptoException
    {
        return deriveKey(inputKey, intToBytesMSBF(constant));
    }

    /**
     * Requires a non-null 24-byte input key and a non-null constant. The constant becomes one
     * 8-byte block, then 21 bytes are produced by repeatedly encrypting that block under the input
     * key and are expanded by makeKey.
     */
    public static final byte[] deriveKey(byte inputKey[], byte constant[])
        throws KrbCryptoException
    {

        if(inputKey == null)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[8]);
        }
        if(constant == null)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[5]);
        }
        if(inputKey.length != KEY_SIZE)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[3], new Integer[]{new Integer(KEY_SIZE), new Integer(inputKey.length)});
        }

        byte K[] = null;
        byte encrypted[] = null;
        byte DR[] = new byte[NFOLD_SIZE];
        // An 8-byte constant is used as is; any other length is folded to 8 bytes, so the 5-byte
        // usage constants are always folded.
        if(constant.length == BLOCK_SIZE)
        {
            K = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, K, 0, BLOCK_SIZE);
        } else
        {
            K = (new NFoldUtil(constant)).nfold(BLOCK_SIZE);
        }
        // Each pass encrypts the previous output with a zero IV. Pass 0 fills bytes 0 to 7 and
        // pass 8 fills bytes 8 to 15. At i = 16 only 5 bytes remain, so the last block is partly
        // copied and the loop stops.
        for(int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE)
        {
            encrypted = des3encrypt(K, null, inputKey, Cipher.ENCRYPT_MODE);
            if(NFOLD_SIZE - i <= BLOCK_SIZE)
            {
                System.arraycopy(encrypted, 0, DR, i, NFOLD_SIZE - i);
                break;
            }

            System.arraycopy(encrypted, 0, DR, i, BLOCK_SIZE);
            System.arraycopy(encrypted, 0, K, 0, BLOCK_SIZE);
        }

        // Clears the intermediate blocks; DR itself is handed to makeKey.
        Arrays.fill(K, (byte) 0);
        Arrays.fill(encrypted, (byte) 0);

        byte key[] = makeKey(DR);
        if(Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(encodedStrings[4]).append(Thread.currentThread().getName()).append(encodedStrings[6]).toString());
            krb5debug.out(Krb5Debug.CRYPTO, (new StringBuilder()).append(DES3).append(encodedStrings[7]).toString());
        }
        return key;
    }

    /**
     * Requires exactly 21 bytes. Each 7-byte group becomes one 8-byte block: group i goes to
     * key[8i..8i+6], so group 1 copies rData[7..13] into key[8..14].
     */
    private static final byte[] makeKey(byte rData[])
    {
        if(rData == null)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[48]);
        }
        if(rData.length != NFOLD_SIZE)
        {
            I18NException.throwIllegalArgumentException(encodedStrings[47], new Integer[]{new Integer(rData.length), new Integer(NFOLD_SIZE)});
        }
        byte key[] = new byte[KEY_SIZE];
        for(int i = 0; i < 3; i++)
        {
            System.arraycopy(rData, i * 7, key, i * 8, 7);
            // The eighth byte collects the lowest bit of each of the seven copied bytes, shifted
            // into bit positions 1 through 7, so none of the material in those bits is lost.
            key[i * 8 + 7] = (byte)(((key[i * 8] & 255 & 1) << 1) | ((key[i * 8 + 1] & 255 & 1) << 2) |
                                    ((key[i * 8 + 2] & 255 & 1) << 3) | ((key[i * 8 + 3] & 255 & 1) << 4) |
                                    ((key[i * 8 + 4] & 255 & 1) << 5) | ((key[i * 8 + 5] & 255 & 1) << 6) |
                                    ((key[i * 8 + 6] & 255 & 1) << 7));
            // DesKeyParity.setParity then processes the 8-byte block at this offset before the
            // next group is filled.
            DesKeyParity.setParity(key, i * 8);
        }

        return key;
    }
}
