/* Stand-in for the Mobile Ads banner size: a banner as wide as the screen, its height in dp. */
package com.google.android.gms.ads;

public class AdSize {

    /**
     * A fixed 50 dp here, while Mobile Ads picks the smart banner height from the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
