package com.fennorio.safetymeeting.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One employee attending a meeting or a pretask. The employee ident starts at -1 for unset.
 */
public class Attendee
{
	private int m_employeeIdent;
	private Date m_modificationTime;

	public Attendee()
	{
		m_employeeIdent = -1;
		m_modificationTime = new Date();
	}

	public int getEmployeeIdent()
	{
		return m_employeeIdent;
	}

	public void setEmployeeIdent( int employeeIdent )
	{
		m_employeeIdent = employeeIdent;
	}

	public void setModificationTime( Date modificationTime )
	{
		m_modificationTime = modificationTime;
	}

	/**
	 * Builds <attendee> with <employee_ident> and <modificationTime>, the only children the
	 * meeting and pretask parsers route to an attendee.
	 */
	public Element toXML( Document document )
	{
		Element element = null;
		Element child;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		simpleDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

		try
		{
			element = document.createElement( "attendee" );

			child = document.createElement( "employee_ident" );
			child.setTextContent( ( m_employeeIdent == -1 ) ? "" : "" + m_employeeIdent );
			element.appendChild( child );

			child = document.createElement( "modificationTime" );
			child.setTextContent( ( m_modificationTime == null ) ? "" : simpleDateFormat.format( m_modificationTime ) );
			element.appendChild( child );
		}
		catch( TransformerFactoryConfigurationError e )
		{
			e.printStackTrace();
		}

		return( element );
	}
}
