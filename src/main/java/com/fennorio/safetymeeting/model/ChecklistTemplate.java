/*
 * Holds a checklist template's ident, account ident, version, title and template data, and
 * serialises them to XML. toXML builds a checklistTemplate element inside a caller's DOM Document.
 * toString places that element as the root of a new Document and renders it with a default
 * Transformer.
 */
package com.fennorio.safetymeeting.model;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChecklistTemplate {

	/**
	 * -1 marks an unset number and is written as empty element text.
	 */
	private int m_ident = -1;
	private int m_accountIdent = -1;
	private int m_version = -1;
	private String m_title = "";
	private String m_templateData = "";

	public int getIdent() { return m_ident; }
	public void setIdent(int ident) { m_ident = ident; }
	
	public int getAccountIdent() { return m_accountIdent; }
	public void setAccountIdent(int accountIdent) { m_accountIdent = accountIdent; }
	
	public int getVersion() { return m_version; }
	public void setVersion(int version) { m_version = version; }
	
	public String getTitle() { return m_title; }
	public void setTitle(String title) { m_title = title; }
	
	public String getTemplateData() { return m_templateData; }
	public void setTemplateData(String templateData) { m_templateData = templateData; }
	
	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = toXML(doc);
			doc.appendChild(root); 
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource domSource = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			transformer.transform(domSource, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * Emits ident, account_ident, version, title and templateData in that order, e.g. a version of
	 * 3 is written as "3" and -1 as an empty element. The element is returned unattached, so the
	 * caller must append it.
	 */
	public Element toXML(Document doc) {
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Element checklistNode = null; 
		try {
			checklistNode = doc.createElement("checklistTemplate");
			
			Element ident = doc.createElement("ident");
			ident.setTextContent((getIdent() == -1)?"":(getIdent()+""));
			checklistNode.appendChild(ident);
			
			Element accountIdent = doc.createElement("account_ident");
			accountIdent.setTextContent((getAccountIdent() == -1)?"":(getAccountIdent()+""));
			checklistNode.appendChild(accountIdent);
			
			Element version = doc.createElement("version");
			version.setTextContent((getVersion() == -1)?"":(getVersion()+""));
			checklistNode.appendChild(version);
			
			Element title = doc.createElement("title");
			title.setTextContent(""+getTitle());
			checklistNode.appendChild(title);			
			
			Element templateData = doc.createElement("templateData");
			// A null template data string is written as the text "null" because of the string
			// concatenation.
			templateData.setTextContent(""+getTemplateData());
			checklistNode.appendChild(templateData);
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}			
		
		return checklistNode;
	}	
}
