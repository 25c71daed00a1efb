/*
 * Extends the Unity player activity with device-information helpers, a WebView bridge and
 * custom-scheme URL forwarding. onCreate builds each helper and keeps it in a field, and the
 * accessors hand these out, while the static currentActivity gives code without a reference access
 * to this instance. A VIEW intent's URL is stored in schemeUrl and sent to the Unity object
 * "CustomURLSchemeSetter" on create and on each new intent. A battery receiver is registered in
 * onCreate and unregistered in onDestroy, and push-notification intents are passed to
 * PnoteUtil.handleIntent on both paths.
 */
package jp.co.calvotor.am2.mjmobile;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.calvotor.pnote.PnoteUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.co.calvotor.am2.mjmobile.deviceinfo.BatteryInfo;
import jp.co.calvotor.am2.mjmobile.deviceinfo.DisplayInfo;
import jp.co.calvotor.am2.mjmobile.deviceinfo.GetWifiInfo;
import jp.co.calvotor.am2.mjmobile.deviceinfo.NetworkInfo;
import jp.co.calvotor.am2.mjmobile.ui.WebViewPlugin;

public class ExUnityPlayerActivity extends UnityPlayerActivity
{
	/**
	 * Forwards calls to one WebViewPlugin by instance ID. Methods that change a view run on the UI
	 * thread through runOnUiThread and return before the work is done. Query methods and the
	 * user-agent and cookie setters run on the calling thread.
	 */
	public class WebViewManager
	{
		private final WebViewPlugin plugin;
		private final Activity parentActivity;

		public WebViewManager( Activity activity )
		{
			this.plugin = new WebViewPlugin( activity );
			this.parentActivity = activity;
		}

		/**
		 * Runs on the caller's thread and returns the ID that every other method takes.
		 */
		public int Create( int x, int y, int width, int height )
		{
			return this.plugin.Create( x, y, width, height );
		}

