/*
 * Lightweight record of a checklist's ident, modification time, title and editor, without inputs
 * or photos.
 */
package com.fennorio.safetymeeting.model;

import java.util.Date;

public class ChecklistSummary {

	/**
	 * No defaults are set: ident starts at 0 and the other fields at null, unlike Checklist's -1
	 * and empty values.
	 */
	private int m_ident;
	private Date m_modificationTime;
	private String m_title;
	private String m_editor;

	public int getIdent() { return m_ident; }
	public void setIdent(int ident) { m_ident = ident; }
	
	public Date getModificationTime() { return m_modificationTime; }
	public void setModificationTime(Date modificationTime) { m_modificationTime = modificationTime; }
	
	public String getTitle() { return m_title; }
	public void setTitle(String title) { this.m_title = title; }

	public String getEditor() { return m_editor; }
	public void setEditor(String editor) { this.m_editor = editor;}
	
}
