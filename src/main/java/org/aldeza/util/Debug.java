/*
 * Writes trace lines and exception stack traces to one shared stream, with a global on/off switch.
 * Every method synchronizes on the class, so the stream fields are swapped consistently. A null
 * current stream disables output; turnOff saves it and turnOn restores it.
 */
package org.aldeza.util;

import java.io.PrintStream;

public final class Debug {
	private Debug() {
	}

	private static PrintStream c_out = System.out;
	private static PrintStream c_old = null;
	private static long c_start = System.currentTimeMillis();
	private static boolean c_threads = true;

	public static synchronized void traceException(String location, Throwable ex) {
		if (null == c_out) {
			return;
		}

		trace("Exception at " + location);
		ex.printStackTrace(c_out);
		c_out.flush();
	}

	public static synchronized void turnOff() {
		// keep the saved stream when tracing is already off
		if (c_out != null) {
			c_old = c_out;
		}
		c_out = null;
	}

	public static synchronized void turnOn() {
		// only restore when tracing is currently off
		if (c_out == null) {
			c_out = c_old;
		}
		// The saved copy ends up matching the live stream, so a later turnOff saves that same
		// stream.
		c_old = c_out;
	}

	public static synchronized void trace(String s) {
		if (null == c_out) {
			return;
		}

		if (c_threads) {
			String tname = Thread.currentThread().getName();
			c_out.print ("[" + tname + "] ");
		}

		c_out.print('[');
		// Milliseconds since class load divided by 1000.0 gives fractional seconds, e.g. 2500 ms
		// prints 2.5.
		c_out.print((System.currentTimeMillis() - c_start) / 1000.0);
		c_out.print("s] ");
		c_out.println(s);
		c_out.flush();
	}

	public static synchronized void trace(String variable, Object o) {
		if (o == null) {
			trace(variable + ":\t" + "<null>");
		} else {
			trace(variable + ":\t" + o.toString());
		}
	}

	public static synchronized void trace(String variable, int i) {
		trace(variable + ":\t" + i);
	}
}
