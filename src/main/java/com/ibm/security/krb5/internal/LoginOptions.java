package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The options a credential of a cache is looked up with: the KDC options it was requested with.
 */
public class LoginOptions extends KDCOptions {
}
