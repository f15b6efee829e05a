// Stand-in for the ad library's banner size: only the BANNER constant that the screens use.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
