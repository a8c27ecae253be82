/*
 * Checks that Config reads a krb5.conf profile from the file named by java.security.krb5.conf: the
 * default realm, the realm's KDC list and the address setting. KerberosEType turns a named enctype
 * list into etype numbers. The property is global, so it is restored (or cleared if it was unset)
 * and the temporary file is deleted in finally.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.KerberosEType;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void readsRealmsEnctypesAndAddressesOfAProfile() throws Exception {
        File file = File.createTempFile("krb5", ".conf");
        // The realm has two kdc lines, which must accumulate in file order, with the port kept as
        // written. The OTHER realm must not leak into the list.
        Files.writeString(file.toPath(), "# a comment\n[libdefaults]\n default_realm = EXAMPLE.COM\n"
                + " default_tkt_enctypes = aes128-cts des3-cbc-sha1, unknown aes256-cts-hmac-sha1-96\n"
                + " noaddresses = false\n[realms]\n EXAMPLE.COM = {\n  kdc = kdc1.example.com:750\n"
                + "  admin_server = kdc1.example.com\n  kdc = kdc2.example.com\n }\n OTHER = {\n  kdc = other\n }\n");
        String saved = System.getProperty("java.security.krb5.conf");
        System.setProperty("java.security.krb5.conf", file.getPath());
        try {
            Config config = Config.getInstance();
            assertEquals("EXAMPLE.COM", config.getDefaultRealm());
            assertArrayEquals(new String[] { "kdc1.example.com:750", "kdc2.example.com" },
                    config.getKdcList("EXAMPLE.COM"));
            assertTrue(config.useAddresses());
            // 1465 is the value returned when the profile sets no udp_preference_limit.
            assertEquals(1465, config.getUdpPreferenceLimit());
            // Commas and spaces both separate names. "aes128-cts" gives 17, "des3-cbc-sha1" gives
            // 16, the unknown name is dropped and "aes256-cts-hmac-sha1-96" gives 18.
            assertArrayEquals(new int[] { 17, 16, 18 }, KerberosEType.getETypes("default_tkt_enctypes"));
            // Only etypes that have a key are kept, in the profile's order (17 before 18), not in
            // the keys' order.
            assertArrayEquals(new int[] { 17, 18 }, KerberosEType.getETypes("default_tkt_enctypes",
                    new EncryptionKey[] { new EncryptionKey(18, new byte[32]), new EncryptionKey(17, new byte[16]) }));
            // A setting the profile lacks falls back to 18 then 17.
            assertArrayEquals(new int[] { 18, 17 }, KerberosEType.getETypes(""));
        } finally {
            if (saved == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", saved);
            }
            file.delete();
        }
    }
}
