package org.aldeza.server;

import java.io.IOException;
import java.net.ServerSocket;

import org.aldeza.listener.ServerListener;

/**
 * Accepts traced programs on a TCP port and reads each connection on its own thread.
 */
public class Server {
	private Server() {
	}

	/**
	 * Binds the port, tells the listener the bound port, then accepts connections for as long as
	 * the program runs. A port that cannot be bound throws.
	 */
	public static void startServer(int port, ServerListener listener) throws IOException {
		ServerSocket ss = new ServerSocket(port);
		listener.setPort(ss.getLocalPort());
		while (true) {
			new Thread(new Connection(ss.accept(), listener)).start();
		}
	}
}
