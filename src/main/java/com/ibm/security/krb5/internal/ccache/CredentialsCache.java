package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/**
 * The methods of a credential cache stored in a file that CCache does not hold.
 */
public interface CredentialsCache {

    /** Writes the cache to its file. */
    void write() throws IOException, Asn1Exception;

    /** Gets the credential for the named service, or <code>null</code>. */
    Credential findCredentialByName(PrincipalName principal);

    /** Gets the credentials of the ticket granting ticket, with the proxy the cache names, or <code>null</code>. */
    Credentials getCredentialsWithProxy();

    /** Drops the contents of the cache and deletes its file. */
    void destroy();
}
