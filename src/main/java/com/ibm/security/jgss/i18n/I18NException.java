/*
 * Turns a message key, with optional arguments, into the text of a thrown exception, using the
 * exception resource bundle. Every public method always throws, so a caller that must return a
 * value after a call still ends with an unreachable return.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws the exceptions of the library with their messages read from the
 * exception resource: a key with no message stands for itself.
 */
public final class I18NException
{
	/**
	 * Private, so the class holds only static helpers.
	 */
	private I18NException()
	{
	}

	private static String message(String key, Object[] arguments)
	{
		PropertyResource resource = PropertyResource.getExceptionInstance();
		// Null arguments take the plain lookup, so literal braces in such messages are never
		// processed by MessageFormat.
		return (arguments == null) ? resource.getString(key)
			: resource.getFormattedString(key, arguments);
	}

	public static void throwGSSException(int major, int minor, String key)
		throws GSSException
	{
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] arguments)
		throws GSSException
	{
		throw new GSSException(major, minor, message(key, arguments));
	}

	public static void throwIllegalArgumentException(String key)
	{
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] arguments)
	{
		throw new IllegalArgumentException(message(key, arguments));
	}

	public static void throwIllegalStateException(String key)
	{
		throwIllegalStateException(key, null);
	}

	public static void throwIllegalStateException(String key, Object[] arguments)
	{
		throw new IllegalStateException(message(key, arguments));
	}

	public static void throwIOException(String key)
		throws IOException
	{
		// There is no argument variant here, so IOException messages are never formatted.
		throw new IOException(message(key, null));
	}

	public static void throwUnsupportedOperationException(String key)
	{
		throw new UnsupportedOperationException(message(key, null));
	}
}
