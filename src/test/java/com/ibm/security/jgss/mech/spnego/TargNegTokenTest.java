/*
 * Checks the SPNEGO target token: encode() writes a DER SEQUENCE of optional context-tagged
 * fields, and the DerInputStream constructor reads it back. Absent fields must stay absent, and
 * unknown tags or mistyped field contents must raise IOException.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class TargNegTokenTest
{
	@Test
	void encodesAndParsesBack() throws Exception
	{
		Oid krb5 = new Oid("1.2.840.113554.1.2.2");
		TargNegToken token = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, krb5,
			new byte[] { 1, 2, 3 }, new byte[] { 9, 8 });
		byte[] encoded = token.encode();
		// SEQUENCE { [0] ENUMERATED 1, [1] OID 1.2.840.113554.1.2.2, ... }
		assertEquals(0x30, encoded[0]);
		// Index 2 is the first field, after the SEQUENCE tag and its one-byte length; 0xa0 is
		// context tag [0].
		assertEquals((byte) 0xa0, encoded[2]);
		// Index 4 follows the [0] tag and its length; 0x0a is ENUMERATED.
		assertEquals(0x0a, encoded[4]);

		TargNegToken parsed = new TargNegToken(new DerInputStream(encoded));
		assertEquals(Integer.valueOf(1), parsed.getNegResult());
		assertEquals(krb5, parsed.getSupportedMech());
		assertArrayEquals(new byte[] { 1, 2, 3 }, parsed.getResponseToken());
		assertArrayEquals(new byte[] { 9, 8 }, parsed.getMechListMIC());
		// toString shows the token's bytes in hex, so the response token's byte 3 appears as "03".
		assertTrue(token.toString().contains("03"));
	}

	@Test
	void absentFieldsStayAbsent() throws Exception
	{
		// Null fields are left out when encoding, and the parser must then return null for them.
		TargNegToken parsed = new TargNegToken(new DerInputStream(
			new TargNegToken(TargNegToken.REJECT, null, null, null).encode()));
		assertEquals(Integer.valueOf(TargNegToken.REJECT), parsed.getNegResult());
		assertNull(parsed.getSupportedMech());
		assertNull(parsed.getResponseToken());
		assertNull(parsed.getMechListMIC());
	}

	@Test
	void unknownFieldIsRefused()
	{
		// SEQUENCE { [4] OCTET STRING 00 }
		byte[] bad = { 0x30, 0x05, (byte) 0xa4, 0x03, 0x04, 0x01, 0x00 };
		assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(bad)));
		// a field whose contents are not of its type
		byte[] wrongType = { 0x30, 0x05, (byte) 0xa2, 0x03, 0x02, 0x01, 0x00 };
		assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(wrongType)));
	}
}
