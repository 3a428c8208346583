/*
 * Hosts a map inside a LinearLayout and puts one marker on it for each data row. createView must
 * run first: it builds the map fragment and the marker controller that the later steps use.
 * setPropertiesInternal reads the marker column tags and the map settings, but only once the
 * fragment's map exists. execute then builds a marker per row, optionally draws polylines from a
 * KML source, and centres the camera. The shared field mIndex carries the current row: createItems
 * sets it before each marker is added, and an info-window click sets it again before the touch
 * actions run.
 */
package com.dalrilio.viz.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.maps.KML;
import com.dalrilio.viz.maps.KMLParser;
import com.dalrilio.viz.maps.RFMapMarkerController;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * RFMapWidget can be added to RFS and wnables nested widgets to interact with a map clearly.
 * 
 *
 */

public class RFMapWidget extends RFDataWidget implements  GoogleMap.OnInfoWindowClickListener{

	/**
	 * Created in createView; every map access goes through its getMap, which returns null until
	 * the fragment's map is ready.
	 */
	protected SupportMapFragment mMapFragment;
	protected RFMapMarkerController mMapMarkerController;
	/**
	 * Defaults to true, so createItems centres the camera unless a zoom-to-fit tag turns it off.
	 */
	protected boolean mZoomToFit = true;
	protected boolean mfSatellite = false;
	/**
	 * Row index: during createItems it is the row being added, and after an info-window click it
	 * is that marker's row.
	 */
	protected int mIndex;
	protected RFDataProvider mDataProvider = null;
	/**
	 * Kept from the kml-location tag; createItems passes its value to KMLParser.parseXML.
	 */
	private TagValue mKmlLocation;
    private KMLParser mKMLParser;
	
	public RFMapWidget (Activity activity, boolean fAssignTagValues, String name) {
		
		super(activity, name);
	}
	
	public GoogleMap getMap() {
		return mMapFragment.getMap();
	}
	
	public SupportMapFragment getMapFragment () {
	    return mMapFragment;
	}
	@SuppressLint("NewApi")
	@Override
	public void createView (Context context) {
		// The container is 300 pixels wide and as tall as its parent.
		mView = new LinearLayout(context);
    		((LinearLayout)mView).setLayoutParams(new LinearLayout.LayoutParams(
    				300, LinearLayout.LayoutParams.MATCH_PARENT));    			

        mMapFragment = SupportMapFragment.newInstance();
        ((LinearLayout)mView).setId(14);
        
        FragmentActivity fragmentActivity= (FragmentActivity) getActivity();
        FragmentTransaction mapFragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        
        mapFragmentTransaction.add(mView.getId(), mMapFragment, "TAG_MYMAPFRAGMENT");
        // commit only schedules the transaction, so the fragment's map may still be null when
        // setPropertiesInternal runs.
        mapFragmentTransaction.commit();
    	    mMapMarkerController = new RFMapMarkerController(this);
    		
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox rfSandbox) throws RFShortcodeException {
		TagValue tagValue;
		
		super.setPropertiesInternal(tagValues, rfSandbox);
		
		// With no map yet, the widget registers itself for a top-level refresh and returns the tag
		// values untouched.
		if (mMapFragment.getMap() == null) {
			getLoadView().setTopLevelRefreshWidget(this, null);
		} else {
			mMapFragment.getMap().getUiSettings().setZoomControlsEnabled(true);
			mMapFragment.getMap().getUiSettings().setZoomGesturesEnabled(true);
			mMapFragment.getMap().getUiSettings().setMyLocationButtonEnabled(true);
			mMapFragment.getMap().getUiSettings().setAllGesturesEnabled(true);
			mMapFragment.getMap().setOnInfoWindowClickListener(this);
			 // Holds the last zoom-level that parsed; it is applied once after the loop, so a
			 // later valid zoom-level wins.
			 CameraUpdate zoom = null;
		  

			List<TagValue> unprocessedTagValues;
			unprocessedTagValues = new ArrayList<TagValue>();
			
				// Tags are matched by exact name, and any other tag is skipped.
				for (int iProp=0; iProp<tagValues.size(); iProp++) {
					tagValue = tagValues.get(iProp);
					if( tagValue.mTag.equals("item-latitude") ) {
						// latitude clm name
						mMapMarkerController.setItemLatitude(tagValue);
					} else if( tagValue.mTag.equals("item-longitude")) {
					
						// longitude clm name
						mMapMarkerController.setItemLongitude(tagValue);
					} else if( tagValue.mTag.equals("item-title")) {
						
						// title clm name
						mMapMarkerController.setItemTitle(tagValue);
					} else if( tagValue.mTag.equals("item-icon")) {
						
						// icon clm name
						mMapMarkerController.setItemIcon(tagValue);
						
					} else if( tagValue.mTag.equals("item-subtitle")) {

						// subtitle clm name
						mMapMarkerController.setItemSubtitle(tagValue);
					} else if( tagValue.mTag.equals("map-type")) {
					
						// "standard" and "satellite" currently supported
						if(tagValue.mValue != null) {
							if(tagValue.mValue.equals("standard")) {
								// Any map-type value other than these two leaves the map type
								// unchanged.
								mMapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
							} else if (tagValue.mValue.equals("satellite")) {
								mMapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							}
						}
					} else if( tagValue.mTag.equals("show-user-location")) {
						
						// true, false
						if(tagValue.mValue != null) {
							boolean fShowUserLocation;
							fShowUserLocation = Utility.getBoolean(tagValue.mValue);
							mMapFragment.getMap().setMyLocationEnabled(fShowUserLocation);
						}
					} else if( tagValue.mTag.equals("zoom-level")) {

						if(tagValue.mValue != null) {
							try {
								int zoomLevel;
								// For example "12" gives zoomTo(12); "abc" throws, the error is
								// logged and zoom keeps its earlier value.
								zoomLevel = Integer.parseInt(tagValue.mValue);
								zoom  = CameraUpdateFactory.zoomTo(zoomLevel);
							} catch (Exception e) {
								Log.e("RFDataWidget", "Exception setting zoom-level: "+e);
							}
						}
					} else if(tagValue.mTag.equals("zoom-to-fit")) {
						
						if(tagValue.mValue != null) {
							mZoomToFit = Utility.getBoolean(tagValue.mValue);
						}
					} else if(tagValue.mTag.equals("kml-location")) {
					    if(tagValue.mValue != null) {
					        mKmlLocation = tagValue;
	                    }
					}
					
				}
				if(zoom != null) {
		    			mMapFragment.getMap().moveCamera(zoom);
				}
			// Nothing is ever added to unprocessedTagValues, so on this path an empty list is
			// returned.
			tagValues = unprocessedTagValues;
		}
		return tagValues;
	}
	

	
	public int getCurrentIndex() {
		
		return mIndex;
	}
	
