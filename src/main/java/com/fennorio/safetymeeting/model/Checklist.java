/*
 * Holds one filled-in checklist and serialises it to XML: its owning account, user and template
 * idents, its inputs text, modification time, title and attached photos. toXML builds a checklist
 * element inside a caller-supplied DOM Document and appends each photo's own element. toString
 * wraps that element in a new Document and renders it to a string with a default Transformer.
 * Ident fields use -1 for unset and then emit empty text.
 */
package com.fennorio.safetymeeting.model;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class Checklist {
	
	private int m_ident = -1;
	private int m_accountIdent = -1;
	private int m_userIdent = -1;
	private int m_templateIdent = -1;
	private String m_editor = "";
	private String m_inputs = "";
	/**
	 * Defaults to the moment the object is created.
	 */
	private Date m_modificationTime = new Date();
	private String m_title = "";
	private ArrayList<Photo> m_checklistPhotos = new ArrayList<Photo>();

	public int getIdent() { return m_ident; }
	public void setIdent(int ident) { m_ident = ident; }
	
	public int getAccountIdent() { return m_accountIdent; }
	public void setAccountIdent(int accountIdent) { m_accountIdent = accountIdent; }
	
	public int getUserIdent() { return m_userIdent; }
	public void setUserIdent(int userIdent) { m_userIdent = userIdent; }
	
	public int getTemplateIdent() { return m_templateIdent; }
	public void setTemplateIdent(int templateIdent) { m_templateIdent = templateIdent; }
	
	public String getEditor() { return m_editor; }
	public void setEditor(String editor) { m_editor = editor; }
	
	public String getInputs() { return m_inputs; }
	public void setInputs(String inputs) { m_inputs = inputs; }
	
	public Date getModificationTime() { return m_modificationTime; }
	public void setModificationTime(Date modificationTime) { m_modificationTime = modificationTime; }
	
	public String getTitle() { return m_title; }
	public void setTitle(String title) { this.m_title = title; }
	
	/**
	 * Returns the live list, so callers adding to it change what toXML writes.
	 */
	public ArrayList<Photo> getChecklistPhotos() { return m_checklistPhotos; }
	public void setChecklistPhotos(ArrayList<Photo> checklistPhotos) { m_checklistPhotos = checklistPhotos; }
	
	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = toXML(doc);
			// The root must be attached before transforming, or the DOMSource would hold an empty
			// document.
			doc.appendChild(root); 
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource domSource = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			transformer.transform(domSource, result);
	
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

	/**
	 * Children are appended in a fixed order: ident, account_ident, user_ident, template_ident,
	 * editor, inputs, modificationTime, title, checklistPhotos. The returned element is not
	 * attached to doc; the caller must append it.
	 */
	public Element toXML(Document doc) {
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Element checklistNode = null; 
		try {
			checklistNode = doc.createElement("checklist");
			
			Element ident = doc.createElement("ident");
			// An ident of -1 becomes an empty element, and 42 becomes "42".
			ident.setTextContent((getIdent() == -1)?"":(getIdent()+""));
			checklistNode.appendChild(ident);
			
			Element accountIdent = doc.createElement("account_ident");
			accountIdent.setTextContent((getAccountIdent() == -1)?"":(getAccountIdent()+""));
			checklistNode.appendChild(accountIdent);
			
			Element userIdent = doc.createElement("user_ident");
			userIdent.setTextContent((getUserIdent() == -1)?"":(getUserIdent()+""));
			checklistNode.appendChild(userIdent);
			
			Element templateIdent = doc.createElement("template_ident");
			templateIdent.setTextContent((getTemplateIdent() == -1)?"":(getTemplateIdent()+""));
			checklistNode.appendChild(templateIdent);
			
			Element editor = doc.createElement("editor");
			// Concatenating with an empty string turns a null editor into the text "null".
			editor.setTextContent(""+getEditor());
			checklistNode.appendChild(editor);
			
			Element inputs = doc.createElement("inputs");
			inputs.setTextContent(""+getInputs());
			checklistNode.appendChild(inputs);
			
			Element modificationTime = doc.createElement("modificationTime");
			// Formatted in UTC, so 14:05:09 local time at UTC+2 is written with 12:05:09 in the
			// HH:mm:ss part.
			modificationTime.setTextContent(simpleDateFormat.format(getModificationTime()));
			checklistNode.appendChild(modificationTime);
			
			Element title = doc.createElement("title");
			title.setTextContent(""+getTitle());
			checklistNode.appendChild(title);			

			Element checklistPhotos = doc.createElement("checklistPhotos");
			// Each photo builds its element from the same doc, as DOM requires for appendChild; an
			// empty list still yields an empty checklistPhotos element.
			for(Photo v : m_checklistPhotos)
				checklistPhotos.appendChild(v.toXML(doc));
			checklistNode.appendChild(checklistPhotos);
			
			
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}		
		
		return checklistNode;
	}	
}
