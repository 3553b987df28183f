package com.fenlera.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host glue for running under Robolectric: Android's default SAX parser reports local element
 * names, the JVM's default one does so only when it is namespace aware. Surefire names this
 * factory in the javax.xml.parsers.SAXParserFactory property, so the app's SAXParserFactory calls
 * get the JVM's parser as Android sets it up.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		mFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
