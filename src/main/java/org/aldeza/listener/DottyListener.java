/*
 * Collects caller-to-callee relations from trace stack frames. When a connection is removed, it
 * writes them as a Graphviz DOT digraph to dtty.dot in the working directory. Several builders
 * render the same Trace in different shapes (per method, per class, class records, class-name
 * chains) and share the node set m_methods and the edge set m_calls; addTrace uses only
 * addTraceMethods. Every builder treats frame 0 as the innermost call, so frame+1 is its caller.
 * The sets merge repeated nodes and edges across traces, while m_raw keeps each method-edge
 * occurrence for the counts written on edges.
 */
package org.aldeza.listener;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.aldeza.data.ClassInfo;
import org.aldeza.data.MethodIdentifier;
import org.aldeza.data.MethodInfo;
import org.aldeza.data.ThreadInfo;
import org.aldeza.data.Trace;
import org.aldeza.server.Connection;
import org.aldeza.server.Server;
import org.aldeza.util.Assert;
import org.aldeza.util.Debug;

public class DottyListener implements ServerListener {

    public void addConnection(Connection c) { }

    /**
     * Both hold finished DOT statements; the TreeSets drop identical statements arriving from
     * later traces.
     */
    private Set m_calls = new TreeSet();
    private Set m_methods = new TreeSet();

    public void addTrace(Connection conn, Trace t) {
	addTraceMethods(conn, t);
    }

    private Set m_stackChains = new TreeSet();

    private int m_traces = 0;

    /**
     * Every edge string from addTraceMethods, duplicates kept; removeConnection counts and removes
     * copies to derive edge labels.
     */
    private Vector m_raw = new Vector();

    public void addTrace2(Connection conn, Trace t) {
	Vector classes = t.getClasses();
	Iterator c = classes.iterator();
	while (c.hasNext()) {
	    ClassInfo cli = (ClassInfo)c.next();
	    StringBuffer sb = new StringBuffer();
	    sb.append("\""+cli.getName()+"\" ");
	    sb.append(" [label=\"" + cli.getName() + "\"]\n");

	    if (shouldInclude(cli.getName()))
		m_methods.add(sb.toString());
	}

	Vector threads = t.getThreads();
	Iterator i = threads.iterator();
	while (i.hasNext()) {
	    ThreadInfo ti = (ThreadInfo)i.next();

	    StringBuffer sh = new StringBuffer();
	    // The chain starts at the innermost frame and each arrow steps out to the caller, so it
	    // points opposite to the edges built below; a thread with no frames adds nothing.
	    if (ti.getFrameCount() > 0)
		sh.append("\"" +
		    t.findClassInfo(
			ti.getFrameMethod(0)).getName()+"\" ");

	    for (int frame = 1; frame < ti.getFrameCount(); frame++) {
		// caller is ti.getFrameMethod(frame);
		// callee is ti.getFrameMethod(frame-1);
		sh.append(" -> ");

		MethodIdentifier caller = ti.getFrameMethod(frame);
		sh.append("\"" + t.findClassInfo(caller).getName() + "\"");
	    }
	    if (sh.length() > 0) {
		sh.append(";\n");
		m_stackChains.add(sh.toString());
	    }

	    // Stops before the last frame because each step pairs a frame with the next one out; calls
	    // within one class are kept out of m_calls by the equality check.
	    for (int frame = 0; frame < ti.getFrameCount() - 1; frame++) {
		MethodIdentifier callee = ti.getFrameMethod(frame);
		MethodIdentifier caller = ti.getFrameMethod(frame+1);
		String c1 = t.findClassInfo(caller).getName();
		String c2 = t.findClassInfo(callee).getName();
		if (!shouldInclude(c1)) continue;
		if (!shouldInclude(c2)) continue;

		StringBuffer sb = new StringBuffer();
		sb.append("\"" + c1 + "\"");
		sb.append(" -> ");
		sb.append("\"" + c2 + "\"");
		sb.append(";\n");

		if (!c1.equals(c2))
		    m_calls.add(sb.toString());
	    }
	}
    }

    /**
     * Returns true for every class, so addTrace2 filters nothing; a subclass can override it to
     * drop classes.
     */
    public boolean shouldInclude(String className) {
	return true;
    }

