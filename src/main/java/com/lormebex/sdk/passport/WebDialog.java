package com.lormebex.sdk.passport;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.utils.Utils;
import com.lormebex.sdk.web.JSPassport;

/**
 * Dialog with a WebView that loads the server's web login page for one login type: Facebook,
 * Google or Line. The page calls the "sdk" interface (JSPassport) to finish the login; an error
 * found by the filter, a page that fails to load, or a cancel ends the dialog and reaches the
 * complete listener.
 */
public class WebDialog extends Dialog {

    /**
     * Turns a URL the dialog is about to load into the error it carries, or null when it carries
     * none.
     */
    public interface ErrorFilter {
        Exception onErrorFilter(String url);
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, PassportException error);
    }

    private final int loginType;
    private final ErrorFilter errorFilter;
    private final OnCompleteListener onCompleteListener;
    private boolean isCompleted = false;
    private WebView webView;

    private WebDialog(Context context, int loginType, ErrorFilter errorFilter, OnCompleteListener onCompleteListener) {
        super(context);
        this.loginType = loginType;
        this.errorFilter = errorFilter;
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * Back or a touch outside cancels the dialog. Handled here, not by a cancel listener, because
     * the hosting DialogFragment sets its own listener on the dialog.
     */
    @Override
    public void cancel() {
        super.cancel();
        complete(new PassportException(PassportException.OPERATION_CANCELED));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // JSPassport finishes the activity, so it gets the hosting activity, not the dialog's
        // themed wrapper of it; the DialogFragment sets the owner before showing the dialog.
        final JSPassport bridge = new JSPassport(getOwnerActivity(), loginType);
        webView.addJavascriptInterface(bridge, "sdk");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.offerBridge(view, url, bridge);
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Exception error = errorFilter == null ? null : errorFilter.onErrorFilter(url);
                if (error != null) {
                    view.stopLoading();
                    complete(error instanceof PassportException ? (PassportException) error : new PassportException(error));
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                PassportException error = new PassportException(description);
                error.setType(PassportException.SERVICE_EXCEPTION);
                complete(error);
            }
        });
        setContentView(webView);
        resize();
        webView.loadUrl(Constants.getServerUri() + getPagePath(loginType));
    }

    private static String getPagePath(int loginType) {
        switch (loginType) {
            case GumpPreference.ACCOUNT_TYPE_FB:
                return Constants.MODEL_FB_WEB;
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                return Constants.MODEL_GOOGLE_WEB;
            default:
                return Constants.MODEL_LINE_WEB;
        }
    }

    /**
     * Fits the window to the screen, e.g. after a rotation.
     */
    public void resize() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Ends the dialog once; later errors of the same dialog are dropped.
     */
    private void complete(PassportException error) {
        if (isCompleted) {
            return;
        }
        isCompleted = true;
        dismiss();
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(null, error);
        }
    }

    public static class Builder {
        private final Context context;
        private ErrorFilter errorFilter;
        private OnCompleteListener onCompleteListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setErrorFilter(ErrorFilter errorFilter) {
            this.errorFilter = errorFilter;
            return this;
        }

        public Builder setOnCompleteListener(OnCompleteListener onCompleteListener) {
            this.onCompleteListener = onCompleteListener;
            return this;
        }

        public WebDialog build(int loginType) {
            return new WebDialog(context, loginType, errorFilter, onCompleteListener);
        }
    }
}
