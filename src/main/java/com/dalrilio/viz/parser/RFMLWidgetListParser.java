/*
 * SAX handler that waits for a widgets element, then pushes an RFMLWidgetParser under the given
 * parent widget and later exposes the widgets it collected; at document end it pops itself from
 * the parser's handler stack.
 */
package com.dalrilio.viz.parser;

import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RFMLWidgetListParser extends DefaultHandler {
    protected RFMLWidgetParser mWidgetParser;
    protected RFWidget mRFParentWidget;
    protected final String TAG = "RFMLWidgetListParser";
    protected RFAppParserSAX mParser;
    
    public RFMLWidgetListParser(RFAppParserSAX parser, RFWidget rfParentWidget) {
        mParser = parser;
        mRFParentWidget = rfParentWidget;
    }

    public void startElement(String uri, String name, String qName, Attributes atts) {
        if (name.equals("widgets")) {
            mWidgetParser = new RFMLWidgetParser(mParser, mRFParentWidget, null);
            mParser.pushHandler(mWidgetParser);
        }
    }

    /**
     * mWidgetParser stays null until a widgets element is seen, so calling this earlier throws
     * NullPointerException.
     */
    public List<RFWidget> getWidgetList() {
        return mWidgetParser.getWidgetList();
    }

    public void endElement(String uri, String name, String qName) {
        
    }

    public void endDocument() {
        mParser.popHandler();
    }

}
