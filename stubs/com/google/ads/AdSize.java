// Stand-in for the old AdMob SDK's AdSize: the banner sizes an AdView is made with (the stand-in serves no ad,
// so it needs no dimensions).
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize IAB_MRECT = new AdSize();
	public static final AdSize IAB_BANNER = new AdSize();
	public static final AdSize IAB_LEADERBOARD = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
