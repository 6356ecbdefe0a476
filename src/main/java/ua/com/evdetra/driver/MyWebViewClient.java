/*
 * Keeps every link click inside the same WebView by loading the URL there and reporting it
 * handled.
 */
package ua.com.evdetra.driver;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient {

    MyWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
