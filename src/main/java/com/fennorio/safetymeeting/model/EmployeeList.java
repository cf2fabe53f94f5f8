/*
 * Holds a list of Employee objects and converts the whole list to and from XML. toXML creates an
 * employeeList element and appends the element from each Employee's own toXML, in list order.
 * toString serializes that element as the root of a new Document. fromXML runs a SAX parse in
 * which EmployeeListParser starts a fresh Employee at each employee start tag, sets its fields
 * from the child end tags, and appends it to this object's list at the employee end tag. The list
 * is not cleared before parsing, so entries accumulate across calls.
 */
package com.fennorio.safetymeeting.model;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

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

public class EmployeeList
{
	/**
	 * The getter and setter share this list by reference, and the parser appends to whichever list
	 * is current when each employee element closes.
	 */
	private ArrayList<Employee> m_employeeList = new ArrayList<Employee>();

	public ArrayList<Employee> getEmployeeList() {
		return m_employeeList;
	}

	public void setEmployeeList(ArrayList<Employee> m_employeeList) {
		this.m_employeeList = m_employeeList;
	}

	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		try {
			Document document = DocumentBuilderFactory.newInstance()
	                .newDocumentBuilder().newDocument();
			
			Element topElement = toXML(document);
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
		// If serialization fails, the error is only printed and the partial or empty text is
		// returned.
		return writer.toString();
	}
	
	public org.w3c.dom.Element toXML(org.w3c.dom.Document doc)
	{
		Element employeeListElement = null;
		
		try {
			employeeListElement = doc.createElement("employeeList");
			
			// An empty list yields an employeeList element with no children.
			for (int i = 0; i < m_employeeList.size(); i++)
			{
				Employee employee = m_employeeList.get(i);
				Element employeeElement = employee.toXML(doc);
				employeeListElement.appendChild(employeeElement);
			}
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		
		return employeeListElement;
	}
	
	public void fromXML(String xml) {
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		InputSource inputSource = new InputSource(reader);
		
		EmployeeListParser parser = new EmployeeListParser(this);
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
	
	private class EmployeeListParser extends DefaultHandler
	{
		StringBuilder builder = null;
		EmployeeList m_employeeList;
		Employee m_tempEmployee;
		
		public EmployeeListParser(EmployeeList employeeList)
		{
			m_employeeList = employeeList;
		}
		
		/**
		 * Nothing needs resetting at document start, because the constructor and startElement set
		 * up all the state.
		 */
		@Override
		public void startDocument() throws SAXException
		{
			
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			String characters = new String(ch, start, length);
			builder.append(characters);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException
		{
			// The list's end tag needs no action, since each employee was already added at its own
			// end tag.
			if (localName.equalsIgnoreCase("employeeList"))
				return;
			
			// The field handling mirrors Employee's parser but writes into m_tempEmployee, the
			// object created at the most recent employee start tag.
			if (localName.equalsIgnoreCase("active"))
			{
				boolean active = (!TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0"));
				m_tempEmployee.setActive(active);
			}
			else if (localName.equalsIgnoreCase("favorite"))
			{
				boolean favorite = (!TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0"));
				m_tempEmployee.setFavorite(favorite);
			}
			else if (localName.equalsIgnoreCase("employee"))
			{
				// The employee's children closed earlier, so the employee is fully populated when
				// it is appended.
				m_employeeList.getEmployeeList().add(m_tempEmployee);
			}
			else if (localName.equalsIgnoreCase("company_ident"))
			{
				// Empty text gives the -1 unset marker, and non-numeric text throws
				// NumberFormatException out of fromXML.
				Integer companyIdent = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_tempEmployee.setCompanyIdent(companyIdent);
			}
			else if (localName.equalsIgnoreCase("companyname"))
			{
				m_tempEmployee.setCompanyName(builder.toString());
			}
			else if (localName.equalsIgnoreCase("ident"))
			{
				Integer ident = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_tempEmployee.setIdent(ident);
			}
			else if (localName.equalsIgnoreCase("employmentStatus"))
			{
				Integer employmentStatus = TextUtils.isEmpty(builder.toString()) ? -1 : new Integer(builder.toString());
				m_tempEmployee.setEmploymentStatus(employmentStatus);
			}
			else if (localName.equalsIgnoreCase("jobtitle"))
			{
				m_tempEmployee.setJobTitle(builder.toString());
			}
			else if (localName.equalsIgnoreCase("namefirst"))
			{
				m_tempEmployee.setNameFirst(builder.toString());
			}
			else if (localName.equalsIgnoreCase("namelast"))
			{
				m_tempEmployee.setNameLast(builder.toString());
			}
			else if (localName.equalsIgnoreCase("notes"))
			{
				m_tempEmployee.setNotes(builder.toString());
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException
		{
			// A fresh buffer for each element keeps the values of sibling elements from running
			// together.
			builder = new StringBuilder();

			if (localName.equalsIgnoreCase("employee"))
			{
				// Each employee start tag replaces the working object, so one employee's fields
				// never carry over into the next.
				m_tempEmployee = new Employee();
			}
		}
	}
}
