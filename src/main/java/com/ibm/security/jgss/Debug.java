/*
 * Gates and prints diagnostic output by category: a BitSet with one bit per category constant,
 * plus an all-categories bit, decides whether each out call writes to standard output. The flags
 * come either from a caller-supplied BitSet or from parseOptions, which tokenizes an options
 * string read once in the static initializer and shared by every instance. set and unset change
 * the flags after construction, and on and toString report them. A failure during construction or
 * output resets the flags to empty, which silences every category from then on. Fixed text such as
 * prefixes and option tokens sits in static arrays built by decodeString and decodeChars when the
 * class loads.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
	/**
	 * These two are control values, not output categories: OPTS_ALL turns every category on
	 * through its own bit, and set and unset treat OPTS_OFF as clear-everything.
	 */
	public static final int OPTS_ALL            = 1;
	public static final int OPTS_OFF            = 2;

	/**
	 * Category numbers are also bit indices in flags and indices into categoryPrefixes, so they
	 * must stay below bitCount (12) and below that array's length.
	 */
	public static final int OPTS_CAT_APPLICATION = 3;
	public static final int OPTS_CAT_CONTEXT     = 4;
	public static final int OPTS_CAT_CREDENTIAL  = 5;
	public static final int OPTS_CAT_MARSHAL     = 6;
	public static final int OPTS_CAT_MIC         = 7;
	public static final int OPTS_CAT_PROVIDER    = 8;
	public static final int OPTS_CAT_WRAP        = 9;
	public static final int OPTS_CAT_UNMARSHAL   = 10;
	public static final int OPTS_CAT_QOP     	 = 11;

	private final int bitCount = 12;
	/**
	 * Bit n is set when category n is enabled; an empty set means nothing prints.
	 */
	private BitSet flags = new BitSet(bitCount);
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Read once when the class loads and shared by all instances; null means no options were found
	 * or reading them failed, which parseOptions treats as application-only.
	 */
	private static String debugOptions;
	/**
	 * Text printed by parseOptions just before it stops the process.
	 */
	private static String traceTarget;

	// Output prefix per category, indexed by category number
	private static final String[] categoryPrefixes = new String[] {
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars(""))};
		
	/**
	 * Indices 0 to 38 hold option tokens matched by parseOptions, the token delimiters at 13,
	 * message lead-ins and the category labels used by toString. This array must be built before
	 * the static block below runs, because getImplVersion reads index 37.
	 */
	private static final String[] encodedStrings = new String[] {
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars("")),
			decodeString(decodeChars("")),	decodeString(decodeChars("")),	decodeString(decodeChars(""))
		};
		
	public Debug()
	{
		super();
		try
		{
			// Any exception is printed and the flags fall back to empty, so a bad options string
			// silences output instead of failing construction.
			parseOptions();
		}
		catch (Exception e)
		{
			System.out.println(encodedStrings[38] + e.toString());
			flags = new BitSet(bitCount);
		}
	}
	
	public Debug(BitSet bitFlags)
	{
		super();
		try
		{
			// A non-null set is stored as is, not copied, so later set or unset calls and the
			// caller's own changes act on the same object. Null falls back to the shared options
			// string.
			if (bitFlags != null)
				flags = bitFlags;
			else
				parseOptions();
		}
		catch (Exception e)
		{
			System.out.println(encodedStrings[24] + e.toString());
			flags = new BitSet(bitCount);
		}
	}
	
	public void out(int category, String msg)
	{
		String threadName = Thread.currentThread().getName();
			
		// OPTS_ALL and OPTS_OFF are not output categories
		if ((category != OPTS_ALL) && (category != OPTS_OFF))
		{
			try
			{
				// on is checked first, so a disabled category costs only the flag test. The thread
				// name is left out when msg already contains it. For example, on thread main, msg
				// "main: done" prints the prefix, two spaces, then msg. A null msg, or category 12
				// or more while OPTS_ALL is set, throws inside the try, and the catch prints a
				// note and empties flags.
				if (!on(category))
					return;
				System.out.println(categoryPrefixes[category] + " " +
					((msg.indexOf(threadName) >= 0) ? "" : threadName) + " " + msg);
				System.out.flush();
			}

			catch (Exception e)
			{
				System.out.println(encodedStrings[25] + e.toString());
				flags = new BitSet(bitCount);
			}
		}
	}

    public void out(int category, byte[] buffer)
    {
		String threadName = Thread.currentThread().getName();

		// OPTS_ALL and OPTS_OFF are not output categories
		if ((category != OPTS_ALL) && (category != OPTS_OFF)) {
			try
			{
				if (!on(category))
					return;

				// A null buffer prints the category prefix with a fixed note and no thread name.
				if (buffer == null)
				{
					System.out.println(categoryPrefixes[category] +
						encodedStrings[23]);
					System.out.flush();
					return;
				}

				System.out.println(categoryPrefixes[category] + " " +
						threadName + " " + hexEncoder.encodeBuffer(buffer));
				System.out.flush();
			}
			catch (Throwable t)
			{
				// Any Throwable, errors included, empties the flags without printing anything,
				// unlike the String overload.
				flags = new BitSet(bitCount);
				return;
			}
		}
	}

	void outBytes(int category, byte[] buffer, String msg)
	{
		out(category, buffer); // msg is not used
	}

	public boolean on()
	{
		// True when the all bit or any category bit from 3 to 11 is set; the OPTS_OFF bit is not
		// consulted.
		return ((flags.get(OPTS_ALL)) ||
			(flags.get(OPTS_CAT_APPLICATION)) ||
			(flags.get(OPTS_CAT_CONTEXT)) ||
			(flags.get(OPTS_CAT_CREDENTIAL)) ||
			(flags.get(OPTS_CAT_MARSHAL)) ||
			(flags.get(OPTS_CAT_MIC)) ||
			(flags.get(OPTS_CAT_PROVIDER)) ||
			(flags.get(OPTS_CAT_WRAP)) ||
			(flags.get(OPTS_CAT_UNMARSHAL)) ||
			(flags.get(OPTS_CAT_QOP)));
	}

	public boolean on(int category)
	{
		// For example, with only OPTS_CAT_CONTEXT (4) set, on(4) is true and on(7) is false; once
		// OPTS_ALL is set, every index reads as on. A negative category makes BitSet.get throw.
		return (flags.get(category) || flags.get(OPTS_ALL));
	}

	public void set(int category)
	{
		// OPTS_OFF swaps in a fresh empty set instead of setting bit 2. OPTS_ALL only sets bit 1
		// and leaves the category bits as they were.
		if (category == OPTS_OFF)      
			flags = new BitSet(bitCount);
		else
			flags.set(category);
	}

	public void unset(int category)
	{
		// unset(OPTS_ALL) clears every category bit too, and other values clear only their own
		// bit. A category unset while OPTS_ALL stays set therefore keeps printing.
		if (category == OPTS_OFF)
			return;
		else if (category == OPTS_ALL)
			flags = new BitSet(bitCount);
		else
			flags.clear(category);
	}
	
	@Override
	public String toString()
	{
		String result = this.getClass().getName() + "";
		PropertyResource resource;

		// The all bit and the no-bits case each return a single localized phrase. Otherwise one
		// fixed label per enabled category is appended, in category-number order.
		if (flags.get(OPTS_ALL))
		{
			resource = PropertyResource.getGeneralInstance();
			return(result + resource.getString(encodedStrings[27]) + "");
		}

		if (!on())
		{
			resource = PropertyResource.getGeneralInstance();
			return(result + resource.getString(encodedStrings[30]) + "");
		}

		if (flags.get(OPTS_CAT_APPLICATION))
			result += encodedStrings[36];
		if (flags.get(OPTS_CAT_CONTEXT))
			result += encodedStrings[34];
		if (flags.get(OPTS_CAT_CREDENTIAL))
			result += encodedStrings[32];
		if (flags.get(OPTS_CAT_MARSHAL))
			result += encodedStrings[31];
		if (flags.get(OPTS_CAT_MIC))
			result += encodedStrings[26];
		if (flags.get(OPTS_CAT_PROVIDER))
			result += encodedStrings[28];
		if (flags.get(OPTS_CAT_WRAP))
			result += encodedStrings[29];
		if (flags.get(OPTS_CAT_UNMARSHAL))
			result += encodedStrings[33];
		if (flags.get(OPTS_CAT_QOP))
			result += encodedStrings[35];
	
		return(result + "");
	}

	private void parseOptions()
	{
		// With no options string, only the application category is on.
		if (debugOptions == null)
		{
			flags.set(OPTS_CAT_APPLICATION);
			return;
		}
	
		String item;
		StringTokenizer parser;
		
		// Tokens are split on any of the delimiter characters in encodedStrings[13] and compared
		// ignoring case; tokens that match nothing are skipped.
		parser = new StringTokenizer(debugOptions, encodedStrings[13]);
		
		while (parser.hasMoreTokens())
		{
			item = parser.nextToken();
	
			// The clearing token returns at once, before the default below, so output ends fully
			// off and later tokens are ignored. The all token likewise returns at once and keeps
			// bits already set.
			if (item.equalsIgnoreCase(encodedStrings[3]))
			{
				flags = new BitSet(bitCount);
				return;
			}
	
			else if (item.equalsIgnoreCase(encodedStrings[6]))
			{
				flags.set(OPTS_ALL);
				return;
			}
	
			else if (item.equalsIgnoreCase(encodedStrings[5]))
				flags.set(OPTS_CAT_APPLICATION);
	
			else if (item.equalsIgnoreCase(encodedStrings[1]))
				flags.set(OPTS_CAT_APPLICATION);
	
			else if (item.equalsIgnoreCase(encodedStrings[19]))
				flags.set(OPTS_CAT_CONTEXT);
	
			else if (item.equalsIgnoreCase(encodedStrings[0]))
				flags.set(OPTS_CAT_CONTEXT);
	
			else if (item.equalsIgnoreCase(encodedStrings[16]))
				flags.set(OPTS_CAT_WRAP);
	
			else if (item.equalsIgnoreCase(encodedStrings[11]))
				flags.set(OPTS_CAT_MIC);
	
			else if (item.equalsIgnoreCase(encodedStrings[7]))
				flags.set(OPTS_CAT_MARSHAL);
	
			else if (item.equalsIgnoreCase(encodedStrings[12]))
				flags.set(OPTS_CAT_MARSHAL);
	
			else if (item.equalsIgnoreCase(encodedStrings[4]))
				flags.set(OPTS_CAT_UNMARSHAL);
	
			else if (item.equalsIgnoreCase(encodedStrings[2]))
				flags.set(OPTS_CAT_UNMARSHAL);
	
			else if (item.equalsIgnoreCase(encodedStrings[8]))
				flags.set(OPTS_CAT_PROVIDER);

			else if (item.equalsIgnoreCase(encodedStrings[9]))
				flags.set(OPTS_CAT_PROVIDER);

			else if (item.equalsIgnoreCase(encodedStrings[17]))
				flags.set(OPTS_CAT_PROVIDER);
	
			else if (item.equalsIgnoreCase(encodedStrings[18]))
				flags.set(OPTS_CAT_PROVIDER);

			else if (item.equalsIgnoreCase(encodedStrings[14]))
				flags.set(OPTS_CAT_CREDENTIAL);

			else if (item.equalsIgnoreCase(encodedStrings[20]))
				flags.set(OPTS_CAT_CREDENTIAL);

			else if (item.equalsIgnoreCase(encodedStrings[22]))
				flags.set(OPTS_CAT_CREDENTIAL);

			else if (item.equalsIgnoreCase(encodedStrings[21]))
				flags.set(OPTS_CAT_CREDENTIAL);

			else if (item.equalsIgnoreCase(encodedStrings[10]))
				flags.set(OPTS_CAT_QOP);
	
			else if (item.equalsIgnoreCase(encodedStrings[15]))
			{
				// This token prints traceTarget and ends the whole process with status 1 while the
				// Debug is still being constructed.
				System.out.println(traceTarget);
				System.out.flush();
				System.exit(1);
			}
		}
	
		// If no token enabled anything, fall back to the application category, as when options are
		// absent.
		if (flags.isEmpty())
			flags.set(OPTS_CAT_APPLICATION);
	}
	
	static
	{
		// Runs after the static arrays above because static initializers run in textual order. A
		// failure reading options is reported on standard error and leaves debugOptions null.
		try { debugOptions = AccessController.doPrivileged(new DebugPropertyAction()); }
		catch (Exception e)
		{
			System.err.println(Debug.decodeString(Debug.decodeChars(""))+e.toString());
			debugOptions = null;
		}
		Debug.traceTarget = Debug.decodeString(Debug.decodeChars(""));
		// When the options string equals one fixed value, ignoring case, a line holding an
		// implementation version is printed as the class loads.
		if (Debug.decodeString(Debug.decodeChars("")).equalsIgnoreCase(debugOptions))
			System.out.println(Debug.decodeString(Debug.decodeChars(""))+Debug.getImplVersion(Debug.decodeString(Debug.decodeChars(""))));
	}
	private static String getImplVersion(String className)
	{
		// Any exception is swallowed, so this default is returned when the class cannot be loaded
		// or its package or version is null.
		String impl = encodedStrings[37];
		try {
			String version = Class.forName(className).getPackage().getImplementationVersion();
			impl= version.substring(version.indexOf("")+1);
		}catch (Exception e) {}
		return impl;
	}

	// First stage of unmasking: a single-character string gets its character masked
	private static char[] decodeChars(String input) {
		// toCharArray returns a new array, so the XOR below changes it in place without touching
		// the input string.
		char[] chars = input.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1)
				return chars;
		} while (length == 0);
		chars[0] ^= ((char) '}');
		return chars;
	}

	// Second stage of unmasking: every character is masked with a five-byte cycling key
	private static String decodeString(char[] chars) {
		int y = 0;
		while (y < chars.length) {
			// The key character is chosen by position modulo 5. For example, index 7 gives 7 % 5 =
			// 2 and is XORed with 29, while index 5 gives 0 and uses '@'.
			switch (y % 5) {
				case 0 : chars[y] ^= ((char) '@');
					 break;
				case 1 : chars[y] ^= ((char) 'p');
					 break;
				case 2 : chars[y] ^= ((char) 29);
					 break;
				case 3 : chars[y] ^= ((char) '>');
					 break;
				default: chars[y] ^= ((char) '}');
					 break;
			}
			y++;
		}
		// Interning returns the pooled instance, so equal results are the same String object.
		return new String(chars).intern();
	}

}
