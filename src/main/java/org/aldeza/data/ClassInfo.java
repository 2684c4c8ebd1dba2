package org.aldeza.data;

/**
 * A class named in a trace, under the traced program's own class id.
 */
public class ClassInfo {
	private final String m_classID;
	private final String m_name;

	public ClassInfo(String classID, String name) {
		m_classID = classID;
		m_name = name;
	}

	public String getClassID() {
		return m_classID;
	}

	public String getName() {
		return m_name;
	}
}
