/*
 * Holds a topic's identifier, name and favorite flag. The constructor sets them to -1, an empty
 * name and false until the setters assign real values.
 */
package com.fennorio.safetymeeting.model;

public class TopicSummary 
{
	private int m_ident;
	private String m_name;
	private boolean m_favorite;
	
	public TopicSummary()
	{
		m_ident = -1;
		m_name = "";
		m_favorite = false;
	}

	public int getIdent()
	{
		return m_ident;
	}

	public void setIdent( int ident )
	{
		m_ident = ident;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName( String name )
	{
		m_name = name;
	}

	public boolean getFavorite()
	{
		return m_favorite;
	}

	public void setFavorite( boolean favorite )
	{
		m_favorite = favorite;
	}
}
