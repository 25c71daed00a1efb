/*
 * Hosts the Unity player and, in onCreate, builds the native helpers for battery, network, web
 * views, in-app billing, memory, Wi-Fi and display, which callers fetch through the getters on the
 * static currentActivity. Each getter returns null until onCreate has run. The URI of a VIEW
 * intent, from the launch intent or a later one, is stored and sent to the Unity object
 * CustomURLSchemeSetter. Purchase results come back through onActivityResult to the billing
 * plugin, and onDestroy unregisters the battery receiver and shuts billing down.
 */
package jp.co.calvotor.am2.mjmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.co.calvotor.am2.mjmobile.deviceinfo.BatteryInfo;
import jp.co.calvotor.am2.mjmobile.deviceinfo.DisplayInfo;
import jp.co.calvotor.am2.mjmobile.deviceinfo.GetWifiInfo;
import jp.co.calvotor.am2.mjmobile.deviceinfo.NetworkInfo;
import jp.co.calvotor.am2.mjmobile.purchase.InAppBillingPlugin;
import jp.co.calvotor.am2.mjmobile.ui.WebViewPlugin;

public class ExtendedUnityPlayerActivity extends UnityPlayerActivity {

	/**
	 * Set to each new instance in onCreate, so it points at the most recently created activity.
	 */
	public static ExtendedUnityPlayerActivity currentActivity;

	// バッテリー情報
	private BatteryInfo batteryInfo;
	public BatteryInfo GetBatteryInfoPlugin() {
		return batteryInfo;
	}

	// ネットワーク情報
	private NetworkInfo networkInfo;
	public NetworkInfo GetNetworkInfoPlugin() {
		return networkInfo;
	}

