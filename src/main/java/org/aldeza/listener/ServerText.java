/*
 * A listener that only logs each event through Debug and asserts that no trace arrives for a
 * connection after its removal.
 */
package org.aldeza.listener;

import java.util.HashSet;
import java.util.Set;

import org.aldeza.data.Trace;
import org.aldeza.server.Connection;
import org.aldeza.server.Server;
import org.aldeza.util.Assert;
import org.aldeza.util.Debug;

public class ServerText implements ServerListener
{

	public ServerText() {
	}

	public void setPort(int p) {}

	/**
	 * Every removed connection is kept here for the assertion in addTrace; entries are never
	 * cleared.
	 */
	private Set m_removed = new HashSet();

	public void removeConnection(Connection c) {
		Debug.trace("TEXT: Remove", c.toString());
		m_removed.add(c);
	}
	public void addConnection(Connection c) {
		Debug.trace("TEXT: Add connection", c);
	}

	public void addTrace(Connection c, Trace t) {
		Assert.assert_("Not shut down", !m_removed.contains(c));

		Debug.trace("TEXT: Adding trace for " + c + " " + t.toString());
	}

	public static void main(String args[]) {
		try {
			Server.startServer(Integer.parseInt(args[0]), new ServerText());
		} catch (Exception e) {
			Debug.traceException("main", e);
			System.err.println("Usage: ServerText port");
		}
	}

}
