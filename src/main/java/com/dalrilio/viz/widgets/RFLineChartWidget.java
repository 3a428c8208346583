/*
 * Draws one line per configured data source on an androidplot XYPlot. The series tag properties
 * are split on commas into parallel lists, and entry i of every list belongs to the provider at
 * position i. When the widget is executed, the plot is cleared and rebuilt: for each provider,
 * XPath queries read its x and y values, which are paired into an interleaved series and drawn
 * with a formatter built from the colour and fill settings. Date axes are converted to Unix
 * seconds on the way in and formatted back through the shared SimpleDateFormat.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.xpath.XPath;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class RFLineChartWidget extends RFDataWidget {

    /**
     * If any of these tags is present, autoExecute returns true, so the chart is built without an
     * explicit trigger.
     */
    private final String[] LIST_DATA_AUTOEXEC_TAGS = new String[] {
            "series-datasources",
            "series-data-paths",
    };

    /**
     * The six lists are parallel and indexed by series position. Each comes from splitting a
     * comma-separated tag with String.split(","), which does not trim, so "a, b" yields "a" and "
     * b".
     */
    private ArrayList<String> mSeriesXValuePathsList;
    private ArrayList<String> mSeriesYValuePathsList;
    private ArrayList<String> mSeriesDataPathsList;
    private ArrayList<String> mSeriesDataProvidersList;
    private ArrayList<String> mSeriesLineColorsList;
    private ArrayList<String> mSeriesLineTitlesList;

    private XYPlot mXYPlot;

    /**
     * Set in createSeries when an axis is of date type and a non-empty date-format is given. It is
     * read both while parsing values and by MyDateFormat when labels are drawn.
     */
    private SimpleDateFormat mSimpleDateFormat;

    public RFLineChartWidget(Activity activity, boolean fAssignTagValues, String name) {
        super(activity, name);
    }

    @Override
    public void createView(Context context) {
        // The title is read once here; a later chart-title tag replaces it through
        // setPropertiesInternal.
        mXYPlot = new XYPlot(context, getStringProperty("chart-title", ""));
        mView = mXYPlot;
        mXYPlot.getGraphWidget().setMarginTop(15);
        mXYPlot.getGraphWidget().setMarginBottom(15);
    }

    @Override
    public boolean autoExecute(List<TagValue> tagValues) {
        return TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS, tagValues) != null;
    }

    @Override
    public void addDataProviderReferences() {

        // The provider list may already be filled by setPropertiesInternal. If not, it is parsed
        // lazily from the stored tag values, so this works in either order.
        if (mSeriesDataProvidersList == null) {
            String dataProvidersSetting = TagValue.findString("series-datasources", mTagValues);

            if (dataProvidersSetting != null) {
                mSeriesDataProvidersList = new ArrayList<String>(Arrays.asList(dataProvidersSetting.split(",")));
            }
        }

        if (mSeriesDataProvidersList != null) {

            for (String dataProviderName : mSeriesDataProvidersList) {
                RFObject parent = getSandbox(false).getDataProviderById(dataProviderName);
                if (parent == null) {
                    Log.e("RFDataWidget", "failed to find datasource " + dataProviderName + " referered to by " + getId());
                } else {
                    // Registering as an update child of each provider links the chart to every
                    // source; a missing provider is only logged and the rest are still linked.
                    parent.addUpdateChild(this);
                }
            }
        }
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException {

        // The superclass returns the tags it left unhandled. Each tag recognised below is removed
        // from that list, so the caller gets back only the tags no level consumed.
        List<TagValue> properties = super.setPropertiesInternal(tagValueList, sandbox);

        for (Iterator<TagValue> iterTagValue = properties.iterator(); iterTagValue.hasNext();) {
            boolean processed = false;

            TagValue tagValue = iterTagValue.next();

            // A tag with a null value is neither applied nor removed, so it stays in the returned
            // list.
            if (tagValue.mValue != null) {

                if (tagValue.mTag.equals("series-datasources")) {
                    processed = true;
                    if (tagValue.mValue != null) {
                        mSeriesDataProvidersList = new ArrayList<String>(Arrays.asList(tagValue.mValue.split(",")));
                        // The first provider also becomes mRowDataId for the superclass; for
                        // "src1,src2" that is "src1".
                        mRowDataId = mSeriesDataProvidersList.get(0);
                    }
                } else if (tagValue.mTag.equals("series-data-paths")) {
                    processed = true;
                    // mRowDataPath receives the whole unsplit string, while the split copy feeds
                    // the per-series paths.
                    mRowDataPath = tagValue.mValue;
                    if (tagValue.mValue != null) {
                        mSeriesDataPathsList = new ArrayList<String>(Arrays.asList(tagValue.mValue.split(",")));
                    }
                } else if (tagValue.mTag.equals("series-x-value-paths")) {
                    processed = true;
                    if (tagValue.mValue != null) {
                        mSeriesXValuePathsList = new ArrayList<String>(Arrays.asList(tagValue.mValue.split(",")));
                    }
                } else if (tagValue.mTag.equals("series-y-value-paths")) {
                    processed = true;
                    if (tagValue.mValue != null) {
                        mSeriesYValuePathsList = new ArrayList<String>(Arrays.asList(tagValue.mValue.split(",")));
                    }
                } else if (tagValue.mTag.equals("series-line-colors")) {
                    processed = true;
                    if (tagValue.mValue != null) {
                        mSeriesLineColorsList = new ArrayList<String>(Arrays.asList(tagValue.mValue.split(",")));
                    }
                } else if (tagValue.mTag.equals("series-line-titles")) {
                    processed = true;
                    if (tagValue.mValue != null) {
                        mSeriesLineTitlesList = new ArrayList<String>(Arrays.asList(tagValue.mValue.split(",")));
                    }
                } else if (tagValue.mTag.equals("chart-title")) {
                    processed = true;
                    if (tagValue.mValue != null) {
                        // This uses mXYPlot, so createView must have run before these properties
                        // are applied.
                        mXYPlot.setTitle(tagValue.mValue);
                    }
                } else if (tagValue.mTag.equals("shows-legend")) {
                    processed = true;
                    if (tagValue.mValue != null) {
                        boolean showsLegend = Utility.getBoolean(tagValue.mValue);
                        mXYPlot.getLegendWidget().setVisible(showsLegend);
                    }
                }

                if (processed) {
                    iterTagValue.remove();
                }
            }
        }

        return properties;
    }

    @Override
    public void setOnTouchListener() {
        // Calling the listener-taking setter with null leaves the chart with no touch listener.
        mView.setOnTouchListener(null);
    }

    @Override
    public boolean execute(RFObject callerObject) throws Exception {
        // Always reports success; failures inside createSeries are caught there per series.
        createSeries();
        return true;
    }

    private void createSeries() {
        // Clearing first keeps a second execute from stacking duplicate series on the plot.
        mXYPlot.clear();

        String xAxisType = getStringProperty("x-axis-type", "number");
        String yAxisType = getStringProperty("y-axis-type", "number");

        if (xAxisType.equals("date") || yAxisType.equals("date")) {
            String dateFormat = getStringProperty("date-format", "");
            // With an empty date-format, mSimpleDateFormat keeps any earlier value (possibly
            // null). A parse failure, including a null-format error, then falls back to
            // Double.parseDouble, so values already in seconds still plot.
            if (!dateFormat.equals("")) {
                try {
                    mSimpleDateFormat = new SimpleDateFormat(dateFormat);
                }
                catch (Exception ex) {
                }
            }
        }

        // The index starts at -1 and is incremented at the top of the loop, so it matches the
        // provider's position even when a provider is skipped by continue.
        int index = -1;
        for (String dataProviderName : mSeriesDataProvidersList) {
            index++;
            try {
                RFDataProvider seriesDataProvider = getSandbox(false).getDataProviderById(dataProviderName);
                if (seriesDataProvider != null) {

                    long xmlData = seriesDataProvider.getXMLData();
                    // The provider returns its XML data as a long; 0 means no data, and that
                    // provider is skipped.
                    if (xmlData != 0) {
                        String dataPath = null;
                        String xValuePath = null;
                        String yValuePath = null;

                        if (mSeriesDataPathsList != null && mSeriesDataPathsList.size() > index)
                            dataPath = mSeriesDataPathsList.get(index);

                        if (mSeriesXValuePathsList != null && mSeriesXValuePathsList.size() > index)
                            xValuePath = mSeriesXValuePathsList.get(index);

                        if (mSeriesYValuePathsList != null && mSeriesYValuePathsList.size() > index)
                            yValuePath = mSeriesYValuePathsList.get(index);

                        // A series needs all three paths at its own index; if any list is shorter,
                        // that series is left out.
                        if (dataPath == null || xValuePath == null || yValuePath == null) {
                            continue;
                        }

                        ArrayList<Number> xNumbers = new ArrayList<Number>();
                        // The query joins the two paths with a slash; dataPath "rows/row" and
                        // xValuePath "time" give "rows/row/time". Each match is cast to String
                        // before conversion.
                        Object[] xlistElement = XPath.xpathVector(xmlData, dataPath + "/" + xValuePath);
                        if (xlistElement != null) {
                            int numElements = xlistElement.length;
                            if (numElements != 0) {
                                for (int i = 0; i < numElements; i++) {
                                    String element = (String) xlistElement[i];

                                    if (xAxisType.equals("date")) {
                                        try {
                                            Date date = mSimpleDateFormat.parse(element);
                                            // Milliseconds are cut to whole seconds; 90500 ms is
                                            // stored as 90. MyDateFormat multiplies by 1000 again,
                                            // giving 90000 ms.
                                            long unix_seconds = date.getTime() / 1000L;
                                            xNumbers.add(unix_seconds);
                                        } catch (Exception ex) {
                                            xNumbers.add(Double.parseDouble(element));
                                        }
                                    } else
                                        xNumbers.add(Double.parseDouble(element));
                                }
                            }
                        }

                        ArrayList<Number> yNumbers = new ArrayList<Number>();
                        Object[] ylistElement = XPath.xpathVector(xmlData, dataPath + "/" + yValuePath);
                        if (ylistElement != null) {
                            int numElements = ylistElement.length;
                            if (numElements != 0) {
                                for (int i = 0; i < numElements; i++) {
                                    String element = (String) ylistElement[i];

                                    if (yAxisType.equals("date")) {
                                        try {
                                            Date date = mSimpleDateFormat.parse(element);
                                            long unix_seconds = date.getTime() / 1000L;
                                            yNumbers.add(unix_seconds);
                                        } catch (Exception ex) {
                                            yNumbers.add(Double.parseDouble(element));
                                        }
                                    } else
                                        yNumbers.add(Double.parseDouble(element));
                                }
                            }
                        }

                        // The i-th x is paired with the i-th y, driven by the x count. An
                        // exception here, such as fewer y values than x values, ends this series
                        // through the catch at the bottom of the loop.
                        ArrayList<Number> combinedNumbers = new ArrayList<Number>();
                        for (int i=0; i<xNumbers.size(); i++) {
                            combinedNumbers.add(xNumbers.get(i));
                            combinedNumbers.add(yNumbers.get(i));
                        }

                        // Titles count from 1, so the series at index 1 is named "Series 2" unless
                        // a title is configured.
                        String seriesTitle = "Series " + (index + 1);
                        if (mSeriesLineTitlesList != null && mSeriesLineTitlesList.size() > index) {
                            seriesTitle = mSeriesLineTitlesList.get(index);
                        }

                        XYSeries series = new SimpleXYSeries(combinedNumbers,
                                SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                                seriesTitle);

                        // assign default colors first
                        int pointColor = 0;
                        if (getBooleanProperty("show-points", false))
                            pointColor = Color.BLACK;

                        Random rnd = new Random();
                        // nextInt(255) gives 0 to 254 per channel. A new random colour is picked
                        // on every rebuild unless series-line-colors has an entry for this index.
                        int lineColor = Color.argb(255, rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255));
                        if (mSeriesLineColorsList != null && mSeriesLineColorsList.size() > index) {
                            String colorString = mSeriesLineColorsList.get(index);
                            if (colorString != null) {
                                lineColor = Utility.getColorHexValue(colorString);
                            }
                        }

                        int fillColor = 0;
                        if (getBooleanProperty("show-fill", false))
                            fillColor = lineColor;

                        LineAndPointFormatter seriesFormat = new LineAndPointFormatter(
                                lineColor,                   // line color
                                pointColor,                  // point color
                                fillColor,                   // fill color
                                null);

                        mXYPlot.addSeries(series, seriesFormat);

                        // The labels and formats are set again for every series, with the same
                        // values each time.
                        mXYPlot.setDomainLabel(getStringProperty("x-axis-title", ""));
                        mXYPlot.setRangeLabel(getStringProperty("y-axis-title", ""));

                        if (xAxisType.equals("date")) {
                            mXYPlot.setDomainValueFormat(new MyDateFormat());
                        }

                        if (yAxisType.equals("date")) {
                            mXYPlot.setRangeValueFormat(new MyDateFormat());
                        }
                    }
                }
            }
            catch (Exception e) {

            }
        }
    }


    /**
     * A label formatter for date axes. Plot values hold Unix seconds, so it converts them to
     * milliseconds and renders them with the date pattern captured at construction.
     */
    private class MyDateFormat extends Format {

        private static final long serialVersionUID = 1L;

        private SimpleDateFormat mDateFormat;

        public MyDateFormat() {
            // The format is captured when this formatter is made, which createSeries does after
            // setting mSimpleDateFormat.
            mDateFormat = mSimpleDateFormat;
        }

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // For example, 90 becomes 90000 ms before formatting.
            long timestamp = ((Number) object).longValue() * 1000;
            Date date = new Date(timestamp);
            return mDateFormat.format(date, buffer, field);
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Parsing is not supported; the plot only formats values here.
            return null;
        }

    }
}
