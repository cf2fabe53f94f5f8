/*
 * Holds a company type's ident, name, description and active flag, and writes only its ident to
 * XML.
 */
package com.fennorio.safetymeeting.model;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompanyType {
	
	/**
	 * New instances start active, with ident -1 and empty strings.
	 */
	private boolean m_active = true;
	private String m_description = "";
	private int m_ident = -1;
	private String m_name = "";

	public boolean getActive() { return m_active; }
	public void setActive(boolean active) { m_active = active; }
	
	public String getDescription() { return m_description; }
	public void setDescription(String description) { m_description = description; }
	
	public int getIdent() { return m_ident; }
	public void setIdent(int ident) { m_ident = ident; }
	
	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }
	
	/**
	 * Returns an unattached companyType element with one ident child; -1 gives empty text, and
	 * name, description and active are not written.
	 */
	public Element toXML(Document doc) {
		Element companyTypeNode = null; 
		try {
			companyTypeNode = doc.createElement("companyType");
			
			Element ident = doc.createElement("ident");
			ident.setTextContent((getIdent() == -1)?"":(getIdent()+""));
			companyTypeNode.appendChild(ident);
			
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}		
		
		return companyTypeNode;
	}	
}
