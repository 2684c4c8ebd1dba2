/*
 * Checks Trace.read on TRACE1 and on short hand-written inputs, one bad line each.
 */
package org.aldeza.data;

import static org.aldeza.Recorder.TRACE1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class TraceTest {

	private static Trace read(String text) throws IOException {
		return Trace.read(new BufferedReader(new StringReader(text)));
	}

	/**
	 * Either IOException or NumberFormatException counts as rejection, the two kinds Trace.read
	 * documents.
	 */
	private static void assertMalformed(String text) {
		try {
			read(text);
			fail("read: " + text);
		} catch (IOException | NumberFormatException expected) {
		}
	}

	@Test
	public void framesNameTheirMethodsAndClasses() throws Exception {
		Trace t = read(TRACE1);
		ThreadInfo main = t.getThreadInfo(new ThreadIdentifier("100"));
		assertEquals("demo.Worker.work(int):30", main.getStackVector().get(0).toString());
		// Frame 2 is method 10, which the M line places in class 1, demo.Main.
		assertEquals("demo.Main", t.findClassInfo(main.getFrameMethod(2)).getName());
		// Only methods 11 and 12 name class 2.
		assertEquals(2, t.getMethodIDsForClass("2").size());
		assertEquals("waiting on condition", t.getThreadInfo(new ThreadIdentifier("101")).getThreadStatusDescription());
	}

	@Test
	public void malformedLinesAreRejected() {
		// Cases in order: unknown tag Q, a C line with two fields, an M line naming unknown class
		// 9, an F line naming unknown method 11, an F line before any T line, which falls to the
		// final else, and a started field that is not a number.
		assertMalformed("Q\t1\n.\n");
		assertMalformed("C\t1\n.\n");
		assertMalformed("C\t1\tA\nM\t10\t9\tm()\n.\n");
		assertMalformed("C\t1\tA\nM\t10\t1\tm()\nT\t100\t1\t1\tmain\tmain\tsystem\nF\t11\t3\n.\n");
		assertMalformed("C\t1\tA\nM\t10\t1\tm()\nF\t10\t3\n.\n");
		assertMalformed("C\t1\tA\nM\t10\t1\tm()\nT\t100\tfirst\t1\tmain\tmain\tsystem\n.\n");
	}

	@Test
	public void streamEndingInsideATraceGivesNoTrace() throws Exception {
		// Without a "." line the loop ends at end of stream and read returns null.
		assertNull(read("C\t1\tA\n"));
	}
}
