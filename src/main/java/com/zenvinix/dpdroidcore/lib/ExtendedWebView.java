package com.zenvinix.dpdroidcore.lib;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A WebViewClient that shows the given progress bar while a page loads.
 */
public class ExtendedWebView extends WebViewClient {
    private final ProgressBar _pBar;

    public ExtendedWebView(ProgressBar pBar) {
        _pBar = pBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        _pBar.setVisibility(View.VISIBLE);
    }
}