    public void addTraceClasses(Connection conn, Trace t) {
	Vector classes = t.getClasses();
	Iterator c = classes.iterator();
	while (c.hasNext()) {
	    ClassInfo cli = (ClassInfo)c.next();
	    StringBuffer sb = new StringBuffer();
	    // Node names are c plus the class ID, matching the edge endpoints built below from each
	    // method's class ID; unlike addTrace2, calls within one class still produce a self-edge.
	    sb.append("c"+cli.getClassID());
	    sb.append(" [label=\"" + cli.getName() + "\"]\n");
	    m_methods.add(sb.toString());
	}

	Vector threads = t.getThreads();
	Iterator i = threads.iterator();
	while (i.hasNext()) {
	    ThreadInfo ti = (ThreadInfo)i.next();

	    for (int frame = 0; frame < ti.getFrameCount() - 1; frame++) {
		MethodIdentifier callee = ti.getFrameMethod(frame);
		MethodIdentifier caller = ti.getFrameMethod(frame+1);
		StringBuffer sb = new StringBuffer();
		sb.append(
		    "c" +
		    t.findMethodInfo(caller).getClassID().toString());
		sb.append(" -> ");
		sb.append(
		    "c" +
		    t.findMethodInfo(callee).getClassID().toString());
		sb.append(";\n");

		m_calls.add(sb.toString());
	    }
	}
    }

    /**
     * Picks the fill color by package prefix, and the leading comma lets the result follow the
     * label inside the attribute brackets; javax. names do not match java. because their fifth
     * character differs.
     */
    public String getFormat(ClassInfo ci, MethodInfo mi) {
	String cn = ci.getName();
	if (cn.startsWith("java."))
	    return ",color=blue,fontcolor=white,style=filled";
	if (cn.startsWith("javax."))
	    return ",color=skyblue,fontcolor=white,style=filled";
	if (cn.startsWith("sun."))
	    return ",color=purple,fontcolor=white,style=filled";

	return ",color=red,fontcolor=white,style=filled";
    }

    public void addTraceMethods(Connection conn, Trace t) {
	Vector classes = t.getClasses();

	Iterator c = classes.iterator();
	while (c.hasNext()) {
	    ClassInfo cli = (ClassInfo)c.next();
	    Set s = t.getMethodIDsForClass(cli.getClassID());
	    Iterator method = s.iterator();
	    while (method.hasNext()) {
		StringBuffer sb = new StringBuffer();
		MethodInfo mi =
		    t.findMethodInfo((MethodIdentifier)method.next());
		sb.append("m"+mi.getMethodID());
		// The doubled backslash leaves a literal \n in the DOT text, which Graphviz renders as a
		// line break between class and method name.
		sb.append(" [label=\"" + cli.getName() + "\\n" +
		    mi.getFullName() + "\"" +
		    getFormat(cli, mi) + "]");
		m_methods.add(sb.toString());
	    }
	}

	Vector threads = t.getThreads();
	Iterator i = threads.iterator();
	while (i.hasNext()) {
	    ThreadInfo ti = (ThreadInfo)i.next();

	    for (int frame = 0; frame < ti.getFrameCount() - 1; frame++) {
		MethodIdentifier callee = ti.getFrameMethod(frame);
		MethodIdentifier caller = ti.getFrameMethod(frame+1);
		StringBuffer sb = new StringBuffer();

		// No semicolon here, because removeConnection appends the count label and terminator to
		// each edge.
		sb.append("m"+caller.toString());
		sb.append(" -> ");
		sb.append("m"+callee.toString());
		sb.append(" ");
		m_calls.add(sb.toString());
		m_raw.add(sb.toString());
	    }
	}
    }

    private static void addItemToSet(Map m, Object key, Object value) {
	Assert.notNull(m);
	Assert.notNull(key);
	Assert.notNull(value);

	Set s = (Set)m.get(key);
	if (s == null) {
	    s = new HashSet();
	    m.put(key, s);
	}
	s.add(value);
    }

    private String stripName(String s) {
	// Angle brackets mark ports in a DOT record label, so names such as <init> are turned into
	// plain text.
	return s.replace('<', ' ').replace('>', ' ').trim();
    }

    private Map m_recs = new HashMap();

