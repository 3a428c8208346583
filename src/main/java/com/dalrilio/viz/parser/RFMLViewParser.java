/*
 * SAX handler for a view element that gathers the view's property tag values and, when parsing
 * contents, pushes child handlers for datasources, widgets and actions onto the shared
 * RFAppParserSAX handler stack. When contents are skipped it only counts open datasources, widgets
 * and actions elements, so that properties nested inside them are not taken as view properties. On
 * the closing view tag it pops itself, adds a menu entry from the title and icon properties and,
 * with contents parsed, stores the properties and attaches them and the collected actions to the
 * root widget.
 */
package com.dalrilio.viz.parser;

import android.util.Log;

import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RFMLViewParser extends DefaultHandler {
    protected final String TAG = "RFMLViewParser";
    protected RFAppParserSAX mParser;
    protected RFWidget mParentWidget;
    protected boolean mParseContents;
    protected List<TagValue> mTagValues;
    protected List<RFAction> mActions;
    /**
     * Nesting depths of open sections; they change only when mParseContents is false.
     */
    protected int mNumberOfWidgetsNodes = 0;
    protected int mNumberOfDatasourcesNodes = 0;
    protected int mNumberOfActionsNodes = 0;

    public RFMLViewParser(RFAppParserSAX parser, RFWidget parentWidget, boolean parseContents) {
        mParser = parser;
        mParentWidget = parentWidget;
        mTagValues = new ArrayList<TagValue>();
        mParseContents = parseContents;
        mActions = new ArrayList<RFAction>();
    }

    /**
     * With contents parsed properties are always taken; otherwise only while no datasources,
     * widgets or actions element is open, e.g. a property inside widgets sees a count of 1 and is
     * skipped.
     */
    public boolean shouldAddProperties() {
        return (mParseContents || (mNumberOfWidgetsNodes == 0 && mNumberOfDatasourcesNodes == 0 && mNumberOfActionsNodes == 0));
    }

    public void startElement(String uri, String name, String qName, Attributes atts) {
        if (name.equals("property")) {
            if (shouldAddProperties()) {
                TagValue tv = RFMLParseProperties.parsePropertyAttributes(null, atts);
                // The pushed handler is given mTagValues as the list to add the property to.
                mParser.pushHandler(new RFMLParseProperties(mParser, tv, mTagValues));
            }
        }
        else if (mParseContents) {
            if (name.equals("datasources")) {
                mParser.pushHandler(new RFMLDataProviderParser(mParser, mParser.getViewDataProviders()));
            }
            else if (name.equals("widgets")) {
                mParser.pushHandler(new RFMLWidgetParser(mParser, mParentWidget, null));
            }
            else if (name.equals("actions")) {
                mParser.pushHandler(new RFMLActionParser(mParser, mActions));
            }
        }
        else if (name.equals("datasources")) {
            ++mNumberOfDatasourcesNodes;
        }
        else if (name.equals("widgets")) {
            ++mNumberOfWidgetsNodes;
        }
        else if (name.equals("actions")) {
            ++mNumberOfActionsNodes;
        }
    }

    public void endElement(String uri, String name, String qName) {
        if (!mParseContents) {
            if (name.equals("datasources")) {
                --mNumberOfDatasourcesNodes;
            }

            else if (name.equals("widgets")) {
                --mNumberOfWidgetsNodes;
            }
            else if (name.equals("actions")) {
                --mNumberOfActionsNodes;
            }
        }

        // The title and icon lookup runs whether or not contents were parsed, so every view adds a
        // menu entry.
        if (name.equals("view")) {
            mParser.popHandler();

            String title = TagValue.findString("title", mTagValues);
            String icon = TagValue.findString("icon", mTagValues);
            mParser.addMenu(title, icon);

            if (mParseContents) {
                mParser.setViewProperties(mTagValues);
                if (mParser.getRootWidget() != null) {
                    // view tag values are not merged into a user-widget root
                    if (!(mParser.getRootWidget() instanceof RFUserWidget)) {
                        mParser.getRootWidget().mergeTagValues(mTagValues);
                    }
                    mParser.getRootWidget().getActions().addAll(mActions);
                }
                else {
                    Log.w(TAG, "view has no widgets specified");
                }
            }
        }
    }

}
