/*
 * Tests ExUnityPlayerActivity.WebViewManager against a WebView that is found in the activity's
 * content view and driven through its Robolectric shadow. Views are addressed by the id that
 * Create returns. Loading and history state change only when the test calls the WebViewClient
 * callbacks the manager installs. Each test starts from one created and opened view.
 */
package jp.co.calvotor.am2.mjmobile.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import jp.co.calvotor.am2.mjmobile.ExUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    ExUnityPlayerActivity activity;
    ExUnityPlayerActivity.WebViewManager manager;
    int id;
    WebView view;

    @Before
    public void openView() {
        activity = Robolectric.buildActivity(ExUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mjmobile://x"))).setup().get();
        manager = activity.GetWebViewPlugin();
        // Create takes x, y, width and height; Open attaches the view as the last child of the
        // content view, which is where the next line looks for it.
        id = manager.Create(10, 20, 300, 400);
        manager.Open(id);
        ViewGroup content = activity.findViewById(android.R.id.content);
        view = (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void openLoadQueryCloseDestroy() {
        // x and y become the left and top margins, and width and height are used as given.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(400, params.height);
        // Each Create returns a new id.
        assertNotEquals(id, manager.Create(0, 0, 1, 1));

        manager.LoadRequest(id, "https://example.com/a");
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://example.com/a", shadow.getLastLoadedUrl());
        // The shadow does not fire page events itself, so the test calls the client: onPageStarted
        // sets the loading state and current URL, and onPageFinished clears the loading state.
        shadow.getWebViewClient().onPageStarted(view, "https://example.com/a", null);
        assertTrue(manager.IsLoading(id));
        assertEquals("https://example.com/a", manager.GetCurrentURL(id));
        shadow.getWebViewClient().onPageFinished(view, "https://example.com/a");
        assertFalse(manager.IsLoading(id));

        // Opening an already open view must not attach it a second time.
        manager.Open(id);
        assertEquals(1, countWebViews());
        manager.Close(id);
        assertNull(view.getParent());
        manager.Destroy(id);
        assertTrue(shadow.wasDestroyCalled());
        // Once destroyed, the id gives an empty URL.
        assertEquals("", manager.GetCurrentURL(id));
    }

    /**
     * Counts how many times the view occurs among the content view's children, so duplicates would
     * be caught.
     */
    private int countWebViews() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            n += content.getChildAt(i) == view ? 1 : 0;
        }
        return n;
    }

    @Test
    public void historyAndReload() {
        ShadowWebView shadow = shadowOf(view);
        assertFalse(manager.CanGoBack(id));
        shadow.pushEntryToHistory("https://example.com/1");
        shadow.pushEntryToHistory("https://example.com/2");
        // With two history entries and the update callback called, going back becomes possible,
        // and going forward is not yet possible.
        shadow.getWebViewClient().doUpdateVisitedHistory(view, "https://example.com/2", false);
        assertTrue(manager.CanGoBack(id));
        assertFalse(manager.CanGoForward(id));

        // Each move is checked against the shadow's invocation count and the new back and forward
        // state.
        manager.GoBack(id);
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(manager.CanGoForward(id));
        assertFalse(manager.CanGoBack(id));
        manager.GoForward(id);
        assertEquals(1, shadow.getGoForwardInvocations());
        assertTrue(manager.CanGoBack(id));

        manager.Reload(id);
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void hiddenColourAgentCookieCacheScript() {
        manager.SetHidden(id, true);
        assertEquals(View.INVISIBLE, view.getVisibility());
        manager.SetHidden(id, false);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The arguments are id, alpha, red, green and blue, matching the order of Color.argb.
        manager.SetBGColor(id, 128, 255, 0, 16);
        assertEquals(Color.argb(128, 255, 0, 16), shadowOf(view).getBackgroundColor());
        // The user agent call takes no id, yet it changes the settings of the existing view.
        manager.SetUserAgent("UnityAgent/1");
        assertEquals("UnityAgent/1", view.getSettings().getUserAgentString());
        // This overload takes URL, name, value and domain, and the cookie must then be readable
        // for that URL.
        manager.SetCookie("https://example.com/", "session", "abc", "example.com");
        assertTrue(CookieManager.getInstance().getCookie("https://example.com/").contains("session=abc"));
        manager.RemoveCache(id);
        assertTrue(shadowOf(view).wasClearCacheCalled());
        manager.EvalJavaScript(id, "document.title");
        assertEquals("document.title", shadowOf(view).getLastEvaluatedJavascript());
    }
}
