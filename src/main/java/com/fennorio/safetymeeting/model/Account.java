/*
 * Holds an account's identity, permissions and subscription data, and converts it to and from a
 * flat XML form. toXML builds an account element with one child element per field, and toString
 * serializes that element to text. fromXML parses such text with a SAX handler that sets this same
 * object's fields as each element closes. Unset idents (-1) are written as empty text and read
 * back as -1, and booleans travel as 1 or 0. Elements that are absent leave the current values
 * untouched, and the logo bitmap is never serialized.
 */
package com.fennorio.safetymeeting.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The field defaults below are what a new or partly parsed account holds: no idents (-1), every
 * permission granted, a user limit of one and a subscription starting at construction time.
 */
public class Account {
	private boolean m_active = true;
	/**
	 * -1 marks an unset ident, as in the other ident fields; toXML writes it as empty text and the
	 * parser turns empty text back into -1.
	 */
	private int m_companyIdent = -1;
	private String m_companyName = "";
	private int m_ident = -1;
	/**
	 * Written to and read from the XML as plain text, like the other string fields.
	 */
	private String m_password = "";
	private Date m_subscriptionStart = new Date();
	private String m_username = "";
	private int m_affiliateIdent = -1;
	private boolean m_canEditMeetings = true;
	private boolean m_canEditIncidents = true;
	private boolean m_canEditEmployees = true;
	private int m_userLimit = 1;
	private boolean m_checklistsEnabled = true;
	private boolean m_pretasksEnabled = true;
	private boolean m_isAdmin = true;
	private int m_accountLogoIdent = -1;
	/**
	 * Only held in memory; neither toXML nor the parser handles the bitmap, so it is lost after a
	 * round trip through XML.
	 */
	private Bitmap m_accountLogo = null;
	
	public boolean getActive() {
		return m_active;
	}
	
	public void setActive(boolean active) {
		m_active = active;
	}
	
	public int getCompanyIdent() {
		return m_companyIdent;
	}
	
	public void setCompanyIdent(int ci) {
		m_companyIdent = ci;
	}
	
	public String getCompanyName() {
		return m_companyName;
	}
	
	public void setCompanyName(String cn) {
		m_companyName = cn;
	}
	
	public int getIdent() {
		return m_ident;
	}
	
	public void setIdent(int i) {
		m_ident = i;
	}
	
	public String getPassword() {
		return m_password;
	}
	
	public void setPassword(String p) {
		m_password = p;
	}
	
	public Date getSubscriptionStart() {
		return m_subscriptionStart;
	}
	
	public void setSubscriptionStart(Date sd) {
		m_subscriptionStart = sd;
	}
	
	public String getUsername() {
		return m_username;
	}
	
	public void setUsername(String u) {
		m_username = u;
	}
	
	public int getAffiliateIdent() {
		return m_affiliateIdent;
	}
	
	public void setAffiliateIdent(int ai) {
		m_affiliateIdent = ai;
	}
	
	public boolean getCanEditMeetings() {
		return m_canEditMeetings;
	}
	
	public void setCanEditMeetings(boolean cem) {
		m_canEditMeetings = cem;
	}
	
	public boolean getCanEditIncidents() {
		return m_canEditIncidents;
	}
	
	public void setCanEditIncidents(boolean cei) {
		m_canEditIncidents = cei;
	}
	
	public boolean getCanEditEmployees() {
		return m_canEditEmployees;
	}
	
	public void setCanEditEmployees(boolean cee) {
		m_canEditEmployees = cee;
	}
	
	public int getUserLimit() {
		return m_userLimit;
	}
	
	public void setUserLimit(int ul) {
		m_userLimit = ul;
	}
	
	public boolean getChecklistsEnabled() {
		return m_checklistsEnabled;
	}
	
	public void setChecklistsEnabled(boolean ce) {
		m_checklistsEnabled = ce;
	}
 	
	public boolean getPretasksEnabled() {
		return m_pretasksEnabled;
	}
	
	public void setPretasksEnabled(boolean pe) {
		m_pretasksEnabled = pe;
	}
	
	public boolean getIsAdmin() {
		return m_isAdmin;
	}
	
	public void setIsAdmin(boolean isAdmin) {
		m_isAdmin = isAdmin;
	}
	
	public int getAccountLogoIdent() {
		return m_accountLogoIdent;
	}
	
	public void setAccountLogoIdent(int ali) {
		m_accountLogoIdent = ali;
	}
	
	public Bitmap getAccountLogo() {
		return m_accountLogo;
	}
	
	public void setAccountLogo(Bitmap logo) {
		m_accountLogo = logo;
	}
	
