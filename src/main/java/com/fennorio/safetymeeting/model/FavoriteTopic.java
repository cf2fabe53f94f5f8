/*
 * Holds a favorite flag with topic, account and user identifiers and turns them into a
 * "favoriteTopic" XML element. toXML builds the element inside a DOM Document that the caller
 * supplies. toString puts that element into a new Document of its own and runs an identity
 * Transformer to produce text. An identifier that is still -1 is left out of the XML entirely.
 */
package com.fennorio.safetymeeting.model;

import java.io.StringWriter;
import java.io.Writer;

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

public class FavoriteTopic 
{
	private boolean m_favorite;
	private int m_topicIdent;
	private int m_accountIdent;
	private int m_userIdent;
	
	/**
	 * Each identifier starts at -1, which toXML treats as unset, so calling a setter with -1 later
	 * also drops that element from the output.
	 */
	public FavoriteTopic()
	{
		m_favorite = false;
		m_topicIdent = -1;
		m_accountIdent = -1;
		m_userIdent = -1;
	}
	
	public void setFavorite( boolean favorite )
	{
		m_favorite = favorite;
	}
	
	public void setTopicIdent( int topicIdent )
	{
		m_topicIdent = topicIdent;
	}
	
	public void setAccountIdent( int accountIdent )
	{
		m_accountIdent = accountIdent;
	}
	
	public void setUserIdent( int userIdent )
	{
		m_userIdent = userIdent;
	}
	
	/**
	 * Builds a standalone Document holding only this element and serializes it into a
	 * StringWriter. If any of the caught errors occurs, the stack trace is printed and whatever
	 * reached the writer is returned, which may be an empty string.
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
	 * The element is created by the given Document and returned without being attached, so the
	 * caller must append it to that same Document.
	 */
	public Element toXML( Document document )
	{
		Element element = null;
		Element favoriteElement;
		Element identElement;
		
		try
		{
			element = document.createElement( "favoriteTopic" );
		
			// favorite
			
			favoriteElement = document.createElement( "favorite" );
			// The flag is written as "1" or "0", not as "true" or "false".
			favoriteElement.setTextContent( ( m_favorite == true ) ? "1" : "0" );
			element.appendChild( favoriteElement );

			// topic ident
			
			if( m_topicIdent != -1 )
			{
				// Unlike Meeting, which writes an empty element for -1, this class omits the
				// element. The children therefore appear in the order favorite, topic_ident,
				// account_ident, user_ident, with any unset ones skipped.
				identElement = document.createElement( "topic_ident" );
				identElement.setTextContent( "" + m_topicIdent );
				element.appendChild( identElement );
			}
			
			// account ident
			
			if( m_accountIdent != -1 )
			{
				identElement = document.createElement( "account_ident" );
				identElement.setTextContent( "" + m_accountIdent );
				element.appendChild( identElement );
			}
		
			// user ident
			
			if( m_userIdent != -1 )
			{
				identElement = document.createElement( "user_ident" );
				identElement.setTextContent( "" + m_userIdent );
				element.appendChild( identElement );
			}
		}
		catch( TransformerFactoryConfigurationError e )
		{
			e.printStackTrace();
		}
		
		return( element );
	}
}
