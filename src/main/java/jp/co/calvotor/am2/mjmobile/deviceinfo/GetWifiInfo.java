/*
 * Reads details of the current Wi-Fi connection through WifiManager. The constructor gets the
 * manager from the activity, and UpdateWifiInfo stores a snapshot from getConnectionInfo in
 * wifiInfo. Each getter reads from that snapshot and refreshes it first when doUpdate is true.
 * Because wifiInfo starts null, the first read must pass true or come after a call to
 * UpdateWifiInfo.
 */
package jp.co.calvotor.am2.mjmobile.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class GetWifiInfo
{
    //------------------------------------------------------------//
    // メンバ変数
    //------------------------------------------------------------//
    private WifiManager    wifiManager = null;
    /**
     * Snapshot shared by all getters. Between updates it can be stale, since it reflects the
     * connection at the time of the last getConnectionInfo call.
     */
    private WifiInfo       wifiInfo    = null;

    //------------------------------------------------------------//
    // WiFiManagerの取得
    //------------------------------------------------------------//
    public GetWifiInfo(Activity activity)
    {
        // The cast is needed because getSystemService returns Object.
        wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
    }

    //------------------------------------------------------------//
    // 変数の更新
    //------------------------------------------------------------//
    public void UpdateWifiInfo()
    {
        //----------------------------------------------------//
        // WiFi情報の取得
        //----------------------------------------------------//
        wifiInfo = wifiManager.getConnectionInfo();
    }

    //------------------------------------------------------------//
    // 各種リターン関数群
    //------------------------------------------------------------//
    //----------------------------------------------------//
    // SSID
    //----------------------------------------------------//
    public String GetSSID(boolean doUpdate)
    {
        // Passing false lets several getters read one consistent snapshot. For example,
        // GetSSID(true) followed by GetBSSID(false) describes the same connection.
        if (doUpdate) {
            UpdateWifiInfo();
        }
        // Android returns the SSID wrapped in double quotes when it decodes as UTF-8, so callers
        // may need to strip them.
        return wifiInfo.getSSID();               // SSID
    }

    //----------------------------------------------------//
    // BSSID
    //----------------------------------------------------//
    public String GetBSSID(boolean doUpdate)
    {
        if (doUpdate) {
            UpdateWifiInfo();
        }
        return wifiInfo.getBSSID();              // BSSID
    }

    //----------------------------------------------------//
    // HiddenSSID
    //----------------------------------------------------//
    public boolean GetHiddenSSID(boolean doUpdate)
    {
        if (doUpdate) {
            UpdateWifiInfo();
        }
        return wifiInfo.getHiddenSSID();         // HiddenSSID
    }

    //----------------------------------------------------//
    // RSSI 受信強度
    //----------------------------------------------------//
    public int GetRssi(boolean doUpdate)
    {
        if (doUpdate) {
            UpdateWifiInfo();
        }
        // RSSI is in dBm, normally a negative number where values closer to zero mean a stronger
        // signal.
        return wifiInfo.getRssi();               // RSSI
    }

    //----------------------------------------------------//
    // SignalLevel num段階の信号強度 0～num-1、0が最弱
    //----------------------------------------------------//
    public int CalculateSignalLevel(int rssi, int num) {
        // A static helper that does not touch wifiInfo. Pass it the value from GetRssi together
        // with the number of levels wanted.
        return WifiManager.calculateSignalLevel(rssi, num);
    }

    //----------------------------------------------------//
    // IP Address 32bitの数値をそのまま取得
    //----------------------------------------------------//
    // このまま取得すると上位と下位が逆になっているため逆にする必要がある
    private int GetIPAddressByBeforeConversion(boolean doUpdate)
    {
        if (doUpdate) {
            UpdateWifiInfo();
        }
        // The raw int packs the first octet in its lowest byte.
        return wifiInfo.getIpAddress();          // IPAddress
    }

    //----------------------------------------------------//
    // 登録されたIP Address
    //----------------------------------------------------//
    public String GetIPAddress(boolean doUpdate) {
        // The snapshot is refreshed here when doUpdate is true, so this method needs no update of
        // its own.
        int getbyte = GetIPAddressByBeforeConversion(doUpdate);
        return String.format("%d.%d.%d.%d",
                             (getbyte >> 0 & 0xFF), (getbyte >> 8 & 0xFF), (getbyte >> 16 & 0xFF), (getbyte >> 24 & 0xFF));
    }

    //----------------------------------------------------//
    // WiFiの通信速度
    //----------------------------------------------------//
    public int GetLinkSpeed(boolean doUpdate)
    {
        if (doUpdate) {
            UpdateWifiInfo();
        }
        // The speed is measured in the units returned by GetLinkSpeedUnits.
        return wifiInfo.getLinkSpeed();          // 通信速度
    }

    //----------------------------------------------------//
    // WiFiのネットワークID
    //----------------------------------------------------//
    public int GetNetworkID(boolean doUpdate)
    {
        if (doUpdate) {
            UpdateWifiInfo();
        }
        // The value is -1 when the device is not associated with a configured network.
        return wifiInfo.getNetworkId();          // ネットワークID
    }

    //----------------------------------------------------//
    // WiFiの通信速度の単位の指定
    //----------------------------------------------------//
    public String GetLinkSpeedUnits() {
        // A static constant, so no snapshot or update is needed.
        return WifiInfo.LINK_SPEED_UNITS;        // 通信速度の単位
    }
}
