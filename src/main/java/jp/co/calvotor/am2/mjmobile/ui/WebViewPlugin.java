/*
 * Keeps WebViews over the Unity activity in a map keyed by ids handed out from 1 upward. Create
 * stores the id's record at once and builds the WebView later on the UI thread, so until that runs
 * the record's view is null and each method needing the view does nothing. Each view's client
 * copies its loading flag, URL and back/forward ability into volatile fields of the record, which
 * the query methods read without touching the WebView. Open places the view with the geometry
 * fixed at Create, Close detaches it, and Destroy also drops the record.
 */
package jp.co.calvotor.am2.mjmobile.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WebViews placed over the Unity view, each under an instance id. Views are made and changed on
 * the UI thread; the queries run on Unity's thread and answer from the state that the views'
 * callbacks keep.
 */
public class WebViewPlugin
{
    private final Activity activity;
    /**
     * Destroy removes a record, but its id is never handed out again by this counter.
     */
    private final AtomicInteger nextId = new AtomicInteger( 1 );
    private final Map< Integer, Instance > instances = new ConcurrentHashMap<>();
    /**
     * Kept so that makeView gives views created after SetUserAgent the same agent; null leaves the
     * WebView default.
     */
    private volatile String userAgent;

    /**
     * Per-id record: geometry fixed at Create, the view once makeView has run, and state mirrored
     * from that view's callbacks.
     */
    private static class Instance
    {
        final int x, y, width, height;
        WebView view;
        volatile boolean loading;
        volatile String url;
        volatile boolean canGoBack;
        volatile boolean canGoForward;

        Instance( int x, int y, int width, int height )
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        // UIスレッドで呼ぶ
        void update()
        {
            // Copied into volatile fields so that GetCurrentURL, CanGoBack and CanGoForward answer
            // from any thread without calling the WebView.
            url = view.getUrl();
            canGoBack = view.canGoBack();
            canGoForward = view.canGoForward();
        }
    }

    public WebViewPlugin( Activity activity )
    {
        this.activity = activity;
    }

    public int Create( int x, int y, int width, int height )
    {
        // The record is in the map before the view exists, so the returned id is valid at once,
        // while calls that need the view are no-ops until makeView has run.
        final int id = nextId.getAndIncrement();
        final Instance instance = new Instance( x, y, width, height );
        instances.put( id, instance );
        activity.runOnUiThread( new Runnable(){ public void run(){ makeView( instance ); }} );
        return id;
    }

