/*
 * Drives ServerGUI and ServerTableGUI through real connections and inspects their Swing
 * components. find walks the content pane so components come back in tree order, and the tests
 * take index 0 as the connections view, 1 as the threads view and 2 as the stack view.
 * Recorder.waitFor marks when a callback has reached the listeners, and every check or click on
 * the components runs on the event thread through onEdt. Closing a socket is how a test removes a
 * connection.
 */
package org.aldeza.listener;

import static org.aldeza.Recorder.HELLO;
import static org.aldeza.Recorder.TRACE1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.aldeza.Recorder;
import org.junit.Test;

/** Runs under a display (xvfb-run). */
public class WindowsTest {

	/**
	 * Depth first, each component before its children, so list order is stable for a given layout.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	private static void onEdt(Runnable r) throws Exception {
		// invokeAndWait rethrows anything thrown in r, failed asserts included, wrapped in
		// InvocationTargetException, so the test fails.
		SwingUtilities.invokeAndWait(r);
	}

	/** Presses, releases and clicks on a list cell, as a user's click does. */
	private static void click(JList<?> list, int index) {
		// The point clicked lies 2 pixels inside the cell's top-left corner.
		Rectangle cell = list.getCellBounds(index, index);
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
			// Sent in the order pressed, released, clicked, as a single left click with click
			// count 1.
			list.dispatchEvent(new MouseEvent(list, id, 0, MouseEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
		}
	}

	@Test
	public void serverGUIShowsConnectionThreadsAndStack() throws Exception {
		ServerGUI gui = new ServerGUI();
		Recorder r = Recorder.serve(gui);
		try (Socket s = Recorder.send(r.port, HELLO + TRACE1)) {
			r.waitFor("trace ");
			assertEquals("aldeZa Server on port #" + r.port, gui.getTitle());
			onEdt(() -> {
				List<JList> lists = find(gui.getContentPane(), JList.class);
				// One connection, whose two threads show once it is clicked.
				assertEquals(1, lists.get(0).getModel().getSize());
				click(lists.get(0), 0);
				assertEquals(2, lists.get(1).getModel().getSize());
				click(lists.get(1), 0);
				// The first stack row is thread 100's innermost frame.
				assertEquals("demo.Worker.work(int):30", lists.get(2).getModel().getElementAt(0).toString());
			});
		} finally {
			gui.dispose();
		}
	}

	@Test
	public void serverGUIRemovalKeepsOrClearsTheSelection() throws Exception {
		ServerGUI gui = new ServerGUI();
		Recorder r = Recorder.serve(gui);
		try (Socket a = Recorder.send(r.port, HELLO + TRACE1)) {
			r.waitFor("trace demo.Main a");
			// Each connection waits for its trace before the next is sent, so a, b and c arrive in
			// that order.
			Socket b = Recorder.send(r.port, HELLO.replace("Main a", "Main b") + TRACE1);
			r.waitFor("trace demo.Main b");
			Socket c = Recorder.send(r.port, HELLO.replace("Main a", "Main c") + TRACE1);
			r.waitFor("trace demo.Main c");
			List<JList> lists = find(gui.getContentPane(), JList.class);
			onEdt(() -> {
				// Selects the second connection, b, and then its first thread.
				click(lists.get(0), 1);
				click(lists.get(1), 0);
			});
			c.close();
			r.waitFor("remove demo.Main c");
			// Removing another connection keeps b selected; the first 16 characters drop the
			// address part of Connection.toString.
			onEdt(() -> assertEquals("4242 demo.Main b", lists.get(0).getSelectedValue().toString().substring(0, 16)));
			b.close();
			r.waitFor("remove demo.Main b");
			// Removing the selected connection leaves both the threads list and the stack list
			// empty.
			onEdt(() -> assertEquals(0, lists.get(1).getModel().getSize() + lists.get(2).getModel().getSize()));
		} finally {
			gui.dispose();
		}
	}

	@Test
	public void serverGUIPauseDefersRemovalUntilUnpause() throws Exception {
		ServerGUI gui = new ServerGUI();
		Recorder r = Recorder.serve(gui);
		try {
			// The button is found by its text, "Pause".
			JButton pause = find(gui.getContentPane(), JButton.class).stream().filter(b -> "Pause".equals(b.getText())).findFirst().get();
			JList<?> connections = find(gui.getContentPane(), JList.class).get(0);
			Socket s = Recorder.send(r.port, HELLO + TRACE1);
			r.waitFor("trace ");
			onEdt(pause::doClick);
			s.close();
			r.waitFor("remove ");
			// While paused, the removal has reached the GUI but the connection is still listed.
			onEdt(() -> assertEquals(1, connections.getModel().getSize()));
			onEdt(pause::doClick);
			// Pressing the button again applies the deferred removal.
			onEdt(() -> assertEquals(0, connections.getModel().getSize()));
		} finally {
			gui.dispose();
		}
	}

	@Test
	public void serverTableGUIShowsKeepsAndEmptiesTheSelection() throws Exception {
		ServerTableGUI gui = new ServerTableGUI();
		Recorder r = Recorder.serve(gui);
		try (Socket a = Recorder.send(r.port, HELLO + TRACE1)) {
			r.waitFor("trace ");
			onEdt(() -> find(gui.getContentPane(), JTable.class).get(0).setRowSelectionInterval(0, 0));
			onEdt(() -> {
				JTable threads = find(gui.getContentPane(), JTable.class).get(1);
				// Row 1, column 2 holds thread 101's name.
				assertEquals("worker", threads.getValueAt(1, 2));
				threads.setRowSelectionInterval(0, 0);
				JTable stack = find(gui.getContentPane(), JTable.class).get(2);
				// Stack columns follow StackFrame.toVector: method, class, line.
				assertEquals("work(int) demo.Worker 30", stack.getValueAt(0, 0) + " " + stack.getValueAt(0, 1) + " " + stack.getValueAt(0, 2));
			});
			// The stack table's scroll pane must have been laid out with a nonzero width.
			onEdt(() -> assertTrue(SwingUtilities.getAncestorOfClass(JScrollPane.class, find(gui.getContentPane(), JTable.class).get(2)).getWidth() > 0));
			Socket b = Recorder.send(r.port, HELLO.replace("Main a", "Main b") + TRACE1);
			r.waitFor("trace demo.Main b");
			onEdt(() -> {
				JTable connections = find(gui.getContentPane(), JTable.class).get(0);
				assertEquals(2, connections.getRowCount());
				// A new connection must not move the selection off a's row, nor clear a's selected
				// thread.
				assertEquals(0, connections.getSelectedRow());
				assertTrue(find(gui.getContentPane(), JTable.class).get(1).isRowSelected(0));
			});
			a.close();
			b.close();
			r.waitFor("remove demo.Main a");
			r.waitFor("remove demo.Main b");
			// With no connections left, only one table remains in the content pane.
			onEdt(() -> assertEquals(1, find(gui.getContentPane(), JTable.class).size()));
		} finally {
			gui.dispose();
		}
	}

	@Test
	public void serverTableGUISelectsAConnectionWithNoTraceYet() throws Exception {
		ServerTableGUI gui = new ServerTableGUI();
		Recorder r = Recorder.serve(gui);
		// b sends only its hello line, so it is added but never gets a trace.
		try (Socket b = Recorder.send(r.port, HELLO.replace("Main a", "Main b"))) {
			r.waitFor("add demo.Main b");
			Socket a = Recorder.send(r.port, HELLO + TRACE1);
			r.waitFor("trace demo.Main a");
			// Row 1 is taken to be b, which the check below confirms.
			onEdt(() -> find(gui.getContentPane(), JTable.class).get(0).setRowSelectionInterval(1, 1));
			a.close();
			r.waitFor("remove demo.Main a");
			onEdt(() -> {
				List<JTable> tables = find(gui.getContentPane(), JTable.class);
				// After a goes, b is selected, in column 1, and its thread table is empty since it
				// has no trace.
				assertEquals("demo.Main b", tables.get(0).getValueAt(tables.get(0).getSelectedRow(), 1));
				assertEquals(0, tables.get(1).getRowCount());
			});
		} finally {
			gui.dispose();
		}
	}
}
