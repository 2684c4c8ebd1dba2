/*
 * A Swing window for a listening server that lists its connections, the threads of the selected
 * connection's newest trace, and the stack of the selected thread, each list feeding the next
 * through clicks. updateThreads reads the connection selection and fills the thread list.
 * updateStack reads the thread selection and fills the stack list. The addConnection, addTrace and
 * removeConnection callbacks update the shared connection vector and the map from each connection
 * to its traces. While paused, traces and connections are still stored but the lists are not
 * refreshed, and removals are queued until unpause.
 */
package org.aldeza.listener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import org.aldeza.data.ThreadInfo;
import org.aldeza.data.Trace;
import org.aldeza.server.Connection;
import org.aldeza.server.Server;
import org.aldeza.util.Assert;
import org.aldeza.util.Debug;

public class ServerGUI extends JFrame implements ServerListener
{
	/**
	 * The title is rebuilt from the fixed base text each time, so repeated calls do not stack port
	 * suffixes.
	 */
	public void setPort(int p) {
		setTitle("aldeZa Server" + " on port #" + p);
	}

	public ServerGUI() {
		super("aldeZa Server");

		// Closing the window ends the whole process, server included.
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					Debug.trace(e.toString());
					System.exit(0);
				}
			});

		// Two equal rows: the connection and thread lists side by side on top, the stack list
		// below.
		m_pane.setLayout(new GridLayout(2, 1));

		JPanel temp = new JPanel(new GridLayout(1, 2), true);
		temp.add(new JScrollPane(m_connectionList));
		m_threadList.setCellRenderer(new ThreadCellRenderer());
		temp.add(new JScrollPane(m_threadList));

		m_connectionList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// locationToIndex maps the click to the nearest row; updateThreads then returns
				// early if nothing ends up selected.
				int index = m_connectionList.locationToIndex(e.getPoint());
				Debug.trace("Index", index);
				m_connectionList.setSelectedIndex(index);
				updateThreads();
			}
		});

		m_threadList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// JList's own mouse handling has already moved the selection, so updateStack reads
				// the clicked thread.
				updateStack();
			}

		});

		m_pauseButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// The button text doubles as the pause state, and m_isPaused mirrors it for
					// the callbacks.
					if ("Pause".equals(m_pauseButton.getText())) {
						m_pauseButton.setText("Unpause");
						m_isPaused = true;
					} else {
						m_pauseButton.setText("Pause");
						// The flag must be cleared before replaying the queue; otherwise
						// removeConnection would queue each connection again into the vector being
						// iterated.
						m_isPaused = false;

						for (Iterator i = m_connectionsToRemove.iterator(); i.hasNext();) {
							removeConnection((Connection) i.next());
						}
						m_connectionsToRemove.removeAllElements();

					}
				}
			});
		m_pane.add(temp);
		// The thread renderer derives its font from the list's, so this monospaced font also
		// applies to thread rows.
		Font f = new Font("Monospaced", Font.PLAIN, 12);
		m_stackList.setFont(f);
		m_threadList.setFont(f);
		m_pane.add(new JScrollPane(m_stackList));

		m_pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		m_pane.setPreferredSize(new Dimension(700, 300));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_pane, BorderLayout.CENTER);
		getContentPane().add(m_pauseButton, BorderLayout.SOUTH);

		setVisible(true);
		pack();
	}

	/**
	 * Renders a ThreadInfo
	 * 
	 * @see ListCellRenderer
	 */
	private static class ThreadCellRenderer extends JLabel implements ListCellRenderer
	{
		/**
		 * Text comes from the value's toString; only the colour and weight depend on the
		 * ThreadInfo.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String s = value.toString();
			setText(s);

			Assert.assert_("", value instanceof ThreadInfo);

			// Self-checks of isStatus run on every render: status 1 matches 1, status 3 does not.
			Assert.assert_("1", ThreadInfo.isStatus(1, 1));
			Assert.assert_("2", !ThreadInfo.isStatus(3, 1));

			// The background always follows the list, so a selected row is marked only by the bold
			// font.
			setBackground(list.getBackground());
			int status = ((ThreadInfo) value).getStatus();
			// The checks run in this order, so a status matching 3 or 2 is drawn yellow even if it
			// also matches 1.
			if (ThreadInfo.isStatus(status, 3) || ThreadInfo.isStatus(status, 2)) {
				setForeground(Color.yellow.darker());
			} else if (ThreadInfo.isStatus(status, 1)) {
				setForeground(Color.green.darker().darker());
			} else {
				setForeground(list.getForeground());
			}

			if (isSelected) {
				setFont(list.getFont().deriveFont(Font.BOLD));
			} else {
				setFont(list.getFont());
			}

			setEnabled(list.isEnabled());
			return this;
		}
	}

	/**
	 * Shows only the newest trace of the selected connection. setListData replaces the model and
	 * so clears the thread selection, which addTrace restores afterwards.
	 */
	final void updateThreads() {
		int index = m_connectionList.getSelectedIndex();
		if (index < 0) {
			return;
		}
		Debug.trace("Currently selected: connection #", index);
		final Connection c = (Connection) m_connectionList.getModel().getElementAt(index);
		Debug.trace("which was: ", c);

		// A connection with no traces yet, or one no longer in the map, gets the shared empty
		// vector.
		Vector traces = (Vector) m_connectionToTraceVector.get(c);
		if (traces != null && traces.size() > 0) {
			Trace t = (Trace) traces.lastElement();
			m_threadList.setListData(t.getThreads());

		} else {
			m_threadList.setListData(EMPTY_VECTOR);
		}
	}

	/**
	 * Fills the stack list with the selected thread's frames; with no thread selected the stack
	 * list keeps what it showed.
	 */
	final void updateStack() {
		int index = m_threadList.getSelectedIndex();
		if (index < 0) {
			return;
		}
		if (index > m_threadList.getModel().getSize()) {
			return;

		}
		Debug.trace("Double clicked on Item", index);
		ThreadInfo tt = (ThreadInfo) m_threadList.getModel().getElementAt(index);
		Debug.trace("which was: ", tt);

		m_stackList.setListData(tt.getStackVector());
	}

	/**
	 * List<Connection>
	 */
	final JList m_connectionList = new JList();
	private final JList m_threadList = new JList();
	private final JList m_stackList = new JList();
	/**
	 * Handed to setListData, so the connection list model reads this vector directly.
	 */
	private final Vector/*<Connection>*/ m_connections = new Vector();
	/**
	 * Removals that arrived while paused, replayed in arrival order on unpause.
	 */
	private final Vector/*<Connection>*/ m_connectionsToRemove = new Vector();

	/**
	 * addConnection creates each entry with an empty vector, and traces are appended in arrival
	 * order.
	 */
	private final HashMap/*<Connection,Vector<Trace>>*/ m_connectionToTraceVector = new HashMap();
	private final JPanel m_pane = new JPanel(true);
	private boolean m_isPaused = false;
	private final JButton m_pauseButton = new JButton("Pause");

	/**
	 * Shared empty data for cleared lists; it is never added to.
	 */
	private static final Vector EMPTY_VECTOR = new Vector();

	public void addConnection(Connection c) {
		m_connections.add(c);
		// The trace vector is registered even while paused, so traces arriving during a pause are
		// kept.
		m_connectionToTraceVector.put(c, new Vector());
		if (!m_isPaused) {
			m_connectionList.setListData(m_connections);
		}
	}

	/**
	 * Traces for a connection that has no map entry are dropped. Traces for other connections are
	 * stored without touching the display.
	 */
	public void addTrace(Connection c, Trace t) {
		Debug.trace("Adding trace for " + c);
		Vector traces = (Vector) m_connectionToTraceVector.get(c);

		if (traces == null) {
			return;
		}
		traces.add(t);
		// While paused the trace is stored but nothing on screen changes.
		if (m_isPaused) {
			return;
		}

		if (c == m_connectionList.getSelectedValue()) {
			ThreadInfo currentThread = (ThreadInfo) m_threadList.getSelectedValue();
			if (currentThread == null) {
				Debug.trace("Currentthread==null");
				updateThreads();
				return;
			}

			Debug.trace("currentThread = ", currentThread);
			Debug.trace("currentThread.getThreadID()", currentThread.getThreadID());

			// See if we can maintain selection
			if (t.containsThread(currentThread.getThreadID())) {
				Debug.trace("Refreshing!!!");
				// t was just appended, so it is the newest trace that updateThreads displays, and
				// index i in t's thread vector equals the row index. Example: if the selected ID
				// is third in t, row 2 is reselected and its stack shown.
				updateThreads();
				Vector v = t.getThreads();
				for (int i = 0; i < v.size(); i++) {
					if (((ThreadInfo) v.elementAt(i)).getThreadID().equals(currentThread.getThreadID())) {
						m_threadList.setSelectedIndex(i);
						break;
					}
				}
				updateStack();
			} else {
				// The old thread is gone from the new trace, so no thread stays selected and the
				// stack list keeps the previous stack.
				updateThreads();
			}
		}
	}

	public void removeConnection(Connection c) {
		// Queued connections keep their traces and list entries until unpause replays this method.
		if (m_isPaused) {
			m_connectionsToRemove.add(c);
			return;
		}

		// Read before the removal: the list model reads m_connections itself.
		Object selected = m_connectionList.getSelectedValue();
		boolean b = m_connections.remove(c);

		// Removing a connection twice or one never added fails these assertions.
		Assert.assert_("removed!", b);

		Object o = m_connectionToTraceVector.remove(c);
		Assert.notNull(o);

		m_connectionList.setListData(m_connections);

		// The thread and stack lists belong to the selected connection, so they are cleared only
		// when it went away or nothing remains.
		if (m_connections.size() == 0 || c == selected) {
			m_threadList.setListData(EMPTY_VECTOR);
			m_stackList.setListData(EMPTY_VECTOR);
		} else {
			// setListData cleared the selection, so the old one is selected again at its new index.
			m_connectionList.setSelectedValue(selected, false);
		}
	}

	public static void main(String args[]) {
		try {
			// Arguments are evaluated left to right, so a missing or non-numeric port fails before
			// any window opens; the exception is logged and the usage printed.
			Server.startServer(Integer.parseInt(args[0]), new ServerGUI());
		} catch (Exception e) {
			Debug.traceException("main", e);
			System.err.println("Usage: ServerGUI port");
		}
	}
}