	// initialize with data from the XML String
	public void fromXML(String xml) {
		// Parses into this object rather than returning a new one, so fields whose elements are
		// missing keep their present values.
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		
		InputSource is = new InputSource(reader);
		AccountParser accountParser = new AccountParser(this);
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// never load external entities
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity reference resolves to an empty stream, so it adds no
					// text to any value.
					return new InputSource(new StringReader(""));
				}
			});
			xmlReader.setContentHandler(accountParser);
			// Parse and I/O failures are printed and swallowed, leaving the fields set up to the
			// point of failure; a NumberFormatException from a non-numeric ident is not covered by
			// these catches and reaches the caller.
			xmlReader.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public String toString() {
		// convert self to an XML string
		StringWriter writer = new StringWriter();
		try {
			// Builds an empty DOM document, attaches the account element as its root and
			// serializes it with a default identity transformer.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element docElem = toXML(doc);
			doc.appendChild(docElem);
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			DOMSource domSource = new DOMSource(doc);
			tf.transform(domSource, new StreamResult(writer));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		// After a failure the writer holds whatever was written so far, possibly nothing, and that
		// text is returned instead of an exception.
		return writer.toString();
	}

	/**
	 * Only creates nodes owned by doc and returns the account element; the caller must attach it
	 * to the document.
	 */
	public Element toXML(Document doc) {
		Element elem = null;
		
		// Timestamps are written in UTC as year-month-day plus hours, minutes and seconds.
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			Element element = null;
			elem = doc.createElement("account");
			
			element = doc.createElement("active");
			// Booleans are written as 1 or 0, here and for every permission flag below.
			element.setTextContent(getActive() ? "1" : "0");
			elem.appendChild(element);

			element = doc.createElement("company_ident");
			// A company ident of 42 is written as 42, while -1 becomes an empty element.
			element.setTextContent(getCompanyIdent() == -1 ? "" : ""+getCompanyIdent());
			elem.appendChild(element);
			
			element = doc.createElement("companyName");
			element.setTextContent(getCompanyName());
			elem.appendChild(element);
			
			element = doc.createElement("ident");
			element.setTextContent(getIdent() == -1 ? "" : ""+getIdent());
			elem.appendChild(element);
			
			element = doc.createElement("password");
			element.setTextContent(getPassword());
			elem.appendChild(element);
			
			element = doc.createElement("subscriptionStart");
			element.setTextContent(sdFormat.format(getSubscriptionStart()));
			elem.appendChild(element);
			
			element = doc.createElement("username");
			element.setTextContent(getUsername());
			elem.appendChild(element);
			
			element = doc.createElement("affiliate_ident");
			element.setTextContent(getAffiliateIdent() == -1 ? "" : ""+getAffiliateIdent());
			elem.appendChild(element);
			
			element = doc.createElement("canEditMeetings");
			element.setTextContent(getCanEditMeetings() ? "1" : "0");
			elem.appendChild(element);
			
			element = doc.createElement("canEditIncidents");
			element.setTextContent(getCanEditIncidents() ? "1" : "0");
			elem.appendChild(element);
			
			element = doc.createElement("canEditEmployees");
			element.setTextContent(getCanEditEmployees() ? "1" : "0");
			elem.appendChild(element);
			
			element = doc.createElement("checklistsEnabled");
			element.setTextContent(getChecklistsEnabled() ? "1" : "0");
			elem.appendChild(element);
			
			element = doc.createElement("pretasksEnabled");
			element.setTextContent(getPretasksEnabled() ? "1" : "0");
			elem.appendChild(element);
			
			element = doc.createElement("userLimit");
			// Always written, even at its default, so the parser's fallback of one applies only
			// when the element is empty.
			element.setTextContent("" + getUserLimit());
			elem.appendChild(element);
			
			element = doc.createElement("isAdmin");
			element.setTextContent(getIsAdmin() ? "1" : "0");
			elem.appendChild(element);

			element = doc.createElement("accountLogo_ident");
			element.setTextContent(getAccountLogoIdent() == -1 ? "" : ""+getAccountLogoIdent());
			elem.appendChild(element);
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		return elem;
	}

	
	/**
	 * SAX handler that writes into the given account; as an inner class it also keeps a reference
	 * to the Account that created it.
	 */
	public class AccountParser extends DefaultHandler {
		/**
		 * Collects the text of the element being read; startElement resets it, so each endElement
		 * sees only the text since the latest element start.
		 */
		StringBuilder builder = null;  
			
		Account m_account;
		
		public AccountParser(Account a) {
			m_account = a;
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
	         // Tag names are compared ignoring case, so companyName and subscriptionStart written
	         // by toXML match the lower-case tests below.
	         if (localName.equalsIgnoreCase("account")) {
	        	 // do nothing
	         }
	         else if (localName.equalsIgnoreCase("active")) {
	        	 // Empty text counts as false and any text other than 0 counts as true, so 1, true
	        	 // and yes all give true; the other flags follow the same rule.
	        	 Boolean active = !TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0");
	        	 m_account.setActive(active);
	         }
	         else if (localName.equalsIgnoreCase("company_ident")) {
	        	 Integer ident = -1;
	        	 if (!TextUtils.isEmpty(builder.toString())) {
	        		 // Integer.valueOf throws NumberFormatException for text that is not a plain
	        		 // integer, including text with surrounding whitespace.
	        		 ident = Integer.valueOf(builder.toString());
	        	 }
	        	 m_account.setCompanyIdent(ident);
	         }
	         else if (localName.equalsIgnoreCase("companyname")) {
	        	 m_account.setCompanyName(builder.toString());
	         }
	         else if (localName.equalsIgnoreCase("ident")) {
	        	 Integer ident = -1;
	        	 if (!TextUtils.isEmpty(builder.toString())) {
	        		 ident = Integer.valueOf(builder.toString());
	        	 }
	        	 m_account.setIdent(ident);
	         }
	         else if (localName.equalsIgnoreCase("affiliate_ident")) {
	        	 Integer ident = -1;
	        	 if (!TextUtils.isEmpty(builder.toString())) {
	        		 ident = Integer.valueOf(builder.toString());
	        	 }
	        	 m_account.setAffiliateIdent(ident);
	         }
	         else if (localName.equalsIgnoreCase("accountLogo_ident")) {
	        	 Integer ident = -1;
	        	 if (!TextUtils.isEmpty(builder.toString())) {
	        		 ident = Integer.valueOf(builder.toString());
	        	 }
	        	 m_account.setAccountLogoIdent(ident);	        	 
	         }
	         else if (localName.equalsIgnoreCase("password")) {
	        	 m_account.setPassword(builder.toString());
	         }
	         else if (localName.equalsIgnoreCase("subscriptionstart")) {
	        	 // Only the leading year-month-day is read: parse stops after the date, so the
	        	 // time of day written by toXML is dropped and the result is midnight UTC.
	        	 SimpleDateFormat iso8601Format = new SimpleDateFormat(
	        	 			"yyyy-MM-dd");
		         iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
		         Date date = null;
		         try {
		            date = iso8601Format.parse(builder.toString());
		         } catch (ParseException e) {
		            e.printStackTrace();
		         }
		         
		         // If parsing failed, date is still null and replaces the previous start date.
		         m_account.setSubscriptionStart(date);
	         }
	         else if (localName.equalsIgnoreCase("username")) {
	        	 m_account.setUsername(builder.toString());
	         }
	         else if (localName.equalsIgnoreCase("canEditMeetings")) {
	        	 Boolean canEditMeetings = !TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0");
	        	 m_account.setCanEditMeetings(canEditMeetings);
	         }
	         else if (localName.equalsIgnoreCase("canEditIncidents")) {
	        	 Boolean canEditIncidents = !TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0");
	        	 m_account.setCanEditIncidents(canEditIncidents);
	         }
	         else if (localName.equalsIgnoreCase("canEditEmployees")) {
	        	 Boolean canEditEmployees = !TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0");
	        	 m_account.setCanEditEmployees(canEditEmployees);
	         }
	         else if (localName.equalsIgnoreCase("checklistsEnabled")) {
	        	 Boolean checklistsEnabled = !TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0");
	        	 m_account.setChecklistsEnabled(checklistsEnabled);
	         }
	         else if (localName.equalsIgnoreCase("pretasksEnabled")) {
	        	 Boolean pretasksEnabled = !TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0");
	        	 m_account.setPretasksEnabled(pretasksEnabled);
	         }
	         else if (localName.equalsIgnoreCase("userLimit")) {
	        	 // Empty text falls back to a limit of one, the same as the field default.
	        	 Integer limit = 1;
	        	 if (!TextUtils.isEmpty(builder.toString())) {
	        		 limit = Integer.valueOf(builder.toString());
	        	 }
	        	 m_account.setUserLimit(limit);
	         }
	         else if (localName.equalsIgnoreCase("isAdmin")) {
	        	 Boolean isAdmin = !TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0");
	        	 m_account.setIsAdmin(isAdmin);
	         }
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String chars = new String(ch, start, length);
	        // SAX may deliver one element's text in several chunks, so the chunks are appended
	        // rather than assigned.
	        builder.append(chars);
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// A fresh builder for each element; when the account element closes, the builder holds
			// only the text after its last child's start, which endElement ignores.
			builder = new StringBuilder();
		}

		@Override
		public void startDocument() throws SAXException {
		}
	}	
}
