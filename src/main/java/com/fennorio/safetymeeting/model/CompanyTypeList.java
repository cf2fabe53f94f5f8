package com.fennorio.safetymeeting.model;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The company types (trades) read as a companyTypeList, one companyType element per type.
 */
public class CompanyTypeList
{
	/**
	 * Returned by reference, so callers add to it directly.
	 */
	private ArrayList<CompanyType> m_typeList = new ArrayList<CompanyType>();

	public ArrayList<CompanyType> getTypeList() {
		return m_typeList;
	}

	/**
	 * Returns the type with this ident, or null when the list has none.
	 */
	public CompanyType getById(int ident) {
		for (CompanyType type : m_typeList) {
			if (type.getIdent() == ident)
				return type;
		}
		return null;
	}

	/**
	 * Builds <companyTypeList> with one <companyType> per type, in list order.
	 */
	public Element toXML(Document doc) {
		Element element = null;
		try {
			element = doc.createElement("companyTypeList");
			for (CompanyType type : m_typeList) {
				element.appendChild(type.toXML(doc));
			}
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		return element;
	}

	/**
	 * SAX handler that builds one CompanyType per companyType element. Tag names are matched
	 * ignoring case.
	 */
	private class CompanyTypeListParser extends DefaultHandler
	{
		StringBuilder builder = null;
		CompanyType m_tempType;

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (m_tempType == null)
				return;

			if (localName.equalsIgnoreCase("companyType"))
			{
				m_typeList.add(m_tempType);
				m_tempType = null;
			}
			else if (localName.equalsIgnoreCase("active"))
			{
				m_tempType.setActive(!TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0"));
			}
			else if (localName.equalsIgnoreCase("description"))
			{
				m_tempType.setDescription(builder.toString());
			}
			else if (localName.equalsIgnoreCase("ident"))
			{
				m_tempType.setIdent(TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
			}
			else if (localName.equalsIgnoreCase("name"))
			{
				m_tempType.setName(builder.toString());
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			builder = new StringBuilder();

			if (localName.equalsIgnoreCase("companyType"))
			{
				m_tempType = new CompanyType();
			}
		}
	}

	/**
	 * Appends the types of xml to the list. Parse errors are printed and swallowed.
	 */
	public void fromXML(String xml) {
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		InputSource inputSource = new InputSource(reader);

		CompanyTypeListParser parser = new CompanyTypeListParser();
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
