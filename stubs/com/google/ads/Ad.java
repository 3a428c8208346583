// Stand-in for the old AdMob SDK's (com.google.ads, 6.x) Ad interface: the ad that AdListener callbacks name.
package com.google.ads;

public interface Ad {
}
