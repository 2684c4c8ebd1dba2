/*
 * Feeds HELLO, TRACE1 and TRACE2 over one connection to each console listener and checks its
 * output. run serves the listener together with a Recorder and waits for the recorder to see the
 * removal. The ServerText case starts a separate JVM and reads its merged output; the others run
 * in this JVM, capturing System.out or reading the dot file.
 */
package org.aldeza.listener;

import static org.aldeza.Recorder.HELLO;
import static org.aldeza.Recorder.TRACE1;
import static org.aldeza.Recorder.TRACE2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldeza.Recorder;
import org.junit.Test;

public class ConsoleListenersTest {

	/** Sends two traces and closes; returns once every listener has heard the removal. */
	private static Recorder run(ServerListener listener) throws Exception {
		Recorder r = Recorder.serve(listener);
		// Closing right after sending ends the stream after TRACE2, which makes Connection call
		// removeConnection.
		Recorder.send(r.port, HELLO + TRACE1 + TRACE2).close();
		r.waitFor("remove ");
		return r;
	}

	@Test(timeout = 30000)
	public void serverTextTracesEachEvent() throws Exception {
		int port;
		// Binds port 0 only to learn a free port, then closes it so the child JVM can bind that
		// port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs ServerText from target/classes; redirectErrorStream merges its stderr into the
		// stdout read below.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"org.aldeza.listener.ServerText", "" + port).redirectErrorStream(true).start();
		try {
			Socket s = null;
			// Connecting fails with IOException until the child is listening, so the send is
			// retried every 100 ms.
			while (s == null) {
				try {
					s = Recorder.send(port, HELLO + TRACE1 + TRACE2);
				} catch (IOException notYet) {
					Thread.sleep(100);
				}
			}
			s.close();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			List<String> lines = new ArrayList<>();
			String line;
			// Stops at the removal line, which stays in line; the lines before it go into lines.
			while ((line = out.readLine()) != null && !line.contains("TEXT: Remove")) {
				lines.add(line);
			}
			// s.getLocalPort() is this client's port, which the server sees as the remote port in
			// Connection.toString.
			assertTrue(line, line.endsWith("TEXT: Remove:\t4242 demo.Main a (127.0.0.1:" + s.getLocalPort() + ")"));
			assertEquals(3, lines.size());
			assertTrue(lines.get(0), lines.get(0).contains("TEXT: Add connection:\t4242 demo.Main a"));
			// TRACE1 names 2 threads and TRACE2 1; both repeat the same 3 methods in 2 classes.
			assertTrue(lines.get(1), lines.get(1).endsWith("Trace of 2 threads, 3 methods in 2 classes"));
			assertTrue(lines.get(2), lines.get(2).endsWith("Trace of 1 threads, 3 methods in 2 classes"));
		} finally {
			p.destroy();
		}
	}

	@Test
	public void codeCoveragePrintsSampledLinesPerMethod() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured only while the listener runs; finally puts the old System.out back
		// even on failure.
		System.setOut(new PrintStream(out, true));
		try {
			run(new CodeCoverageListener());
		} finally {
			System.setOut(old);
		}
		List<String> lines = Arrays.asList(out.toString().split("\n"));
		assertTrue(lines.toString(), lines.contains("main(String[]) [5] 1/5"));
		assertTrue(lines.toString(), lines.contains("run() [20, 22] 2/22"));
		assertTrue(lines.toString(), lines.contains("work(int) [30, 31] 2/31"));
	}

	@Test
	public void dottyWritesCountedEdges() throws Exception {
		// Read from the working directory and deleted in finally.
		File dot = new File("dtty.dot");
		try {
			run(new DottyListener());
			String graph = new String(Files.readAllBytes(dot.toPath()), "UTF-8");
			assertTrue(graph, graph.startsWith("digraph G {"));
			assertTrue(graph, graph.contains("m12 [label=\"demo.Worker\\nwork(int)\",color=red,fontcolor=white,style=filled]"));
			// Main calls run and run calls work in thread 100 of both traces, so each edge is
			// counted twice; thread 101 has a single frame and no edge.
			assertTrue(graph, graph.contains("m10 -> m11 [label=\"2 times\"];"));
			assertTrue(graph, graph.contains("m11 -> m12 [label=\"2 times\"];"));
		} finally {
			dot.delete();
		}
	}

	@Test
	public void collectionPassesEveryCallbackToEachListener() throws Exception {
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		ListenerCollection c = new ListenerCollection();
		c.addServerListener(a);
		c.addServerListener(b);
		Recorder r = run(c);
		// Both recorders must get the same five callbacks in this order.
		List<String> expected = Arrays.asList("port " + r.port, "add demo.Main a", "trace demo.Main a",
				"trace demo.Main a", "remove demo.Main a");
		assertEquals(expected, a.events);
		assertEquals(expected, b.events);
	}
}
