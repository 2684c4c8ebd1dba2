package org.aldeza.data;

/**
 * The traced program's id of a thread; toString gives the id back.
 */
public class ThreadIdentifier {
	private final String m_id;

	public ThreadIdentifier(String id) {
		m_id = id;
	}

	public boolean equals(Object o) {
		return o instanceof ThreadIdentifier && m_id.equals(((ThreadIdentifier) o).m_id);
	}

	public int hashCode() {
		return m_id.hashCode();
	}

	public String toString() {
		return m_id;
	}
}
