package org.aldeza.data;

/**
 * A method named in a trace: its id, its class's id and its name with signature.
 */
public class MethodInfo {
	private final MethodIdentifier m_methodID;
	private final String m_classID;
	private final String m_fullName;

	public MethodInfo(MethodIdentifier methodID, String classID, String fullName) {
		m_methodID = methodID;
		m_classID = classID;
		m_fullName = fullName;
	}

	public MethodIdentifier getMethodID() {
		return m_methodID;
	}

	public String getClassID() {
		return m_classID;
	}

	public String getFullName() {
		return m_fullName;
	}
}
