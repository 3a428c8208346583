package com.dalrilio.viz;

/**
 * RFML names shared by the parser, the property handling and the widget factory.
 */
public class RFConstants {

	// widget names (the alternatives to the "RF..." and plain names)
	public static final String RF_AD_WIDGET = "RFAdWidget";
	public static final String VANILLA_AD_WIDGET = "Ad";
	public static final String VANILLA_VIEW = "View";
	public static final String ELEMENT = "Element";

	// property and shortcode names
	public static final String MAC_ADDRESS = "mac-address";
	public static final String PRODUCT_ID = "product-id";

	// properties whose text keeps its backslashes (markup, code and raw data)
	public static final String[] NO_ESCAPE_TAGS = { "html-content", "stylesheet", "message-html", "http-body",
			"json-data", "data" };

	// properties holding colors
	public static final String[] COLOR_TAGS = { "background-color", "border-color", "color", "separator-color" };

	// properties measured along the vertical axis
	public static final String[] VERTICAL_TAGS = { "height", "top-position", "top-padding", "bottom-padding",
			"top-margin", "bottom-margin" };

	// properties measured along the horizontal axis
	public static final String[] HORIZONTAL_TAGS = { "width", "left-position", "left-padding", "right-padding",
			"left-margin", "right-margin" };

	// other properties that can be animated
	public static final String[] OTHER_NUMERIC_TAGS = { "alpha", "border-width", "border-radius" };

	// properties that change a widget's intrinsic size
	public static final String[] RESIZE_TAGS = { "text", "font", "image", "max-lines", "padding", "margin", "visible",
			"max-width", "max-height" };

	// properties whose change needs the ancestors laid out again
	public static final String[] LAYOUT_TAGS = { "width", "height", "top-position", "left-position", "padding",
			"left-padding", "right-padding", "top-padding", "bottom-padding", "margin", "left-margin", "right-margin",
			"top-margin", "bottom-margin", "visible", "layout-type", "text", "font", "image", "fill-remaining-width",
			"fill-remaining-height", "include-in-parent-autosize", "vertical-alignment", "horizontal-alignment" };
}
