/*
 * Parses and builds the RFC 2743 initial token framing around a mechanism token. The stream
 * constructor consumes the tag, the length and the OID, then the mechanism token if asked, and
 * leaves the stream just after whatever it read. asn1Encode writes the same layout back. Both
 * directions use at most three length bytes.
 */
package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of the initial context token of RFC 2743 section 3.1:
 * the tag 0x60, a DER length, the mechanism's OBJECT IDENTIFIER, then the
 * token of the mechanism.
 */
public class TokenHeader
{
	private static final int TOKEN_TAG = 0x60;

	private final Oid mechanism;
	private byte[] mechToken;

	public TokenHeader(Oid mechanism, byte[] mechToken)
	{
		this.mechanism = mechanism;
		this.mechToken = mechToken;
	}

	public TokenHeader(byte[] token, boolean readMechToken)
		throws GSSException, IOException
	{
		this(new ByteArrayInputStream(token), readMechToken);
	}

	/**
	 * Reads the header of a framed token, and the mechanism token after it
	 * when readMechToken is true.
	 */
	public TokenHeader(InputStream in, boolean readMechToken)
		throws GSSException, IOException
	{
		if (in.read() != TOKEN_TAG)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		// The length covers the OID encoding and the mechanism token together, which is why the
		// OID's size is subtracted below.
		int length = readLength(in);
		mechanism = new Oid(in);
		int mechLength = length - mechanism.getDER().length;
		if (mechLength < 0)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		// When the token is not read, mechToken stays null, and asn1Encode needs it set.
		if (readMechToken)
		{
			// readNBytes returns fewer bytes at the end of the stream instead of failing, so a
			// short read is turned into EOFException here.
			mechToken = in.readNBytes(mechLength);
			if (mechToken.length != mechLength)
				throw new EOFException();
		}
	}

	private static int readLength(InputStream in) throws IOException
	{
		int length = in.read();
		if (length < 0)
			throw new EOFException();
		if (length < 0x80)
			return length;
		int count = length & 0x7f;
		// Count 0 is the indefinite form, and a count above 3 would allow lengths longer than this
		// class writes; both are rejected. Example: 0x82 0x01 0x2C gives count 2 and length 300.
		if (count == 0 || count > 3)
			throw new IOException();
		length = 0;
		for (int i = 0; i < count; i++)
		{
			int b = in.read();
			if (b < 0)
				throw new EOFException();
			length = (length << 8) | b;
		}
		return length;
	}

	public Oid getMechanism()
	{
		return mechanism;
	}

	public byte[] getMechToken()
	{
		return mechToken;
	}

	/**
	 * Returns the framed token: header and mechanism token.
	 */
	public byte[] asn1Encode() throws GSSException
	{
		byte[] oid = mechanism.getDER();
		int length = oid.length + mechToken.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(TOKEN_TAG);
		if (length < 0x80)
			out.write(length);
		else
		{
			// Picks the fewest length bytes. For 300, which exceeds 0xff, count is 2 and the bytes
			// are 0x82 0x01 0x2C; write(int) keeps only the low 8 bits of each shifted value.
			int count = (length > 0xffff) ? 3 : (length > 0xff) ? 2 : 1;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--)
				out.write(length >>> (8 * i));
		}
		out.write(oid, 0, oid.length);
		out.write(mechToken, 0, mechToken.length);
		return out.toByteArray();
	}
}
