/*
 * Robolectric tests that drive MainActivity through its WebView: each test launches the activity,
 * takes the platform WebView the layout holds, and calls the WebViewClient and WebChromeClient
 * callbacks directly as the browser engine would. After each call the tests check the spinner and
 * error panel visibility, the last loaded address, started intents and whether the activity is
 * finishing. Work the activity posts to the main looper only runs when a test idles that looper,
 * so some asserts must come after an idle. One test swaps in ShadowRecordingWebView to see every
 * loadUrl call, since the stock shadow keeps only the last one.
 */
package co.telnofen.bxsdkdemo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Keeps every address the WebView is asked to load, scripts included. */
    @Implements(android.webkit.WebView.class)
    public static class ShadowRecordingWebView extends ShadowWebView {
        /**
         * One list per WebView instance, filled in call order, so a test can compare exact script
         * sequences; it grows for the whole life of the view, so tests clear it before the step
         * they check.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Delegating keeps ShadowWebView's last-loaded address and history working, so the
            // other asserts still hold under this shadow.
            super.loadUrl(url);
        }
    }

    private static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the loads and client
        // registration done at start have already happened when a test gets it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static android.webkit.WebView inner(MainActivity activity) {
        // The layout's SDK WebView wraps a platform android.webkit.WebView, and getView returns
        // that inner view; Robolectric shadows only the inner one.
        return (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
    }

    private static WebViewClient client(MainActivity activity) {
        // The activity registers its client on the inner view, so tests read it back from the
        // shadow rather than from the wrapper.
        return shadowOf(inner(activity)).getWebViewClient();
    }

    private static View view(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Only getUrl carries data; the other answers are fixed, and the headers are null, which the
     * interception code must tolerate.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void startLoadsHomePageOrGivenUrlWithSettings() {
        MainActivity home = launch(new Intent());
        // With no "url" extra the start page is Contants.url.
        assertEquals(Contants.url, shadowOf(inner(home)).getLastLoadedUrl());
        WebSettings settings = inner(home).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals("utf-8", settings.getDefaultTextEncodingName());

        MainActivity given = launch(new Intent().putExtra("url", "http://shop.example/goods.php?id=7"));
        assertEquals("http://shop.example/goods.php?id=7", shadowOf(inner(given)).getLastLoadedUrl());
    }

    @Test
    public void spinnerShowsWhilePageLoads() {
        MainActivity a = launch(new Intent());
        // Preset the opposite states so the asserts prove onPageStarted changes both views.
        view(a, R.id.net_error).setVisibility(View.VISIBLE);
        view(a, R.id.spin_kit).setVisibility(View.GONE);
        client(a).onPageStarted(inner(a), "http://shop.example/goods.php", null);
        assertEquals(View.VISIBLE, view(a, R.id.spin_kit).getVisibility());
        assertEquals(View.GONE, view(a, R.id.net_error).getVisibility());
        client(a).onPageFinished(inner(a), "http://shop.example/goods.php");
        assertEquals(View.GONE, view(a, R.id.spin_kit).getVisibility());
        assertEquals(View.GONE, view(a, R.id.net_error).getVisibility());
        // After a clean load the panel has no listener, so only an error makes it tappable.
        assertFalse(view(a, R.id.net_error).hasOnClickListeners());
    }

    @Test
    public void errorPanelShowsAndItsTapReloadsTheFailedPage() {
        MainActivity a = launch(new Intent());
        String failed = "http://shop.example/goods.php?id=9";
        client(a).onPageStarted(inner(a), failed, null);
        // -2 comes from the platform's ERROR_ codes; the failing address is kept for the retry
        // tap.
        client(a).onReceivedError(inner(a), -2, "net::ERR_NAME_NOT_RESOLVED", failed);
        assertEquals(View.GONE, view(a, R.id.spin_kit).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.net_error).getVisibility());
        client(a).onPageFinished(inner(a), failed);
        // onPageFinished still fires after a failure and must not hide the panel.
        assertEquals(View.VISIBLE, view(a, R.id.net_error).getVisibility());
        assertTrue(view(a, R.id.net_error).performClick());
        assertEquals(failed, shadowOf(inner(a)).getLastLoadedUrl());
    }

    @Test
    public void errorTitleShowsThePanelThatReloads() {
        MainActivity a = launch(new Intent());
        String failed = "http://shop.example/category.php?id=3";
        client(a).onPageStarted(inner(a), failed, null);
        // A page whose title is this text counts as a failed load, exactly like onReceivedError.
        shadowOf(inner(a)).getWebChromeClient().onReceivedTitle(inner(a), "网页无法打开");
        assertEquals(View.GONE, view(a, R.id.spin_kit).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.net_error).getVisibility());
        client(a).onPageFinished(inner(a), failed);
        assertTrue(view(a, R.id.net_error).performClick());
        assertEquals(failed, shadowOf(inner(a)).getLastLoadedUrl());
    }

    @Test
    public void webLinksLoadInsideOthersOpenAnIntent() {
        MainActivity a = launch(new Intent());
        // A web address returns true and is loaded in the same view; no activity starts.
        assertTrue(client(a).shouldOverrideUrlLoading(inner(a), "https://shop.example/goods.php?id=5"));
        assertEquals("https://shop.example/goods.php?id=5", shadowOf(inner(a)).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Two history entries make canGoBack true before the non-web link is handled.
        shadowOf(inner(a)).pushEntryToHistory(Contants.url);
        shadowOf(inner(a)).pushEntryToHistory("https://shop.example/goods.php?id=5");
        assertTrue(client(a).shouldOverrideUrlLoading(inner(a), "tel:10086"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:10086"), started.getData());
        // After handing the link to another app the view goes back to the start page.
        assertEquals(Contants.url, shadowOf(inner(a)).getLastLoadedUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // History is cleared by work posted with a delay above 400 ms and at most 500 ms, so
        // canGoBack flips only between these two idles.
        assertTrue(inner(a).canGoBack());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(inner(a).canGoBack());
    }

    @Test
    public void popUpWindowOpensItsAddressThroughAnIntent() {
        MainActivity a = launch(new Intent());
        android.webkit.WebView.WebViewTransport transport = inner(a).new WebViewTransport();
        Message message = new Handler(getMainLooper()).obtainMessage(0, transport);
        // onCreateWindow must return true and put a new WebView into the transport; idling
        // delivers the message that makes it visible here.
        assertTrue(shadowOf(inner(a)).getWebChromeClient().onCreateWindow(inner(a), false, true, message));
        shadowOf(getMainLooper()).idle();
        android.webkit.WebView popUp = transport.getWebView();
        // Unlike the main view, the pop-up sends even https addresses out through an ACTION_VIEW
        // intent.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://pay.example/order"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://pay.example/order"), started.getData());

        // checkActivities(true) makes startActivity throw when no app handles the intent; this
        // scheme has none, so the call must catch the failure, still return true and leave the
        // activity open.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "weixin://dl/business"));
        assertFalse(a.isFinishing());
    }

    @Test
    @Config(shadows = ShadowRecordingWebView.class)
    public void cleanUpScriptsRunAfterPagesAndPageScriptsOnlyOnTheirPages() {
        MainActivity a = launch(new Intent());
        // Shadow.extract returns the recording shadow installed by @Config; clear() drops the
        // loads made during launch.
        List<String> loaded = ((ShadowRecordingWebView) Shadow.extract(inner(a))).loaded;

        loaded.clear();
        client(a).onPageFinished(inner(a), "http://shop.example/goods.php");
        // Every finished page gets the three hide scripts, in this order.
        assertEquals(Arrays.asList(a.hideNodeByJs1(), a.hideNodeByJs2(), a.hideNodeByJs3()), loaded);

        loaded.clear();
        client(a).onPageFinished(inner(a), "http://shop.example/regist.php?phone=13800000000");
        // This page gets the three hide scripts first, then the rule text, the agreement text and
        // a script for the rule link at indexes 3 to 5.
        assertEquals(6, loaded.size());
        assertEquals(a.setRuleTextByJs(), loaded.get(3));
        assertEquals(a.setAgreementTextByJs(), loaded.get(4));
        assertTrue(loaded.get(5).contains("document.querySelector('.color_red.ruleAction')"));

        loaded.clear();
        client(a).onPageFinished(inner(a), "http://shop.example/help/content.php?id=120");
        // Help content pages get three text replacements after the hide scripts, in the asserted
        // order with the longest search text first.
        assertEquals(Arrays.asList(a.getReplaceAllInnerHTML("青禾传媒", "星河童趣"),
                a.getReplaceAllInnerHTML("青禾商城", "星河童趣"),
                a.getReplaceAllInnerHTML("青禾", "星河童趣")), loaded.subList(3, loaded.size()));
    }

    @Test
    public void blockedImagesGetAnEmptyResponse() {
        MainActivity a = launch(new Intent());
        for (String url : new String[] {"http://shop.example/images/group-rule.jpg?r=123",
                "http://img.example/20190509165031489.jpg@!q75", "http://img.example/20190509140505434.jpg@!q75"}) {
            android.webkit.WebResourceResponse response = client(a).shouldInterceptRequest(inner(a), request(url));
            assertNotNull(url, response);
            // A non-null response with null data blocks the image; returning null would let the
            // WebView load it normally.
            assertNull(response.getData());
        }
        // The same image without the "@!q75" suffix is not intercepted.
        assertNull(client(a).shouldInterceptRequest(inner(a), request("http://img.example/20190509165031489.jpg")));
    }

    @Test
    public void backOnTopPagesClosesOtherKeysDoNot() {
        // On these top pages back closes the activity even though history could go back.
        for (String top : new String[] {Contants.url, "http://shop.example/flashsale.php",
                "http://shop.example/category.php", "http://shop.example/shopping/cart.php", "http://shop.example/user/"}) {
            MainActivity a = launch(new Intent());
            // A fresh activity for each address keeps the previous one's finished state from
            // leaking in.
            shadowOf(inner(a)).setCanGoBack(true);
            client(a).onPageStarted(inner(a), top, null);
            // Keys other than back return false and keep their default handling.
            assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            assertFalse(top, a.isFinishing());
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(top, a.isFinishing());
        }
    }

    @Test
    public void backElsewhereGoesBackOrClosesOtherKeysDefault() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        MainActivity a = launch(new Intent());
        shadowOf(inner(a)).setCanGoBack(true);
        client(a).onPageStarted(inner(a), "http://shop.example/goods.php", null);
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Off the top pages back calls goBack once and keeps the activity open.
        assertEquals(1, shadowOf(inner(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // A fresh view has no history, so back must finish the activity instead.
        MainActivity none = launch(new Intent().putExtra("url", "http://shop.example/goods.php"));
        client(none).onPageStarted(inner(none), "http://shop.example/goods.php", null);
        assertTrue(none.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(none.isFinishing());
    }

    @Test
    public void gotoqqClearsTheWebViewMargins() {
        RelativeLayout.LayoutParams plain = (RelativeLayout.LayoutParams) view(launch(new Intent()), R.id.webview).getLayoutParams();
        // The default layout gives the WebView positive top and bottom margins; the gotoqq extra
        // zeroes both.
        assertTrue(plain.topMargin > 0 && plain.bottomMargin > 0);
        MainActivity a = launch(new Intent().putExtra("gotoqq", true));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view(a, R.id.webview).getLayoutParams();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void qqBrowserBadgeIsHiddenOnLayout() {
        MainActivity a = launch(new Intent());
        TextView badge = new TextView(a);
        badge.setText("QQ浏览器");
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(badge);
        // Idling lets layout passes run, and the activity hides any TextView with this text once
        // layout happens, even one added after launch.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dip2pxScalesByDensityAndRounds() {
        MainActivity a = launch(new Intent());
        // xhdpi gives density 2.0: 10 × 2 = 20, and 1.3 × 2 = 2.6 rounds to 3, where truncation
        // would give 2.
        assertEquals(20, a.dip2px(10));
        assertEquals(3, a.dip2px(1.3f));
    }
}
