/*
 * A stand-in for the traced program's profiling agent, which is not part of this project. It runs
 * a program's main class in this JVM, connects to a listener on localhost, and every 100 ms sends
 * a sample of all this JVM's thread stacks in the listener's wire format (see the README).
 *
 *   java -cp <the traced program's class path> stubs/TraceAgent.java <port> <main class> [args...]
 */
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TraceAgent {
	private static final Map<Object, String> c_classIDs = new HashMap<Object, String>();
	private static final Map<Object, String> c_methodIDs = new HashMap<Object, String>();
	private static final Map<Object, String> c_started = new HashMap<Object, String>();

	private static String id(Map<Object, String> m, Object key) {
		String id = m.get(key);
		if (id == null) {
			id = "" + (m.size() + 1);
			m.put(key, id);
		}
		return id;
	}

	private static int status(Thread.State s) {
		if (s == Thread.State.RUNNABLE) {
			return 1;
		}
		if (s == Thread.State.BLOCKED) {
			return 2;
		}
		if (s == Thread.State.WAITING || s == Thread.State.TIMED_WAITING) {
			return 3;
		}
		return 0;
	}

	/**
	 * One trace: the C and M lines of every method its frames name, then each thread and its frames.
	 */
	private static String sample() {
		StringBuffer names = new StringBuffer();
		StringBuffer threads = new StringBuffer();
		Set<String> sent = new HashSet<String>();
		for (Iterator<Map.Entry<Thread, StackTraceElement[]>> i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
			Map.Entry<Thread, StackTraceElement[]> e = i.next();
			Thread t = e.getKey();
			ThreadGroup g = t.getThreadGroup();
			ThreadGroup p = g == null ? null : g.getParent();
			threads.append("T\t" + t.getId() + "\t" + id(c_started, Long.valueOf(t.getId())) + "\t" + status(t.getState()) + "\t"
				+ t.getName() + "\t" + (g == null ? "" : g.getName()) + "\t" + (p == null ? "" : p.getName()) + "\n");
			StackTraceElement[] stack = e.getValue();
			for (int f = 0; f < stack.length; f++) {
				String cls = stack[f].getClassName();
				String cid = id(c_classIDs, cls);
				String mid = id(c_methodIDs, cls + "." + stack[f].getMethodName());
				if (sent.add("C" + cid)) {
					names.append("C\t" + cid + "\t" + cls + "\n");
				}
				if (sent.add("M" + mid)) {
					names.append("M\t" + mid + "\t" + cid + "\t" + stack[f].getMethodName() + "\n");
				}
				threads.append("F\t" + mid + "\t" + stack[f].getLineNumber() + "\n");
			}
		}
		return names.append(threads).append(".\n").toString();
	}

	public static void main(String[] args) throws Exception {
		final Socket socket = new Socket("localhost", Integer.parseInt(args[0]));
		final PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		String[] programArgs = Arrays.copyOfRange(args, 2, args.length);
		StringBuffer description = new StringBuffer(args[1]);
		for (int i = 0; i < programArgs.length; i++) {
			description.append(' ').append(programArgs[i]);
		}
		out.print(ProcessHandle.current().pid() + "\t" + description + "\t"
			+ System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + "\t"
			+ System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "\n");
		out.flush();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				synchronized (out) {
					out.close();
				}
			}
		});
		Thread sampler = new Thread("TraceAgent sampler") {
			public void run() {
				while (true) {
					String trace = sample();
					synchronized (out) {
						out.print(trace);
						out.flush();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		sampler.setDaemon(true);
		sampler.start();

		Method main = Class.forName(args[1]).getMethod("main", new Class[] { String[].class });
		main.invoke(null, new Object[] { programArgs });
	}
}
