package org.aldeza.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * One sample of a traced program's threads, with the classes and methods its frames name. Reads
 * the wire format, one record a line, fields split by one tab:
 * <pre>
 *   C	class id	class name
 *   M	method id	class id	method name and signature
 *   T	thread id	started	status	name	group	parent group
 *   F	method id	line        (a frame of the T above it, innermost first)
 *   .                          (ends the trace)
 * </pre>
 */
public class Trace {
	private final HashMap/*<String,ClassInfo>*/ m_classes = new HashMap();
	private final HashMap/*<MethodIdentifier,MethodInfo>*/ m_methods = new HashMap();
	private final Vector/*<ThreadInfo>*/ m_threads = new Vector();

	/**
	 * Splits a line into exactly count tab-separated fields; a missing line or another count is
	 * malformed.
	 */
	public static String[] split(String line, int count) throws IOException {
		if (line == null) {
			throw new IOException("Missing line");
		}
		String[] f = line.split("\t", -1);
		if (f.length != count) {
			throw new IOException("Malformed line: " + line);
		}
		return f;
	}

	private static Object lookup(HashMap m, Object key, String line) throws IOException {
		Object o = m.get(key);
		if (o == null) {
			throw new IOException("Unknown id " + key + " in line: " + line);
		}
		return o;
	}

	/**
	 * Reads one trace up to its "." line. Returns null when the stream ends first; a malformed
	 * line throws IOException, or NumberFormatException where a number is none.
	 */
	public static Trace read(BufferedReader in) throws IOException {
		Trace t = new Trace();
		ThreadInfo ti = null;
		String line;
		while ((line = in.readLine()) != null) {
			if (line.equals(".")) {
				return t;
			}
			String[] f;
			if (line.startsWith("C\t")) {
				f = split(line, 3);
				t.m_classes.put(f[1], new ClassInfo(f[1], f[2]));
			} else if (line.startsWith("M\t")) {
				f = split(line, 4);
				lookup(t.m_classes, f[2], line);
				MethodIdentifier mid = new MethodIdentifier(f[1]);
				t.m_methods.put(mid, new MethodInfo(mid, f[2], f[3]));
			} else if (line.startsWith("T\t")) {
				f = split(line, 7);
				ti = new ThreadInfo(new ThreadIdentifier(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5], f[6]);
				t.m_threads.add(ti);
			} else if (line.startsWith("F\t") && ti != null) {
				f = split(line, 3);
				MethodInfo mi = (MethodInfo) lookup(t.m_methods, new MethodIdentifier(f[1]), line);
				ti.m_frames.add(new ThreadInfo.StackFrame(mi, t.findClassInfo(mi.getMethodID()), Integer.parseInt(f[2])));
			} else {
				throw new IOException("Malformed line: " + line);
			}
		}
		return null;
	}

	public Vector getClasses() {
		return new Vector(m_classes.values());
	}

	public Vector getThreads() {
		return m_threads;
	}

	public MethodInfo findMethodInfo(MethodIdentifier mid) {
		return (MethodInfo) m_methods.get(mid);
	}

	/**
	 * The class of the method.
	 */
	public ClassInfo findClassInfo(MethodIdentifier mid) {
		return (ClassInfo) m_classes.get(findMethodInfo(mid).getClassID());
	}

	public Set getMethodIDsForClass(String classID) {
		Set s = new HashSet();
		for (Iterator i = m_methods.values().iterator(); i.hasNext();) {
			MethodInfo mi = (MethodInfo) i.next();
			if (mi.getClassID().equals(classID)) {
				s.add(mi.getMethodID());
			}
		}
		return s;
	}

	public ThreadInfo getThreadInfo(ThreadIdentifier id) {
		for (Iterator i = m_threads.iterator(); i.hasNext();) {
			ThreadInfo ti = (ThreadInfo) i.next();
			if (ti.getThreadID().equals(id)) {
				return ti;
			}
		}
		return null;
	}

	public boolean containsThread(ThreadIdentifier id) {
		return getThreadInfo(id) != null;
	}

	public String toString() {
		return "Trace of " + m_threads.size() + " threads, " + m_methods.size() + " methods in " + m_classes.size() + " classes";
	}
}
