/*
 * Kerberos exception for ASN.1 errors: each instance passes a fixed message, built once in the
 * static initializer, together with the caller's error code to KrbException.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException
{

    private static final long serialVersionUID = -1976048972908891791L;
    private static final String message;

    static
    {
        // Each character is XORed with a key that repeats every five positions, and the interned
        // result is shared by every instance.
        char chars[] = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        // XOR each character with a repeating five-value key
        while(pos < length)
        {
            int key;
            switch(pos % 5)
            {
            case 0:
                key = 69;
                break;

            case 1:
                key = 57;
                break;

            case 2:
                key = 17;
                break;

            case 3:
                key = 35;
                break;

            default:
                key = 59;
                break;
            }
            chars[pos] = (char)(chars[pos] ^ key);
            pos++;
        }

        message = (new String(chars)).intern();
    }

    public Asn1Exception(int errorCode)
    {
        super(message, errorCode);
    }
}
