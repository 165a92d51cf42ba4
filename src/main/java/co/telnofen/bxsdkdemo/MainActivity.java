/*
 * Shows one WebView that loads the intent's "url" extra or the default address, and edits each
 * loaded page with injected JavaScript. MyWeb sets up every client before the first load. The url
 * field, net_err, the spinner and the error panel are shared by the callbacks: onPageStarted
 * records the address and clears the flag, error callbacks set it, and onPageFinished reads it to
 * decide whether to show the retry panel. onKeyDown uses the recorded address to decide whether
 * Back leaves the activity.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    /**
     * Read from the "gotoqq" extra; when true, every onResume zeroes the WebView's top and bottom
     * margins.
     */
    private boolean gotoqq=false;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Address of the last started page, written by onPageStarted and compared exactly in
     * onKeyDown; empty before the first load.
     */
    private String url="";
    /**
     * Set by load errors or by the error-page title, cleared in onPageStarted, and read in
     * onPageFinished.
     */
    private boolean net_err=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local, not the url field, becomes url_top in MyWeb.
        String url = getIntent().getStringExtra("url");
        if (url == null) url = Contants.url;
        gotoqq=getIntent().getBooleanExtra("gotoqq",false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        MyWeb(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(gotoqq){
            // The casts need a RelativeLayout parent; with any other parent they throw, and the
            // exception is only logged.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin=0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin=0;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.625 gives
     * 26.25 + 0.5 = 26.75, so 26 px.
     */
    public  int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    private void MyWeb(final String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String s) {
                Log.e("ssssssss",s);
                // A page with this error title is treated like a load error, even if
                // onReceivedError never fires.
                if ("网页无法打开".equals(s)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_err=true;
                }
                super.onReceivedTitle(view, s);
            }

            @Override
            public boolean onCreateWindow(WebView view, final boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.e("ssssssss","onCreateWindow");
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        // Some settings are set more than once and the last call wins, so overview mode ends up
        // on.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件
        webSettings.setDisplayZoomControls(false); // 隐藏原生的缩放控件

        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true); // 启用地理定位
        webSettings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true); // 启用Application Caches功能.
        webSettings.setUseWideViewPort(true);

        webSettings.setSupportZoom(true);    //支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Needed for onCreateWindow to be called; without it, pop-up links load in this view.
        webSettings.setSupportMultipleWindows(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);      //允许JS自动打开窗口
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        // Each layout pass searches the whole window for views matching the label and hides the
        // first match, so a matching view added later is still caught.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView=new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView,"QQ浏览器",View.FIND_VIEWS_WITH_TEXT);
                if(outView.size()>0){
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            //对打开的每个页面的点击动作
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String  urls) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                if (urls.startsWith("http") || urls.startsWith("https"))
                {//当url为http或者是https格式的时候，他会自动在内核中执行，而不是新开一个系统浏览器。
                    view.loadUrl(urls);

                }else
                {
                    try {
                        Log.e("ssssssss","clearHistory");
                        // If no app handles the scheme, startActivity throws before the reload, so
                        // the page and its history stay as they were.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls)));
                        // After the reload from url_top has had 500 ms to begin, the back list is
                        // cleared, so Back cannot return to the page that held the link.
                        view.loadUrl(url_top);//还原执行到的url
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearHistory();
                            }
                        },500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return true;


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("ssssssss",url);
                // The parameter shadows the field, hence MainActivity.this; every new load starts
                // with the spinner shown and the error flag cleared.
                MainActivity.this.url=url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err=false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The retry click handler is attached later, in onPageFinished.
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err=true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // These image addresses get a new, unfilled WebResourceResponse so the WebView
                // does not fetch them.
                String url=webResourceRequest.getUrl().toString();
               if (url.contains("/group-rule.jpg?r=123")){
                        return new WebResourceResponse();
                    }
                if (url.contains("/20190509165031489.jpg@!q75")||url.contains("/20190509140505434.jpg@!q75")){
                    return new WebResourceResponse();
                }
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageFinished(final WebView webView, final String pageUrl) {
                Log.e("ssssssss","onPageFinished");
                super.onPageFinished(webView, pageUrl);
                // Each script is its own javascript: load because a selector that finds nothing
                // throws and ends its script; kept separate, one missing element doesn't stop the
                // others.
                webView.loadUrl(hideNodeByJs1());
                webView.loadUrl(hideNodeByJs2());
                webView.loadUrl(hideNodeByJs3());
                // This is a substring match, so the registration page qualifies with any phone
                // value.
                if (pageUrl.contains("http://shop.example/regist.php?phone=")){
                    webView.loadUrl(setRuleTextByJs());
                    webView.loadUrl(setAgreementTextByJs());
                    webView.loadUrl(setRuleActionTextByJs());
                }
                if(pageUrl.contains("http://shop.example/help/content.php?id=120")){
                    // The two longer names are replaced before their shared prefix; in the reverse
                    // order, the prefix replacement would rewrite them first and their patterns
                    // would never match.
                    webView.loadUrl(getReplaceAllInnerHTML("青禾传媒","星河童趣"));
                    webView.loadUrl(getReplaceAllInnerHTML("青禾商城","星河童趣"));
                    webView.loadUrl(getReplaceAllInnerHTML("青禾","星河童趣"));
                }
                // Clicking the panel reloads the finished page; each failed finish sets a fresh
                // listener in place of the last one.
                if(net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl(pageUrl);
                            Log.e("ssssssss","重新记载网页:"+pageUrl);
                        }
                    });
                }else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }

        });

        webView.loadUrl(url_top);
    }


    /**
     * Replaces the text of the first two paragraphs in .context; the script stops if .context is
     * missing.
     */
    public String setAgreementTextByJs(){
        return "javascript:(function() { var lis = document.querySelector('.context').getElementsByTagName('p')[0];lis.innerText=\"《星河童趣学习用户注册协议》\";" +
                "var lis = document.querySelector('.context').getElementsByTagName('p')[1];lis.innerText=\"在您注册成为星河童趣学习（以下简称“本站”）用户的过程中，请您务必在仔细阅读、充分理解本协议中的各个条款后，再点击同意，一旦您点击同意，将视为您将遵守本协议：\";})()";
    }
    private String setRuleActionTextByJs(){
        return "javascript:(function() { var lis = document.querySelector('.color_red.ruleAction');" +
                "lis.innerText=\"《星河童趣学习注册协议及隐私政策》\";})()";
    }

    public String setRuleTextByJs(){
        return "javascript:(function() { var lis = document.querySelector('.rank-content.rule').getElementsByTagName('div')[1];" +
                "lis.innerText=\"《星河童趣学习注册协议及隐私政策》\";})()";
    }
    /**
     * If the first query finds nothing, the script throws and the second element stays visible.
     */
    public String hideNodeByJs1(){
        return "javascript:(function() { var temp = document.querySelector('.paddingbuding01.bg01.display_block.margintop10.bdbottom01');temp.style.display=\"none\";" +
                "var temp = document.querySelector('.paddingbuding01.bg01.display_block');temp.style.display=\"none\";" +
                "})()";
    }
    /**
     * With fewer than five li items, the script throws and hides nothing.
     */
    public String hideNodeByJs2(){
        return "javascript:(function() { var temp = document.querySelector('.bc-f.df.fw-w').getElementsByTagName('li')[4];temp.style.display=\"none\";})()";
    }
    public String hideNodeByJs3(){
        return "javascript:(function() { var temp = document.getElementById('2352244').getElementsByTagName('a')[0];temp.style.display=\"none\";})()";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns true, so the system never handles it as well; other keys pass to
        // Activity.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && (Contants.url.equals(url) ||"http://shop.example/flashsale.php".equals(url)
                ||"http://shop.example/category.php".equals(url)
                ||"http://shop.example/shopping/cart.php".equals(url)
                ||"http://shop.example/user/".equals(url))){
            finish();
        }else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    break;
                default:
                    ret = super.onKeyDown(keyCode, event);
                    break;
            }
        }
        return ret;
    }

    /**
     * title becomes a regular expression with the g and m flags, and both values sit inside
     * double-quoted JavaScript strings, so quotes or backslashes break the script and regex
     * metacharacters in title are not matched literally. Resetting innerHTML rebuilds the whole
     * body.
     */
    public String getReplaceAllInnerHTML(String title,String newTitle){
        return "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");})()";
    }


}
