/*
 * Hosts a WebView that opens the URL passed as the "url" extra and shows a progress dialog from
 * page start to page finish. Before each page starts, the saved app cookie string is copied into
 * the WebView's cookie store. Load errors are posted to a Handler that swaps in bundled 404 or 500
 * pages. The "jsObj" bridge lets page script open external links, change the title, set a menu
 * value that getLoadUrl appends to later loads, and close the screen with a result.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;
import com.jalvezo.cloudplatform.R;

public class ActivityWebview extends xwhActivity {
    private AQuery aq;
    public WebView webView;
    private String title = "", loadURL = "";
    /**
     * Set to ERROR_HOST_LOOKUP once the 404 page has been shown.
     */
    private int status = 0;
    //子菜单地址
    private String menuURL = null;
    /**
     * Non-null only while a page is loading; onPageFinished and onKeyDown dismiss it and reset it
     * to null.
     */
    private ProgressDialog myDialog;
    private Handler handler;


    //初始化Url地址
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = (WebView) findViewById(R.id.web);
        aq = new AQuery(this);
        loadURL = getIntent().getStringExtra("url");
        buildWebView();
        loadFirstPage();
    }

    public void buildWebView() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WebViewClient.ERROR_HOST_LOOKUP:    //404
                        // Host-lookup failures show the bundled 404 page; error codes 0 and 2 show
                        // the 500 page, and any other code is ignored.
                        status = WebViewClient.ERROR_HOST_LOOKUP;
                        webView.loadUrl("file:///android_asset/404.html");
                        break;

                    case 0:
                    case 2:
                        webView.loadUrl("file:///android_asset/500.html");
                        break;
                }
            }
        };

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);//support zoom
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUserAgentString("");//清空浏览器标识
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setJavaScriptEnabled(true);//open javascript
        //javascript
        webView.addJavascriptInterface(new JsObj(this), "jsObj");
        webView.requestFocus(); // touch get focus

        //receives the page title
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (title != null) {
                    if (title.length() > 20) {
                        // Titles longer than 20 characters are cut to 20 plus "..."; e.g. a
                        // 25-character title shows as its first 20 characters and "...". A null
                        // title leaves the current text unchanged.
                        title = title.substring(0, 20) + "...";
                    }
                    aq.id(R.id.web_view_title).text(title);
                }
                super.onReceivedTitle(view, title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            //shows network error
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Message msg = handler.obtainMessage();
                msg.what = errorCode;
                handler.sendMessage(msg);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is routed through getLoadUrl so the menu parameter is added,
                // and true is returned because the page is loaded here instead of by the WebView.
                view.loadUrl(getLoadUrl(url));
                return true;
            }

            //showing the loading page;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A dialog is created only when none is showing, so redirects that start several
                // pages before one finishes do not stack dialogs.
                if (myDialog == null) {
                    myDialog = ProgressDialog.show(ActivityWebview.this, "", "加载中...", true);
                }
                syncCookies(ActivityWebview.this, url, application.getConfig().appCookie);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (myDialog != null) {
                    myDialog.dismiss();
                    myDialog = null;
                }
                super.onPageFinished(view, url);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                // Downloads are not handled in the WebView; the URL is handed to whatever activity
                // can view it.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }


    //js declaration
    class JsObj {
        private Context context;

        public JsObj(Context ctx) {
            this.context = ctx;
        }

        //open taobao links
        @JavascriptInterface
        public String openTB(String msg) {
            // Only URLs containing the checked domain string are opened externally, yet "success"
            // is returned in either case.
            if (msg.contains(".taobao.com")) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(msg);
                intent.setData(content_url);
                startActivity(intent);
            }
            return "success";
        }

        @JavascriptInterface
        public void alert(String words) {

        }

        @JavascriptInterface
        public void subMenu(String title, String url) {
            if (url != null) {
                if (url.length() > 20) {
                    // The url argument, cut to 20 characters plus "...", becomes the visible
                    // title, while the title argument is what gets stored in menuURL.
                    url = url.substring(0, 20) + "...";
                }
                aq.id(R.id.web_view_title).text(url);
                menuURL = title;
            }
        }

        //回復上一頁
        @JavascriptInterface
        public void goResult(int isSuccess) {
            // A value of 200 sets RESULT_OK before closing; any other value closes without setting
            // a result here.
            if (isSuccess == 200) {
                setResult(RESULT_OK);
                finish();
            } else {
                finish();
            }
        }
    }

    // load the first page
    public void loadFirstPage() {
        // With no network the WebView is left blank; nothing is loaded and no error page is shown.
        if (!application.isNetworkConnected()) {
            return;
        }
        webView.loadUrl(getLoadUrl(loadURL));
    }


    //load the page
    public void load_page(View v) {
        String url = webView.getUrl();
        // Reloads the current page through getLoadUrl, so the menu parameter is added if one is
        // set.
        webView.loadUrl(getLoadUrl(url));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the loading dialog is shown, any key only dismisses it and is consumed, so a first
        // Back press does not leave the page.
        if (myDialog != null) {
            myDialog.dismiss();
            myDialog = null;
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back walks the WebView history while there is any and finishes the activity only
            // when none is left; other keys are not consumed.
            if (webView.canGoBack()) {
                Intent result = new Intent();
                setResult(RESULT_OK, result);
                webView.goBack();
                return true;
            } else {
                finish();
                return true;
            }
        }
        return false;
    }

    //this is to add the additional parameters in the url
    public String getLoadUrl(String url) {
        // With no menu value the URL is returned unchanged. Otherwise "?" or "&" is chosen by
        // whether a query exists; e.g. menuURL "m1" turns "a/b" into "a/b?menuUrl=m1" and
        // "a/b?x=1" into "a/b?x=1&menuUrl=m1".
        if (menuURL != null) {
            if (url.contains("?")) url += "&menuUrl=" + menuURL;
            else url += "?menuUrl=" + menuURL;
        }
        return url;
    }


    //Synchronize the cookies to webview
    public static void syncCookies(Context context, String url, String cookies) {
        // CookieSyncManager.getInstance requires createInstance to have been called first, so this
        // line must come before the loop.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The stored string is split on ";" and each piece is set as its own cookie for the URL;
        // e.g. "a=1;b=2" sets "a=1" and then "b=2", with a sync after each.
        String[] ck = cookies.split(";");
        for (String ck0 : ck) {
            cookieManager.setCookie(url, ck0);
            CookieSyncManager.getInstance().sync();
        }
    }

}
