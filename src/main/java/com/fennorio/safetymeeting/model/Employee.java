/*
 * Models one employee and converts it to and from XML. toXML appends one child element per field
 * to an employee element created in a Document supplied by the caller. toString wraps that element
 * in a new Document and serializes it to a string with a default Transformer. fromXML runs a SAX
 * parse through the inner EmployeeParser, which writes the text of each recognized child element
 * straight into this same instance. Unset integers are -1 and unset strings are empty, and both
 * directions map -1 to and from an empty element.
 */
package com.fennorio.safetymeeting.model;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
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

public class Employee
{
	/**
	 * These defaults hold until a field is set or parsed; -1 marks an unset identifier or status.
	 */
	private boolean m_active = true;
	private boolean m_favorite = false;
	private int m_companyIdent = -1;
	private String m_companyName = "";
	private int m_ident = -1;
	private String m_jobTitle = "";
	private int m_employmentStatus = -1;
	private String m_nameFirst = "";
	private String m_nameLast = "";
	private String m_notes = "";
	/**
	 * fromXML sets this from a canEdit element, but toXML writes no element for it.
	 */
	private boolean m_canEdit = true;
	
	public boolean getActive() {
		return m_active;
	}

	public void setActive(boolean m_active) {
		this.m_active = m_active;
	}
	
	public boolean getFavorite()
	{
		return m_favorite;
	}
	
	public void setFavorite(boolean m_favorite)
	{
		this.m_favorite = m_favorite;
	}

	public int getCompanyIdent() {
		return m_companyIdent;
	}

	public void setCompanyIdent(int m_companyIdent) {
		this.m_companyIdent = m_companyIdent;
	}

	public String getCompanyName() {
		return m_companyName;
	}

	public void setCompanyName(String m_companyName) {
		this.m_companyName = m_companyName;
	}

	public String getDisplayName()
	{
		// Puts the last name first: nameLast "Smith" and nameFirst "Ann" give "Smith, Ann". With
		// both names unset, the result is ", ".
		return m_nameLast + ", " + m_nameFirst;
	}

	public int getIdent() {
		return m_ident;
	}

	public void setIdent(int m_ident) {
		this.m_ident = m_ident;
	}

	public int getEmploymentStatus()
	{
		return m_employmentStatus;
	}
	
	public void setEmploymentStatus(int employmentStatus)
	{
		m_employmentStatus = employmentStatus;
	}
	
	public String getJobTitle() {
		return m_jobTitle;
	}

	public void setJobTitle(String m_jobTitle) {
		this.m_jobTitle = m_jobTitle;
	}

	public String getNameFirst() {
		return m_nameFirst;
	}

	public void setNameFirst(String m_nameFirst) {
		this.m_nameFirst = m_nameFirst;
	}

	public String getNameLast() {
		return m_nameLast;
	}

	public void setNameLast(String m_nameLast) {
		this.m_nameLast = m_nameLast;
	}

	public String getNotes() {
		return m_notes;
	}

	public void setNotes(String m_notes) {
		this.m_notes = m_notes;
	}
	
	public boolean getCanEdit() {
		return m_canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.m_canEdit = canEdit;
	}