		public void Destroy( final int instanceID )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.Destroy( instanceID );}} );
		}

		public void Open( final int instanceID )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.Open( instanceID, parentActivity );}} );
		}

		public void Close( final int instanceID )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.Close( instanceID );}} );
		}

		public boolean IsLoading( int instanceID )
		{
			return this.plugin.IsLoading( instanceID );
		}

		public String GetCurrentURL( int instanceID )
		{
			return this.plugin.GetCurrentURL( instanceID );
		}

		public void LoadRequest( final int instanceID, final String url )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.LoadRequest( instanceID, url );}} );
		}

		public boolean CanGoBack( int instanceID )
		{
			return this.plugin.CanGoBack( instanceID );
		}

		public void GoBack( final int instanceID )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.GoBack( instanceID );}} );
		}

		public boolean CanGoForward( int instanceID )
		{
			return this.plugin.CanGoForward( instanceID );
		}

		public void GoForward( final int instanceID )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.GoForward( instanceID );}} );
		}

		public void Reload( final int instanceID )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.Reload( instanceID );}} );
		}

		public void RemoveCache( final int instanceID )
		{
			// Mapped to the plugin's ClearCache.
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.ClearCache( instanceID );}} );
		}

		public void SetHidden( final int instanceID, final boolean hidden )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.SetHidden( instanceID, hidden );}} );
		}

		public void SetBGColor( final int instanceID, final int a, final int r, final int g, final int b )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.SetBGColor( instanceID, a, r, g, b );}} );
		}

		public void SetUserAgent( String userAgent )
		{
			this.plugin.SetUserAgent( userAgent );
		}

		public void SetCookie( String url, String key, String value, String domain )
		{
			this.plugin.SetCookie( url, key, value, domain );
		}

		public void EvalJavaScript( final int instanceID, final String jsText )
		{
			this.parentActivity.runOnUiThread( new Runnable(){ public void run(){ plugin.EvalJavaScript( instanceID, jsText );}} );
		}
	}

	/**
	 * Reassigned on every onCreate, so it points to the most recently created activity.
	 */
	public static ExUnityPlayerActivity currentActivity;
	private BatteryInfo		batteryInfo;
	private NetworkInfo		networkInfo;
	private WebViewManager	webView;
	private GetMemoryInfo	getMemoryInfo;
	private String			schemeUrl;
	private DisplayInfo		displayInfo;
	private GetWifiInfo		getWifiInfo;
	
	// バッテリー情報 クラスアクセサ
	public 	BatteryInfo					GetBatteryInfoPlugin()					{ return batteryInfo;			}
		
	// ネットワーク情報 クラスアクセサ
	public	NetworkInfo					GetNetworkInfoPlugin()					{ return networkInfo;			}
	
	// WebView クラスアクセサ.
	public 	WebViewManager				GetWebViewPlugin() 						{ return this.webView; 			}
	
	// Memoryアクセスクラス.
	public 	GetMemoryInfo 				GetMemoryInfoPlugin()					{ return this.getMemoryInfo; 	}
	
	// WIFI情報アクセスクラス.
	public  GetWifiInfo 				GetWifiInfoPlugin()						{ return this.getWifiInfo;		}

    // Schemeアクセスクラス.URL取得用
    public String GetCustomSchemeUrl()
    {
		return schemeUrl;
    }
    
	// 起動時処理
	//----------------------------------------------------------------------------------------------
	protected void onCreate( Bundle savedInstanceState  )
    {
		
		super.onCreate( savedInstanceState );
		// Set right after super.onCreate and before the helpers exist, so accessors called this
		// early return null.
		currentActivity = this;
				
		// バッテリー状態取得クラス初期化.
		IntentFilter batteryIntentFilter = new IntentFilter();  
		batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);  
		batteryInfo = new BatteryInfo();  
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the last battery
		// state as soon as it is registered.
		registerReceiver(batteryInfo, batteryIntentFilter);
		
		// ネットワーク状態取得クラス初期化.
		this.networkInfo = new NetworkInfo( this );
		
		// WEBビュー処理初期化
		this.webView = new WebViewManager( this );
		
		// Memoryアクセスクラス初期化
		this.getMemoryInfo = new GetMemoryInfo( this );
		
 		// URLスキーム処理初期化
		// 起動時に設定して取得
		schemeUrl = "";
		// schemeUrl is cleared first, so Unity receives an empty string when the launch intent is
		// not a VIEW intent with data.
		setSchemeURL();
		
		// 取得したURLスキームをUnity側へ引き渡し.
		UnityPlayer.UnitySendMessage( "CustomURLSchemeSetter", "setURLFromCustomURLScheme", GetCustomSchemeUrl() );
		
		// ディスプレイ情報取得クラス初期化
		displayInfo = new DisplayInfo( this );
		
		
		// WIFI情報取得クラス初期化
		this.getWifiInfo = new GetWifiInfo( this );

        // プッシュ通知処理初期化
        PnoteUtil.handleIntent(this, getIntent());

        // プッシュ通知 - Android 13以上の端末の場合、通知チャンネルを作成する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // This caller checks for API 33, so the API 26 check inside createNotificationChannel
            // always passes on this path.
            createNotificationChannel();
        }
	}

	// プッシュ通知 - 通知チャンネル作成処理 (androidOreo以上の端末で使用)
	private void createNotificationChannel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// channel の生成
			NotificationChannel channel = new NotificationChannel("com.calvotor.pnote.channel", "プッシュ通知", NotificationManager.IMPORTANCE_DEFAULT);

			// channel の各種属性を設定
			channel.setDescription("プッシュ配信のお知らせです。");

			// NotificationManager に channel を登録
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			// Creating a channel with an existing ID again does not add a second channel.
			if (notificationManager != null)
			{
				notificationManager.createNotificationChannel(channel);
			}
		}
	}
	
	// 戻るキーでアクティビティを終了させない
	//----------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registerReceiver call in onCreate, so the receiver is released before the
		// activity is torn down.
		unregisterReceiver(batteryInfo);
		super.onDestroy();
	}


	/**
	 * Unlike onCreate, this does not clear schemeUrl, so the previous value is sent again when
	 * setSchemeURL finds no new URL.
	 */
	protected void onNewIntent( Intent intent  )
    {
		// アクティブ時処理
		super.onNewIntent( intent );
		
		// URLスキーム処理初期化
 		setSchemeURL();
		
		// 取得したURLスキームをUnity側へ引き渡し.
		UnityPlayer.UnitySendMessage( "CustomURLSchemeSetter", "setURLFromCustomURLScheme", GetCustomSchemeUrl() );

        // プッシュ通知処理再開
        PnoteUtil.handleIntent(this, intent);
	}
		
	// URLスキーム処理
	//----------------------------------------------------------------------------------------------
	private void setSchemeURL()
	{
		Intent	intent = getIntent();
		String	action = intent.getAction();

		if( Intent.ACTION_VIEW.equals( action ) )
		{
			Uri uri = intent.getData();

			if( uri != null )
			{
				schemeUrl = uri.toString();
		        Log.v( "ExUnityPlayerActivity", "url:" + this.schemeUrl );
			}
		}
	}
	
	// デバイス判定処理
	//----------------------------------------------------------------------------------------------
	public boolean IsTabletDevice()
	{
		// displayInfo is created in onCreate, so this is valid only after onCreate has run.
		return displayInfo.IsTabletDevice();
	}
}
