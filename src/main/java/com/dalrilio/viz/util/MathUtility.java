package com.dalrilio.viz.util;

/**
 * MathUtility contains miscellaneous static method to handle math functions.
 *
 */
public class MathUtility {
	public static int bound(int x, int min, int max) {
		int result=x;
		if(result < min) result= min;
		if(result > max) result= max;
		return result;
	}
}
