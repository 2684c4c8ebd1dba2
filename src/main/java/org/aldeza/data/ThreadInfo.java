/*
 * Holds one sampled thread's id, numeric fields and names, plus its stack frames. Trace.read
 * appends to m_frames directly, in the order the F lines arrive, so index 0 is the innermost
 * frame. StackFrame renders a frame either as a table row or as one line of text. The status code
 * is mapped to words only when a description is asked for.
 */
package org.aldeza.data;

import java.util.Vector;

/**
 * One thread of a trace with its stack, innermost frame first.
 */
public class ThreadInfo {

	/**
	 * One frame of a stack: the method, its class and the line it was at.
	 */
	public static class StackFrame {
		/**
		 * Kept whole so that getFrameMethod can reach the method id and the fields can be read
		 * from it.
		 */
		private final MethodInfo m_method;
		private final ClassInfo m_class;
		private final int m_line;

		public StackFrame(MethodInfo method, ClassInfo cls, int line) {
			m_method = method;
			m_class = cls;
			m_line = line;
		}

		/**
		 * Cells in the order Method, Class, Line.
		 */
		public Vector toVector() {
			// A raw Vector, which suits a Swing table model row; each cell is a String.
			Vector v = new Vector();
			v.add(m_method.getFullName());
			v.add(m_class.getName());
			v.add("" + m_line);
			return v;
		}

		public String toString() {
			return m_class.getName() + "." + m_method.getFullName() + ":" + m_line;
		}
	}

	private final ThreadIdentifier m_threadID;
	private final int m_started;
	private final int m_status;
	private final String m_name;
	private final String m_group;
	private final String m_parent;
	/**
	 * Package-private so Trace.read can append frames; getStackVector hands out this same Vector,
	 * not a copy.
	 */
	final Vector/*<StackFrame>*/ m_frames = new Vector();

	public ThreadInfo(ThreadIdentifier threadID, int started, int status, String name, String group, String parent) {
		m_threadID = threadID;
		m_started = started;
		m_status = status;
		m_name = name;
		m_group = group;
		m_parent = parent;
	}

	/**
	 * Codes: 1 runnable, 2 waiting for a monitor, 3 waiting on a condition.
	 */
	public static boolean isStatus(int status, int code) {
		return status == code;
	}

	/**
	 * Any code other than 1, 2 or 3 gives "unknown"; TraceAgent sends 0 for states it does not
	 * map.
	 */
	public String getThreadStatusDescription() {
		if (isStatus(m_status, 1)) {
			return "runnable";
		}
		if (isStatus(m_status, 2)) {
			return "waiting for monitor";
		}
		if (isStatus(m_status, 3)) {
			return "waiting on condition";
		}
		return "unknown";
	}

	public ThreadIdentifier getThreadID() {
		return m_threadID;
	}

	public int getStarted() {
		return m_started;
	}

	public int getStatus() {
		return m_status;
	}

	public String getName() {
		return m_name;
	}

	public String getGroup() {
		return m_group;
	}

	public String getParent() {
		return m_parent;
	}

	public int getFrameCount() {
		return m_frames.size();
	}

	public MethodIdentifier getFrameMethod(int frame) {
		// frame must lie in 0 to getFrameCount() - 1, or Vector.get throws
		// ArrayIndexOutOfBoundsException.
		return ((StackFrame) m_frames.get(frame)).m_method.getMethodID();
	}

	public int getFrameLineNumber(int frame) {
		return ((StackFrame) m_frames.get(frame)).m_line;
	}

	public Vector getStackVector() {
		return m_frames;
	}

	public String toString() {
		// Thread 101 of TRACE1 gives "101 worker [main] waiting on condition, 1 frames".
		return m_threadID + " " + m_name + " [" + m_group + "] " + getThreadStatusDescription() + ", " + getFrameCount() + " frames";
	}
}
