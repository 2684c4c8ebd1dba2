package org.aldeza.listener;

import java.util.Iterator;
import java.util.Vector;

import org.aldeza.data.Trace;
import org.aldeza.server.Connection;

/**
 * The ListenerCollection provides a way for a server to interact with more
 * then one ServerListener.  It does just what you think it does:
 * it provides a way for a server to notify more than one listener that
 * notable events have occured.
 * For documentation on the semantics of ServerListener, please see
 * the ServerListener interface.
 * @see ServerListener
 */
public class ListenerCollection implements ServerListener {
    
    /**
     * @see ServerListener#addConnection
     */
    public void addConnection(Connection c) {
	Iterator i = m_listeners.iterator();
	while (i.hasNext()) {
	    ServerListener sl = (ServerListener)i.next();
	    sl.addConnection(c);
	}
    }
    
    /**
     * @see ServerListener#addTrace
     */
    public void addTrace(Connection c, Trace t) {
	Iterator i = m_listeners.iterator();
	while (i.hasNext()) {
	    ServerListener sl = (ServerListener)i.next();
	    sl.addTrace(c, t);
	}
    }
    
    /**
     * @see ServerListener#removeConnection
     */
    public void removeConnection(Connection c) {
	Iterator i = m_listeners.iterator();
	while (i.hasNext()) {
	    ServerListener sl = (ServerListener)i.next();
	    sl.removeConnection(c);
	}
    }
    
    /**
     * @see ServerListener#setPort
     */
    public void setPort(int port) {
	Iterator i = m_listeners.iterator();
	while (i.hasNext()) {
	    ServerListener sl = (ServerListener)i.next();
	    sl.setPort(port);
	}
    }
    
    /**
     * Adds a ServerListener to this ListenerCollection
     * @param sl the ServerListener to add to the collection
     */
    public void addServerListener(ServerListener sl) {
	m_listeners.add(sl);
    }
    
    private final Vector m_listeners = new Vector();
}
