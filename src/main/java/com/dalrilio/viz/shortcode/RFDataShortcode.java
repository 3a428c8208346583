/*
 * Resolves row-based shortcodes for data-bound widgets, where the source is "row-index", "row", or
 * otherwise a data provider id. execute picks a path by object type: map widget, selector widget,
 * or a widget nested in a list-data parent. Each path looks up the provider through the sandbox by
 * the widget's row data id and queries it with the widget's row data path. Data provider
 * exceptions are rethrown as shortcode exceptions.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.views.RFSelector;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFMapWidget;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFDataShortcode extends RFShortcode {
	final protected static String TAG = "RFDataShortcode";
	
	/**
	 * For a map widget, a source other than the two keywords leaves result null, and that null is
	 * returned as is. A selector widget instead rejects such a source with an exception.
	 */
	@Override
	public String execute(String shortcodeSource, String reference, RFObject rfObject, RFSandbox sandbox) throws RFShortcodeException {
		try {
			String result = null;
			
			if ( rfObject instanceof RFMapWidget ) {
				RFMapWidget rfMapWidget = (RFMapWidget)rfObject;
				if ( shortcodeSource.equals("row-index") ) {
					result = Integer.toString(rfMapWidget.getCurrentIndex());
				}
				else
				if ( shortcodeSource.equals("row") ) {
					// The row value is read at the map widget's current index under its row data
					// path, with the reference as the expression evaluated in that row.
					int rowIndex = rfMapWidget.getCurrentIndex();
					
					RFDataProvider dataProvider = sandbox.getDataProviderById(rfMapWidget.getRowDataId());
					if ( dataProvider == null ) 
						throw new RFShortcodeException("failed to find data provider id = "+rfMapWidget.getRowDataId()+" map widget id = "+rfMapWidget.getId() );
					if ( rfMapWidget.getRowDataPath() == null )
						throw new RFShortcodeException("no data path specfied for map widget id = "+rfMapWidget.getId());
					result = dataProvider.getStringValue(rfMapWidget.getRowDataPath(), reference, rowIndex);
				}
			}
			else
			if ( rfObject instanceof RFSelectorWidget ) {
				RFSelectorWidget rfSelectorWidget = (RFSelectorWidget)rfObject;
				if ( shortcodeSource.equals("row-index") ) {
					// For a selector, both keywords produce a vector covering all rows instead of
					// a single value, joined into one quoted string. A null vector leaves result
					// null.
					String[] rowIndexVector = populateSelectorRowIndex(rfSelectorWidget,sandbox);
					if ( rowIndexVector != null)
						result = StringUtil.arrayToQuotedString(rowIndexVector,"\\",'\\','"');
				}
				else
				if ( shortcodeSource.equals("row") ) {
					String[] rowDataVector = populateSelectorRowData(rfSelectorWidget,reference,sandbox);
					if (rowDataVector != null)
						result = StringUtil.arrayToQuotedString(rowDataVector,"\\",'\\','"');
				}
				else {
					throw new RFShortcodeException("DataShortcode source "+shortcodeSource+" not found");
				}
			}
			else
			if (shortcodeSource.equals("row-index")) {
				// Outside map and selector widgets, the object must be an RFWidget inside a
				// list-data parent. The row index comes from RFListDataWidget.getListDataIndex for
				// this widget.
				RFListDataWidget listData= RFListDataWidget.getParentListData((RFWidget)rfObject);
				if ( listData == null )
					throw new RFShortcodeException("parent repeater of "+rfObject.getId()+" not found");
				int rowIndex = RFListDataWidget.getListDataIndex((RFWidget)rfObject);
				result = Integer.toString(rowIndex);
			}
			else
			if (shortcodeSource.equals("row")) {
				RFListDataWidget listData = RFListDataWidget.getParentListData((RFWidget)rfObject);
				if ( listData == null )
					throw new RFShortcodeException("parent repeater of "+rfObject.getId()+" not found");
				int rowIndex = RFListDataWidget.getListDataIndex((RFWidget)rfObject);
				
				// The parent list supplies both the provider id and the path, so the reference is
				// evaluated in the row at this widget's index.
				result = this.getStringVectorValue( listData, rowIndex, reference, sandbox );
			} else
		
			result = getString(rfObject, reference, shortcodeSource, sandbox);
			// On the last else branch, a non-keyword source has been used as a provider id by
			// getString, with no row involved.
			return result;
		} catch (RFDataProviderException rfdpex) {
			// Only the message is carried over, because the provider exception is not passed on as
			// a cause.
			throw new RFShortcodeException(rfdpex.getMessage());
		}		
	}
	
	/**
	 * Convenience overload that takes the provider id and row data path from the list widget
	 * itself.
	 */
	public String getStringVectorValue(RFListDataWidget listData, int rowIndex, String reference, RFSandbox sandbox) throws RFDataProviderException, RFShortcodeException {
		String shortcodeSource = listData.getRowDataId();
		String listDataPath = listData.getRowDataPath();
		return getStringVectorValue(listData, shortcodeSource, listDataPath, rowIndex, reference, sandbox); 
	}
	
	/**
	 * A missing provider is an error here, unlike getString, which returns an empty string.
	 */
	public String getStringVectorValue(RFListDataWidget listData, String shortcodeSource, String listDataPath, int rowIndex, String reference, RFSandbox sandbox) throws RFDataProviderException, RFShortcodeException {
		RFDataProvider sourceProvider = sandbox.getDataProviderById(shortcodeSource);
		if ( sourceProvider == null )
			throw new RFShortcodeException("failed to find source provider "+shortcodeSource+" from shortcode reference "+reference+ " referenced from object "+listData.getId());

		return sourceProvider.getStringValue(listDataPath,reference,rowIndex);
	}
	
	/**
	 * Treats sourceId as a provider id and evaluates the reference without a row index. An unknown
	 * provider yields "" instead of an exception, and rfObject is not used.
	 */
	public String getString(RFObject rfObject, String reference, String sourceId, RFSandbox sandbox) throws RFShortcodeException, RFDataProviderException {
		String result = "";		
		RFDataProvider sourceProvider = sandbox.getDataProviderById(sourceId);
		if ( sourceProvider != null ) {
			result = sourceProvider.getStringValue(reference);
		}
		return result;
	}
	
	protected String[] populateSelectorRowData(RFSelectorWidget rfSelectorWidget,String reference, RFSandbox sandbox) throws RFDataProviderException, RFShortcodeException {
		String shortcodeSource = rfSelectorWidget.getRowDataId();
		RFDataProvider sourceProvider = sandbox.getDataProviderById(shortcodeSource);
		if ( sourceProvider == null ) 
			throw new RFShortcodeException("failed to find source provider "+shortcodeSource);
		// Asks the provider for the list of values of the reference under the selector's row data
		// path.
		String[] rowDataList = sourceProvider.getStringList(rfSelectorWidget.getRowDataPath(),reference);
		return rowDataList;
	}
	
	protected String[] populateSelectorRowIndex(RFSelectorWidget rfSelectorWidget, RFSandbox sandbox) throws RFDataProviderException, RFShortcodeException {
		RFSelector view = (RFSelector)rfSelectorWidget.getView();
		String shortcodeSource = rfSelectorWidget.getRowDataId();
		RFDataProvider sourceProvider = sandbox.getDataProviderById(shortcodeSource);
		if ( sourceProvider == null ) 
			throw new RFShortcodeException("failed to find source provider "+shortcodeSource);
		String reference = rfSelectorWidget.getRowDataPath();
		// Only the row count under the selector's row data path is used, and
		// StringUtil.countVector builds the index vector from it.
		int rowCount = sourceProvider.getCount(reference);
		return StringUtil.countVector(rowCount);
	}
}
