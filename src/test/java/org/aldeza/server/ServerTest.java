/*
 * Checks Server and Connection through Recorder: the bound port reported to setPort, a busy port,
 * and removal after a bad line.
 */
package org.aldeza.server;

import static org.aldeza.Recorder.HELLO;
import static org.aldeza.Recorder.TRACE1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.aldeza.Recorder;
import org.junit.Test;

public class ServerTest {

	@Test
	public void setPortGetsTheBoundPortAndABusyPortThrows() throws Exception {
		Recorder r = Recorder.serve(new Recorder());
		// The outer recorder sees only the port event, as no connection has been made.
		assertEquals(Arrays.asList("port " + r.port), r.events);
		try {
			// The port is still held by the first server, so binding it again throws before any
			// accept.
			Server.startServer(r.port, new Recorder());
			fail("bound a busy port");
		} catch (IOException expected) {
		}
	}

	@Test
	public void malformedLineEndsTheConnectionOnce() throws Exception {
		Recorder r = Recorder.serve(new Recorder());
		// The X line is malformed after a complete TRACE1, so Connection stops, closes the socket
		// and this read sees end of stream.
		try (Socket s = Recorder.send(r.port, HELLO + TRACE1 + "X\tjunk\n")) {
			r.waitFor("remove ");
			assertEquals(-1, s.getInputStream().read());
		}
		// A blank hello line splits into one field, fails, and gives neither add nor remove; b
		// sends a hello and no trace, so it gets only add and remove.
		Recorder.send(r.port, "\n").close();
		Recorder.send(r.port, "4343\tdemo.Main b\tvm\tos\n").close();
		r.waitFor("remove demo.Main b");
		assertEquals(Arrays.asList("port " + r.port, "add demo.Main a", "trace demo.Main a", "remove demo.Main a",
				"add demo.Main b", "remove demo.Main b"), r.events);
	}
}
