package org.aldeza.data;

/**
 * The traced program's id of a method; toString gives the id back.
 */
public class MethodIdentifier {
	private final String m_id;

	public MethodIdentifier(String id) {
		m_id = id;
	}

	public boolean equals(Object o) {
		return o instanceof MethodIdentifier && m_id.equals(((MethodIdentifier) o).m_id);
	}

	public int hashCode() {
		return m_id.hashCode();
	}

	public String toString() {
		return m_id;
	}
}