    public void addTraceRecords(Connection conn, Trace t) {
	Vector classes = t.getClasses();

	Iterator c = classes.iterator();
	while (c.hasNext()) {
	    ClassInfo cli = (ClassInfo)c.next();
	    StringBuffer sb = new StringBuffer();

	    sb.append("c");
	    sb.append(cli.getClassID().toString());
	    sb.append(" [shape=record,label=\"");
	    sb.append(cli.getName());
	    sb.append(" | {");

	    // cx is the record header without fields; m_recs maps it to the method fields from all
	    // traces so removeConnection can rebuild the whole record.
	    String cx = "c"+cli.getClassID().toString() +
		" [shape=record,label=\"" +
		cli.getName() + " | {";
	    Set s = t.getMethodIDsForClass(cli.getClassID());
	    Iterator method = s.iterator();
	    while (method.hasNext()) {
		StringBuffer sb1 = new StringBuffer();
		MethodInfo mi =
		    t.findMethodInfo((MethodIdentifier)method.next());
		sb1.append('<');
		sb1.append("m"+mi.getMethodID());
		sb1.append('>');
		sb1.append(stripName(mi.getFullName()));

		// Stored before the separator is appended, so m_recs entries are bare fields that
		// removeConnection joins with |.
		addItemToSet(m_recs, cx, sb1.toString());

		if (method.hasNext())
		    sb1.append(" | ");
		sb.append(sb1);
	    }
	    sb.append(" }\"];");

	    m_methods.add(sb.toString());
	}

	Vector threads = t.getThreads();
	Iterator i = threads.iterator();
	while (i.hasNext()) {
	    ThreadInfo ti = (ThreadInfo)i.next();

	    for (int frame = 0; frame < ti.getFrameCount() - 1; frame++) {
		MethodIdentifier callee = ti.getFrameMethod(frame);
		MethodIdentifier caller = ti.getFrameMethod(frame+1);
		StringBuffer sb = new StringBuffer();
		sb.append(
		    "c" +
		    t.findMethodInfo(callee).getClassID().toString());
		// These edges link method ports inside class records and run from callee to caller, the
		// reverse of the other builders.
		sb.append(":m"+callee.toString());
		sb.append(" -> ");
		sb.append(
		    "c" +
		    t.findMethodInfo(caller).getClassID().toString());
		sb.append(":m"+caller.toString());
		sb.append(";\n");

		m_calls.add(sb.toString());
	    }
	}
    }

    public void removeConnection(Connection conn) {
	try {
	    // The file is rewritten on each removed connection with everything gathered so far; any
	    // failure is only traced.
	    PrintStream out = new PrintStream(
		new FileOutputStream("dtty.dot"));
	    out.println("digraph G { ");
	    Iterator c = m_recs.keySet().iterator();
	    while (c.hasNext()) {
		String cx = (String)c.next();
		out.print(cx);
		Iterator m = ((Set)m_recs.get(cx)).iterator();
		while (m.hasNext()) {
		    out.print(m.next());
		    if (m.hasNext())
			out.print("|");
		}
		out.println("}\"];");
	    }

	    // Copying into a HashSet means the output order is not the sorted order of the TreeSets.
	    Iterator i = new HashSet(m_methods).iterator();
	    while (i.hasNext())
		out.println(i.next());

	    Iterator i2 = new HashSet(m_calls).iterator();
	    while (i2.hasNext()) {
		String s = (String)i2.next();
		// Removing every copy and comparing sizes gives the occurrence count; e.g. an edge seen 3
		// times drops m_raw from 10 to 7 and is labeled 3 times. Written edges leave m_raw, so a
		// later call labels them 0 times.
		int before = m_raw.size();
		out.print(s);
		m_raw.removeAll(Collections.singleton(s));
		int after = m_raw.size();
		out.println("[label=\"" + (before-after) + " times\"];");
	    }

	    Iterator i3 = new HashSet(m_stackChains).iterator();
	    while (i3.hasNext())
		out.println(i3.next());

	    out.println("} ");
	    out.close();
	    System.err.println("done!");
	} catch (Exception e) {
	    Debug.traceException("removeConn", e);
	}
    }

    public void setPort(int port) {
	// ignore
    }

    public static void main(String[] args) {
	try {
	    // The first argument is the port; a missing or non-numeric argument lands in the catch and
	    // prints the usage line.
	    Server.startServer(Integer.parseInt(args[0]), new DottyListener());
	} catch (Exception e) {
	    Debug.traceException("main", e);
	    System.err.println("Usage: DottyListener port");
	}
    }
}
