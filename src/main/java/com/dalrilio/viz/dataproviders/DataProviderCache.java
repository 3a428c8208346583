/*
 * Caches a data provider result in one of three shapes, chosen by the constructor: a string vector
 * whose per-entry flags all start true, a bare length with no values, or a scalar string with
 * length 0.
 */
package com.dalrilio.viz.dataproviders;

import java.util.Arrays;

public class DataProviderCache {
	protected String[] mVector;
	protected boolean[] mFlags;
	protected String mXpathExpr;
	protected int mLength;
	protected String mScalar;
	
	public DataProviderCache(String[] vector, String xpath) {
		mVector = vector;
		mFlags = new boolean[vector.length];
		Arrays.fill(mFlags, true);
		mXpathExpr = xpath;
		mLength = vector.length;
	}
	
	public DataProviderCache(int length, String xpath) {
		mVector = null;
		mFlags = null;
		mXpathExpr = xpath;
		mLength = length;
	}
	
	public DataProviderCache(String scalar, String xpath) {
		mVector = null;
		mFlags = null;
		mXpathExpr = xpath;
		mScalar = scalar;
		mLength = 0;
	}
	
	public String getValue(int index) {
		// Needs the vector constructor, since the other two shapes leave mVector null.
		return mVector[index];
	}
	
	public String getValue() {
		return mScalar;
	}
	
	public String[] getVector() {
		return mVector;
	}
	
	public int getLength() {
		return mLength;
	}
}
