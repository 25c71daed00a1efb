package jp.co.calvotor.am2.mjmobile.deviceinfo;

import android.app.Activity;

/**
 * A tablet is a screen whose smallest width is 600 dp or more.
 */
public class DisplayInfo
{
    private static final int TABLET_MIN_WIDTH_DP = 600;
    private final Activity activity;

    public DisplayInfo(Activity activity)
    {
        this.activity = activity;
    }

    public boolean IsTabletDevice()
    {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }
}
