package org.aldeza.server;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

import org.aldeza.data.Trace;
import org.aldeza.listener.ServerListener;
import org.aldeza.util.Debug;

/**
 * One traced program's connection. Reads the hello line (pid, description, vm, os, split by tabs),
 * then one trace after another, and calls the listener for each.
 */
public class Connection implements Runnable {
	private static final int c_add = 0;
	private static final int c_trace = 1;
	private static final int c_remove = 2;

	private final Socket m_socket;
	private final ServerListener m_listener;
	private String m_pid;
	private String m_description;
	private String m_vm;
	private String m_os;

	Connection(Socket socket, ServerListener listener) {
		m_socket = socket;
		m_listener = listener;
	}

	/**
	 * Calls the listener on the AWT event thread, so the callbacks of all connections run one at a
	 * time, and the Swing listeners, whose windows lock themselves, take no lock that the event
	 * thread holds.
	 */
	private void call(final int callback, final Trace t) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				if (callback == c_add) {
					m_listener.addConnection(Connection.this);
				} else if (callback == c_trace) {
					m_listener.addTrace(Connection.this, t);
				} else {
					m_listener.removeConnection(Connection.this);
				}
			}
		});
	}

	/**
	 * Once the hello line is read, removeConnection is called exactly once when the stream ends or
	 * a read fails.
	 */
	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), "UTF-8"));
			String[] hello = Trace.split(in.readLine(), 4);
			m_pid = hello[0];
			m_vm = hello[2];
			m_os = hello[3];
			m_description = hello[1];
			call(c_add, null);
			Trace t;
			while ((t = Trace.read(in)) != null) {
				call(c_trace, t);
			}
		} catch (Exception e) {
			Debug.traceException("Connection " + this, e);
		}
		try {
			m_socket.close();
			// The description is set once the hello line is read, so only added connections are removed.
			if (m_description != null) {
				call(c_remove, null);
			}
		} catch (Exception e) {
			Debug.traceException("Connection " + this, e);
		}
	}

	public String getPID() {
		return m_pid;
	}

	public String getDescription() {
		return m_description;
	}

	public String getVM() {
		return m_vm;
	}

	public String getOS() {
		return m_os;
	}

	public InetAddress getInetAddress() {
		return m_socket.getInetAddress();
	}

	public int getPort() {
		return m_socket.getPort();
	}

	public String toString() {
		return m_pid + " " + m_description + " (" + m_socket.getInetAddress().getHostAddress() + ":" + m_socket.getPort() + ")";
	}
}
