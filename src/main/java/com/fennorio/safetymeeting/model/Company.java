package com.fennorio.safetymeeting.model;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The account's company with the company types (trades) it works in. The ident starts at -1 for
 * unset.
 */
public class Company
{
	private int m_ident = -1;
	private String m_name = "";
	private CompanyTypeList m_companyTypeList = new CompanyTypeList();

	public int getIdent() { return m_ident; }

	public String getName() { return m_name; }

	public CompanyTypeList getCompanyTypeList() { return m_companyTypeList; }
	public void setCompanyTypeList(CompanyTypeList companyTypeList) { m_companyTypeList = companyTypeList; }

	/**
	 * Serializes toXML() into a standalone XML document string, the body of a company update.
	 */
	public String toString() {
		Writer writer = new StringWriter();
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(toXML(document));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * Builds <company> with <ident>, <name> and the <companyTypeList>.
	 */
	public Element toXML(Document doc) {
		Element element = doc.createElement("company");

		Element ident = doc.createElement("ident");
		ident.setTextContent((m_ident == -1) ? "" : (m_ident + ""));
		element.appendChild(ident);

		Element name = doc.createElement("name");
		name.setTextContent(m_name);
		element.appendChild(name);

		element.appendChild(m_companyTypeList.toXML(doc));
		return element;
	}

	/**
	 * SAX handler for one company. ident and name appear both on the company and inside each
	 * companyType, so a flag tells which one the text belongs to.
	 */
	private class CompanyParser extends DefaultHandler
	{
		StringBuilder builder = null;
		boolean bInCompanyType = false;
		CompanyType m_tempType;

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			String text = builder.toString();
			if (localName.equalsIgnoreCase("companyType")) {
				m_companyTypeList.getTypeList().add(m_tempType);
				bInCompanyType = false;
			} else if (localName.equalsIgnoreCase("ident")) {
				int ident = TextUtils.isEmpty(text) ? -1 : Integer.valueOf(text);
				if (bInCompanyType)
					m_tempType.setIdent(ident);
				else
					m_ident = ident;
			} else if (localName.equalsIgnoreCase("name")) {
				if (bInCompanyType)
					m_tempType.setName(text);
				else
					m_name = text;
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			builder = new StringBuilder();

			if (localName.equalsIgnoreCase("companyType")) {
				m_tempType = new CompanyType();
				bInCompanyType = true;
			}
		}
	}

	/**
	 * Reads the company from xml. Parse errors are printed and swallowed.
	 */
	public void fromXML(String xml) {
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		InputSource inputSource = new InputSource(reader);

		CompanyParser parser = new CompanyParser();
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
