// Stand-in for Purchase from Google's in-app billing v3 sample: the item a purchase flow bought. The IabHelper
// stand-in's purchase flow buys nothing, so none is ever made (the listener gets null).
package com.dalrilio.viz.util;

public class Purchase {

	private Purchase() {
	}
}
