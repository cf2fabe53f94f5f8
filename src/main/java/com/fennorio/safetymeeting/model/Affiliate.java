/*
 * Holds one affiliate's identity, display strings, resource path and two images, and fills the
 * text fields from an XML string. fromXML feeds the string to a SAX parser. Its handler, the inner
 * AffiliateParser, collects each element's text in a shared buffer. At each matching end tag it
 * converts that text and calls the setter on the affiliate it was built with. The bitmaps are
 * never read from XML and must be set separately. Parse failures are printed and swallowed, so
 * fields set before the failure keep their new values.
 */
package com.fennorio.safetymeeting.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Affiliate {

	/**
	 * Maps each tier to the integer stored in the type field: gold is 1 and silver is 2.
	 */
	public enum AffiliateType {
	    AFFILIATE_GOLD(1), AFFILIATE_SILVER(2);
	    private int m_value;
	    private AffiliateType(int value) {
	        m_value = value;
	    }
	    public int getValue() { return m_value; }
	};
	
	/**
	 * -1 and empty strings mark values not yet read; fromXML writes -1 back when an ident or type
	 * element is empty.
	 */
	private int m_ident = -1;
	private String m_name = "";
	private int m_type = -1;
	private String m_tagString = "";
	private String m_sponsorshipString = "";
	private String m_resourcesPath = "";
	
	private Bitmap m_logo = null;
	private Bitmap m_resourcesBtnImage = null;

	public int getIdent() { return m_ident; }
	public void setIdent(int ident) { this.m_ident = ident; }
	
	public String getName() { return m_name; }
	public void setName(String name) { this.m_name = name; }
	
	public int getType() { return m_type; }
	public void setType(int type) { this.m_type = type; }
	
	public String getTagString() { return m_tagString; }
	public void setTagString(String tagString) { this.m_tagString = tagString; }
	
	public String getSponsorshipString() { return m_sponsorshipString; }
	public void setSponsorshipString(String sponsorshipString) { this.m_sponsorshipString = sponsorshipString; }
	
	public String getResourcesPath() { return m_resourcesPath; }
	public void setResourcesPath(String resourcesPath) { this.m_resourcesPath = resourcesPath; }
	
	public Bitmap getLogo() { return m_logo; }
	public void setLogo(Bitmap logo) { this.m_logo = logo; }
	
	public Bitmap getResourcesBtnImage() { return m_resourcesBtnImage; }
	public void setResourcesBtnImage(Bitmap resourcesBtnImage) { this.m_resourcesBtnImage = resourcesBtnImage; }

	/**
	 * True only when the stored type equals gold's value 1; a type of 2, -1 or any other number
	 * gives false.
	 */
	public boolean isGold() {
		return (getType() == AffiliateType.AFFILIATE_GOLD.getValue());
	}
	
	/**
	 * Parses into this same instance rather than returning a new one, so elements missing from the
	 * XML leave the current values in place. A non-numeric ident or type throws
	 * NumberFormatException, which is not among the caught exceptions and so leaves this method.
	 */
	public void fromXML(String xml) {
		BufferedReader br = new BufferedReader(new StringReader(xml));
		InputSource is = new InputSource(br);
		Affiliate.AffiliateParser affiliateParser = new Affiliate.AffiliateParser(this);
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xr = saxParser.getXMLReader();
			// never load external entities referenced by the document
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(affiliateParser);
			xr.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * SAX content handler that writes element text into the affiliate given to its constructor;
	 * element names are matched ignoring case, so "IDENT" and "ident" both match.
	 */
	public class AffiliateParser extends DefaultHandler {
		   
	   StringBuilder builder = null;
	   Affiliate m_affiliate;
	   
	   public AffiliateParser(Affiliate affiliate) {
		   m_affiliate = affiliate;
	   }
	   
	   public void startDocument () throws SAXException
	   {
	   }

	   /**
	    * Starts a fresh buffer at every opening tag, so for a leaf element the buffer at its end
	    * tag holds only that element's text.
	    */
	   public void startElement(String uri, String localName, String name, Attributes attributes)
	      throws SAXException
	   {
		   builder = new StringBuilder();
	   }

	   public void endElement(String uri, String localName, String name)
	      throws SAXException
	   {
	      // The enclosing affiliate element and any element not listed below are ignored.
	      if (localName.equalsIgnoreCase("affiliate")) 
	      {
	      }
	      else if (localName.equalsIgnoreCase("ident"))
	      {
	    	  // Empty text gives -1; otherwise the text must be a plain decimal integer with no
	    	  // surrounding whitespace, e.g. "7" gives 7 while " 7" throws.
	    	  Integer it = -1;
	    	  if(!TextUtils.isEmpty(builder.toString())) {
	    		  it = Integer.valueOf(builder.toString());
	    	  }
	    	  m_affiliate.setIdent(it);
	      }
	      else if (localName.equalsIgnoreCase("type"))
	      {
	    	  Integer it = -1;
	    	  if(!TextUtils.isEmpty(builder.toString())) {
	    		  it = Integer.valueOf(builder.toString());
	    	  }
	    	  m_affiliate.setType(it);
	      }
	      else if(localName.equalsIgnoreCase("name")) {
	    	  // Empty text stores an empty string; any other text, including whitespace, is stored
	    	  // as is.
	    	  String s = "";
	    	  if(!TextUtils.isEmpty(builder.toString())) {
	    		  s = builder.toString();
	    	  }
	    	  m_affiliate.setName(s);
	      }
	      else if(localName.equalsIgnoreCase("tagString")) {
	    	  String s = "";
	    	  if(!TextUtils.isEmpty(builder.toString())) {
	    		  s = builder.toString();
	    	  }
	    	  m_affiliate.setTagString(s);
	      }
	      else if(localName.equalsIgnoreCase("sponsorshipString")) {
	    	  String s = "";
	    	  if(!TextUtils.isEmpty(builder.toString())) {
	    		  s = builder.toString();
	    	  }
	    	  m_affiliate.setSponsorshipString(s);
	      }
	      else if(localName.equalsIgnoreCase("resourcesPath")) {
	    	  String s = "";
	    	  if(!TextUtils.isEmpty(builder.toString())) {
	    		  s = builder.toString();
	    	  }
	    	  m_affiliate.setResourcesPath(s);
	      }
	   }

	   /**
	    * The parser may deliver one element's text in several chunks, so each chunk is appended
	    * rather than assigned.
	    */
	   public void characters(char[] ch, int start, int length)
	      throws SAXException
	   {
		   String s = new String(ch, start, length);
		   builder.append(s);
	   } 
	}

}
