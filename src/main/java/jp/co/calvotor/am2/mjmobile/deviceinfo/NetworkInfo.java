/*
 * Reports the active network as an int code. It gives 1 for Wi-Fi and 2 for mobile data. It gives
 * 0 when no network is active, when the type is anything else, or when the query throws.
 */
package jp.co.calvotor.am2.mjmobile.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo
{
    private final static int NotReachable = 0;
    private final static int ViaWiFi = 1;
    private final static int ViaWWAN = 2;
    private ConnectivityManager cm;

    public NetworkInfo (Activity activity)
    {
        cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public int GetNetStat()
    {
        int ret = NotReachable;

        try {
            // Fully qualified because this class's own name hides android.net.NetworkInfo.
            android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {

                // Other transports, such as ethernet, leave ret at NotReachable.
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    ret = ViaWiFi;
                }
                else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    ret = ViaWWAN;
                }
            }
        }
        catch (Throwable e) {
        }

        return ret;
    }
}
