/*
 * Records, for each method seen in trace stack frames, the set of source line numbers it was
 * observed at. When a connection is removed, it prints each method's line set and a hit count
 * measured against its highest line. addTrace fills m_methods (method to line set) and m_allInfo
 * (method to its MethodInfo, captured once), and removeConnection reads both. A removed connection
 * is remembered, and any later addTrace from it fails the assertion.
 */
package org.aldeza.listener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.aldeza.data.MethodIdentifier;
import org.aldeza.data.MethodInfo;
import org.aldeza.data.ThreadInfo;
import org.aldeza.data.Trace;
import org.aldeza.server.Connection;
import org.aldeza.server.Server;
import org.aldeza.util.Assert;
import org.aldeza.util.Debug;

public class CodeCoverageListener implements ServerListener {

    /**
     * Puts value into the HashSet stored under key, creating that set the first time the key
     * appears; a repeated value is absorbed by the set.
     */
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

    public void setPort(int port) {
	// ignore
    }

    private Set m_removed = new HashSet();

    public void removeConnection(Connection c) {
	Debug.trace("TEXT: Remove", c.toString());
	m_removed.add(c);
	Iterator allmeth = m_allInfo.keySet().iterator();
	while (allmeth.hasNext()) {
	    MethodIdentifier mid = (MethodIdentifier)allmeth.next();
	    Set s = (Set)m_methods.get(mid);
	    // The set is never empty here, since addTrace creates each bucket together with its first
	    // line number, so max does not throw.
	    Integer m = (Integer)Collections.max(s);
	    int mval = m.intValue();

	    int hit = 0;
	    // Counts the distinct lines from 0 up to the maximum; e.g. lines {3,5,7} give hit 3 and
	    // print 3/7.
	    for (int i = 0; i <= mval; i++)
		if (s.contains(new Integer(i)))
		    hit++;

	    System.out.println(
		((MethodInfo)m_allInfo.get(mid)).getFullName()+
		" "+ s.toString() +
		" " + hit + "/" + mval);
	}
    }

    public void addConnection(Connection c) {
	Debug.trace("TEXT: Add connection", c);
    }

    private Map m_allInfo = new HashMap();
    Map m_methods = new HashMap();

    public void addTrace(Connection c, Trace t) {
	Assert.assert_("Not shut down", !m_removed.contains(c));

	Vector v = t.getThreads();
	Iterator i = v.iterator();
	while (i.hasNext()) {
	    ThreadInfo ti = (ThreadInfo)i.next();

	    for (int meth = 0; meth < ti.getFrameCount(); meth++) {
		addItemToSet(
		    m_methods,
		    ti.getFrameMethod(meth),
		    new Integer(ti.getFrameLineNumber(meth)));
		if (!m_allInfo.containsKey(ti.getFrameMethod(meth)))
		    m_allInfo.put(
			ti.getFrameMethod(meth),
			t.findMethodInfo(ti.getFrameMethod(meth)));
	    }
	}
    }

    public static void main(String[] args) {
	try {
	    Server.startServer(
		Integer.parseInt(args[0]),
		new CodeCoverageListener());
	} catch (Exception e) {
	    Debug.traceException("main", e);
	    System.err.println("Usage: ServerText port");
	}
    }
}
