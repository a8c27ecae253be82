/*
 * Holds one PA-DATA item as a type and a raw value, and encodes and decodes it. The static methods
 * read the salt hints a KDC sends: getSaltAndParams and getPreferredEType both rely on etypeInfo,
 * which returns entries in the KDC's order. A PW-SALT item matters only when no etype info entries
 * exist at all. A malformed etype info value makes both public helpers throw IOException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pre-authentication data (RFC 4120 section 5.2.7):
 * <pre>
 * PA-DATA ::= SEQUENCE {
 *         -- NOTE: first tag is [1], not [0]
 *         padata-type     [1] Int32,
 *         padata-value    [2] OCTET STRING
 * }
 * </pre>
 */
public class PAData {

    // PA-PW-SALT, PA-ETYPE-INFO and PA-ETYPE-INFO2 of RFC 4120 section 7.5.2
    private static final int PW_SALT = 3;
    private static final int ETYPE_INFO = 11;
    private static final int ETYPE_INFO2 = 19;

    private final int type;

    private final byte[] value;

    /**
     * The value is cloned, so later changes to the caller's array do not alter this item.
     */
    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value.clone();
    }

    /** Decodes the PA-DATA that comes next in the stream. */
    public PAData(DerInputStream der) throws IOException {
        // Consumes one SEQUENCE from der, so a caller can read several items from one stream, as
        // KRBError does for METHOD-DATA.
        DerInputStream in = der.getSequenceData();
        this.type = in.getExplicit(1, false).getInteger();
        this.value = in.getExplicit(2, false).getOctetString();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(type);
        out.putExplicit(1, temp);
        temp.putOctetString(value);
        out.putExplicit(2, temp);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }

    /**
     * Returns the salt and string-to-key parameters the KDC gave for the encryption type: from its
     * ETYPE-INFO2, else its ETYPE-INFO, else its PW-SALT; null when it gave none for that type.
     */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] pa) throws IOException {
        // Matching is by etype against entries in the KDC's order, so the first entry for that
        // type wins.
        List<SaltAndParams> info = etypeInfo(pa);
        for (SaltAndParams snp : info) {
            if (snp.etype == etype) {
                return snp;
            }
        }
        // PW-SALT is consulted only when the etype info list is empty. If ETYPE-INFO2 lists 18 and
        // 17 and the caller asks for 23, the result is null even when a PW-SALT item is present. A
        // PW-SALT salt is read as UTF-8 and has no parameters.
        for (PAData p : info.isEmpty() && pa != null ? pa : new PAData[0]) {
            if (p.type == PW_SALT) {
                return new SaltAndParams(etype, new String(p.value, StandardCharsets.UTF_8), null);
            }
        }
        return null;
    }

    /** Returns the first encryption type of the KDC's ETYPE-INFO2 (else ETYPE-INFO), or the fallback. */
    public static int getPreferredEType(PAData[] pa, int fallback) throws IOException {
        List<SaltAndParams> info = etypeInfo(pa);
        // Example: entries for 18 then 17 give 18; a null pa, or one without etype info, gives
        // fallback.
        return info.isEmpty() ? fallback : info.get(0).etype;
    }

    /**
     * Reads the entries of the first ETYPE-INFO2, else of the first ETYPE-INFO (RFC 4120 section 5.2.7.4/5):
     * <pre>
     * ETYPE-INFO2-ENTRY ::= SEQUENCE {
     *         etype           [0] Int32,
     *         salt            [1] KerberosString OPTIONAL,
     *         s2kparams       [2] OCTET STRING OPTIONAL
     * }
     * ETYPE-INFO-ENTRY ::= SEQUENCE {
     *         etype           [0] Int32,
     *         salt            [1] OCTET STRING OPTIONAL
     * }
     * </pre>
     */
    private static List<SaltAndParams> etypeInfo(PAData[] pa) throws IOException {
        List<SaltAndParams> entries = new ArrayList<>();
        // ETYPE-INFO2 is tried first, and the method returns after the first item of a type. Later
        // items are ignored, and an ETYPE-INFO2 item with no entries returns the empty list
        // without looking at ETYPE-INFO.
        for (int type : new int[] { ETYPE_INFO2, ETYPE_INFO }) {
            for (PAData p : pa == null ? new PAData[0] : pa) {
                if (p.type != type) {
                    continue;
                }
                // A value that is not the expected DER throws IOException, which neither public
                // caller catches.
                DerInputStream in = new DerInputStream(p.value).getSequenceData();
                while (in.available() > 0) {
                    DerInputStream entry = in.getSequenceData();
                    int etype = entry.getExplicit(0, false).getInteger();
                    DerInputStream salt = entry.getExplicit(1, true);
                    // Only ETYPE-INFO2 carries s2kparams; the ETYPE-INFO salt is an octet string
                    // that is turned into text as UTF-8.
                    DerInputStream params = type == ETYPE_INFO2 ? entry.getExplicit(2, true) : null;
                    entries.add(new SaltAndParams(etype,
                            salt == null ? null : type == ETYPE_INFO2 ? salt.getGeneralString()
                                    : new String(salt.getOctetString(), StandardCharsets.UTF_8),
                            params == null ? null : params.getOctetString()));
                }
                return entries;
            }
        }
        return entries;
    }

    /** The salt and string-to-key parameters of an encryption type, each null when the KDC gave none. */
    public static class SaltAndParams {

        /**
         * Private, so only code within PAData can compare it; callers read salt and params.
         */
        private final int etype;

        public final String salt;

        public final byte[] params;

        SaltAndParams(int etype, String salt, byte[] params) {
            this.etype = etype;
            this.salt = salt;
            this.params = params;
        }
    }
}
