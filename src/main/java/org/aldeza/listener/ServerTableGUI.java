/*
 * A Swing window that shows connections and threads as tables and the selected thread's stack
 * below them, rebuilding each table from scratch on every change. updateConnections swaps the
 * connection table in at the top of the top pane. updateThreads swaps the thread table in at its
 * end and wires row selection to build the stack table in the bottom pane. Selections survive
 * rebuilds by remembering the connection's description and the thread's ID string and reselecting
 * the matching row, which fires the same listeners again. The listener methods are synchronized,
 * and m_lock guards the thread table swap and m_selectedThread.
 */
package org.aldeza.listener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.aldeza.data.ThreadIdentifier;
import org.aldeza.data.ThreadInfo;
import org.aldeza.data.Trace;
import org.aldeza.server.Connection;
import org.aldeza.server.Server;
import org.aldeza.util.Assert;
import org.aldeza.util.Debug;

public class ServerTableGUI extends JFrame implements ServerListener
{

	public ServerTableGUI() {
		super("aldeZa Server");
		// Holds the most recently constructed window.
		c_instance = this;
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					Debug.trace(e.toString());
					System.exit(0);
				}
			});

		m_pane.setLayout(new GridLayout(2, 1));

		// Placeholder labels hold the top pane's two slots until the first tables replace them.
		m_topPane.add(m_lastConn = new JLabel("x"));
		m_topPane.add(m_lastThread = new JLabel("y"));
		m_pane.add(m_topPane);
		
		m_pane.add(m_bottomPane);


		m_pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		m_pane.setPreferredSize(new Dimension(700, 300));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_pane, BorderLayout.CENTER);
		getContentPane().add(new JButton("Pause"), BorderLayout.SOUTH);

		setVisible(true);
		pack();
	}

	/**
	 * Row values follow c_connectionHeaders order, numbers turned into strings.
	 */
	private static Vector toVector(Connection c) {
		Vector v = new Vector();
		v.add(c.getPID() + "");
		v.add(c.getDescription());
		v.add(c.getInetAddress().toString());
		v.add(c.getVM());
		v.add(c.getOS());
		v.add(c.getPort() + "");
		return v;
	}

	private static Vector toVector(ThreadInfo ti) {
		Vector v = new Vector();
		// Left-padding with six spaces and keeping the last five characters right-aligns the
		// order: 42 becomes "   42", while 123456 keeps only "23456".
		String k = ("      " + ti.getStarted());
		v.add(k.substring(k.length() - 5));
		v.add(ti.getThreadID().toString());
		v.add(ti.getName());
		v.add(ti.getParent());
		v.add(ti.getGroup());
		v.add("" + ti.getFrameCount());
		v.add(ti.getThreadStatusDescription());
		return v;
	}

	/**
	 * Rebuilds the connection table in m_connections order, so a table row index equals the vector
	 * index.
	 */
	void updateConnections() {
		if (m_lastConn != null) {
			m_topPane.remove(m_lastConn);
		}
		Vector v = new Vector(m_connections.size());
		int loc = 0;
		int pos = -1;
		for (Iterator i = m_connections.iterator(); i.hasNext();) {
			Connection c = (Connection) i.next();
			// With duplicate descriptions the last match wins, since pos is overwritten.
			if (c.getDescription().equals(m_selectedDescription)) {
				pos = loc;
			}
			v.addElement(toVector(c));
			loc++;

		}
		// A fresh non-editable model each time; the old table is discarded.
		TableModel tm = new DefaultTableModel(v, c_connectionHeaders) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		final JTable connectionsTable = new JTable(tm);
		ListSelectionModel rowSM = connectionsTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				//Ignore extra messages.
				if (e.getValueIsAdjusting()) {
					return;
				}

				// Only the first selected row counts; single selection mode makes it the only one.
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty()) {
					int selectedRow = lsm.getMinSelectionIndex();
					// Column 1 holds the description, the key used to reselect after a rebuild.
					m_selectedDescription = (String) connectionsTable.getModel().getValueAt(selectedRow, 1);
					Connection sel = (Connection) m_connections.get(selectedRow);

					// The stack of the previous connection's thread is cleared before its threads
					// are replaced.
					m_bottomPane.removeAll();

					m_selectedConn = sel;
					updateThreads(sel);
					// Entries exist only once addTrace has stored a trace, so lastElement here has
					// at least one element.
					Vector v = (Vector) m_connectionToTraceVector.get(sel);
					if (v != null) {
						Debug.trace(v.lastElement().toString());
					}
				}
			}

		});
		connectionsTable.setSelectionModel(rowSM);

		connectionsTable.setCellSelectionEnabled(false);
		connectionsTable.setRowSelectionAllowed(true);
		connectionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Restoring the row fires the listener above, which also rebuilds the thread table for
		// that connection.
		if (pos != -1 && pos < connectionsTable.getRowCount()) {
			connectionsTable.setRowSelectionInterval(pos, pos);
		}

		// Index 0 keeps the connection table above the thread table in the two-row grid.
		m_topPane.add(m_lastConn = new JScrollPane(connectionsTable), 0);

		setVisible(true);
	}

	/**
	 * Shows the threads of c's newest trace; a connection with no trace yet gets an empty table.
	 */
	private synchronized void updateThreads(Connection c) {
		// Ignores stale calls for a connection that has been removed.
		if (c == null || !m_connections.contains(c)) {
			return;
		}
		Vector traces = (Vector) m_connectionToTraceVector.get(c);
		// A trace vector is created by addTrace together with its first trace, so lastElement
		// never sees an empty vector.
		Vector threads = (traces == null) ? new Vector() : ((Trace) traces.lastElement()).getThreads();

		Vector v = new Vector();
		int loc = 0;
		int pos = -1;
		for (Iterator i = threads.iterator(); i.hasNext();) {
			ThreadInfo ti = (ThreadInfo) i.next();
			// IDs are compared as strings, the same form stored from column 1 of the thread table.
			if (ti.getThreadID().toString().equals(m_selectedThread)) {
				pos = loc;
			}
			v.add(toVector(ti));
			loc++;
		}

		synchronized (m_lock) {
			if (m_lastThread != null) {
				m_topPane.remove(m_lastThread);
			}
		}

		TableModel tm = new DefaultTableModel(v, c_threadHeaders) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		final JTable threadTable = new JTable(tm);
		ListSelectionModel rowSM = threadTable.getSelectionModel();
		// Unlike the connection listener, this one also acts on adjusting events, so a drag may
		// rebuild the stack several times.
		rowSM.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {

				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty()) {
					int selectedRow = lsm.getMinSelectionIndex();
					synchronized (m_lock) {
						// Column 1 holds the thread ID string, which both finds the ThreadInfo
						// below and reselects the row after rebuilds.
						m_selectedThread = (String) threadTable.getModel().getValueAt(selectedRow, 1);
					}
					System.out.println("Row " + selectedRow + " is now selected." + m_selectedThread);
					// The stack comes from the newest trace of the selected connection, the same
					// trace the thread table was built from.
					Vector v = (Vector) m_connectionToTraceVector.get(m_selectedConn);
					Trace t = (Trace) v.lastElement();
					ThreadInfo ti = t.getThreadInfo(new ThreadIdentifier(m_selectedThread));
					Vector s = ti.getStackVector();
					Vector q = new Vector();
					for (Iterator i = s.iterator(); i.hasNext();) {
						ThreadInfo.StackFrame sf = (ThreadInfo.StackFrame) i.next();
						q.add(sf.toVector());
					}

					// Each frame row follows c_stackHeaders: method, class, line.
					final JTable stackTable = new JTable(q, c_stackHeaders);

					final JScrollPane stackPanel = new JScrollPane(stackTable);

					stackTable.setDoubleBuffered(true);
					// The bottom pane holds only the one stack table, swapped wholesale and
					// revalidated so the new table is laid out.
					m_bottomPane.removeAll();
					m_bottomPane.add(stackPanel);	
					m_bottomPane.revalidate();
				}
			}

		});
		threadTable.setSelectionModel(rowSM);

		threadTable.setCellSelectionEnabled(false);
		threadTable.setRowSelectionAllowed(true);
		threadTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Reselecting fires the listener above, so the stack of the remembered thread is rebuilt
		// too.
		if (m_selectedThread != null) {
			synchronized (m_lock) {
				if (pos != -1 && pos <= threadTable.getRowCount()) {
					threadTable.setRowSelectionInterval(pos, pos);
				}
			}
		}

		synchronized (m_lock) {
			// Index -1 appends, placing the thread table below the connection table.
			m_topPane.add(m_lastThread = new JScrollPane(threadTable), -1);
		}

		setVisible(true);
	}

	/**
	 * Top pane: connection table over thread table; bottom pane: the stack table alone.
	 */
	private final JPanel m_topPane = new JPanel(new GridLayout(2, 1), true);
	private final JPanel m_bottomPane = new JPanel(new GridLayout(1, 1), true);

	/**
	 * Header order must match the toVector methods; the listeners read column 1 as the description
	 * or the thread ID.
	 */
	static final Vector c_connectionHeaders = new Vector();
	static final Vector c_threadHeaders = new Vector();
	static final Vector c_stackHeaders = new Vector();

	static {
		c_connectionHeaders.add("PID");
		c_connectionHeaders.add("Description");
		c_connectionHeaders.add("Address");
		c_connectionHeaders.add("VM");
		c_connectionHeaders.add("OS");
		c_connectionHeaders.add("Port");
		c_threadHeaders.add("Order");
		c_threadHeaders.add("ID");
		c_threadHeaders.add("Name");
		c_threadHeaders.add("Parent");
		c_threadHeaders.add("Group");
		c_threadHeaders.add("# frames");
		c_threadHeaders.add("status");
		c_stackHeaders.add("Method");
		c_stackHeaders.add("Class");
		c_stackHeaders.add("Line");
	}

	/**
	 * The components currently in the top pane's slots, removed before each replacement.
	 */
	private Component m_lastConn = null;
	private Component m_lastThread = null;
	private Connection m_selectedConn = null;
	/**
	 * Selection keys kept across rebuilds, since every rebuild creates new tables with no
	 * selection.
	 */
	private String m_selectedDescription = null;
	private String m_selectedThread = null;

	private Object m_lock = new Object();

	private final Vector/*Connection*/ m_connections = new Vector();

	/**
	 * Entries are created lazily by addTrace, so a connection without traces has none.
	 */
	private final HashMap/*<Connection,Vector<Trace>>*/ m_connectionToTraceVector = new HashMap();
	private final JPanel m_pane = new JPanel(true);
	private static JFrame c_instance;

	public void setPort(int port) {
		// ignore
	}

	/**
	 * Rebuilds the whole connection table; the thread table is left alone.
	 */
	public synchronized void addConnection(Connection c) {
		m_connections.add(c);
		updateConnections();
	}

	/**
	 * Traces are stored for any connection, but the thread table is refreshed only for the
	 * selected one.
	 */
	public synchronized void addTrace(Connection c, Trace t) {
		Debug.trace("Adding trace for " + c);
		Vector v = (Vector) m_connectionToTraceVector.get(c);
		if (v == null) {
			v = new Vector();
			m_connectionToTraceVector.put(c, v);
		}
		v.add(t);

		if (m_selectedConn == c) {
			updateThreads(c);
		}

	}

	public synchronized void removeConnection(Connection c) {
		// The thread table of the removed selected connection is replaced by an empty label, and its
		// stack is cleared.
		if (m_selectedConn == c && m_lastConn != null) {
			m_bottomPane.removeAll();
			m_bottomPane.repaint();
			m_topPane.remove(m_lastThread);
			m_topPane.add(m_lastThread = new JLabel(""), -1);
		}
		m_connections.remove(c);
		m_connectionToTraceVector.remove(c);

		// The first remaining connection always becomes the selection, even when the removed one
		// was not selected; storing its description makes updateConnections reselect its row.
		if (m_connections.size() > 0) {
			Connection newSel = (Connection) m_connections.elementAt(0);
			Assert.notNull(newSel);
			m_selectedConn = newSel;
			m_selectedDescription = newSel.getDescription();
			updateConnections();
			updateThreads(newSel);
		} else {
			updateConnections();
		}
	}

	public static void main(String args[]) {
		try {
			// Arguments are evaluated left to right, so a missing or non-numeric port fails before
			// the window is built.
			Server.startServer(Integer.parseInt(args[0]), new ServerTableGUI());
		} catch (Exception e) {
			Debug.traceException("main", e);
			System.err.println("Usage: ServerGUI port");
		}
	}
}
