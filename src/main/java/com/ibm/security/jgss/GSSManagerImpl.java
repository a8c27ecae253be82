/*
 * Parses the Kerberos V5 mechanism identifier once, when the class loads; a parse failure becomes
 * ExceptionInInitializerError.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms of this GSS-API implementation.
 */
public class GSSManagerImpl
{
	/** The Kerberos V5 mechanism, RFC 1964: { iso(1) member-body(2) US(840) mit(113554) infosys(1) gssapi(2) krb5(2) }. */
	public static final Oid MECH_TYPE_KRB5;

	static
	{
		try
		{
			MECH_TYPE_KRB5 = new Oid("1.2.840.113554.1.2.2");
		}
		catch (GSSException e)
		{
			// The exception is wrapped because a static initializer cannot throw the checked
			// GSSException.
			throw new ExceptionInInitializerError(e);
		}
	}
}
