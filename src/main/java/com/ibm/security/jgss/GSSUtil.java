/*
 * Reads two SPNEGO behavior switches from system properties on every call, so a change to a
 * property affects later calls.
 */
package com.ibm.security.jgss;

/**
 * Settings of the GSS-API implementation, read from system properties.
 */
public class GSSUtil
{
	/**
	 * Tells whether SPNEGO behaves as RFC 2478 (rather than RFC 4178) has it:
	 * the setting com.ibm.security.jgss.spnego.rfc2478.
	 */
	public static boolean is2478Behavior()
	{
		// Boolean.getBoolean is true only for the text "true" in any letter case; an unset
		// property gives false.
		return Boolean.getBoolean("com.ibm.security.jgss.spnego.rfc2478");
	}

	/**
	 * Tells whether SPNEGO tokens follow Microsoft's interpretation (the response
	 * token stands in for the mechListMIC): the setting com.ibm.security.jgss.spnego.msinterop.
	 */
	public static boolean useMSInterop()
	{
		return Boolean.getBoolean("com.ibm.security.jgss.spnego.msinterop");
	}
}
