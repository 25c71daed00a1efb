/*
 * Takes battery-changed broadcasts and keeps the latest charge percentage and charging flag in
 * volatile fields, so Unity's thread sees values written by onReceive.
 */
package jp.co.calvotor.am2.mjmobile.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Registered for ACTION_BATTERY_CHANGED; keeps the last battery state for Unity to read.
 */
public class BatteryInfo extends BroadcastReceiver
{
    private volatile int     level    = 0;
    private volatile boolean charging = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A scale of 0 or less keeps the previous level; otherwise e.g. level 45 on scale 50 gives
        // 45*100/50 = 90, with integer division truncating.
        if (scale > 0) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
        }
        // Only BATTERY_STATUS_CHARGING counts: full, discharging or a missing status (-1) all give
        // false.
        charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    // 残量 (%)
    public int GetBatteryLevel()
    {
        return level;
    }

    // 充電中
    public boolean IsCharging()
    {
        return charging;
    }
}
