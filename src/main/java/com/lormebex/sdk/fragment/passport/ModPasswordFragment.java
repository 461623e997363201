/*
 * Change-password screen whose submit and reset actions check the fields locally before calling
 * Passport, showing a ProgressDialog while the request runs. onCreateView binds the views,
 * onActivityCreated fills in a stored user name and installs the click handlers, and
 * onActionSucced or onError close the dialog and show a toast. After a success the screen either
 * pops the back stack or swaps a SignInFragment into "login_root", chosen by hideTitleBar.
 */
package com.lormebex.sdk.fragment.passport;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.fragment.base.BasePassportFragment;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

/**
 * Change-password screen that can also request a password reset. Results arrive through UICallback
 * with ACTION_MODPWD for a change and ACTION_RESET_PWD for a reset mail.
 */
public class ModPasswordFragment extends BasePassportFragment implements UICallback {

    private static final String TAG = "ModPassword";

    private Button btnSubmit;
    private Button btnBack;
    private TextView tvReset;
    private EditText etUser;
    private EditText etOldPwd;
    private EditText etNewPwd;

    /**
     * When true, a success returns with popBackStack; when false, it swaps in a SignInFragment.
     */
    public boolean hideTitleBar = false;
    /**
     * Progress dialog of the pending request, replaced on each submit or reset and closed by
     * whichever callback answers.
     */
    ProgressDialog dialog;

    public ModPasswordFragment() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Auto-login type ACCOUNT_TYPE_REG prefills the user field with the stored quick user name.
        if (GumpPreference.getPreference(getActivity()).getAutoLoginType() == GumpPreference.ACCOUNT_TYPE_REG) {
            String quickName = GumpPreference.getPreference(getActivity()).getQuickUName();
            etUser.setText(quickName);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns to the previous back-stack entry without sending anything.
                getFragmentManager().popBackStack();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = etUser.getText().toString();
                String oldPwd = etOldPwd.getText().toString();
                String newPwd = etNewPwd.getText().toString();

                // Checks run in a fixed order and stop at the first failure: user name of at least
                // 4 characters, then a valid email, then both passwords. Example: "abc" fails the
                // length check before the email check runs.
                if (TextUtils.isEmpty(user) || user.length() < 4) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!Utils.checkEmail(user)) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both old and new password must pass checkPwd; either one failing shows the same
                // tip.
                if (checkPwd(oldPwd) && checkPwd(newPwd)) {
                    // 开始验证
                    dialog = ProgressDialog.show(getActivity(), "", ResUtil.getString(getActivity(), "loading"));
                    // This fragment is passed as the callback, so onActionSucced or onError must
                    // close the dialog shown just above.
                    Passport.getInstance(getActivity()).modPassword(getActivity(), user, oldPwd, newPwd, ModPasswordFragment.this);
                } else {
                    // 密码不符合条件
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset needs the user name and the new password only; the old-password field is
                // not read.
                String user = etUser.getText().toString();
                String newPwd = etNewPwd.getText().toString();

                if (TextUtils.isEmpty(user) || user.length() < 4) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!Utils.checkEmail(user)) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // An empty new password gets its own tip; a non-empty one outside 6 to 20
                // characters gets the general password tip.
                if (TextUtils.isEmpty(newPwd)) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_reset_pwd_tip"), Toast.LENGTH_SHORT).show();
                    return;
                } else if (!checkPwd(newPwd)) {
                    // 密码不符合条件
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 开始验证
                dialog = ProgressDialog.show(getActivity(), "", ResUtil.getString(getActivity(), "loading"));
                // Answers take the same callback path as submit, with ACTION_RESET_PWD on success.
                Passport.getInstance(getActivity()).resetPwd(getActivity(), user, newPwd, ModPasswordFragment.this);

            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is picked by the SDK's landscape setting; both layouts must define the ids
        // looked up below.
        View root = inflater.inflate(ResUtil.getLayoutId(getActivity(),
                GumpSDK.getSettings().isScreenLandscape() ? "fragment_mod_password_land" : "fragment_mod_password"), container, false);
        etUser = root.findViewById(ResUtil.getId(getActivity(), "username"));
        etOldPwd = root.findViewById(ResUtil.getId(getActivity(), "old_pwd"));
        etNewPwd = root.findViewById(ResUtil.getId(getActivity(), "new_pwd"));
        btnSubmit = root.findViewById(ResUtil.getId(getActivity(), "submit"));
        btnBack = root.findViewById(ResUtil.getId(getActivity(), "btn_back"));
        tvReset = root.findViewById(ResUtil.getId(getActivity(), "reset"));
        return root;
    }


    /**
     * Accepts lengths 6 through 20 inclusive, with no check on content. Example: "abc12" (5)
     * fails, "abc123" (6) passes, and a 21-character string fails.
     */
    private boolean checkPwd(String pwd) {
        return pwd.length() >= 6 && pwd.length() <= 20;
    }


    @Override
    public void onError(int code, String extra) {
        // The dialog may never have been shown or may already be gone, so it is dismissed only
        // while showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Logger.d(TAG, extra);
        // CODE_NETWORK_ERROR and CODE_ERR show cant_change, CODE_USER_NOT_EXIST shows unknown user,
        // and CODE_INVILAD_PWD shows invalid password. Other codes show no toast.
        switch (code) {
            case UICallback.CODE_NETWORK_ERROR:
            case UICallback.CODE_ERR:
                Toast.makeText(getContext(), ResUtil.getString(getContext(), "cant_change"), Toast.LENGTH_SHORT).show();
                break;

            case UICallback.CODE_USER_NOT_EXIST:
                Toast.makeText(getContext(), ResUtil.getString(getContext(), "illegal_user_not_exist"), Toast.LENGTH_SHORT).show();
                break;

            case UICallback.CODE_INVILAD_PWD:
                Toast.makeText(getContext(), ResUtil.getString(getContext(), "illegal_pwd_invalid"), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onActionSucced(int action, Object extra) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Other action codes show no toast but still leave this screen below.
        switch (action) {
            case UICallback.ACTION_MODPWD:
                Toast.makeText(getContext(), ResUtil.getString(getContext(), "mod_pwd_success"), Toast.LENGTH_SHORT).show();
                break;
            case UICallback.ACTION_RESET_PWD:
                Toast.makeText(getContext(), ResUtil.getString(getContext(), "mail_sent_success"), Toast.LENGTH_SHORT).show();
                break;
        }
        if(hideTitleBar) {
            getFragmentManager().popBackStack();
        } else {
            // This replacement is not added to the back stack and gets no tag.
            getFragmentManager().beginTransaction().replace(ResUtil.getId(getActivity(), "login_root"), new SignInFragment()).commit();
        }
    }
}
