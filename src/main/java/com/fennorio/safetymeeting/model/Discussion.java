/*
 * Holds one discussion record and serialises it to XML: idents for the discussion, employee,
 * reporter, signature and type, plus its time, purpose, project, location, reporter phone, medical
 * flag, notes and photos. toXML builds a discussion element inside a caller's DOM Document and
 * appends each photo's own element. toString makes that element the root of a new Document and
 * renders it with a default Transformer. The employee and reporter names are held in memory only;
 * toXML does not write them.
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

public class Discussion {
	
	/**
	 * -1 means not set; every ident field here is written as empty text when it holds -1.
	 */
	private int m_ident = -1;
	private int m_employeeIdent = -1;
	private int m_reporterIdent = -1;
	private int m_discussionSigIdent = -1;
	private int m_discussionTypeIdent = -1;
	private String m_discussionTypeTitle = "";
	/**
	 * Defaults to the time the object is created.
	 */
	private Date m_dateTime = new Date();
	private String m_purpose = "";
	private String m_project = "";
	private String m_location = "";
	private String m_reporterPhone = "";
	private boolean m_medical = false;
	private String m_notes = "";
	private String m_employeeName = "";
	private String m_reporterName = "";
	
	/**
	 * Starts as an empty list, so toXML writes an empty discussionPhotos element until photos are
	 * added.
	 */
	private ArrayList<Photo> m_discussionPhotos = new ArrayList<Photo>();

	public int getIdent() { return m_ident; }
	public void setIdent(int ident) { m_ident = ident; }
	
	public int getEmployeeIdent() { return m_employeeIdent; }
	public void setEmployeeIdent(int employeeIdent) { m_employeeIdent = employeeIdent; }
	
	public int getReporterIdent() { return m_reporterIdent; }
	public void setReporterIdent(int reporterIdent) { m_reporterIdent = reporterIdent; }
	
	public int getDiscussionSigIdent() { return m_discussionSigIdent; }
	public void setDiscussionSigIdent(int discussionSigIdent) { this.m_discussionSigIdent = discussionSigIdent; }
	
	public int getDiscussionTypeIdent() { return m_discussionTypeIdent; }
	public void setDiscussionTypeIdent(int discussionTypeIdent) { this.m_discussionTypeIdent = discussionTypeIdent; }
	
	public String getDiscussionTypeTitle() { return m_discussionTypeTitle; }
	public void setDiscussionTypeTitle(String discussionTypeTitle) { this.m_discussionTypeTitle = discussionTypeTitle; }
	
	public Date getDateTime() { return m_dateTime; }
	public void setDateTime(Date dateTime) { this.m_dateTime = dateTime; }
	
	public String getPurpose() { return m_purpose; }
	public void setPurpose(String purpose) { m_purpose = purpose; }
	
	public String getProject() { return m_project; }
	public void setProject(String project) { this.m_project = project; }
	
	public String getLocation() { return m_location; }
	public void setLocation(String location) { this.m_location = location; }
	
	public String getReporterPhone() { return m_reporterPhone; }
	public void setReporterPhone(String reporterPhone) { this.m_reporterPhone = reporterPhone; }
	
	public boolean getMedical() { return m_medical; }
	public void setMedical(boolean medical) { this.m_medical = medical; }
	
	public String getNotes() { return m_notes; }
	public void setNotes(String notes) { this.m_notes = notes; }
	
	public String getEmployeeName() { return this.m_employeeName; }
	public void setEmployeeName(String employeeName) { this.m_employeeName = employeeName; }
	
	public String getReporterName() { return this.m_reporterName; }
	public void setReporterName(String reporterName) { this.m_reporterName = reporterName; }
	
	/**
	 * Returns the live list; changes to it show up in the next toXML call.
	 */
	public ArrayList<Photo> getDiscussionPhotos() { return m_discussionPhotos; }
	public void setDiscussionPhotos(ArrayList<Photo> discussionPhotos) { this.m_discussionPhotos = discussionPhotos; }
	
	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = toXML(doc);
			// The root must be attached before the transform, or only an empty document would be
			// rendered.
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
	 * Child order is fixed: ident, employee_ident, reporter, dateTime, purpose, project,
	 * discussionTypeTitle, location, reporterPhone, medical, notes, discussionSig_ident,
	 * discussionType_ident, discussionPhotos. The element is returned unattached, so the caller
	 * must append it.
	 */
	public Element toXML(Document doc) {
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Element discussionNode = null; 
		try {
			discussionNode = doc.createElement("discussion");
			
			Element ident = doc.createElement("ident");
			ident.setTextContent((getIdent() == -1)?"":(getIdent()+""));
			discussionNode.appendChild(ident);
			
			Element employeeIdent = doc.createElement("employee_ident");
			employeeIdent.setTextContent((getEmployeeIdent() == -1)?"":(getEmployeeIdent()+""));
			discussionNode.appendChild(employeeIdent);
			
			// The reporter element carries the reporter's ident, not a name; e.g. 15 gives "15".
			Element reporter = doc.createElement("reporter");
			reporter.setTextContent((getReporterIdent() == -1)?"":(getReporterIdent()+""));
			discussionNode.appendChild(reporter);
			
			Element dateTime = doc.createElement("dateTime");
			// Written in UTC as yyyy-MM-dd HH:mm:ss, so 09:30:00 local time at UTC-5 appears as
			// 14:30:00.
			dateTime.setTextContent(simpleDateFormat.format(getDateTime()));
			discussionNode.appendChild(dateTime);
			
			Element purpose = doc.createElement("purpose");
			// A null string field is written as the text "null" by this concatenation; an empty
			// one gives an empty element.
			purpose.setTextContent(""+getPurpose());
			discussionNode.appendChild(purpose);			
			
			Element project = doc.createElement("project");
			project.setTextContent(""+getProject());
			discussionNode.appendChild(project);
			
			Element discussionTypeTitle = doc.createElement("discussionTypeTitle");
			discussionTypeTitle.setTextContent(""+getDiscussionTypeTitle());
			discussionNode.appendChild(discussionTypeTitle);
			
			Element location = doc.createElement("location");
			location.setTextContent(""+getLocation());
			discussionNode.appendChild(location);
			
			Element reporterPhone = doc.createElement("reporterPhone");
			reporterPhone.setTextContent(""+getReporterPhone());
			discussionNode.appendChild(reporterPhone);
			
			Element medical = doc.createElement("medical");
			// The flag is written as "1" for true and "0" for false.
			medical.setTextContent((getMedical())?"1":"0");
			discussionNode.appendChild(medical);
			
			Element notes = doc.createElement("notes");
			notes.setTextContent(""+getNotes());
			discussionNode.appendChild(notes);
			
			Element discussionSigIdent = doc.createElement("discussionSig_ident");
			discussionSigIdent.setTextContent((getDiscussionSigIdent() == -1)?"":(getDiscussionSigIdent()+""));
			discussionNode.appendChild(discussionSigIdent);
			
			Element discussionTypeIdent = doc.createElement("discussionType_ident");
			discussionTypeIdent.setTextContent((getDiscussionTypeIdent() == -1)?"":(getDiscussionTypeIdent()+""));
			discussionNode.appendChild(discussionTypeIdent);
			
			Element discussionPhotos = doc.createElement("discussionPhotos");
			// Each photo's element is created from the same doc so it can be appended here.
			for(Photo v : getDiscussionPhotos())
				discussionPhotos.appendChild(v.toXML(doc));
			discussionNode.appendChild(discussionPhotos);
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}		
		
		return discussionNode;
	}	
}
