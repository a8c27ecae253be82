/*
 * Computes n-fold one bit at a time: each bit of the repeated, rotated input is added into an int
 * per output byte, and the carries are then folded back around.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1: the input is repeated, each
 * copy rotated 13 bits further to the right, up to the least common multiple
 * of the input and output lengths, and the output-sized chunks are added with
 * ones' complement addition.
 */
public class NFoldUtil {

    private final byte[] input;

    public NFoldUtil(byte[] input) {
        this.input = input;
    }

    public NFoldUtil(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    /** Folds the input to nbytes bytes. */
    public byte[] nfold(int nbytes) {
        int k = input.length * 8;
        int n = nbytes * 8;
        // The k == 0 test avoids dividing by zero, so an empty input folds to all-zero bytes.
        int lcm = (k == 0) ? 0 : k / gcd(k, n) * n;
        int[] sum = new int[nbytes];
        // For example, 5 input bytes folded to 16 give k = 40, n = 128 and lcm = 640, that is 16
        // copies summed as five 128-bit chunks.
        for (int pos = 0; pos < lcm; pos++) {
            // bit pos of the repeated string: bit (pos % k) of copy pos / k, rotated right by 13 bits a copy
            int bit = Math.floorMod(pos % k - 13 * (pos / k), k);
            if ((input[bit >> 3] >> (7 - (bit & 7)) & 1) != 0) {
                // pos & 7 equals (pos % n) & 7 because n is a multiple of 8; the ints hold sums
                // whose carries are not yet propagated.
                sum[(pos % n) >> 3] += 0x80 >> (pos & 7);
            }
        }
        int carry;
        do {
            carry = 0;
            // Carries run from the last byte to the first, and what leaves the first byte is added
            // back at the end, repeating until nothing is left over.
            for (int i = nbytes - 1; i >= 0; i--) {
                carry += sum[i];
                sum[i] = carry & 0xff;
                carry >>>= 8;
            }
            // end-around carry of the ones' complement addition
            sum[nbytes - 1] += carry;
        } while (carry != 0);
        byte[] out = new byte[nbytes];
        for (int i = 0; i < nbytes; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return (b == 0) ? a : gcd(b, a % b);
    }
}