	@Override
	public String toString() {
		// Serialization errors are only printed, so the method returns whatever text was written
		// so far, which may be empty.
		StringWriter writer = new StringWriter();
		try {
			Document document = DocumentBuilderFactory.newInstance()
	                .newDocumentBuilder().newDocument();
			
			Element topElement = toXML(document);
			// toXML only creates the element, and appending it as the document root is what puts
			// it into the serialized output.
			document.appendChild(topElement);
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		return writer.toString();
	}
	
	public org.w3c.dom.Element toXML(org.w3c.dom.Document doc)
	{
		Element employeeElement = null;
		try {
			employeeElement = doc.createElement("employee");

			Element activeElement = doc.createElement("active");
			// Booleans are written as 1 or 0, and the parser reads back any non-empty text other
			// than 0 as true.
			activeElement.setTextContent(getActive() ? "1" : "0");
			employeeElement.appendChild(activeElement);

			Element favoriteElement = doc.createElement("favorite");
			favoriteElement.setTextContent((getFavorite() ? "1" : "0"));
			employeeElement.appendChild(favoriteElement);

			// company_ident is left out entirely when it is unset, while ident and
			// employmentStatus below are written as empty elements instead.
			if (getCompanyIdent() != -1) {
				Element companyIdentElement = doc.createElement("company_ident");
				companyIdentElement.setTextContent("" + getCompanyIdent());
				employeeElement.appendChild(companyIdentElement);
			}
			
			Element companyNameElement = doc.createElement("companyName");
			companyNameElement.setTextContent(getCompanyName());
			employeeElement.appendChild(companyNameElement);

			Element identElement = doc.createElement("ident");
			// -1 is written as empty text; for example, ident -1 becomes an empty ident element,
			// which the parser reads back as -1.
			identElement.setTextContent(getIdent() == -1 ? "" : "" + getIdent());
			employeeElement.appendChild(identElement);

			Element employmentStatusElement = doc.createElement("employmentStatus");
			employmentStatusElement.setTextContent(getEmploymentStatus() != -1 ? "" + getEmploymentStatus() : "");
			employeeElement.appendChild(employmentStatusElement);

			Element jobTitleElement = doc.createElement("jobTitle");
			jobTitleElement.setTextContent(getJobTitle());
			employeeElement.appendChild(jobTitleElement);

			Element nameFirstElement = doc.createElement("nameFirst");
			nameFirstElement.setTextContent(getNameFirst());
			employeeElement.appendChild(nameFirstElement);

			Element nameLastElement = doc.createElement("nameLast");
			nameLastElement.setTextContent(getNameLast());
			employeeElement.appendChild(nameLastElement);

			Element notesElement = doc.createElement("notes");
			notesElement.setTextContent(getNotes());
			employeeElement.appendChild(notesElement);

		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		
		return employeeElement;
	}
	
	/**
	 * Fills this instance in place, and any field whose element is absent keeps its current value.
	 * Failures are printed and not rethrown, so fields set before the error remain set.
	 */
	public void fromXML(String xml) {
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		InputSource inputSource = new InputSource(reader);
		
		EmployeeParser parser = new EmployeeParser(this);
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
	
	private class EmployeeParser extends DefaultHandler
	{
		/**
		 * Reset by every startElement, so the text read at a leaf element's end tag is exactly
		 * that element's value.
		 */
		StringBuilder builder = null;
		Employee m_employee;
		
		public EmployeeParser(Employee employee)
		{
			m_employee = employee;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			String characters = new String(ch, start, length);
			// Appended because one text node can arrive in several chunks.
			builder.append(characters);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException
		{
			// The enclosing employee element carries no value of its own.
			if (localName.equalsIgnoreCase("employee"))
				return;
			
			if (localName.equalsIgnoreCase("active"))
			{
				// Empty text or "0" gives false and anything else gives true; for example, "1"
				// gives true.
				boolean active = (!TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0"));
				m_employee.setActive(active);
			}
			else if (localName.equalsIgnoreCase("favorite"))
			{
				boolean favorite = (!TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0"));
				m_employee.setFavorite(favorite);
			}
			else if (localName.equalsIgnoreCase("company_ident"))
			{
				// Empty text maps back to -1. Non-numeric text makes new Integer throw
				// NumberFormatException, which propagates out of fromXML because only the parser's
				// checked exceptions are caught.
				Integer companyIdent = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_employee.setCompanyIdent(companyIdent);
			}
			else if (localName.equalsIgnoreCase("companyname"))
			{
				m_employee.setCompanyName(builder.toString());
			}
			else if (localName.equalsIgnoreCase("ident"))
			{
				Integer ident = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_employee.setIdent(ident);
			}
			else if (localName.equalsIgnoreCase("employmentStatus"))
			{
				Integer employmentStatus = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_employee.setEmploymentStatus(employmentStatus);
			}
			else if (localName.equalsIgnoreCase("jobtitle"))
			{
				m_employee.setJobTitle(builder.toString());
			}
			else if (localName.equalsIgnoreCase("namefirst"))
			{
				m_employee.setNameFirst(builder.toString());
			}
			else if (localName.equalsIgnoreCase("namelast"))
			{
				m_employee.setNameLast(builder.toString());
			}
			else if (localName.equalsIgnoreCase("notes"))
			{
				m_employee.setNotes(builder.toString());
			}
			else if (localName.toLowerCase().equals("canedit"))
			{
				boolean canEdit = (!TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0"));
				m_employee.setCanEdit(canEdit);
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException
		{
			// No element creates a new object here, because every value is written into the single
			// Employee passed to the constructor.
			builder = new StringBuilder();
		}
	}
}