	// WebView
	public class WebViewManager {
		private final Activity parentActivity;
		private final WebViewPlugin plugin;
		/**
		 * Calls that change a web view are posted with runOnUiThread and return before the plugin
		 * acts. Create, the query methods, SetUserAgent and SetCookie call the plugin directly on
		 * the caller's thread.
		 */
		public WebViewManager(Activity activity) {
			plugin = new WebViewPlugin(activity);
			parentActivity = activity;
		}
		public int Create(int x, int y, int width, int height) {
			return plugin.Create(x, y, width, height);
		}
		/**
		 * Destroy is queued, so a query made right after it on the calling thread can still see
		 * the web view.
		 */
		public void Destroy(final int instanceID) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.Destroy(instanceID);
				}
			});
		}
		public void Open(final int instanceID) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.Open(instanceID, parentActivity);
				}
			});
		}
		public void Close(final int instanceID) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.Close(instanceID);
				}
			});
		}
		public boolean IsLoading(int instanceID) {
			return plugin.IsLoading(instanceID);
		}
		public String GetCurrentURL(int instanceID) {
			return plugin.GetCurrentURL(instanceID);
		}
		public void LoadRequest(final int instanceID, final String url) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.LoadRequest(instanceID, url);
				}
			});
		}
		public boolean CanGoBack(int instanceID) {
			return plugin.CanGoBack(instanceID);
		}
		public void GoBack(final int instanceID) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.GoBack(instanceID);
				}
			});
		}
		public boolean CanGoForward(int instanceID) {
			return plugin.CanGoForward(instanceID);
		}
		public void GoForward(final int instanceID) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.GoForward(instanceID);
				}
			});
		}
		public void Reload(final int instanceID) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.Reload(instanceID);
				}
			});
		}
		public void RemoveCache(final int instanceID) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.ClearCache(instanceID);
				}
			});
		}
		public void SetHidden(final int instanceID, final boolean isHidden) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.SetHidden(instanceID, isHidden);
				}
			});
		}
		public void SetBGColor(final int instanceID, final int a, final int r, final int g, final int b) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.SetBGColor(instanceID, a, r, g, b);
				}
			});
		}
		public void SetUserAgent(final String agent) {
			plugin.SetUserAgent(agent);
		}
		public void SetCookie(final String key, final String value, final String domain, final String expires) {
			// The plugin's arguments come in a different order: domain is passed first and fourth,
			// and the value carries the expiry, so value "abc" with expires "X" becomes "abc;
			// Expires=X".
			plugin.SetCookie(domain, key, value + "; Expires=" + expires, domain);
		}
		public void EvalJavaScript(final int instanceID, final String js) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plugin.EvalJavaScript(instanceID, js);
				}
			});
		}
	}

	private WebViewManager webView;
	public WebViewManager GetWebViewPlugin() {
		return webView;
	}

	// MemoryInfo
	private GetMemoryInfo getMemoryInfo;
	public GetMemoryInfo GetMemoryInfoPlugin() {
		return getMemoryInfo;
	}

	// In-App Billing
	private InAppBillingPlugin iabPlugin;
	public InAppBillingPlugin GetInAppBillingPlugin() {
		return iabPlugin;
	}
	
	// Wifi情報
	private GetWifiInfo getWifiInfo;
	public GetWifiInfo GetWifiInfoPlugin(){
		return getWifiInfo;
	}	
	
	//URLスキーム
	private String schemeUrl;
	public String GetCustomSchemeUrl(){
		return schemeUrl;
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Log.v("ExtendedUnityPlayerActivity", "onNewIntent calld");
		// setIntent must come first, because setSchemeURL reads getIntent(). If the new intent is
		// not a VIEW with data, schemeUrl keeps its old value, and that value is sent again.
		setIntent(intent);
		setSchemeURL();	
		UnityPlayer.UnitySendMessage("CustomURLSchemeSetter", "setURLFromCustomURLScheme", GetCustomSchemeUrl());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("ExtendedUnityPlayerActivity", "onCreate called");

		// Activity 取得
		currentActivity = this;

		// リスナ登録
		final IntentFilter filter = new IntentFilter();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
		// soon as it is registered, not only at the next change.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		this.batteryInfo = new BatteryInfo();
		// Registered here and unregistered in onDestroy. The two calls must stay paired.
		this.registerReceiver(this.batteryInfo, filter);

		// ネットワーク状態取得
		this.networkInfo = new NetworkInfo(this);

		// WebView
		this.webView = new WebViewManager(this);

		// In-App Billing
		if(InAppBillingPlugin.IsBillingAvailable()){
			Log.v("IAB", "isBillingAvailable : true");
		}
		else{
			Log.v("IAB", "isBillingAvailable : false");
		}
		// The plugin is created whether or not billing is available. The availability check above
		// only logs its result.
		this.iabPlugin = new InAppBillingPlugin();

		// MemoryInfo
		this.getMemoryInfo = new GetMemoryInfo(this);
		
		// URLスキーム
		schemeUrl="";
		// schemeUrl was just reset to the empty string, so a launch that is not a VIEW intent
		// sends "" to Unity.
		setSchemeURL();
		UnityPlayer.UnitySendMessage("CustomURLSchemeSetter", "setURLFromCustomURLScheme", GetCustomSchemeUrl());
		
		// Display情報
		this.displayInfo = new DisplayInfo(currentActivity);
		
		// Wifi情報
		this.getWifiInfo = new GetWifiInfo(this);
	}
	
	// 現在の Intent から URLスキームを取得する
	private void setSchemeURL(){
		// schemeUrl changes only when the action is VIEW and the data URI is not null. Otherwise
		// the previous value stays.
		Intent intent = getIntent();
		String action = intent.getAction();
		
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData ();
			if(uri != null){
				schemeUrl = uri.toString ();
				Log.v("ExtendedUnityPlayerActivity", "url:" + schemeUrl);
			}
		}
	}

	/**
	 * The empty body stops the default back behaviour, which would finish the activity.
	 */
	@Override
	public void onBackPressed() {
		// なにもしない
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		this.unregisterReceiver(this.batteryInfo);

		// In-App Billing
		this.iabPlugin.OnDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 購入フローの結果
		if(requestCode == 10001){
			// Results with request code 10001 go to the billing plugin and skip the superclass.
			// All other results go to super.
			this.iabPlugin.OnBuyProductResult(resultCode, data);
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Assigned near the end of onCreate, so IsTabletDevice must only be called after onCreate has
	 * run.
	 */
	private DisplayInfo displayInfo;
	public boolean IsTabletDevice(){
		// タブレットデバイスなら true
		return this.displayInfo.IsTabletDevice();
	}
}