	public void setCurrentIndex(int index) {
		
		mIndex = index;
	
	}
	@Override
	public boolean execute(RFObject container) throws Exception {
		
		// createItems looks up the same provider again by mRowDataId rather than reading this
		// field.
		mDataProvider = getSandbox(false).getDataProviderById(mRowDataId);
		createItems();
		return true;
	}
	
	public void createItems() throws Exception {
		mMapMarkerController.clearItems();
	int 						nItem;
		RFDataProvider	dataProvider;
		int length;
		
dataProvider = getSandbox(false).getDataProviderById(mRowDataId);
		
		// The row count at mRowDataPath sets how many markers are added; zero rows adds none.
		length = dataProvider.getLengthValue(mRowDataPath);
		
		for(nItem=0; nItem<length; ++nItem) {
			
			// mIndex is set before addItem, which receives this widget, so the current index is
			// the row being added.
			mIndex = nItem;
			mMapMarkerController.addItem(this,getSandbox(false));
		}
		GoogleMap map = mMapFragment.getMap();
						// Polylines are drawn only when a kml-location was given and the map
						// exists.
						if (mKmlLocation != null && map != null) {
						    mKMLParser = new KMLParser();
						    KML kmlObj = mKMLParser.parseXML(mKmlLocation.mValue);
						    List<PolylineOptions> polylineOptions = kmlObj.polylineOptions;
						    
						    for (Object line : polylineOptions.toArray()) {
					              mMapFragment.getMap().addPolyline((PolylineOptions) line);
						    }
						}
		if(mZoomToFit && map != null) {
		    RFMapMarkerController.Extents extents;
		    extents = mMapMarkerController.getItemExtents();
		    // The centre is the midpoint of the marker extents: latitudes 10 to 20 and longitudes
		    // 30 to 50 give (15, 40).
		    LatLng latlng = new LatLng((extents.maxLatitude + extents.minLatitude) / 2.0, (extents.maxLongitude + extents.minLongitude) / 2.0);
		    // newLatLng moves only the centre and keeps the current zoom level.
		    CameraUpdate cu = CameraUpdateFactory.newLatLng(latlng);
		    mMapFragment.getMap().moveCamera(cu);
		}
	}

	// Run the touch actions for the marker whose info window was clicked
	@Override
	public void onInfoWindowClick(Marker clickedMarker) {
		int nIndex; 
		
		// A marker that is not in the controller's list is ignored and no actions run.
		if(mMapMarkerController.getMarkers().contains(clickedMarker)) {
			// The marker's position in the controller's list becomes the current index that the
			// touch actions see.
			nIndex = mMapMarkerController.getMarkers().indexOf(clickedMarker);
		
			setCurrentIndex(nIndex);
			
			getLoadView().initRefresh("Widget Touch " + getId());
			executeMatchingActions("touch");
			executeMatchingActions("touch-up");
		}
	}
	@Override
	public void setOnTouchListener() {
		// Removes any touch listener from the container view.
		mView.setOnTouchListener(null);
	}
	@Override
	public void setFrame(CGRect rect) {
		super.setFrame(rect);
	}
	@Override
	public void applyLayout() {
		super.applyLayout();
	}

}
