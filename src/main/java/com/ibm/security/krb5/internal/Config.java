/*
 * Reads a krb5.conf-style file into a map of sections, each a map from relation name to the list
 * of its values. It answers lookups for the default realm, a realm's KDCs, encryption types,
 * address use and the UDP limit. getInstance holds one shared instance and rebuilds it only when
 * the property or environment names another file, so a changed file under the same name is not
 * read again. Lookups take the first value of a relation, except getKdcList, which returns all of
 * them in file order.
 */
package com.ibm.security.krb5.internal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration: a krb5.conf file in MIT's profile format, named
 * by the system property java.security.krb5.conf, else by the environment
 * variable KRB5_CONFIG, else /etc/krb5.conf. A missing file gives no settings.
 */
public class Config {

    /**
     * Guarded by the lock of getInstance; replaced whenever the configured file name changes.
     */
    private static Config instance;

    private final String fileName;

    // The values of each relation, by section ("libdefaults", "realms/R") and name.
    private final Map<String, Map<String, List<String>>> sections = new HashMap<>();

    /**
     * A missing file leaves sections empty, so every lookup gives null, an empty list or its
     * default. A file that exists but cannot be read throws IOException.
     */
    private Config(String fileName) throws IOException {
        this.fileName = fileName;
        if (!new File(fileName).exists()) {
            return;
        }
        // Stack of section keys. The bottom is the "[section]" name, and each "name = {" pushes
        // "parent/name", so a kdc line inside "EX.COM = {" under [realms] is stored in
        // "realms/EX.COM".
        Deque<String> path = new ArrayDeque<>();
        for (String line : Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.indexOf(']') > 0) {
                // A new header drops any unclosed blocks of the previous section.
                path.clear();
                path.push(line.substring(1, line.indexOf(']')).trim());
            } else if (line.startsWith("}")) {
                // Never pops the section name itself, so a stray "}" is ignored.
                if (path.size() > 1) {
                    path.pop();
                }
            } else if (line.indexOf('=') > 0 && !path.isEmpty()) {
                // Relations before the first header are ignored, as are lines without '=' or
                // starting with it. The value keeps any '=' after the first, and a repeated name
                // appends to the list rather than replacing it.
                String name = line.substring(0, line.indexOf('=')).trim();
                String value = line.substring(line.indexOf('=') + 1).trim();
                if (value.equals("{")) {
                    path.push(path.peek() + "/" + name);
                } else {
                    sections.computeIfAbsent(path.peek(), k -> new HashMap<>())
                            .computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }
        }
    }

    /**
     * Returns the configuration of the file that the settings name now,
     * reading it again when they name another file.
     */
    public static synchronized Config getInstance() {
        // The property wins over KRB5_CONFIG, which wins over /etc/krb5.conf.
        String name = System.getProperty("java.security.krb5.conf");
        if (name == null) {
            name = System.getenv("KRB5_CONFIG");
        }
        if (name == null) {
            name = "/etc/krb5.conf";
        }
        // Compares only the name, so the file is read again only when the chosen name changes.
        if (instance == null || !instance.fileName.equals(name)) {
            try {
                instance = new Config(name);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    private List<String> getAll(String section, String name) {
        Map<String, List<String>> relations = sections.get(section);
        List<String> values = relations == null ? null : relations.get(name);
        // Returns a new empty list when the section or name is absent, so callers never get null.
        return values == null ? new ArrayList<>() : values;
    }

    private String get(String section, String name) {
        List<String> values = getAll(section, name);
        return values.isEmpty() ? null : values.get(0);
    }

    public String getDefaultRealm() {
        return get("libdefaults", "default_realm");
    }

    /**
     * Returns the KDCs of a realm as host or host:port, in the order of the file.
     */
    public String[] getKdcList(String realm) {
        return getAll("realms/" + realm, "kdc").toArray(new String[0]);
    }

    /**
     * Returns the encryption types that a libdefaults setting names
     * (default_tkt_enctypes, default_tgs_enctypes, permitted_enctypes),
     * or the default ones when it is not set or names none that is known.
     */
    public int[] getEncTypes(String name, int[] defaults) {
        String value = get("libdefaults", name);
        if (value == null) {
            return defaults;
        }
        List<Integer> types = new ArrayList<>();
        // Names may be separated by spaces or commas and are matched ignoring case. Unknown names
        // are skipped, and repeats are kept once. For "aes256-cts, aes128-cts
        // AES256-CTS-HMAC-SHA1-96 foo" the result is {18, 17}; a value with no known name yields
        // the defaults.
        for (String type : value.split("[\\s,]+")) {
            int etype;
            switch (type.toLowerCase()) {
                case "aes256-cts-hmac-sha1-96":
                case "aes256-cts":
                    etype = 18;
                    break;
                case "aes128-cts-hmac-sha1-96":
                case "aes128-cts":
                    etype = 17;
                    break;
                case "des3-cbc-sha1":
                    etype = 16;
                    break;
                case "arcfour-hmac":
                    etype = 23;
                    break;
                default:
                    continue;
            }
            if (!types.contains(etype)) {
                types.add(etype);
            }
        }
        return types.isEmpty() ? defaults : types.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Tells whether requests carry the client's addresses: only when
     * noaddresses is set false (MIT's default is true).
     */
    public boolean useAddresses() {
        String value = get("libdefaults", "noaddresses");
        // Only a false word enables addresses. "no" gives true, while "yes", "true", a typo or an
        // unset value all give false.
        return value != null && Arrays.asList("false", "no", "n", "nil", "off", "0").contains(value.toLowerCase());
    }

    /**
     * Returns the largest request sent over UDP (udp_preference_limit, default 1465).
     */
    public int getUdpPreferenceLimit() {
        String value = get("libdefaults", "udp_preference_limit");
        // A non-numeric value makes Integer.parseInt throw NumberFormatException.
        return value == null ? 1465 : Integer.parseInt(value);
    }
}
