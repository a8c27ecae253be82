package com.ibm.security.jgss.i18n;

/**
 * A source of localized messages, looked up by key.
 */
public interface I18NResource
{
	/**
	 * Returns the message of the key, or the key itself when it has none.
	 */
	String getString(String key);

	/**
	 * Returns the message of the key with its insertion strings replaced by the arguments.
	 */
	String getFormattedString(String key, Object[] arguments);
}
