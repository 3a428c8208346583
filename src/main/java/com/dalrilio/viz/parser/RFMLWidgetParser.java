/*
 * SAX handler for one <widgets> element, pushed on the parser's handler stack. Each top-level
 * child element becomes a widget through RFObjectFactory. While that widget is open, its property,
 * actions, datasources and nested widgets children go to sub-handlers pushed onto the same stack.
 * mSkipDepth swallows the whole subtree of an element that is unmatched, unknown or could not be
 * created, so inner closing tags are not mistaken for the widget's own. At the widget's end tag it
 * is finished and appended to the list returned by getWidgetList.
 */
package com.dalrilio.viz.parser;

import android.util.Log;

import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the contents of a <widgets> element: a sequence of widget elements, each with
 * <property>, <actions>, <datasources> and nested <widgets> children.
 * Pops itself at the closing </widgets>.
 */
public class RFMLWidgetParser extends DefaultHandler {

	protected final String TAG = "RFMLWidgetParser";

	protected RFAppParserSAX mParser;
	protected RFWidget mParentWidget;
	protected String mArea;

	protected List<RFWidget> mWidgetList;

	protected RFWidget mCurrentWidget;
	protected List<TagValue> mTagValues;
	protected String mEndTag;

	// depth of an element subtree being skipped (unknown widget, other device)
	protected int mSkipDepth = 0;

	public RFMLWidgetParser(RFAppParserSAX parser, RFWidget parentWidget, String area) {
		mParser = parser;
		mParentWidget = parentWidget;
		mArea = area;
		mWidgetList = new ArrayList<RFWidget>();
	}

	public List<RFWidget> getWidgetList() {
		return mWidgetList;
	}

	@Override
	public void startElement(String uri, String elementName, String fullName, Attributes attributes) throws SAXException {

		// While skipping, a start tag only deepens the count, and endElement unwinds it, so
		// nothing inside a skipped subtree reaches the branches below.
		if (mSkipDepth > 0) {
			++mSkipDepth;

		} else if (mCurrentWidget == null) {
			// a widget element
			if (!TagValue.deviceMatch(attributes.getValue("device"))) {
				// A device mismatch skips the widget element with all its children; depth 1 stands
				// for the widget's own start tag.
				mSkipDepth = 1;
				return;
			}

			RFWidget widget = null;
			try {
				// A shortcode failure is only logged and leaves widget null, so the element is
				// skipped below; the map-activity exception is wrapped so that it leaves the SAX
				// parse.
				widget = RFObjectFactory.createWidget(mParser.getActivity(), elementName, false);
			} catch (RFMapActivityException rfmaex) {
				// the caller restarts in the map activity
				throw new SAXParseException(rfmaex.getMessage(), null, rfmaex);
			} catch (RFShortcodeException rfsex) {
				Utility.LogException(TAG, rfsex);
			}

			if (widget != null) {
				widget.setId(attributes.getValue("id"));
				mCurrentWidget = widget;
				// Remembered so that only this widget's own end tag closes it.
				mEndTag = elementName;
				// A fresh list per widget; property handlers collect into it, and endWidget hands
				// it to the widget.
				mTagValues = new ArrayList<TagValue>();
			} else {
				Log.e(TAG, "failed to create widget " + elementName);
				mSkipDepth = 1;
			}

		} else if (elementName.equals("property")) {
			TagValue tagValue = RFMLParseProperties.parsePropertyAttributes(null, attributes);
			// The attributes are read here, and the pushed handler receives mTagValues to collect
			// the finished value into.
			mParser.pushHandler(new RFMLParseProperties(mParser, tagValue, mTagValues));

		} else if (elementName.equals("actions")) {
			mParser.pushHandler(new RFMLActionParser(mParser, mCurrentWidget.getActions()));

		} else if (elementName.equals("datasources")) {
			// Data sources go to the parser's view-level list, not to the current widget.
			mParser.pushHandler(new RFMLDataProviderParser(mParser, mParser.getViewDataProviders()));

		} else if (elementName.equals("widgets")) {
			// Nested widgets get the current widget as parent and their own area attribute; the
			// child parser pops itself at its </widgets>.
			mParser.pushHandler(new RFMLWidgetParser(mParser, mCurrentWidget, attributes.getValue("area")));

		} else {
			mSkipDepth = 1;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		// Reaching 0 at the skipped element's own end tag resumes normal handling.
		if (mSkipDepth > 0) {
			--mSkipDepth;

		} else if (mCurrentWidget != null && localName.equals(mEndTag)) {
			// endWidget must run before mTagValues is cleared, because it reads that list.
			endWidget(mCurrentWidget);
			mCurrentWidget = null;
			mTagValues = null;
			mEndTag = null;

		} else if (localName.equals("widgets")) {
			mParser.popHandler();
		}
	}

	/**
	 * Runs at the widget's end tag, after every child handler has popped, so its tag values and
	 * child widgets are complete.
	 */
	protected void endWidget(RFWidget widget) {
		widget.setTagValues(mTagValues);

		// the children are in place now: sort them into the list widget's template/areas
		if (widget instanceof RFListDataWidget) {
			((RFListDataWidget) widget).createWidgetAreas();
		}

		// The area is null when the <widgets> element had no area attribute, and a top-level
		// parser has no parent widget.
		widget.setArea(mArea);
		if (mParentWidget != null) {
			widget.setParent(mParentWidget);
		}
		mWidgetList.add(widget);
	}

} // class
