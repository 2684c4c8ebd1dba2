/*
 * Listens to a server the way the real listeners do and turns each callback into one line of text
 * in events. record adds under this object's lock and wakes waitFor, which lets a test block until
 * a given callback has arrived. serve starts a server on a free port with the listener under test
 * ahead of this recorder, and returns only once the bound port is known. The constants give a
 * hello line and two traces in the wire format.
 */
package org.aldeza;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.aldeza.data.Trace;
import org.aldeza.listener.ListenerCollection;
import org.aldeza.listener.ServerListener;
import org.aldeza.server.Connection;
import org.aldeza.server.Server;

/** Test helper: records the server's callbacks as "port N", "add D", "trace D", "remove D", and sends hand-written traces. */
public class Recorder implements ServerListener {
	/**
	 * Fields are pid, description, vm and os; tests change "Main a" to get connections with other
	 * descriptions.
	 */
	public static final String HELLO = "4242\tdemo.Main a\tTestVM 1\tTestOS 1 x86\n";
	/**
	 * Class 1 holds method 10; class 2 holds methods 11 and 12. Each trace repeats these lines
	 * because every Trace.read starts a new, empty Trace.
	 */
	private static final String NAMES = "C\t1\tdemo.Main\nC\t2\tdemo.Worker\n"
			+ "M\t10\t1\tmain(String[])\nM\t11\t2\trun()\nM\t12\t2\twork(int)\n";
	public static final String TRACE1 = NAMES + "T\t100\t1\t1\tmain\tmain\tsystem\nF\t12\t30\nF\t11\t20\nF\t10\t5\n"
			+ "T\t101\t2\t3\tworker\tmain\tsystem\nF\t11\t22\n.\n";
	public static final String TRACE2 = NAMES + "T\t100\t1\t1\tmain\tmain\tsystem\nF\t12\t31\nF\t11\t20\nF\t10\t5\n.\n";

	public final List<String> events = new ArrayList<>();
	public int port;

	/** Serves listener, then this recorder, through a ListenerCollection on a free port. */
	public static Recorder serve(ServerListener listener) throws InterruptedException {
		Recorder r = new Recorder();
		ListenerCollection all = new ListenerCollection();
		all.addServerListener(listener);
		all.addServerListener(r);
		// startServer never returns, so it runs on its own daemon thread, which does not keep the
		// JVM alive; port 0 makes the system choose a free port.
		Thread t = new Thread(() -> {
			try {
				Server.startServer(0, all);
			} catch (IOException e) {
				// The Runnable lambda cannot throw a checked IOException, so it is wrapped.
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
		// Only after setPort has run is r.port valid for callers.
		r.waitFor("port ");
		return r;
	}

	public static Socket send(int port, String text) throws IOException {
		Socket s = new Socket("localhost", port);
		OutputStream out = s.getOutputStream();
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
		// The socket is left open for the caller, whose close ends the stream that Connection
		// reads.
		return s;
	}

	private synchronized void record(String event) {
		events.add(event);
		// Wakes every thread blocked in waitFor so it can check the new event.
		notifyAll();
	}

	/** Waits for an event that starts with the given text. */
	public synchronized void waitFor(String event) throws InterruptedException {
		// waitFor gives up after ten seconds; wait(100) releases the lock so record can add events
		// meanwhile.
		long end = System.currentTimeMillis() + 10000;
		while (events.stream().noneMatch(e -> e.startsWith(event))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + event + " in " + events);
			}
			wait(100);
		}
	}

	public synchronized void setPort(int p) {
		port = p;
		record("port " + p);
	}

	public void addConnection(Connection c) {
		record("add " + c.getDescription());
	}

	public void addTrace(Connection c, Trace t) {
		record("trace " + c.getDescription());
	}

	public void removeConnection(Connection c) {
		record("remove " + c.getDescription());
	}
}
