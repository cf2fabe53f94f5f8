/*
 * Describes a photo that belongs to a meeting, discussion, checklist or pretask. It keeps a type
 * code, its own identifier, its parent's identifier and a modification time, and can also carry an
 * in-memory Bitmap. The class is Serializable, and the bitmap is transient, so only the metadata
 * survives serialization. toXML derives the element and parent-tag names from the type code and
 * writes the identifiers and the UTC modification time. toString renders that element as
 * standalone XML text.
 */
package com.fennorio.safetymeeting.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class Photo implements Serializable 
{
	/**
	 * The value is the same as PHOTO_TYPE_MEETING, so a default photo is serialized as a meeting
	 * photo.
	 */
	public static final int PHOTO_TYPE_DEFAULT = 1;
	public static final int PHOTO_TYPE_MEETING = 1;
	public static final int PHOTO_TYPE_DISCUSSION = 2;
	public static final int PHOTO_TYPE_CHECKLIST = 3;
	public static final int PHOTO_TYPE_PRETASK = 4;
	
	private int m_type;		// identifies object type owning photo
	private int m_ident;		// unique id of this photo
	private int m_parentIdent;	// unique id of parent object
	private Date m_modificationTime;
	
	/**
	 * After deserialization this field is null, and the image must be supplied again through
	 * setBitmap.
	 */
	private transient Bitmap m_bitmap;	// a Bitmap is not Serializable
	
	/**
	 * Both identifiers start at -1, which toXML writes as empty text. The modification time is set
	 * to the moment of construction.
	 */
	public Photo( int type )
	{
		m_type = type;
		m_ident = -1;
		m_parentIdent = -1;
		m_modificationTime = new Date();
		m_bitmap = null;
	}
	
	/**
	 * The bitmap is not assigned here, so it keeps the field default of null.
	 */
	public Photo( int type, int ident, int parentIdent, Date modificationTime )
	{
		m_type = type;
		m_ident = ident;
		m_parentIdent = parentIdent;
		m_modificationTime = modificationTime;
	}
	
	public Photo( int type, int ident, int parentIdent, Date modificationTime, Bitmap bitmap )
	{
		this( type, ident, parentIdent, modificationTime );
		
		m_bitmap = bitmap;
	}
	
	public int getIdent()
	{
		return m_ident;
	}

	public void setIdent( int ident )
	{
		m_ident = ident;
	}
	
	public int getParentIdent()
	{
		return m_parentIdent;
	}

	public void setParentIdent( int parentIdent )
	{
		m_parentIdent = parentIdent;
	}
	
	public Date getModificationTime()
	{
		return m_modificationTime;
	}

	public void setModificationTime( Date modificationTime )
	{
		m_modificationTime = modificationTime;
	}
	
	public Bitmap getBitmap()
	{
		return m_bitmap;
	}

	public void setBitmap( Bitmap bitmap )
	{
		m_bitmap = bitmap;
	}
	
	/**
	 * Serializes only this photo's element into a new Document and returns the text. On any caught
	 * error it prints the stack trace and returns whatever was written, possibly an empty string.
	 */
	public String toString() 
	{ 
		Writer writer = new StringWriter();
		
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild( toXML( document ) );
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			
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
	 * Type codes 1 to 4 select the names. For any other code, elementName stays "" and
	 * createElement rejects the empty name with a DOMException, which the catch below does not
	 * handle.
	 */
	public Element toXML( Document document )
	{
		String				elementName = "";
		String				identName = "";
		SimpleDateFormat	simpleDateFormat;
		Element				element = null;
		Element				element_ident;
		Element				element_parentIdent;
		Element				element_modificationTime;
		
		// For example, type 2 produces the element discussionPhoto with the children
		// discussionPhoto_ident, discussion_ident and discussionPhoto_modificationTime.
		if( m_type == PHOTO_TYPE_MEETING )
		{
			elementName = "meetingPhoto";
			identName = "meeting_ident";
		}
		else if( m_type == PHOTO_TYPE_DISCUSSION )
		{
			elementName = "discussionPhoto";
			identName = "discussion_ident";
		}
		else if( m_type == PHOTO_TYPE_CHECKLIST )
		{
			elementName = "checklistPhoto";
			identName = "checklist_ident";
		}
		else if( m_type == PHOTO_TYPE_PRETASK )
		{
			elementName = "pretaskPhoto";
			identName = "pretask_ident";
		}
		
		simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		simpleDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		
		try
		{
			element = document.createElement( elementName );
			
			// photo ident
			
			element_ident = document.createElement( elementName.concat( "_ident" ) );	// prefixed with the photo element name
			element_ident.setTextContent( ( ( getIdent() == -1 ) ? "" : "" + getIdent() ) );				// empty when unset
			element.appendChild( element_ident );
			
			// parent ident
			
			element_parentIdent = document.createElement( identName );
			element_parentIdent.setTextContent( ( ( getParentIdent() == -1 ) ? "" : "" + getParentIdent() ) );	// empty when unset
			element.appendChild( element_parentIdent );
			
			// photo modification time
			
			element_modificationTime = document.createElement( elementName.concat( "_modificationTime" ) );
			// The time is formatted in UTC with the same pattern that Meeting and Pretask use. A
			// null modification time makes format throw.
			element_modificationTime.setTextContent( simpleDateFormat.format( getModificationTime() ) );
			element.appendChild( element_modificationTime );
		}
		catch( TransformerFactoryConfigurationError e )
		{
			e.printStackTrace();
		}
		
		return( element );
	}
}
