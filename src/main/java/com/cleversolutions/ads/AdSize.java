/*
 * Holds a banner size in dp. The constructor is private, so the three constants are the only
 * instances.
 */
package com.cleversolutions.ads;

import android.content.Context;

/**
 * Banner size in dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int widthPixels(Context context) {
        // Converts dp with the screen density and rounds: 50 dp at density 2.75 is 137.5, which
        // gives 138 px.
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int heightPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        // Prints as width x height, such as 320x50.
        return width + "x" + height;
    }
}
