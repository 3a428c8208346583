/*
 * Skips an element's subtree by ignoring all events until the end tag named mEndTag arrives, then
 * handing control back to the parser.
 */
package com.dalrilio.viz.parser;

import org.xml.sax.helpers.DefaultHandler;

public class IgnoreHandler extends DefaultHandler {
	
	protected RFAppParserSAX mParser;
	protected String mEndTag;
	
	public IgnoreHandler(RFAppParserSAX parser, String tag) {
		mParser = parser;
		mEndTag = tag;
	}

    @Override
    public void endElement(String uri, String localName, String qName) {
    	if (localName.equals(mEndTag)) {
    		mParser.popHandler();
    	}
    }

}
