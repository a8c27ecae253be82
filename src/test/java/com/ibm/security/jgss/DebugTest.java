/*
 * Tests Debug's category switches and checks that out prints only under enabled categories,
 * capturing System.out to see what was printed.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

class DebugTest
{
	/**
	 * Swaps System.out for a buffer around the action and restores it in finally, so a failing
	 * action cannot leave the stream redirected.
	 */
	private static String captured(Runnable action)
	{
		PrintStream saved = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			action.run();
		}
		finally
		{
			System.setOut(saved);
		}
		return buffer.toString();
	}

	@Test
	void categoriesGateTheOutput()
	{
		// An empty BitSet is expected to start with every category off.
		Debug debug = new Debug(new BitSet());
		assertFalse(debug.on());
		debug.set(Debug.OPTS_CAT_CONTEXT);
		assertTrue(debug.on(Debug.OPTS_CAT_CONTEXT));
		assertFalse(debug.on(Debug.OPTS_CAT_WRAP));

		// Text and byte arrays both print under an enabled category, bytes as spaced upper-case
		// hex, and nothing prints under a disabled one.
		assertTrue(captured(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "context message")).contains("context message"));
		assertEquals("", captured(() -> debug.out(Debug.OPTS_CAT_WRAP, "wrap message")));
		assertTrue(captured(() -> debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 0x4b, 0x35 })).contains("4B 35"));
		assertEquals("", captured(() -> debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 1 })));
		// OPTS_ALL is a switch, not a category to print under
		debug.set(Debug.OPTS_ALL);
		assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
		assertEquals("", captured(() -> debug.out(Debug.OPTS_ALL, "not printed")));

		// Clearing OPTS_ALL is expected to turn off every category, including CONTEXT, which was
		// set before it.
		debug.unset(Debug.OPTS_ALL);
		assertFalse(debug.on());
		assertEquals(Debug.class.getName(), debug.toString());
		debug.set(Debug.OPTS_CAT_MIC);
		// Setting OPTS_OFF overrides a category that is already set.
		debug.set(Debug.OPTS_OFF);
		assertFalse(debug.on());
	}

	@Test
	void withoutSettingTheApplicationCategoryIsOn()
	{
		Debug debug = new Debug();
		assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
		assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
		// A null BitSet behaves like the no-argument constructor.
		assertTrue(new Debug(null).on(Debug.OPTS_CAT_APPLICATION));
	}
}
