/*
 * Drives a SAX parse of an app markup document, collecting app properties, data providers, a menu
 * and the root widget, which other code reads through the getters. This class handles the top
 * level itself. When it meets a property, datasources or view element, it pushes a specialized
 * handler onto mPath and makes it the reader's content handler. That handler pops itself at its
 * own end tag, so control returns to the next handler down or to this class. Unknown elements are
 * skipped through IgnoreHandler, and XML errors are collected in mErrorList rather than thrown.
 */
package com.dalrilio.viz.parser;

import android.app.Activity;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFMLMenu;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFMLParseException;
import com.dalrilio.viz.interfaces.RFParserInterface;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RFAppParserSAX extends DefaultHandler implements RFParserInterface {

    protected final String TAG = "RFAppParserSAX";
    
	protected Activity mActivity;
    protected InputSource mInputSource;
    protected XMLReader mParser;
    
    protected RFWidget mRootWidget;
    
    /**
     * Stack of nested handlers in use; the top one is the reader's content handler, and when the
     * stack is empty this class handles events itself.
     */
    protected Stack<DefaultHandler> mPath;
    
    protected List<RFDataProvider> mAppDataProviders;
    protected List<RFDataProvider> mViewDataProviders;
    protected List<TagValue> mProperties;
    
    protected List<TagValue> mViewProperties;
    
    protected List<String> mErrorList;
    protected String mSourceName;
    
    protected RFMLMenu mMenu;

    /**
     * mViewIndex is the zero-based view the caller wants built; mCurrentViewIndex counts the view
     * elements seen so far in this parse.
     */
    protected int mViewIndex;
    protected int mCurrentViewIndex;
    
	public RFAppParserSAX(Activity activity, InputSource inputSource, String sourceName) {
		mPath = new Stack<>();
		mProperties = new ArrayList<>();
		mViewProperties = new ArrayList<>();
		mAppDataProviders = new ArrayList<>();
		mViewDataProviders = new ArrayList<>();
		mErrorList = new ArrayList<>();
		mMenu = new RFMLMenu();
		mRootWidget = null;
		mInputSource = inputSource;
		mActivity = activity;
		mSourceName = sourceName;
	}
    
    /**
     * Parses the whole document with this class as the first handler. An IOException is logged and
     * rethrown as RFMLParseException, while a SAXException passes through to the caller.
     */
    public void doParse(int viewIndex) throws SAXParseException, SAXException, RFMLParseException {
        mViewIndex = viewIndex;
        mCurrentViewIndex = 0;
        try {
            mParser = createXMLReader();
            mParser.setContentHandler(this);
            mParser.setErrorHandler(this);
            mParser.parse(mInputSource);
        } catch (IOException ioex) {
        	Utility.LogException(TAG, ioex);
            throw new RFMLParseException("IOException in "+mSourceName+" BaseXmlParser.doParse "+ioex.getMessage());
        }
    }
    
    /**
     * Parses a separate widget fragment whose top-level handler is an RFMLWidgetListParser
     * attached under parentWidget, and returns its widgets. SAX and IO failures both become
     * RFMLParseException, and this class still receives the error callbacks.
     */
    public List<RFWidget> doParseWidgetList(RFWidget parentWidget, InputSource inputSource, int viewIndex) 
    		throws RFMLParseException
    {
        mViewIndex = viewIndex;
        mCurrentViewIndex = 0;
        try {
        	RFMLWidgetListParser widgetListParser = new RFMLWidgetListParser(this, parentWidget);
        	
            mParser = createXMLReader();
            mParser.setContentHandler(widgetListParser);
            mParser.setErrorHandler(this);
            mParser.parse(inputSource);
            
            return widgetListParser.getWidgetList();
            
        } catch (SAXException saxex) {
        	Utility.LogException(TAG, saxex);
            throw new RFMLParseException("SAXException in "+mSourceName+" BaseXmlParser.doParseWidget "+saxex.getMessage());
        } catch (IOException ioex) {
        	Utility.LogException(TAG, ioex);
            throw new RFMLParseException("IOException in "+mSourceName+" BaseXmlParser.doParseWidget "+ioex.getMessage());
        } 
    }
    
	protected XMLReader createXMLReader() throws SAXException {
		XMLReader xmlReader = null;
		try {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true); // SAX gives localName only with namespaces on, as on Android
	        SAXParser sp = spf.newSAXParser();
	        xmlReader = sp.getXMLReader();             
	        // Switching off external entities is attempted in its own try, so a reader that
	        // rejects these features is still returned.
	        try {
	        	// do not resolve external entities
	        	xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException featureEx) {
	        	// reader does not support these features
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return xmlReader;
    }
    
    /***** Parser Error Handlers ****/
 
    public void addError(String s) {
    	mErrorList.add(s);
    }
    
    /**
     * The three error callbacks only record a message with its line and column and never rethrow,
     * so problems accumulate in mErrorList.
     */
    @Override
    public void error (SAXParseException ex) throws SAXException {
       addError("Xml Error ("+ex.getMessage()+"): line="+ex.getLineNumber()+", column="+ex.getColumnNumber()); 
    }
 
    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
        addError("Xml FatalError ("+ex.getMessage()+"): line="+ex.getLineNumber()+", column="+ex.getColumnNumber());
    }

    @Override
    public void warning(SAXParseException ex) throws SAXException {
        addError("Xml Warning ("+ex.getMessage()+"): line="+ex.getLineNumber()+", column="+ex.getColumnNumber());
    }
    
    /**
     * Called mid-parse by handlers. The new handler gets events starting after the current start
     * tag, so it never sees its own opening tag and must pop itself on the matching end tag.
     */
    public void pushHandler(DefaultHandler handler) {
    	mPath.push(handler);
        mParser.setContentHandler(handler);
    }
    
    /**
     * Restores the handler below the popped one, or this class once the stack is empty.
     */
    public void popHandler() {
    	mPath.pop();
		if (!mPath.isEmpty()) {
	    	DefaultHandler handler = mPath.peek();
	        mParser.setContentHandler(handler);
		} else {
	        mParser.setContentHandler(this);
		}
    }
    
    @Override
    public void startElement(String uri, String elementName, String fullName, Attributes attributes) {
    	
    	// On the root element, id and appkey are applied only when present, while the
    	// persist-cookies flag is passed on every time.
    	if (elementName.equals("rfapp") || elementName.equals("app")) {
    		String id = attributes.getValue("id");
            if (id != null) {
            	LoadView.setAppCode(id);
            }
            String appkey = attributes.getValue("appkey");
            if (appkey != null) {
            	LoadView.setAppKey(appkey);
            }
            boolean persistCookies = Utility.getBoolean(attributes.getValue("persist-cookies"));
        	LoadView.persistCookies(persistCookies);    		
            	
    	} else if (elementName.equals("property")) {
        	// parsePropertyAttributes returns null for a device mismatch. The pushed handler still
        	// consumes the text and pops at the property's end tag, but adds nothing to
        	// mProperties.
        	TagValue tagValue = RFMLParseProperties.parsePropertyAttributes(null, attributes);
        	pushHandler(new RFMLParseProperties(this, tagValue, mProperties));
   
    	} else if (elementName.equals("datasources")) {
    		pushHandler(new RFMLDataProviderParser(this, mAppDataProviders));

    	} else if (elementName.equals("view")) {    		
    		// Only the view whose position equals mViewIndex gets a true flag; for example,
    		// doParse(1) passes false for the first view and true for the second.
    		pushHandler(new RFMLViewParser(this, mRootWidget, mCurrentViewIndex==mViewIndex));
    		++mCurrentViewIndex; // keep track of which view we're parsing
    		
    	} else if (!elementName.equals("views")) {
    		pushHandler(new IgnoreHandler(this, elementName));
    	}
    	
    }

	@Override
	public void setRootWidget(RFWidget mainWidget) {
		mRootWidget = mainWidget;
	}

	@Override
	public RFWidget getRootWidget() {
		return mRootWidget;
	}
	
	@Override
	public List<RFDataProvider> getAppDataProviders() {
		return mAppDataProviders;
	}

	@Override
	public List<RFDataProvider> getViewDataProviders() {
		return mViewDataProviders;
	}
	
	@Override
	public List<TagValue> getProperties() {
		return mProperties;
	}
	
	@Override
	public List<TagValue> getViewProperties() {
		return mViewProperties;
	}
	
	@Override
	public void setViewProperties(List<TagValue> tagValueList) {
		mViewProperties = tagValueList;
	}

	@Override
	public RFMLMenu getMenu() {
		return mMenu;
	}
	
	@Override
	public void addMenu(String itemName, String itemTitle) {
		mMenu.add(itemName, itemTitle);
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}


}
