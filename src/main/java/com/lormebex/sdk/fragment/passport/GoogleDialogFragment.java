/*
 * Shows the Google sign-in WebDialog, built with ACCOUNT_TYPE_GOOGLE, inside a DialogFragment.
 * onCreate builds the dialog once, unless setDialog supplied one first, and onCreateDialog returns
 * it. On a failed sign-in the completion listener removes this fragment and makes sure a
 * SignInFragment tagged "SignInFragment" fills "login_root"; this listener ignores successful
 * completions.
 */
package com.lormebex.sdk.fragment.passport;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.passport.WebDialog;
import com.lormebex.sdk.utils.ResUtil;

public class GoogleDialogFragment extends DialogFragment {

    public static final String TAG = "GoogleDialogFragment";
    private Dialog dialog;

    /**
     * Takes effect only if called before onCreate, which builds a dialog only while this field is
     * null.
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
            builder = new WebDialog.Builder(activity).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, PassportException error) {
                    if (error != null) {
                        error.printStackTrace();
                        // An existing SignInFragment means removing this fragment is enough;
                        // otherwise a tagged one is created so later lookups find it.
                        if (getFragmentManager().findFragmentByTag("SignInFragment") != null) {
                            getFragmentManager().beginTransaction().remove(GoogleDialogFragment.this).commit();
                        } else {
                            SignInFragment signInFragment = new SignInFragment();
                            getFragmentManager().beginTransaction().remove(GoogleDialogFragment.this).
                                    replace(ResUtil.getId(getActivity(), "login_root"), signInFragment, "SignInFragment").commit();
                        }
                    }
                }
            });
            dialog = builder.build(GumpPreference.ACCOUNT_TYPE_GOOGLE);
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
        // Only a WebDialog is resized on rotation or other configuration changes.
        if (dialog instanceof WebDialog) {
            ((WebDialog) dialog).resize();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps a retained instance's dialog from reporting a
        // dismissal when its view is torn down.
        if ((getDialog() != null) && (getRetainInstance())) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

}
