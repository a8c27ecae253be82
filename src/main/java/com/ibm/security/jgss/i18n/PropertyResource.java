/*
 * Looks up localized messages in one of two bundles; each bundle is loaded once, on first request,
 * and then shared. A missing key falls back to the key text, so a lookup of an unknown key never
 * fails.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the library, read from the property files of this package:
 * one for general text, one for the text of exceptions.
 */
public class PropertyResource implements I18NResource
{
	private static PropertyResource generalInstance;
	private static PropertyResource exceptionInstance;

	private final ResourceBundle bundle;

	private PropertyResource(String bundleName)
	{
		bundle = ResourceBundle.getBundle(bundleName);
	}

	/**
	 * synchronized makes sure the lazy creation happens only once, even when first calls run
	 * concurrently.
	 */
	public static synchronized PropertyResource getGeneralInstance()
	{
		if (generalInstance == null)
			generalInstance = new PropertyResource("com.ibm.security.jgss.i18n.general");
		return generalInstance;
	}

	public static synchronized PropertyResource getExceptionInstance()
	{
		if (exceptionInstance == null)
			exceptionInstance = new PropertyResource("com.ibm.security.jgss.i18n.exception");
		return exceptionInstance;
	}

	@Override
	public String getString(String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}

	@Override
	public String getFormattedString(String key, Object[] arguments)
	{
		// A missing key is used as the pattern itself, so any placeholders in the key text are
		// replaced too.
		return MessageFormat.format(getString(key), arguments);
	}
}
