/*
 * Downloads an XML document from a URL and streams it through a SAX handler that turns the
 * coordinates text of each LineString element into a Google Maps PolylineOptions. parseXML builds
 * a namespace-aware reader, attaches the inner handler, parses, and returns the handler's KML
 * object whether or not parsing finished; failures are only logged. While parsing, the handler
 * uses flags to record which text element is open, buffers that element's character data, and on
 * each LineString end splits the buffered coordinates into points.
 */
package com.dalrilio.viz.maps;

import android.graphics.Color;

import com.apptentive.android.sdk.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class KMLParser {
    private static final String LOG_TAG = KMLParser.class.getSimpleName();

    public KMLParser() {
    }

    /**
     * Blocks until the whole remote document is read, so it should not run on the UI thread. A bad
     * URL, I/O failure or malformed XML does not throw; the caller gets whatever the handler built
     * up to that point.
     */
    public KML parseXML(String urlString) {
        KMLHandler placemarkHandler = new KMLHandler();

        try {

            // Get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // SAX gives localName only with namespaces on, as on Android
            SAXParser sp = spf.newSAXParser();
            // Get the XMLReader of the SAXParser we created
            XMLReader reader = sp.getXMLReader();

            // Do not resolve external entities from the downloaded document
            try {
                // If the first setFeature throws, the second is not attempted and parsing goes on
                // with the parser's defaults.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // feature not supported by this parser
            }

            URL url = new URL(urlString);
            InputSource inputSource = new InputSource(url.openStream());

            reader.setContentHandler(placemarkHandler);
            reader.parse(inputSource);


        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "Parser Configuration Error creating XMLReader", e);
        } catch (SAXException e) {
            Log.e(LOG_TAG, "SAX Error creating XMLReader", e);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Bad URL Error creating XMLReader", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "I/O Error creating XMLReader", e);
        }

        // With no completed LineString, kml.polylineOptions is still null here, since the handler
        // creates the list only on the first LineString end.
        return placemarkHandler.kml;
    }

    /**
     * Relies on SAX calling startElement, characters and endElement in document order; the flags
     * route text only between a matching start and end.
     */
    private class KMLHandler extends DefaultHandler {
        public KML kml = new KML();

        /**
         * At most one flag is true at a time in well-formed KML, because name, coordinates and
         * color elements hold only text.
         */
        private boolean in_name = false;
        private boolean in_corrdinates = false;
        private boolean in_color = false;

        private StringBuilder name;
        private StringBuilder coordinates;
        private StringBuilder color;

        private static final String KML_PLACEMARK = "Placemark";
        private static final String KML_NAME = "name";
        private static final String KML_COLOR = "color";
        private static final String KML_COORDINATES = "coordinates";
        private static final String KML_LINE_STRING = "LineString";
        private static final String REGEX_WHITESPACE = "\\s+";
        private static final String REGEX_COMMA = ",";

        /**
         * SAX may deliver one element's text in several chunks, so each call appends to the open
         * buffer rather than replacing it.
         */
        public void characters(char ch[], int start, int length) throws SAXException {
            if (this.in_name) {
                for (int i = 0; i < length; i++) {
                    name.append(ch[start + i]);
                }
            } else if (this.in_corrdinates) {
                for (int i = 0; i < length; i++) {
                    coordinates.append(ch[start + i]);
                }
            } else if (this.in_color) {
                for (int i = 0; i < length; i++) {
                    color.append(ch[start + i]);
                }
            }

        }

        /**
         * The third parameter is the qualified name and hides the name field inside this method;
         * matching uses localName, which is why the factory is namespace-aware.
         */
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            if (localName.equals(KML_NAME)) {
                this.in_name = false;

            } else if (localName.equals(KML_COLOR)) {
                this.in_color = false;

            } else if (localName.equals(KML_COORDINATES)) {
                this.in_corrdinates = false;

            } else if (localName.equals(KML_LINE_STRING)) {
                PolylineOptions polylineOptions;

                if (kml.polylineOptions == null) {
                    kml.polylineOptions = new ArrayList<PolylineOptions>();
                }

                // Every line gets the same fixed width 5, red and geodesic style; any parsed color
                // text does not change it.
                polylineOptions = new PolylineOptions().width(5).color(Color.RED).geodesic(true);
                // Reads the coordinates buffer left by the most recent coordinates element, which
                // is not reset here.
                this.parseCoords(polylineOptions);
                kml.polylineOptions.add(polylineOptions);

            }

        }

        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {
            if (localName.equals(KML_NAME)) {
                this.in_name = true;
                // A fresh buffer per start keeps text from an earlier element of the same kind out
                // of this one.
                this.name = new StringBuilder();

            } else if (localName.equals(KML_COLOR)) {
                this.in_color = true;
                this.color = new StringBuilder();

            } else if (localName.equals(KML_COORDINATES)) {
                this.in_corrdinates = true;
                this.coordinates = new StringBuilder();
            }

        }

        /**
         * Each whitespace-separated tuple is longitude,latitude[,altitude]; for example
         * "-122.08,37.42,0 -122.09,37.43,0" yields LatLng(37.42,-122.08) then
         * LatLng(37.43,-122.09), and altitude is ignored.
         */
        private void parseCoords(PolylineOptions polylineOptions) {

            String[] lines = this.coordinates.toString().split(REGEX_WHITESPACE);
            Log.d(LOG_TAG, "ADDING LatLngs: " + this.coordinates);

            for (String line : lines) {
                // Splitting on \s+ leaves a leading empty string when the text starts with
                // whitespace, which the empty check below skips.
                line = line.trim();

                if (!"".equals(line)) {
                    String[] parts = line.split(REGEX_COMMA);
                    Log.d(LOG_TAG, "ADDING LatLng: " + parts);

                    try {
                        double longitude = Double.parseDouble(parts[0]);
                        double latitude = Double.parseDouble(parts[1]);
                        LatLng ll = new LatLng(latitude, longitude);

                        polylineOptions.add(ll);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "Skipping malformed coordinate: " + line, e);
                    }
                }


            }

        }


    }


}
