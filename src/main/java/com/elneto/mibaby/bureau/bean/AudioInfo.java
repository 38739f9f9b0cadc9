/*
 * Holds an audio clip's file reference and length through setters, plus a size kept in the public
 * m_size field, which has no accessor.
 */
package com.elneto.mibaby.bureau.bean;

public class AudioInfo {

	String m_file;
    int    m_length;
    public int m_size;
    
    public void setFile(String file) {
		m_file = file;
	}

	public String getFile() {
		return m_file;
	}

	public void setLength(int length) {
		m_length = length;
	}
	
	public int getLength() {
		return m_length;
	}

}
