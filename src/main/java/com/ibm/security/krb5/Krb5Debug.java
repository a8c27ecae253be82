/*
 * Prints debug lines sorted into numbered categories, and prints them only when the category's bit
 * is set in a static BitSet shared by every instance. At class load the static block reads a value
 * under AccessController.doPrivileged and parses it into that BitSet with parseConfig. Each output
 * method tests the category with on, then builds its line from a per-category prefix, the instance
 * label and usually the thread name, and writes to standard output. set and unset change the
 * shared bits and rebuild the cached text that toString returns. When an output method catches a
 * failure, it clears every bit.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

    /**
     * Used only by out(int, byte[]) to turn a byte array into a hex dump.
     */
    private HexDumpEncoder hexEncoder;

    /**
     * Each category number is a bit index in enabledFlags and an index into prefixes. ALL and OFF
     * are control values: while the ALL bit is set, on(category) is true for any category, and out
     * never prints for ALL or OFF themselves.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;

    /**
     * isValidFlag accepts ALL through LAST. FLAG_COUNT is one more than LAST, so indices 0 to 13
     * fit the BitSet's initial size and the 14-entry prefixes array.
     */
    public static final int LAST = 13;
    private static final int FLAG_COUNT = 14;

    /**
     * The constructor turns a null tag into an empty string, so label is not null after
     * construction.
     */
    private String label;
    /**
     * Static and shared by all instances. Turning everything off assigns a new empty BitSet rather
     * than clearing the old one.
     */
    private static BitSet enabledFlags;

    /**
     * configValue is the raw text read at class load, and configProperty is the help text printed
     * by parseConfig. description is the cached text that toString returns, rebuilt by
     * updateDescription after each change to the flags.
     */
    private static String configValue;
    private static String configProperty;
    private static String description;

    /**
     * prefixes is indexed by category number. strings holds messages and configuration tokens,
     * each read at a fixed index.
     */
    private static final String[] prefixes;
    private static final String[] strings;

    public Krb5Debug() {
        this(null);
    }

    public Krb5Debug(String tag) {
        hexEncoder = new HexDumpEncoder();
        if (tag != null) {
            label = tag;
        } else {
            label = "";
        }
    }

    /**
     * The thread name is left out when the label already contains it. For example, label "worker
     * main" on thread "main" gives prefix + "worker main" + "  " + message, while label "conn" on
     * thread "main" gives prefix + "conn main " + message.
     */
    public void out(int category, String message) {
        String name = Thread.currentThread().getName();
        try {
            // A negative category makes BitSet.get throw IndexOutOfBoundsException. The catch
            // below then turns all output off. A category above 13 finds no bit and returns
            // quietly.
            if (category == ALL
             || category == OFF
             || !on(category)) {
                return;
            }
            if (label != null) {
                System.out.println(prefixes[category]
                        + label + " " + (label.indexOf(name) >= 0 ? "" : name) + " " + message);
            } else {
                System.out.println(prefixes[category] + " "
                        + (label.indexOf(name) > 0 ? "" : name) + " " + message);
            }
            System.out.flush();
        } catch (Exception exception) {
            // Reports the failure, then disables every category and refreshes description, so
            // later calls print nothing until set is called again.
            System.out.println(strings[37] + exception.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * A null array prints the prefix, the label and a fixed string in place of a hex dump. Any
     * Throwable is swallowed without a message and clears all flags.
     */
    public void out(int category, byte[] bytes) {
        String name = Thread.currentThread().getName();
        try {
            if (category == ALL
             || category == OFF
             || !on(category)) {
                return;
            }
            String data;
            String buffer = "";
            if (bytes != null) {
                data = hexEncoder.encodeBuffer(bytes);
                if (label != null) {
                    buffer = prefixes[category] + label + " "
                            + (label.indexOf(name) >= 0 ? "" : name) + " " + data;
                } else {
                    buffer = prefixes[category] + " "
                            + (label.indexOf(name) > 0 ? "" : name) + " " + data;
                }
            } else {
                if (label != null) {
                    buffer = prefixes[category] + label + strings[16];
                } else {
                    buffer = prefixes[category] + strings[15];
                }
            }
            System.out.println(buffer);
            System.out.flush();
        } catch (Throwable throwable) {
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Passes straight to out(category, bytes), so the same category test and layout apply.
     */
    void printBytesWithTag(int category, byte[] bytes, String tag) {
        out(category, bytes);
    }

    /**
     * Tests every category bit except OFF. parseConfig sets only the OFF bit when no value was
     * read, and that state still reads as disabled here.
     */
    public static boolean on() {
        return enabledFlags.get(ALL)
            || enabledFlags.get(KDC)
            || enabledFlags.get(CCACHE)
            || enabledFlags.get(CONFIG)
            || enabledFlags.get(EXCEPTION)
            || enabledFlags.get(CRYPTO)
            || enabledFlags.get(AS)
            || enabledFlags.get(TGS)
            || enabledFlags.get(KTAB)
            || enabledFlags.get(RCACHE)
            || enabledFlags.get(UTIL)
            || enabledFlags.get(TOOL);
    }

    /**
     * The ALL bit makes every category count as on. A negative category throws
     * IndexOutOfBoundsException from BitSet.get.
     */
    public static boolean on(int category) {
        return enabledFlags.get(category)
            || enabledFlags.get(ALL);
    }

    /**
     * set(OFF) replaces all bits with an empty set. Numbers outside ALL to LAST are ignored, but
     * description is rebuilt either way.
     */
    public synchronized void set(int category) {
        if (category == OFF) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidFlag(category)) {
            enabledFlags.set(category);
        }
        updateDescription();
    }

    private boolean isValidFlag(int category) {
        return category >= ALL
            && category <= LAST;
    }

    /**
     * unset(OFF) returns before description is rebuilt. unset(ALL) clears every bit, not just the
     * ALL bit.
     */
    public void unset(int category) {
        if (category == OFF) {
            return;
        } else if (category == ALL) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidFlag(category)) {
            enabledFlags.clear(category);
        }
        updateDescription();
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * When the ALL bit is set, only the ALL text follows the fixed lead-in and no other bit is
     * listed. Otherwise one piece is added for each set bit, in the fixed order KDC, CONFIG,
     * EXCEPTION, CCACHE, AS, TGS, CRYPTO, KTAB, RCACHE, UTIL, TOOL.
     */
    private static synchronized void updateDescription() {
        String buffer = strings[4];
        if (enabledFlags.get(ALL)) {
            description = buffer + strings[2];
        } else if (!on()) {
            description = buffer + strings[11];
        } else {
            StringBuffer stringBuffer = new StringBuffer(buffer);
            if (enabledFlags.get(KDC)) {
                stringBuffer.append(strings[12]);
            }
            if (enabledFlags.get(CONFIG)) {
                stringBuffer.append(strings[1]);
            }
            if (enabledFlags.get(EXCEPTION)) {
                stringBuffer.append(strings[6]);
            }
            if (enabledFlags.get(CCACHE)) {
                stringBuffer.append(strings[13]);
            }
            if (enabledFlags.get(AS)) {
                stringBuffer.append(strings[7]);
            }
            if (enabledFlags.get(TGS)) {
                stringBuffer.append(strings[8]);
            }
            if (enabledFlags.get(CRYPTO)) {
                stringBuffer.append(strings[0]);
            }
            if (enabledFlags.get(KTAB)) {
                stringBuffer.append(strings[10]);
            }
            if (enabledFlags.get(RCACHE)) {
                stringBuffer.append(strings[5]);
            }
            if (enabledFlags.get(UTIL)) {
                stringBuffer.append(strings[9]);
            }
            if (enabledFlags.get(TOOL)) {
                stringBuffer.append(strings[3]);
            }
            // An empty buffer gives -1, and the length >= 0 test keeps charAt from throwing. A
            // trailing space is turned into ']', so "a b " becomes "a b]". Any other ending is
            // left as it is.
            int length = stringBuffer.length() - 1;
            if (length >= 0 && stringBuffer.charAt(length) == ' ') {
                stringBuffer.setCharAt(length, ']');
            } else {
                stringBuffer.append("");
            }
            description = stringBuffer.toString();
        }
    }

    static {
        // Built first because prefixes, parseConfig and updateDescription all index into this
        // 39-entry array, indices 0 to 38.
        strings = new String[] {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare(""))
        };
        // Must exist before parseConfig below sets bits in it.
        enabledFlags = new BitSet(FLAG_COUNT);
        prefixes = new String[] {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare(""))
        };
        // configProperty is stored before parsing so that a help token can print it.
        String helpText = decode(prepare(""));
        try {
            configProperty = helpText;
            // Whatever String DebugPropertyAction returns becomes configValue. A null result
            // leaves only the OFF bit set.
            configValue = (String) AccessController.doPrivileged(new DebugPropertyAction());
            parseConfig();
            updateDescription();
        } catch (Exception exception) {
            // If reading or parsing fails, a message goes to standard error and KDC is enabled as
            // a fallback. description is not rebuilt on this path.
            System.err.println(decode(prepare("")) + exception.toString());
            enabledFlags.set(KDC);
            configValue = null;
        }
    }

    /**
     * Because && binds tighter than ||, this returns when the exception is null, or when the
     * category is not EXCEPTION and is not enabled. EXCEPTION therefore prints even when every
     * flag is clear. Only toString is printed, with no prefix or label.
     */
    public void out(int category, Exception exception) {
        try {
            if (exception == null
             || category != EXCEPTION
             && !on(category)) {
                return;
            }
            System.out.println(exception.toString());
            System.out.flush();
        } catch (Exception failure) {
            System.out.println(strings[38] + failure.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Uses the same test as out(int, Exception). The prefix line goes to standard output, while
     * printStackTrace writes the trace to System.err, and only System.out is flushed.
     */
    public void exception(int category, Exception exception) {
        try {
            if (exception == null
             || category != EXCEPTION
             && !on(category)) {
                return;
            }
            String buffer = "";
            if (label != null) {
                buffer = prefixes[category] + label;
            } else {
                buffer = prefixes[category];
            }
            System.out.println(buffer);
            exception.printStackTrace();
            System.out.flush();
        } catch (Exception failure) {
            System.out.println(strings[14] + failure.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Tokens are split on the delimiter characters in strings[27] and compared without regard to
     * case. The token in strings[21] wipes all bits and returns at once, which skips the KDC
     * fallback. The token in strings[24] sets ALL and ignores any later tokens. Tokens that match
     * nothing are skipped.
     */
    private static void parseConfig() {
        StringTokenizer stringTokenizer = null;
        if (configValue == null) {
            enabledFlags.set(OFF);
        } else {
            stringTokenizer = new StringTokenizer(configValue, strings[27]);
            while (stringTokenizer.hasMoreTokens()) {
                String token = stringTokenizer.nextToken();
                if (token.equalsIgnoreCase(strings[21])) {
                    enabledFlags = new BitSet(FLAG_COUNT);
                    return;
                }
                if (token.equalsIgnoreCase(strings[24])) {
                    enabledFlags.set(ALL);
                    break;
                }
                if (token.equalsIgnoreCase(strings[19])) {
                    enabledFlags.set(KDC);
                } else if (token.equalsIgnoreCase(strings[17])) {
                    enabledFlags.set(CCACHE);
                } else if (token.equalsIgnoreCase(strings[33])) {
                    enabledFlags.set(AS);
                } else if (token.equalsIgnoreCase(strings[36])) {
                    enabledFlags.set(TGS);
                } else if (token.equalsIgnoreCase(strings[22])) {
                    enabledFlags.set(CRYPTO);
                } else if (token.equalsIgnoreCase(strings[23])
                        || token.equalsIgnoreCase(strings[29])) {
                    enabledFlags.set(CONFIG);
                } else if (token.equalsIgnoreCase(strings[20])) {
                    enabledFlags.set(KTAB);
                } else if (token.equalsIgnoreCase(strings[31])
                        || token.equalsIgnoreCase(strings[18])) {
                    enabledFlags.set(EXCEPTION);
                } else if (token.equalsIgnoreCase(strings[25])) {
                    enabledFlags.set(RCACHE);
                } else if (token.equalsIgnoreCase(strings[26])) {
                    enabledFlags.set(UTIL);
                } else if (token.equalsIgnoreCase(strings[30])
                        || token.equalsIgnoreCase(strings[34])) {
                    enabledFlags.set(TOOL);
                } else if (token.equalsIgnoreCase(strings[32])
                        || token.equalsIgnoreCase(strings[28])
                        || token.equalsIgnoreCase("")
                        || token.equalsIgnoreCase(strings[35])) {
                	// A help token prints configProperty and ends the JVM with status 0 while the
                	// class is still being initialized.
                	System.out.println(configProperty);
                	System.out.flush();
					System.exit(0);
                } else {
                    continue;
                }
            }
            // If nothing was set, for example when the value held only unknown tokens, KDC is
            // turned on by default.
            if (enabledFlags.isEmpty()) {
                enabledFlags.set(KDC);
            }
        }
    }

    // First stage of unscrambling a stored constant: single-character values get an extra XOR.
    private static char[] prepare(String s) {
        // The do-while body runs once. Any length other than one returns at once, and a length of
        // one fails the loop condition.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x30;
        return chars;
    }

    // Second stage: XOR each character with a key chosen by its position.
    private static String decode(char[] chars) {
        // The key repeats every five positions, so positions 0, 5 and 10 share one key. XOR with
        // the same key undoes itself.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
