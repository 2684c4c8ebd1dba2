/*
 * Callbacks for connections being added and removed, traces arriving per connection, and the
 * listening port.
 */
package org.aldeza.listener;

import org.aldeza.data.Trace;
import org.aldeza.server.Connection;

public interface ServerListener
{
	public void addConnection(Connection sc);
	public void addTrace(Connection sc, Trace t);
	public void removeConnection(Connection c);
	public void setPort(int port);

}
