/*
 * Shows a web page in a WebView and exposes a JSPassport object to its scripts under the name
 * "sdk". The URL comes from the fragment's arguments under Constants.Keys.URL. JavaScript and DOM
 * storage are on, and saved passwords and form data are off. A WebViewClient keeps each navigation
 * inside this view and offers the bridge to the new URL through Utils.offerBridge. It also shows
 * the progress bar while a page loads and lets the back key step through page history before
 * default handling.
 */
package com.lormebex.sdk.fragment.passport;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;
import com.lormebex.sdk.web.JSPassport;

public class WebFragment extends Fragment {
    private final String TAG = "WebFragment";

    /**
     * Starts empty and is replaced from the arguments in onActivityCreated.
     */
    String url = "";

    private WebView webView;

    private ProgressBar loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResUtil.getLayoutId(getActivity(), "fragment_web"), container, false);
        webView = root.findViewById(ResUtil.getId(getActivity(), "mycard_web"));
        loading = root.findViewById(ResUtil.getId(getActivity(), "loading_prog"));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() is dereferenced, so the fragment must be created with an arguments
        // Bundle.
        url = getArguments().getString(Constants.Keys.URL);

        webView.setWebViewClient(webClient);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Scripts reach this object as window.sdk; the same class is offered again on each
        // navigation below.
        webView.addJavascriptInterface(new JSPassport(getActivity(), 0), "sdk");
        webView.loadUrl(url);
    }

    private WebViewClient webClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the URL in this same view and returns true, so links stay inside the fragment
            // instead of opening another app.
            Utils.offerBridge(view, url, new JSPassport(getActivity(), 0));
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Handles only the back key's down event; it goes back a page when history exists and
            // otherwise leaves the key to default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (view.canGoBack()) {
                    view.goBack();
                    return true;
                }
            }
            return super.shouldOverrideKeyEvent(view, event);
        }
    };
}
