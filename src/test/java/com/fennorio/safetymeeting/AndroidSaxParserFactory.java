/*
 * A SAXParserFactory that forwards newSAXParser, setFeature and getFeature to a JDK default
 * factory, which the constructor makes namespace aware. Every parser it returns therefore fills in
 * local names.
 */
package com.fennorio.safetymeeting;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parsers as Android's are: they report each element's local name, which the app's
 * parsers read. The JDK's do so only when namespace aware. pom.xml names this factory for the tests.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance skips the factory lookup by system property, which would otherwise find
	 * this class again and recurse.
	 */
	private final SAXParserFactory m_factory = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		m_factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return m_factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		m_factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return m_factory.getFeature(name);
	}
}
