/*
 * Returns the raw debug property value, or null when it is unset, as a PrivilegedAction that
 * AccessController.doPrivileged can run.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug setting of the GSS-API implementation: the system property
 * com.ibm.security.jgss.debug, a list of categories.
 */
class DebugPropertyAction implements PrivilegedAction<String>
{
	@Override
	public String run()
	{
		return System.getProperty("com.ibm.security.jgss.debug");
	}
}
