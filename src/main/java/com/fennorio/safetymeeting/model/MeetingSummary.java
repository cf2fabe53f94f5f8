/*
 * Plain holder for a meeting's identifier, date and time, subject and owner. It has no constructor
 * defaults, so the identifier is 0 and the other fields are null until they are set.
 */
package com.fennorio.safetymeeting.model;

import java.util.Date;

public class MeetingSummary 
{
	private int m_ident;
	private Date m_dateTime;
	private String m_subject;
	private String m_owner;

	public int getIdent()
	{
		return m_ident;
	}

	public void setIdent( int ident )
	{
		this.m_ident = ident;
	}

	public Date getDateTime()
	{
		// Returns the stored Date object itself, so changing it also changes this summary.
		return m_dateTime;
	}

	public void setDateTime( Date dateTime )
	{
		this.m_dateTime = dateTime;
	}

	public String getSubject()
	{
		return m_subject;
	}

	public void setSubject( String subject )
	{
		this.m_subject = subject;
	}

	public String getOwner()
	{
		return m_owner;
	}

	public void setOwner( String owner )
	{
		this.m_owner = owner;
	}
}
