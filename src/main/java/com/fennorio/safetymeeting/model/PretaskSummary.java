/*
 * Plain holder for a pretask's identifier, date and time, project and location. It has no
 * constructor defaults, so the identifier is 0 and the other fields are null until they are set.
 */
package com.fennorio.safetymeeting.model;

import java.util.Date;

public class PretaskSummary 
{
	private int m_ident;
	private Date m_dateTime;
	private String m_project;
	private String m_location;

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

	public String getProject()
	{
		return m_project;
	}

	public void setProject( String project )
	{
		this.m_project = project;
	}

	public String getLocation()
	{
		return m_location;
	}

	public void setLocation( String location )
	{
		this.m_location = location;
	}
}
