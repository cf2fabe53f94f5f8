/*
 * Holds one discussion record as plain get/set properties: its identifiers, the employee and
 * reporter names, a timestamp, its purpose and notes. Nothing here parses or checks the values.
 */
package com.fennorio.safetymeeting.model;

import java.util.Date;

public class DiscussionSummary
{
	/**
	 * These fields have no explicit defaults, unlike the other model classes, so the ints start at
	 * 0 and the strings and date start at null until set.
	 */
	private int m_discussionSigIdent;
	private int m_employeeIdent;
	/**
	 * The employee and reporter names are each kept as separate first and last parts, and nothing
	 * here joins them into a display form.
	 */
	private String m_employeeNameFirst;
	private String m_employeeNameLast;
	private int m_ident;
	/**
	 * The getter and setter pass the same Date reference, so a caller that mutates the returned
	 * Date also changes this object's value.
	 */
	private Date m_dateTime;
	private String m_notes;
	private String m_purpose;
	private String m_reporterNameFirst;
	private String m_reporterNameLast;
	
	public int getDiscussionSigIdent() {
		return m_discussionSigIdent;
	}
	public void setDiscussionSigIdent(int m_discussionSigIdent) {
		this.m_discussionSigIdent = m_discussionSigIdent;
	}
	public int getEmployeeIdent() {
		return m_employeeIdent;
	}
	public void setEmployeeIdent(int m_employeeIdent) {
		this.m_employeeIdent = m_employeeIdent;
	}
	public String getEmployeeNameFirst() {
		return m_employeeNameFirst;
	}
	public void setEmployeeNameFirst(String m_employeeNameFirst) {
		this.m_employeeNameFirst = m_employeeNameFirst;
	}
	public String getEmployeeNameLast() {
		return m_employeeNameLast;
	}
	public void setEmployeeNameLast(String m_employeeNameLast) {
		this.m_employeeNameLast = m_employeeNameLast;
	}
	public int getIdent() {
		return m_ident;
	}
	public void setIdent(int m_ident) {
		this.m_ident = m_ident;
	}
	public Date getDateTime() {
		return m_dateTime;
	}
	public void setDateTime(Date m_dateTime) {
		this.m_dateTime = m_dateTime;
	}
	public String getNotes() {
		return m_notes;
	}
	public void setNotes(String m_notes) {
		this.m_notes = m_notes;
	}
	public String getPurpose() {
		return m_purpose;
	}
	public void setPurpose(String m_purpose) {
		this.m_purpose = m_purpose;
	}
	public String getReporterNameFirst() {
		return m_reporterNameFirst;
	}
	public void setReporterNameFirst(String m_reporterNameFirst) {
		this.m_reporterNameFirst = m_reporterNameFirst;
	}
	public String getReporterNameLast() {
		return m_reporterNameLast;
	}
	public void setReporterNameLast(String m_reporterNameLast) {
		this.m_reporterNameLast = m_reporterNameLast;
	}
}
