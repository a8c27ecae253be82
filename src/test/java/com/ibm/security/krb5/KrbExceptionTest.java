/*
 * Checks KrbException: building it from a code resolves a text message, and building it from a
 * parsed KRB-ERROR keeps that error object. Equality covers both the code and the error contents.
 * It also checks that the KRB-ERROR parser throws Asn1Exception for another message type.
 * PREAUTH_REQUIRED is also used by Rfc4120TypesTest.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class KrbExceptionTest {

    /**
     * A KRB-ERROR of code 25 (KDC_ERR_PREAUTH_REQUIRED) for alice@EXAMPLE.COM, stime 20240102030405Z, susec 123456,
     * e-data METHOD-DATA { PA-ETYPE-INFO2 { {18, "EXAMPLE.COMalice"}, {17} }, PA-ENC-TIMESTAMP "" }.
     */
    static final byte[] PREAUTH_REQUIRED = HexFormat.of().parseHex(
            "7e81c03081bda003020105a10302011ea411180f32303234303130323033303430355aa505020301e240a603020119"
            + "a70d1b0b4558414d504c452e434f4da8123010a003020101a10930071b05616c696365a90d1b0b4558414d504c452e434f4d"
            + "aa20301ea003020102a11730151b066b72627467741b0b4558414d504c452e434f4dac3e043c303a302da103020113a226"
            + "042430223019a003020112a1121b104558414d504c452e434f4d616c6963653005a0030201113009a103020102a2020400");

    @Test
    void protocolCodeGivesItsMessage() {
        String message = new KrbException(25).getMessage();
        assertNotNull(message);
        // The message must be resolved text, not the bare lookup key for code 25.
        assertNotEquals(Krb5.getErrorMessageKey(25), message);
    }

    @Test
    void carriesTheKdcErrorAndComparesByCodeAndError() throws Exception {
        KRBError error = new KRBError(PREAUTH_REQUIRED);
        KrbException e = new KrbException(error.getErrorCode(), error);
        assertEquals(25, e.returnCode());
        assertSame(error, e.getError());
        assertNotNull(e.toString());

        KrbException same = new KrbException(25, new KRBError(PREAUTH_REQUIRED));
        // Two separately parsed errors from the same bytes make equal exceptions with equal hash
        // codes.
        assertEquals(e, same);
        assertEquals(e.hashCode(), same.hashCode());
        // The same code without an attached error, or the same error under another code, is
        // unequal.
        assertNotEquals(e, new KrbException(25));
        assertNotEquals(e, new KrbException(24, error));
    }

    @Test
    void asn1ExceptionForAnotherMessage() {
        // an AP-REP ([APPLICATION 15]) where a KRB-ERROR is expected
        Asn1Exception e = assertThrows(Asn1Exception.class,
                () -> new KRBError(HexFormat.of().parseHex("6f03300100")));
        // The parser reports the wrong application tag through this return code.
        assertEquals(906, e.returnCode());
        assertNotNull(e.getMessage());
    }
}
