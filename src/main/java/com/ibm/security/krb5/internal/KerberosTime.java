/*
 * Holds an instant as milliseconds since the epoch and converts it to and from the GeneralizedTime
 * text of Kerberos. Parsing and encoding share one UTC formatter with whole seconds, so
 * milliseconds survive only in memory and in getMicroSeconds.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A Kerberos time (RFC 4120 section 5.2.3): a GeneralizedTime "YYYYMMDDHHMMSSZ" in UTC, whole seconds.
 * The milliseconds of a local time are kept for its microseconds field.
 */
public class KerberosTime {

    /**
     * The pattern has no fraction and ends in a literal Z, so formatting drops milliseconds. For
     * example, KerberosTime(1500) encodes as second 1 and decodes back as 1000, which no longer
     * equals the original.
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("uuuuMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    private final long time;

    /** A time in milliseconds since the epoch. */
    public KerberosTime(long time) {
        this.time = time;
    }

    /** Parses the text of a GeneralizedTime. */
    public KerberosTime(String time) throws Asn1Exception {
        try {
            // Any text the formatter rejects becomes Asn1Exception 900 rather than a
            // DateTimeParseException.
            this.time = FORMAT.parse(time, Instant::from).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new Asn1Exception(900); // ASN1_BAD_TIMEFORMAT
        }
    }

    public static KerberosTime now() {
        return new KerberosTime(System.currentTimeMillis());
    }

    /** Returns the time in milliseconds since the epoch. */
    public long getTime() {
        return time;
    }

    /** Returns the microseconds within the second (the cusec of RFC 4120). */
    public int getMicroSeconds() {
        // Takes the milliseconds within the second and scales them: 1500 ms gives 500 * 1000 =
        // 500000 microseconds, so the result is always a multiple of 1000.
        return (int) (time % 1000) * 1000;
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(FORMAT.format(Instant.ofEpochMilli(time)));
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares milliseconds, which is finer than the encoding, so two times that
        // encode identically can still differ.
        return other instanceof KerberosTime && time == ((KerberosTime) other).time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }
}
