/*
 * Shows the Facebook sign-in WebDialog, built with ACCOUNT_TYPE_FB, inside a DialogFragment and
 * turns error redirects into PassportException values. onCreate builds the dialog once, unless
 * setDialog supplied one first, and onCreateDialog hands that same dialog to the fragment. The
 * error filter reads fields from redirects under the server URI through parseResponseUri and
 * parseUrlQueryString. On a failure the completion listener removes this fragment and makes sure a
 * SignInFragment tagged "SignInFragment" is in place.
 */
package com.lormebex.sdk.fragment.passport;

import android.app.Dialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.passport.WebDialog;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FacebookDialogFragment extends DialogFragment {

    private static final String TAG = "FacebookDialogFragment";
    private static final int API_EC_DIALOG_CANCEL = 4201;
    private Dialog dialog;

    /**
     * Takes effect only when called before onCreate, which builds a dialog only while this field
     * is null.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();

        WebDialog.Builder builder;

        if (dialog == null) {
            builder = new WebDialog.Builder(activity).setErrorFilter(new WebDialog.ErrorFilter() {
                public Exception onErrorFilter(String url) {
                    // Only redirects to the server URI are inspected; for any other URL the filter
                    // returns null, meaning no error.
                    if ((url.startsWith(Constants.getServerUri()))) {
                        Bundle values = parseResponseUri(url);
                        String error = values.getString("error");
                        if (error == null) {
                            error = values.getString("error_type");
                        }

                        String description = values.getString("error_msg");
                        if (description == null) {
                            description = values.getString("error_message");
                        }

                        if (description == null) {
                            description = values.getString("error_description");
                        }

                        // -1 stands for no error code; it stays -1 when error_code is absent,
                        // empty or not an integer, such as "abc".
                        int apiErrorCode = -1;
                        String apiErrorCodeString = values.getString("error_code");
                        if (!TextUtils.isEmpty(apiErrorCodeString)) {
                            try {
                                apiErrorCode = Integer.parseInt(apiErrorCodeString);
                            } catch (NumberFormatException e) {
                                // not a number: keep -1
                            }
                        }

                        // With no error, no description and no code, the redirect counts as
                        // success, so null is returned.
                        if ((TextUtils.isEmpty(error)) && (TextUtils.isEmpty(description)) && (apiErrorCode == -1)) {
                            return null;
                        }

                        if (((error != null) && ((error.equals("access_denied")) || (error.equals("OAuthAccessDeniedException"))))) {
                            return new PassportException(PassportException.OPERATION_CANCELED);
                        }

                        // Example: a redirect ending in ?error_code=4201 has no error or
                        // description, yet 4201 equals API_EC_DIALOG_CANCEL, so it is reported as
                        // a cancel.
                        if (apiErrorCode == API_EC_DIALOG_CANCEL) {
                            return new PassportException(PassportException.OPERATION_CANCELED);
                        }
                        // Everything else becomes a SERVICE_EXCEPTION carrying the description,
                        // which may be null when only error or error_code was present.
                        PassportException e = new PassportException(description);
                        e.setType(PassportException.SERVICE_EXCEPTION);
                        return e;
                    }
                    return null;
                }
            }).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, PassportException error) {
                    if (error != null) {
                        error.printStackTrace();
                        // If a SignInFragment is already registered under that tag, removing this
                        // fragment is enough; otherwise a new one replaces "login_root" under the
                        // same tag so later lookups find it.
                        if (getFragmentManager().findFragmentByTag("SignInFragment") != null) {
                            getFragmentManager().beginTransaction().remove(FacebookDialogFragment.this).commit();
                        } else {
                            SignInFragment signInFragment = new SignInFragment();
                            getFragmentManager().beginTransaction().remove(FacebookDialogFragment.this).
                                    replace(ResUtil.getId(getActivity(), "login_root"), signInFragment, "SignInFragment").commit();
                        }
                    }
                }
            });
            dialog = builder.build(GumpPreference.ACCOUNT_TYPE_FB);
        }
    }



    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            setShowsDialog(false);
        }

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a WebDialog can be resized; a plain Dialog passed through setDialog is left as is.
        if (dialog instanceof WebDialog) {
            ((WebDialog) dialog).resize();
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dialog outlives the view, so clearing the dismiss message
        // stops the view teardown from reporting a dismissal.
        if ((getDialog() != null) && (getRetainInstance())) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    protected Bundle parseResponseUri(String url) {
        Uri u = Uri.parse(url);

        Bundle b = parseUrlQueryString(u.getQuery());
        b.putAll(parseUrlQueryString(u.getFragment()));

        return b;
    }

    /**
     * Returns an empty Bundle for a null or empty string. Each &-separated pair is split on "=":
     * two parts give a decoded key and value, one part gives the key with "". Example:
     * "a=1&b=&c=x=y" yields a = "1" and b = "", while c is dropped because it splits into three
     * parts. A repeated key keeps its last value.
     */
    public Bundle parseUrlQueryString(String queryString) {
        Bundle parameters = new Bundle();

        if (!TextUtils.isEmpty(queryString)) {
            String[] parameterPairs = queryString.split("&");
            for (String argsInString : parameterPairs) {
                String[] s = argsInString.split("=");
                try {
                    if (s.length == 2)
                        parameters.putString(URLDecoder.decode(s[0], "UTF-8"), URLDecoder.decode(s[1], "UTF-8"));
                    else if (s.length == 1)
                        parameters.putString(URLDecoder.decode(s[0], "UTF-8"), "");
                } catch (UnsupportedEncodingException e) {
                    Logger.d(TAG, e.getMessage());
                }
            }
        }
        return parameters;
    }
}
