package com.fennorio.safetymeeting.model;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The topics read as a topicSummaryList, one topicSummary element per topic.
 */
public class TopicSummaryList
{
	/**
	 * Returned by reference, so callers add to it directly.
	 */
	private ArrayList<TopicSummary> m_topicSummaryList = new ArrayList<TopicSummary>();

	public ArrayList<TopicSummary> getTopicSummaryList() {
		return m_topicSummaryList;
	}

	/**
	 * Sorts the list in place by topic name, ignoring case.
	 */
	public void sortByTitle() {
		Collections.sort(m_topicSummaryList, new Comparator<TopicSummary>() {
			@Override
			public int compare(TopicSummary a, TopicSummary b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
	}

	/**
	 * SAX handler that builds one TopicSummary per topicSummary element. Tag names are matched
	 * ignoring case.
	 */
	private class TopicSummaryListParser extends DefaultHandler
	{
		StringBuilder builder = null;
		TopicSummary m_tempTopic;

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (m_tempTopic == null)
				return;

			if (localName.equalsIgnoreCase("topicSummary"))
			{
				m_topicSummaryList.add(m_tempTopic);
				m_tempTopic = null;
			}
			else if (localName.equalsIgnoreCase("ident"))
			{
				m_tempTopic.setIdent(TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
			}
			else if (localName.equalsIgnoreCase("name"))
			{
				m_tempTopic.setName(builder.toString());
			}
			else if (localName.equalsIgnoreCase("favorite"))
			{
				// Empty text or "0" is false, anything else true, as in the other parsers
				m_tempTopic.setFavorite(!TextUtils.isEmpty(builder.toString()) && !builder.toString().equals("0"));
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			builder = new StringBuilder();

			if (localName.equalsIgnoreCase("topicSummary"))
			{
				m_tempTopic = new TopicSummary();
			}
		}
	}

	/**
	 * Appends the topics of xml to the list. Parse errors are printed and swallowed.
	 */
	public void fromXML(String xml) {
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		InputSource inputSource = new InputSource(reader);

		TopicSummaryListParser parser = new TopicSummaryListParser();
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
