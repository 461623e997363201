/*
 * Runs a login for the platform named in the arguments while a progress dialog is shown, then
 * reports to GumpSDK.USER_STATE_LISTENER and finishes the host activity. onCreate gets the
 * Passport and the dialog, onActivityCreated starts the login with this fragment as the
 * UICallback, and onActionSucced or onError closes the dialog and ends the flow.
 */
package com.lormebex.sdk.fragment.passport;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;

public class LogingDialogFragment extends DialogFragment implements UICallback {

    private final static String TAG = "AutoLoginFragment";
    private ProgressDialog dialog;
    private Passport passport;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passport = Passport.getInstance(getActivity());
        // The ProgressDialog is made once per instance and handed out by onCreateDialog.
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires an arguments Bundle; a missing "actionType" reads as 0 and is passed on as the
        // platform.
        Bundle bundle = getArguments();
        int platform = bundle.getInt("actionType");
        passport.dispatchLogin(this, platform, this);
    }

    @Override
    public void onDestroyView() {
        if ((getDialog() != null) && (getRetainInstance())) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onActionSucced(int action, Object extra) {
        // Closes the dialog and hands extra to the listener as a GumpUser, so a success must carry
        // the user; the activity is finished even with no listener set.
        dismiss();
        if (GumpSDK.USER_STATE_LISTENER != null) {
            GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) extra);
        }
        getActivity().finish();
    }

    @Override
    public void onError(int code, String message) {
        dismiss();
        Logger.d(TAG, message);
        // Codes other than the two below leave the toast text empty.
        String tip = "";
        // Only CODE_NETWORK_ERROR and CODE_ERR get the login_fail text.
        switch (code) {
            case UICallback.CODE_NETWORK_ERROR:
            case UICallback.CODE_ERR:
                tip = ResUtil.getString(getContext(), "login_fail");
                break;
        }
        Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
        if (GumpSDK.USER_STATE_LISTENER != null) {
            // The listener always gets CODE_ERROR and a fixed message, whatever failed.
            GumpSDK.USER_STATE_LISTENER.onLoginFailed(LoginStateListener.CODE_ERROR, "can't process auto-login");
        }
        // The activity is finished on every error, as on success.
        getActivity().finish();
    }


}
