/*
 * Holds one meeting record (attendees, date and time, identifiers, leader, location, photos,
 * notes, project, subject and topic) and turns it into a "meeting" XML element. toXML appends
 * children in a fixed order and hands each attendee and photo to its own toXML with the same
 * Document, so every node belongs to that Document. toString wraps the element in a new Document
 * and transforms it to text. Integer identifiers use -1 for unset and are written as empty
 * elements rather than left out. The modification time is stored but not written to the XML.
 */
package com.fennorio.safetymeeting.model;

import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Meeting 
{
	/**
	 * The getter returns this list itself, so items a caller adds through it appear in the next
	 * toXML call.
	 */
	private ArrayList<Attendee> m_attendeeList;
	private Date m_dateTime;
	private int m_ident;
	private int m_leader;
	private String m_leaderName;
	private String m_location;
	private int m_meetingSigIdent;
	private ArrayList<Photo> m_meetingPhotos;
	/**
	 * Kept with getters and setters, but toXML does not write it.
	 */
	private Date m_modificationTime;
	private String m_notes;
	private String m_project;
	private String m_subject;
	private int m_topicIdent;
	
	/**
	 * Both times default to the moment of construction. The strings default to "" so that toXML
	 * writes empty text rather than "null".
	 */
	public Meeting()
	{
		m_attendeeList = new ArrayList<Attendee>();
		m_dateTime = new Date();
		m_ident = -1;
		m_leader = -1;
		m_leaderName = "";
		m_location = "";
		m_meetingSigIdent = -1;
		m_meetingPhotos = new ArrayList<Photo>();
		m_modificationTime = new Date();
		m_notes = "";
		m_project = "";
		m_subject = "";
		m_topicIdent = -1;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Attendee> getAttendeeList()
	{
		return m_attendeeList;
	}

	/**
	 * The reference is stored as given. A null list makes toXML throw a NullPointerException at
	 * size(), which is not caught there.
	 */
	public void setAttendeeList( ArrayList<Attendee> attendeeList )
	{
		m_attendeeList = attendeeList;
	}

	public Date getDateTime()
	{
		return m_dateTime;
	}

	/**
	 * A null date makes toXML throw when it formats the dateTime element.
	 */
	public void setDateTime( Date dateTime )
	{
		m_dateTime = dateTime;
	}

	public int getIdent()
	{
		return m_ident;
	}

	public void setIdent( int ident )
	{
		m_ident = ident;
	}

	public int getLeader()
	{
		return m_leader;
	}

	public void setLeader( int leader )
	{
		m_leader = leader;
	}

	public String getLeaderName()
	{
		return m_leaderName;
	}

	public void setLeaderName( String leaderName )
	{
		m_leaderName = leaderName;
	}

	public String getLocation()
	{
		return m_location;
	}

	public void setLocation( String location )
	{
		m_location = location;
	}

	public int getMeetingSigIdent()
	{
		return m_meetingSigIdent;
	}

	public void setMeetingSigIdent( int meetingSigIdent )
	{
		m_meetingSigIdent = meetingSigIdent;
	}
	
	/**
	 * Returns the live list. Photos added through it are serialized by the next toXML call.
	 */
	public ArrayList<Photo> getMeetingPhotos()
	{
		return m_meetingPhotos;
	}

	public void setMeetingPhotos( ArrayList<Photo> meetingPhotos )
	{
		m_meetingPhotos = meetingPhotos;
	}

	public Date getModificationTime()
	{
		return m_modificationTime;
	}

	public void setModificationTime( Date modificationTime )
	{
		m_modificationTime = modificationTime;
	}

	public String getNotes()
	{
		return m_notes;
	}

	public void setNotes( String notes )
	{
		m_notes = notes;
	}

	public String getProject()
	{
		return m_project;
	}

	public void setProject( String project )
	{
		m_project = project;
	}

	public String getSubject()
	{
		return m_subject;
	}

	public void setSubject( String subject )
	{
		m_subject = subject;
	}

	public int getTopicIdent()
	{
		return m_topicIdent;
	}

	public void setTopicIdent( int topicIdent )
	{
		m_topicIdent = topicIdent;
	}

	/**
	 * Serializes the element from toXML as a standalone XML string and sets the encoding output
	 * property to UTF-8. The characters go to a StringWriter, so the caller receives a Java
	 * String. On any caught error it prints the stack trace and returns what was written so far.
	 */
	public String toString() 
	{ 
		Writer			writer = new StringWriter();
		SimpleDateFormat	simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		
		simpleDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild( toXML( document ) );
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			
			transformer.setOutputProperty("encoding", "UTF-8");
			
			transformer.transform( new DOMSource( document ), new StreamResult( writer ) );
		}
		catch( ParserConfigurationException e )
		{
			e.printStackTrace();
		}
		catch( TransformerConfigurationException e )
		{
			e.printStackTrace();
		}
		catch( TransformerException e )
		{
			e.printStackTrace();
		}
		catch( TransformerFactoryConfigurationError e )
		{
			e.printStackTrace();
		}
		
		return( writer.toString() );
	}
	
	/**
	 * The Document passed in must be the one the returned element will be appended to, because DOM
	 * nodes belong to the Document that created them. A new formatter is built on each call and
	 * fixed to UTC. For example, a local time of 14:05:09 at UTC+2 is written as 12:05:09 in
	 * "yyyy-MM-dd HH:mm:ss" form.
	 */
	public Element toXML( Document document )
	{
		SimpleDateFormat	simpleDateFormat;
		Attendee			attendee;
		Element				element = null;
		Element				element_attendeeList;
		Element				element_dateTime;
		Element				element_ident;
		Element				element_leader;
		Element				element_leaderName;
		Element				element_location;
		Element				element_meetingSig_ident;
		Element				element_meetingPhotos;
		Element				element_notes;
		Element				element_project;
		Element				element_subject;
		Element				element_topic_ident;
		Photo				photo;
		
		simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		simpleDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		
		try
		{
			element = document.createElement( "meeting" );
			
			// attendee list
				
			element_attendeeList = document.createElement( "attendeeList" );
			
			// Attendees are written in list order. An empty list still yields an empty
			// attendeeList element.
			for( int i = 0; i < m_attendeeList.size(); i ++ )
			{
				attendee = m_attendeeList.get( i );
				element_attendeeList.appendChild( attendee.toXML( document ) );
			}
				
			element.appendChild( element_attendeeList );
			
			// date time
			
			element_dateTime = document.createElement( "dateTime" );
			element_dateTime.setTextContent( simpleDateFormat.format( getDateTime() ) );
			element.appendChild( element_dateTime );
			
			// ident
			
			element_ident = document.createElement( "ident" );
			element_ident.setTextContent( ( ( getIdent() == -1 ) ? "" : "" + getIdent() ) );		// empty when unset
			element.appendChild( element_ident );
			
			// leader 
			
			element_leader = document.createElement( "leader" );
			element_leader.setTextContent( ( ( getLeader() == -1 ) ? "" : "" + getLeader() ) );	// empty when unset
			element.appendChild( element_leader );
			
			// leader name 
			
			element_leaderName = document.createElement( "leaderName" );
			// String concatenation turns a null leader name into the literal text "null"; notes,
			// project and subject behave the same way.
			element_leaderName.setTextContent( "" + getLeaderName() );
			element.appendChild( element_leaderName );
			
			// location
			
			element_location = document.createElement( "location" );
			element_location.setTextContent( "" + getLocation() );
			element.appendChild( element_location );
			
			// meetingSig_ident
			
			element_meetingSig_ident = document.createElement( "meetingSig_ident" );
			element_meetingSig_ident.setTextContent( ( getMeetingSigIdent() == -1 ) ? "" : "" + getMeetingSigIdent() );	// empty when unset
			element.appendChild( element_meetingSig_ident );
			
			// meeting photos
			
			element_meetingPhotos = document.createElement( "meetingPhotos" );
			
			// Each Photo chooses its own element name from its type code. A photo of another type
			// in this list is written under that type's name, for example "discussionPhoto".
			for( Iterator<Photo> photoIterator = m_meetingPhotos.iterator(); photoIterator.hasNext(); ) 
			{
				photo = photoIterator.next();
				element_meetingPhotos.appendChild( photo.toXML( document ) );
			}

			element.appendChild( element_meetingPhotos );
						
			// notes
			
			element_notes = document.createElement( "notes" );
			element_notes.setTextContent( "" + getNotes() );
			element.appendChild( element_notes );
			
			// project
			
			element_project = document.createElement( "project" );
			element_project.setTextContent( "" + getProject() );
			element.appendChild( element_project );
						
			// subject
			
			element_subject = document.createElement( "subject" );
			element_subject.setTextContent( "" + getSubject() );
			element.appendChild( element_subject );
			
			// topic ident
			
			element_topic_ident = document.createElement( "topic_ident" );
			element_topic_ident.setTextContent( ( ( getTopicIdent() == -1 ) ? "" : "" + getTopicIdent() ) );	// empty when unset
			element.appendChild( element_topic_ident );
		}
		catch( TransformerFactoryConfigurationError e )
		{
			e.printStackTrace();
		}
		
		// The element is returned without being attached. The caller appends it, as toString does.
		return( element );
	}
}
