/*
 * Shows one web page in a WebView, with a progress dialog covering the load. onViewCreated reads
 * the URL from the "url" argument and uses a default address when none is given. onStart opens a
 * new progress dialog and loads the URL. The WebViewClient updates the dialog's message when a
 * page starts and closes it when a page finishes. onStop stops loading and closes the dialog, so
 * each start loads the page again with caching off.
 */
package com.garmevel.traxxaslink.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.util.StringUtil;

public class BrowserFragment extends GarmevelFragment {

    private WebView _webView;
    private String address = null;
    private ProgressDialog _progressDialog;

    /**
     * Adds nothing to WebChromeClient; it only gives the WebView a chrome client instance.
     */
    private class GarmevelWebChromeClient extends WebChromeClient {
    }

    public BrowserFragment() {
        _titleResourceId = R.string.Title_GarmevelWebBrowser;
        _trackingTitle = "browser";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        _webView = view.findViewById(R.id.webview_garmevel);
        if (_webView != null) {
            // Caching is off so that every load fetches the page again, and JavaScript is on for
            // the pages shown.
            _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.setWebChromeClient(new GarmevelWebChromeClient());
            _webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Shows the dialog again for in-page navigation if it still exists but is
                    // hidden. Once onPageFinished has nulled it, later navigations show no dialog.
                    if (_progressDialog != null && !_progressDialog.isShowing()) {
                        _progressDialog.show();
                    }
                    MainViewModel.i.log(Log.INFO, TAG, "shouldOverrideUrlLoading:" + url);
                    // Returning false lets the WebView load the URL itself instead of passing it
                    // to another app.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (_progressDialog != null) {
                        if (_progressDialog.isShowing()) {
                            _progressDialog.dismiss();
                        }
                        // Dropped after the first finished page, so later loads within the same
                        // start run without progress feedback.
                        _progressDialog = null;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (_progressDialog != null) {
                        // Moves the message on from "connecting" to "receiving" once the page
                        // begins arriving.
                        _progressDialog.setMessage(StringUtil.loc(R.string.Android_BrowserProgress_Message_ReceivingPage));
                    }
                }
            });

        } else {
            MainViewModel.i.log(Log.ERROR, TAG, "Unable to find the web view.");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            address = args.getString("url");
        }

        if (address == null) {
            MainViewModel.i.log(Log.ERROR, TAG, "BrowserFragment launched without a URL");
            // Keeps onStart from loading a null address.
            address = "https://rc-vehicles.example/";
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_activity != null && _activity.navBar != null) {
            _activity.navBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Closes any dialog left over from an earlier start before a new one is created.
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }

        if (_activity != null) {
            _progressDialog = ProgressDialog.show(_activity, StringUtil.loc(R.string.Android_BrowserProgress_Title_Loading), StringUtil.loc(R.string.Android_BrowserProgress_Message_Connecting), true);
            // Cancelable so the user can close a slow load's dialog; no cancel listener is set, so
            // the page keeps loading behind it.
            _progressDialog.setCancelable(true);
        }

        if (_webView != null) {
            // onViewCreated runs before onStart, so address is already set here.
            _webView.loadUrl(address);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_webView != null) {
            // Stops network work while the fragment is not visible; the next onStart loads the
            // page again.
            _webView.stopLoading();
        }
        if (_progressDialog != null) {
            if (_progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
            _progressDialog = null;
        }
    }

}
