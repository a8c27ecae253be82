/*
 * Manages a Kerberos credentials cache kept in a file: static factories resolve a path, then
 * either read an existing file through load or create a new one through store, which writes only
 * the client principal and reads it back. Once loaded, credentials live in the inherited
 * credentialsList and config entries in a local list, and write() serialises both back to the same
 * path. Because filename is assigned from static methods it is a static field, so every instance
 * reads and writes whichever path was resolved last. getCredentialsWithProxy builds on getTgt and
 * the config entries to attach an optional proxy credential.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

public class FileCredentialsCache extends CCache implements CredentialsCache {
    /**
     * Config entries are held only in memory until write() emits each of them after the
     * credentials.
     */
    private List<CacheConfigEntry> configEntries = new ArrayList<>();
    /**
     * Filled once by the static initializer; messages, property keys and name prefixes are picked
     * from it by fixed index.
     */
    private static final String[] STRINGS;

    /**
     * Returns null rather than throwing when no path can be resolved, the file is absent, or
     * reading fails with IOException or KrbException; such failures are printed only when cache
     * debugging is on.
     */
    public static FileCredentialsCache open(PrincipalName principalName, String filePath) {
        try {
            FileCredentialsCache ccache = new FileCredentialsCache();
            // A null path means the default location from getDefaultCachePath, which is itself
            // resolved and may still be null.
            if(filePath == null) {
                filename = getDefaultCachePath();
                if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(STRINGS[31] + Thread.currentThread().getName() + STRINGS[30]).out(Krb5Debug.CCACHE, STRINGS[32] + filename);
                }
            } else {
                filename = resolvePath(filePath);
            }

            if(filename == null || !new File(filename).exists()) {
                return null;
            }

            // The caller's principal is stored before load runs, so it is in place while the file
            // is read.
            if(principalName != null) {
                ccache.primaryPrincipal = principalName;
            }

            // The stream is closed in finally so a load failure does not leak the file handle.
            CCacheInputStream ccacheStream = new CCacheInputStream(new FileInputStream(filename));
            try {
                ccache.load(ccacheStream);
            } finally {
                ccacheStream.close();
            }
            return ccache;
        } catch (IOException ioe) {
            if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                System.out.println(ioe);
            }
        } catch (KrbException ke) {
            if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                System.out.println(ke);
            }
        }

        return null;
    }

    /**
     * Returns null when the default cache file does not exist or cannot be read.
     */
    public static FileCredentialsCache openDefault() {
        return open(null, null);
    }

    /**
     * Creates or overwrites the cache file at path with just the client principal; null comes back
     * if the path cannot be resolved or writing or reloading fails.
     */
    static FileCredentialsCache loadFrom(PrincipalName client, String path) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            filename = resolvePath(path);
            if(filename == null) {
                return null;
            }

            cache.store(client, filename);
            return cache;
        } catch (IOException | KrbException ex) {
            return null;
        }
    }

    /**
     * Same as loadFrom but targets the default path, which is not checked for null before store is
     * called.
     */
    static FileCredentialsCache loadDefault(PrincipalName client) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            filename = getDefaultCachePath();
            cache.store(client, filename);
            return cache;
        } catch (IOException | KrbException ex) {
            return null;
        }
    }

    boolean fileExists(String f_path) {
        return new File(f_path).exists();
    }

    /**
     * Sets the format version to 0x0503, then writes a file containing only the principal. Opening
     * FileOutputStream truncates any existing file, so earlier credentials there are lost. The
     * file is then read back through load so the in-memory state is populated from what was just
     * written.
     */
    synchronized void store(PrincipalName client, String f_path) throws IOException, KrbException {
        this.primaryPrincipal = client;
        version = 0x0503;
        CCacheOutputStream ccos = new CCacheOutputStream(new FileOutputStream(f_path), version);
        try {
            ccos.writePrincipal(this.primaryPrincipal);
        } finally {
            ccos.close();
        }
        CCacheInputStream ccis = new CCacheInputStream(new FileInputStream(f_path));
        try {
            load(ccis);
        } finally {
            ccis.close();
        }
    }

    @Override
    public void addCredential(Credential cred) {
        if(credentialsList.isEmpty()) {
            credentialsList.addElement(cred);
        } else {
            boolean found = false;

            for(int i = 0; i < credentialsList.size(); ++i) {
                Credential savedCred = credentialsList.elementAt(i);
                if(this.namesEqual(cred.serviceName.getNameStrings(), savedCred.serviceName.getNameStrings())
                        && cred.serviceName.getRealmString().equalsIgnoreCase(savedCred.serviceName.getRealmString())) {
                    found = true;
                    if(cred.endTime.getTime() >= savedCred.endTime.getTime()) {
                        if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                            new Krb5Debug(STRINGS[40] + Thread.currentThread().getName() + STRINGS[38]).out(Krb5Debug.CCACHE, STRINGS[39]);
                        }

                        // Removal followed by append moves the fresher credential to the tail,
                        // which getTgt scans first.
                        credentialsList.removeElementAt(i);
                        credentialsList.addElement(cred);
                    }
                }
            }

            // Reached only when no saved entry shared both name and realm, so the credential is
            // simply appended.
            if(!found) {
                if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(STRINGS[42] + Thread.currentThread().getName() + STRINGS[37]).out(Krb5Debug.CCACHE, STRINGS[41]);
                }

                credentialsList.addElement(cred);
            }
        }

    }

    @Override
    public PrincipalName getPrincipal() {
        return this.primaryPrincipal;
    }

    @Override
    public synchronized void write() throws IOException, Asn1Exception {
        CCacheOutputStream ccos = new CCacheOutputStream(new FileOutputStream(filename), version);
        try {
            ccos.writePrincipal(this.primaryPrincipal);
            Credential[] creds = this.getCredentials();
            // getCredentials returns null, not an empty array, when the list is empty.
            if(creds != null) {
                for(int i = 0; i < creds.length; ++i) {
                    ccos.writeCredential(creds[i]);
                }
            }

            for(CacheConfigEntry entry : this.getConfigEntries()) {
                ccos.writeConfigEntry(this.primaryPrincipal, entry);
            }
        } finally {
            ccos.close();
        }
    }

    /**
     * Two names are equal only when they have the same number of components and each pair matches
     * ignoring case, so "HTTP","host" equals "http","HOST" but not "http".
     */
    boolean namesEqual(String[] names1, String[] names2) {
        if(names1.length != names2.length) {
            return false;
        } else {
            for(int i = 0; i < names1.length; ++i) {
                if(!names1[i].equalsIgnoreCase(names2[i])) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public Credential[] getCredentials() {
        if(credentialsList.isEmpty()) {
            return null;
        } else {
            Credential[] creds = new Credential[credentialsList.size()];

            for(int i = 0; i < credentialsList.size(); ++i) {
                creds[i] = credentialsList.elementAt(i);
            }

            return creds;
        }
    }

    @Override
    public Credential findCredential(LoginOptions options, PrincipalName principal) {
        if(options == null) {
            return this.findCredentialByName(principal);
        } else {
            Credential[] creds = this.getCredentials();
            if(creds == null) {
                return null;
            } else {
                for(int i = 0; i < creds.length; ++i) {
                    if(principal.match(creds[i].serviceName) && creds[i].flags.match(options)) {
                        return creds[i];
                    }
                }

                return null;
            }
        }
    }

    @Override
    public void addConfigEntry(CacheConfigEntry configEntry) {
        configEntries.add(configEntry);
    }

    @Override
    public List<CacheConfigEntry> getConfigEntries() {
        // Callers get a read-only view, so new entries must go through addConfigEntry.
        return Collections.unmodifiableList(configEntries);
    }

    @Override
    public Credential findCredentialByName(PrincipalName principal) {
        Credential[] creds = this.getCredentials();
        if(creds == null) {
            return null;
        } else {
            for(int i = 0; i < creds.length; ++i) {
                if(principal.match(creds[i].serviceName)) {
                    return creds[i];
                }
            }

            return null;
        }
    }

    @Override
    public Credentials getCredentialsWithProxy() {
        Credential tgtCred = this.getTgt();
        if(tgtCred == null) {
            return null;
        } else {
            Credentials tgt = tgtCred.toCredentials();
            CacheConfigEntry clientPrincipalEntry = this.getConfigEntry(STRINGS[17]);
            // Without the config entry there is no proxy principal to look up, so the plain TGT is
            // returned whatever the mode.
            if(clientPrincipalEntry == null) { //Config entry with principal name not found in ccache
                if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(STRINGS[18] + Thread.currentThread().getName() + STRINGS[2]).out(Krb5Debug.CCACHE, STRINGS[1]);
                }

                return tgt;
            }

            // The property may be overridden and falls back to the value at STRINGS[9] when unset.
            String proxyListMode = SecurityProperties.privilegedGetOverridable(STRINGS[0]);
            if(proxyListMode == null) {
                proxyListMode = STRINGS[9];
            }

            int mode = -1;
            // Selects on the string's hash code and then confirms with equals, so only an exact
            // match sets mode. Any other value leaves mode at -1 and reaches the RuntimeException
            // below.
            switch(proxyListMode.hashCode()) {
                case -1438305945:
                    if(proxyListMode.equals(STRINGS[15])) {
                        mode = 1;
                    }
                    break;
                case -222747717:
                    if(proxyListMode.equals(STRINGS[23])) {
                        mode = 2;
                    }
                    break;
                case 440640621:
                    if(proxyListMode.equals(STRINGS[6])) {
                        mode = 0;
                    }
                    break;
                default:
                    break;
            }

            // strict: return nothing instead of the plain TGT when the proxy lookup fails
            boolean strict;
            switch(mode) {
                case 0:
                    if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(STRINGS[4] + Thread.currentThread().getName() + STRINGS[14]).out(Krb5Debug.CCACHE, STRINGS[19]);
                    }
                    return tgt;
                case 1:
                    strict = false;
                    break;
                case 2:
                    strict = true;
                    break;
                default:
                    throw new RuntimeException(STRINGS[11]);
            }

            try {
                // Parsing the entry's bytes as a principal may throw KrbException, which is
                // handled by the catch below according to strict.
                PrincipalName proxyName = new PrincipalName(new String(clientPrincipalEntry.getData(), StandardCharsets.UTF_8));

                // The proxy path applies only when the TGT's client equals the principal named in
                // the config entry.
                if(!tgt.getClient().equals(proxyName)) {
                    if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(STRINGS[13] + Thread.currentThread().getName() + STRINGS[22]).out(Krb5Debug.CCACHE, STRINGS[3]);
                    }

                    return strict ? null : tgt;
                } else {
                    PrincipalName primaryPrincipal = this.getPrincipal();
                    Credential proxyCred = null;
                    Credential[] creds = this.getCredentials();

                    // Looks for the first credential issued to the cache's primary principal whose
                    // service is exactly the proxy principal. Comparison here uses equals, unlike
                    // the match used by the find methods.
                    for(Credential cred : creds) {
                        if(cred.getClientName().equals(primaryPrincipal)
                                && cred.getServiceName().equals(proxyName)) {
                            proxyCred = cred;
                            break;
                        }
                    }

                    if(proxyCred == null) {
                        if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                            new Krb5Debug(STRINGS[16] + Thread.currentThread().getName() + STRINGS[10]).out(Krb5Debug.CCACHE, STRINGS[12]);
                        }

                        return strict ? null : tgt;
                    } else {
                        if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                            new Krb5Debug(STRINGS[8] + Thread.currentThread().getName() + STRINGS[24]).out(Krb5Debug.CCACHE, STRINGS[21]);
                        }

                        // setProxy's result is returned, so the caller receives the TGT with the
                        // proxy credential attached.
                        return tgt.setProxy(proxyCred.toCredentials());
                    }
                }
            } catch (KrbException ke) {
                if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(STRINGS[7] + Thread.currentThread().getName() + STRINGS[20]).out(Krb5Debug.CCACHE, STRINGS[5]);
                }

                return strict ? null : tgt;
            }
        }
    }

    @Override
    public Credential getTgt() {
        String tgtPrefix = STRINGS[25];
        Credential[] creds = this.getCredentials();
        if(creds == null) {
            return null;
        } else {
            int i = creds.length - 1;

            String[] names;
            do {
                if(i < 0) {
                    return null;
                }

                if(creds[i].serviceName.toString().startsWith(tgtPrefix)) {
                    names = creds[i].serviceName.getNameStrings();
                    if(names[1].equals(creds[i].serviceName.getRealm().toString())) {
                        return creds[i];
                    }
                }

                --i;
            } while(true);
        }
    }

    @Override
    public void destroy() {
        // Nulling the list means later calls that read credentialsList on this instance, such as
        // getCredentials, will throw NullPointerException.
        credentialsList = null;
        primaryPrincipal = null;
        // The file is deleted only when the privileged cache-name lookup yields a name beginning
        // with STRINGS[33]. For any other name only the in-memory state is cleared.
        String cacheName = AccessController.doPrivileged(new CacheNameAction(this));
        if(cacheName != null && cacheName.startsWith(STRINGS[33])) {
            File fp = new File(filename);
            if(!fp.exists()) {
                return;
            }

            // The result of delete is ignored, so a file that cannot be removed goes unreported
            // apart from the debug message.
            fp.delete();
            if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(STRINGS[34] + Thread.currentThread().getName() + STRINGS[35]).out(Krb5Debug.CCACHE, STRINGS[36] + filename);
            }
        }

    }

    /**
     * Prefers the cache name from the environment action, kept only if resolvePath accepts it.
     * Otherwise the path is built from the user's home, or the working directory when home is
     * null, plus the name in STRINGS[29] and the user name. For example, home "/home/u" and user
     * "bob" give "/home/u" + separator + STRINGS[29] + "bob". Without a user name the suffix is
     * omitted.
     */
    public static String getDefaultCachePath() {
        String ccache = STRINGS[29];
        String user_name;
        String user_home;
        String cachePath = AccessController.doPrivileged(new EnvCacheNameAction());
        if(cachePath != null) {
            cachePath = resolvePath(cachePath);
        }

        if(cachePath == null) {
            user_name = AccessController.doPrivileged(new UserNameAction());
            user_home = AccessController.doPrivileged(new UserHomeAction());
            if(user_home == null) {
                user_home = AccessController.doPrivileged(new UserDirAction());
            }

            if(user_name != null) {
                cachePath = user_home + File.separator + ccache + "" + user_name;
            } else {
                cachePath = user_home + File.separator + ccache;
            }
        }

        if(Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(STRINGS[28] + Thread.currentThread().getName() + STRINGS[26]).out(Krb5Debug.CCACHE, STRINGS[27] + cachePath);
        }

        return cachePath;
    }

    /**
     * Returns the canonical form of the path, or null. The path is accepted when the file exists
     * or its parent is a directory, so a new file in an existing folder resolves while
     * "/missing/dir/cc" does not. Canonicalisation errors also give null.
     */
    static String resolvePath(String filepath) {
        String ccachePath = null;

        try {
            if(filepath == null) {
                return null;
            }

            ccachePath = new File(filepath).getCanonicalPath();
            if(!new File(ccachePath).exists() && !new File(new File(ccachePath).getParent()).isDirectory()) {
                ccachePath = null;
            }
        } catch (IOException ioe) {
            ccachePath = null;
        }

        return ccachePath;
    }

    static {
        // Builds all 43 entries of STRINGS in slot order, one string per pass of the outer loop.
        String[] table = new String[43];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;

        outer:
        while (true) {
            // Each character of the current input is XORed exactly once, with pos advancing from 0
            // to length.
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // checkEnd starts false only for a one-character input, so that single character is
            // transformed before the bound test is made.
            boolean checkEnd = length != 1;
            while (true) {
                if (!checkEnd) {
                    int at = pos;
                    while (true) {
                        char c = chars[at];
                        int key;
                        // The key depends on pos modulo 5, so positions 0, 5 and 10 share a key,
                        // as do 1 and 6, and so on.
                        switch (pos % 5) {
                            case 0:
                                key = 32;
                                break;
                            case 1:
                                key = 41;
                                break;
                            case 2:
                                key = 59;
                                break;
                            case 3:
                                key = 12;
                                break;
                            default:
                                key = 14;
                        }

                        chars[at] = (char) (c ^ key);
                        ++pos;
                        // For non-empty input this inner loop ends after one character and control
                        // returns to the bound test.
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    checkEnd = true;
                    continue;
                }

                if (length <= pos) {
                    break;
                }
                checkEnd = false;
            }

            // Interned so that equal table entries share one instance.
            String decoded = (new String(chars)).intern();
            // next starts at -1, so the default branch fills slot 0 and sets next to 0 and index
            // to 1. Each case k then fills slot k+1 and prepares slot k+2, and case 41 fills slot
            // 42 and leaves the loop, so each slot is written exactly once.
            switch (next) {
                case 0:
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    next = 1;
                    break;
                case 1:
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    next = 2;
                    break;
                case 2:
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    next = 3;
                    break;
                case 3:
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    next = 4;
                    break;
                case 4:
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    next = 5;
                    break;
                case 5:
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    next = 6;
                    break;
                case 6:
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "";
                    next = 7;
                    break;
                case 7:
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    next = 8;
                    break;
                case 8:
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    next = 9;
                    break;
                case 9:
                    target[index] = decoded;
                    target = table;
                    index = 11;
                    encoded = "";
                    next = 10;
                    break;
                case 10:
                    target[index] = decoded;
                    target = table;
                    index = 12;
                    encoded = "";
                    next = 11;
                    break;
                case 11:
                    target[index] = decoded;
                    target = table;
                    index = 13;
                    encoded = "";
                    next = 12;
                    break;
                case 12:
                    target[index] = decoded;
                    target = table;
                    index = 14;
                    encoded = "";
                    next = 13;
                    break;
                case 13:
                    target[index] = decoded;
                    target = table;
                    index = 15;
                    encoded = "";
                    next = 14;
                    break;
                case 14:
                    target[index] = decoded;
                    target = table;
                    index = 16;
                    encoded = "";
                    next = 15;
                    break;
                case 15:
                    target[index] = decoded;
                    target = table;
                    index = 17;
                    encoded = "";
                    next = 16;
                    break;
                case 16:
                    target[index] = decoded;
                    target = table;
                    index = 18;
                    encoded = "";
                    next = 17;
                    break;
                case 17:
                    target[index] = decoded;
                    target = table;
                    index = 19;
                    encoded = "";
                    next = 18;
                    break;
                case 18:
                    target[index] = decoded;
                    target = table;
                    index = 20;
                    encoded = "";
                    next = 19;
                    break;
                case 19:
                    target[index] = decoded;
                    target = table;
                    index = 21;
                    encoded = "";
                    next = 20;
                    break;
                case 20:
                    target[index] = decoded;
                    target = table;
                    index = 22;
                    encoded = "";
                    next = 21;
                    break;
                case 21:
                    target[index] = decoded;
                    target = table;
                    index = 23;
                    encoded = "";
                    next = 22;
                    break;
                case 22:
                    target[index] = decoded;
                    target = table;
                    index = 24;
                    encoded = "";
                    next = 23;
                    break;
                case 23:
                    target[index] = decoded;
                    target = table;
                    index = 25;
                    encoded = "";
                    next = 24;
                    break;
                case 24:
                    target[index] = decoded;
                    target = table;
                    index = 26;
                    encoded = "";
                    next = 25;
                    break;
                case 25:
                    target[index] = decoded;
                    target = table;
                    index = 27;
                    encoded = "";
                    next = 26;
                    break;
                case 26:
                    target[index] = decoded;
                    target = table;
                    index = 28;
                    encoded = "";
                    next = 27;
                    break;
                case 27:
                    target[index] = decoded;
                    target = table;
                    index = 29;
                    encoded = "";
                    next = 28;
                    break;
                case 28:
                    target[index] = decoded;
                    target = table;
                    index = 30;
                    encoded = "";
                    next = 29;
                    break;
                case 29:
                    target[index] = decoded;
                    target = table;
                    index = 31;
                    encoded = "";
                    next = 30;
                    break;
                case 30:
                    target[index] = decoded;
                    target = table;
                    index = 32;
                    encoded = "";
                    next = 31;
                    break;
                case 31:
                    target[index] = decoded;
                    target = table;
                    index = 33;
                    encoded = "";
                    next = 32;
                    break;
                case 32:
                    target[index] = decoded;
                    target = table;
                    index = 34;
                    encoded = "";
                    next = 33;
                    break;
                case 33:
                    target[index] = decoded;
                    target = table;
                    index = 35;
                    encoded = "";
                    next = 34;
                    break;
                case 34:
                    target[index] = decoded;
                    target = table;
                    index = 36;
                    encoded = "";
                    next = 35;
                    break;
                case 35:
                    target[index] = decoded;
                    target = table;
                    index = 37;
                    encoded = "";
                    next = 36;
                    break;
                case 36:
                    target[index] = decoded;
                    target = table;
                    index = 38;
                    encoded = "";
                    next = 37;
                    break;
                case 37:
                    target[index] = decoded;
                    target = table;
                    index = 39;
                    encoded = "";
                    next = 38;
                    break;
                case 38:
                    target[index] = decoded;
                    target = table;
                    index = 40;
                    encoded = "";
                    next = 39;
                    break;
                case 39:
                    target[index] = decoded;
                    target = table;
                    index = 41;
                    encoded = "";
                    next = 40;
                    break;
                case 40:
                    target[index] = decoded;
                    target = table;
                    index = 42;
                    encoded = "";
                    next = 41;
                    break;
                case 41:
                    target[index] = decoded;
                    break outer;
                default:
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    next = 0;
            }
        }

        // Published only after all 43 slots are filled, before any static method can run.
        STRINGS = target;
    }
}
