/*
 * Parses an XML params document into a ParamsFile. The stream is read fully into bytes and parsed
 * with a DOM builder, with external entity and DTD loading switched off where the parser allows
 * it. The text of each known tag is then copied into a field, and getString supplies that text for
 * the long and list conversions too. Any failure is logged and then rethrown to the caller.
 */
package com.seldania.sdk.params;

import android.util.Log;

import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamsFileParser {
    private static final String FILE_EXPIRY_INTERVAL_TAG = "file-expiry-interval";
    private static final String LAUNCH_BEACON_AUID_TAG = "launch-beacon-auid";
    private static final String CONVERSION_IDS_TAG = "cvid";
    private static final String BASE_SERVER_URL_TAG = "base-server-url";
    private static final String APP_WALL_URL_TAG = "appwall-url";
    private static final String CUSTOM_REQUEST_ARGS_TAG = "custom-request-arg";

    public ParamsFile parse(InputStream xmlStream) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // If the parser rejects these feature settings, the exception is ignored and parsing goes
        // ahead with the parser's defaults.
        try {
            // never resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        try {
            // Buffering the whole stream lets the same bytes be both parsed and kept as xmlString.
            byte[] bytes = Util.toByteArray(xmlStream);
            InputStream input = new ByteArrayInputStream(bytes);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(input);
            Element docEle = dom.getDocumentElement();
            ParamsFile params = new ParamsFile();
            params.setFileExpiryInterval(getLong(docEle, FILE_EXPIRY_INTERVAL_TAG));
            params.baseServerUrl = getString(docEle, BASE_SERVER_URL_TAG);
            params.appWallUrl = getString(docEle, APP_WALL_URL_TAG);
            params.launchBeaconAuid = getString(docEle, LAUNCH_BEACON_AUID_TAG);
            String conversionIds = getString(docEle, CONVERSION_IDS_TAG);
            // A missing cvid tag gives an empty list. Otherwise the text is split on commas, so
            // "a,b" gives ["a","b"], and an empty tag gives a list holding one empty string.
            params.conversionIds = (conversionIds == null) ? Collections.<String>emptyList() : Arrays.asList(conversionIds.split(","));
            params.customRequestArgs = getString(docEle, CUSTOM_REQUEST_ARGS_TAG);
            params.xmlString = new String(bytes);
            return params;
        } catch (Exception e) {
            BtLog.log(Log.ERROR, "Error parsing params.xml");
            BtLog.log(Log.ERROR, Log.getStackTraceString(e));
            throw e;
        }
    }

    private long getLong(Element docElement, String name) {
        String str = getString(docElement, name);
        // convert string to long
        return (str == null) ? 0 : Long.parseLong(str, 10);
    }

    private String getString(Element docElement, String name) {
        String retVal = (String)null;
        // getElementsByTagName matches descendants at any depth, and only the first match in
        // document order is read.
        NodeList list = docElement.getElementsByTagName(name);
        if (list.getLength() == 0) {
            return null;
        } else {
            // get the value
            Node fileIntervalNode = list.item(0).getFirstChild();
            // An absent tag gives null, a childless tag gives "", and otherwise the trimmed value
            // of the first child node is returned.
            if (fileIntervalNode == null) {
                return "";
            } else {
                retVal = fileIntervalNode.getNodeValue().trim();
            }
        }
        return retVal;
    }
}
