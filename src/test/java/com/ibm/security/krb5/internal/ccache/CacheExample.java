/*
 * Gets a TGT from the KDC with a password through KrbAsReqBuilder, then adds its cache form to a
 * FileCredentialsCache. The cache is loaded from the given file or from the default cache, and
 * write() saves it. Arguments are positional: principal, password, optional cache file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;

/**
 * The README's example: gets a TGT with a password from the KDC that krb5.conf names (the setting
 * java.security.krb5.conf) and stores it in a cache file, or in the default cache (KRB5CCNAME) when no
 * file is given.
 * <pre>
 * CacheExample principal password [cache-file]
 * </pre>
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        PrincipalName client = new PrincipalName(args[0]);
        // getCCreds returns the credential in the form the cache stores.
        Credential tgt = new KrbAsReqBuilder(client, args[1].toCharArray()).action().getCCreds();
        FileCredentialsCache cache = args.length > 2 ? FileCredentialsCache.loadFrom(client, args[2])
                : FileCredentialsCache.loadDefault(client);
        cache.addCredential(tgt);
        cache.write();
        // Prints the path held in CCache.filename after the write.
        System.out.println(tgt.getServiceName() + " of " + client + " stored in " + CCache.filename);
    }
}
