/*
 * Parses an XML list of discussion types into DiscussionType objects with a SAX handler and keeps
 * them in an in-memory list. fromXML wraps the string in a reader, turns off external entity
 * resolution and sends the events to the inner parser. The parser creates a new DiscussionType at
 * each discussiontype start tag, fills its fields as the child end tags arrive, and appends it at
 * the discussiontype end tag. Entries are added to whatever list getDiscussionTypeList returns,
 * and that list is not cleared first, so repeated calls accumulate.
 */
package com.fennorio.safetymeeting.model;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DiscussionTypeList
{
	/**
	 * The getter returns this list itself, so callers share and can change the live list.
	 */
	private ArrayList<DiscussionType> m_typeList = new ArrayList<DiscussionType>();

	public ArrayList<DiscussionType> getDiscussionTypeList() {
		return m_typeList;
	}

	public void setDiscussionTypeList(ArrayList<DiscussionType> m_typeList) {
		this.m_typeList = m_typeList;
	}
	
	private class DiscussionTypeListParser extends DefaultHandler
	{
		/**
		 * Holds the text collected since the most recent start tag. It is recreated in
		 * startElement, so each element's value starts empty.
		 */
		StringBuilder builder = null;
		DiscussionTypeList m_typeList;
		DiscussionType m_tempType;
		
		public DiscussionTypeListParser(DiscussionTypeList list)
		{
			m_typeList = list;
		}
		
		@Override
		public void startDocument() throws SAXException
		{
			
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			String characters = new String(ch, start, length);
			// SAX can split one text node across several calls, so the chunks are appended rather
			// than assigned.
			builder.append(characters);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException
		{
			if (localName.equalsIgnoreCase("discussionTypeList"))
				return;

			if (localName.equalsIgnoreCase("discussiontype"))
			{
				// The child end tags arrive before this one, so the type is complete when it is
				// added.
				m_typeList.getDiscussionTypeList().add(m_tempType);
			}
			else if (localName.equalsIgnoreCase("deleted"))
			{
				// Empty text or exactly "0" gives false, and any other text, such as "1", gives
				// true.
				boolean deleted = (!TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0"));
				m_tempType.setDeleted(deleted);
			}
			else if (localName.equalsIgnoreCase("account_ident"))
			{
				// An empty element yields -1, the same unset marker DiscussionType starts with.
				// Non-numeric text makes new Integer throw NumberFormatException, which is
				// unchecked and propagates out of parse.
				Integer accountIdent = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_tempType.setAccountIdent(accountIdent);
			}
			else if (localName.equalsIgnoreCase("affiliate_ident"))
			{
				Integer affiliateIdent = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_tempType.setAffiliateIdent(affiliateIdent);
			}
			else if (localName.equalsIgnoreCase("ident"))
			{
				Integer ident = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_tempType.setIdent(ident);
			}
			else if (localName.equalsIgnoreCase("title"))
			{
				m_tempType.setTitle(builder.toString());
			}
			else if (localName.equalsIgnoreCase("description"))
			{
				m_tempType.setDescription(builder.toString());
			}
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException
		{
			builder = new StringBuilder();

			if (localName.equalsIgnoreCase("discussiontype"))
			{
				m_tempType = new DiscussionType();
			}
		}
	}
	
	/**
	 * Parses into this object's current list; ParserConfigurationException, SAXException and
	 * IOException are printed rather than rethrown, so types added before a failure stay in the
	 * list.
	 */
	public void fromXML(String xml) {
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		InputSource inputSource = new InputSource(reader);
		
		DiscussionTypeListParser parser = new DiscussionTypeListParser(this);
		SAXParserFactory sp = SAXParserFactory.newInstance();
		try {
			SAXParser sax = sp.newSAXParser();
			XMLReader xr = sax.getXMLReader();
			// Do not resolve external entities from the input
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(parser);
			xr.parse(inputSource);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