    private void makeView( final Instance instance )
    {
        WebView view = new WebView( activity );
        view.getSettings().setJavaScriptEnabled( true );
        // Covers an agent set before this view existed; SetUserAgent's own loop only reaches views
        // already in their records.
        if ( userAgent != null ) {
            view.getSettings().setUserAgentString( userAgent );
        }
        view.setWebViewClient( new WebViewClient()
        {
            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon )
            {
                instance.loading = true;
                instance.update();
            }

            @Override
            public void onPageFinished( WebView view, String url )
            {
                instance.loading = false;
                instance.update();
            }

            @Override
            public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error )
            {
                // Subresource failures leave loading as it is; only a main-frame error clears it,
                // and it does not refresh URL or history.
                if ( request.isForMainFrame() ) {
                    instance.loading = false;
                }
            }

            @Override
            public void doUpdateVisitedHistory( WebView view, String url, boolean isReload )
            {
                // Refreshes URL and back/forward flags whenever the history changes, apart from
                // page start and finish.
                instance.update();
            }
        } );
        instance.view = view;
    }

    private WebView view( int instanceID )
    {
        Instance instance = instances.get( instanceID );
        return instance == null ? null : instance.view;
    }

    public void Destroy( int instanceID )
    {
        // Removing the record first makes later calls with this id find nothing; the view is
        // detached from its parent before it is destroyed.
        Instance instance = instances.remove( instanceID );
        if ( instance != null && instance.view != null ) {
            Close( instance.view );
            instance.view.destroy();
        }
    }

    public void Open( int instanceID, Activity parent )
    {
        Instance instance = instances.get( instanceID );
        if ( instance == null || instance.view == null ) {
            return;
        }
        // Size is the record's width and height, placed x pixels from the left and y from the top
        // of the parent's content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( instance.width, instance.height, Gravity.TOP | Gravity.LEFT );
        params.leftMargin = instance.x;
        params.topMargin = instance.y;
        // An unattached view is added to the given activity's content; an attached one only takes
        // the new layout params, so a second Open does not add it twice.
        if ( instance.view.getParent() == null ) {
            parent.addContentView( instance.view, params );
        }
        else {
            instance.view.setLayoutParams( params );
        }
    }

    public void Close( int instanceID )
    {
        WebView view = view( instanceID );
        if ( view != null ) {
            Close( view );
        }
    }

    private static void Close( WebView view )
    {
        // The view keeps its page when removed, so Open can attach it again.
        if ( view.getParent() instanceof ViewGroup ) {
            ( ( ViewGroup ) view.getParent() ).removeView( view );
        }
    }

    public boolean IsLoading( int instanceID )
    {
        Instance instance = instances.get( instanceID );
        return instance != null && instance.loading;
    }

    public String GetCurrentURL( int instanceID )
    {
        Instance instance = instances.get( instanceID );
        // An unknown id, or a view with no page event yet, gives an empty string rather than null.
        return instance == null || instance.url == null ? "" : instance.url;
    }

    public void LoadRequest( int instanceID, String url )
    {
        WebView view = view( instanceID );
        if ( view != null ) {
            view.loadUrl( url );
        }
    }

    public boolean CanGoBack( int instanceID )
    {
        Instance instance = instances.get( instanceID );
        return instance != null && instance.canGoBack;
    }

    public void GoBack( int instanceID )
    {
        Instance instance = instances.get( instanceID );
        // Checks the live view rather than the mirrored flag, then refreshes the mirror at once
        // instead of waiting for a callback.
        if ( instance != null && instance.view != null && instance.view.canGoBack() ) {
            instance.view.goBack();
            instance.update();
        }
    }

    public boolean CanGoForward( int instanceID )
    {
        Instance instance = instances.get( instanceID );
        return instance != null && instance.canGoForward;
    }

    public void GoForward( int instanceID )
    {
        Instance instance = instances.get( instanceID );
        if ( instance != null && instance.view != null && instance.view.canGoForward() ) {
            instance.view.goForward();
            instance.update();
        }
    }

    public void Reload( int instanceID )
    {
        WebView view = view( instanceID );
        if ( view != null ) {
            view.reload();
        }
    }

    public void ClearCache( int instanceID )
    {
        WebView view = view( instanceID );
        if ( view != null ) {
            view.clearCache( true );
        }
    }

    public void SetHidden( int instanceID, boolean hidden )
    {
        WebView view = view( instanceID );
        if ( view != null ) {
            view.setVisibility( hidden ? View.INVISIBLE : View.VISIBLE );
        }
    }

    public void SetBGColor( int instanceID, int a, int r, int g, int b )
    {
        WebView view = view( instanceID );
        if ( view != null ) {
            // Color.argb packs the four 0–255 channels into one int, e.g. 255, 0, 0, 0 gives
            // opaque black.
            view.setBackgroundColor( Color.argb( a, r, g, b ) );
        }
    }

    // 以後作るビューにも使う
    public void SetUserAgent( final String agent )
    {
        // Stored before the runnable is posted, so a view made later by makeView also picks it up.
        userAgent = agent;
        activity.runOnUiThread( new Runnable(){ public void run(){
            for ( Instance instance : instances.values() ) {
                if ( instance.view != null ) {
                    instance.view.getSettings().setUserAgentString( agent );
                }
            }
        }} );
    }

    public void SetCookie( String url, String key, String value, String domain )
    {
        CookieManager cookieManager = CookieManager.getInstance();
        // Builds one cookie string, e.g. key sid, value 1 and domain d give "sid=1; domain=d";
        // flush then writes the store to persistent storage.
        cookieManager.setCookie( url, key + "=" + value + "; domain=" + domain );
        cookieManager.flush();
    }

    public void EvalJavaScript( int instanceID, String jsText )
    {
        WebView view = view( instanceID );
        if ( view != null ) {
            // A null callback means the script's return value goes nowhere.
            view.evaluateJavascript( jsText, null );
        }
    }
}
