/*
 * Shows a sign-up form, validates the entered email-style username and password locally, sends a
 * registration request, and on success logs the new user straight in. onCreateView inflates the
 * landscape or portrait layout and wires both buttons. onActivityCreated may prefill the username
 * from a device account, attaches a CETextChangeListener bound to tvError to each field, and
 * fetches the Passport that doLogin needs. doSign stops at the first failed check and writes its
 * message into tvError. Otherwise it subscribes to the registration call, and a success code hands
 * the typed username and plain password to doLogin.
 */
package com.lormebex.sdk.fragment.passport;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.fragment.base.BasePassportFragment;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.http.PassportResponse;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.reuseable.CETextChangeListener;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.SecurityUtil;
import com.lormebex.sdk.utils.Utils;

import java.util.List;

import rx.Subscriber;

/**
 * Registration module.
 */
public class SignUpFragment extends BasePassportFragment {

    /**
     * Log tag for login errors reported in doLogin.
     */
    public static final String TAG = "SignUpFragment";

    private EditText etUserName;

    private EditText etPasswd;

    private EditText etPwdConfirm;

    private Button btnSign;

    private Button btnBack;

    private TextView tvError;

    /**
     * Assigned in onActivityCreated; doLogin dereferences it, so it must be set before any
     * registration can finish.
     */
    private Passport passport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //styles of landscape and portrait xml are different.
        View root = inflater.inflate(ResUtil.getLayoutId(getActivity(), GumpSDK.getSettings().isScreenLandscape() ? "fragment_signup_land" : "fragment_signup"), container, false);

        this.etUserName = root.findViewById(ResUtil.getId(getActivity(), "username"));
        this.etPasswd = root.findViewById(ResUtil.getId(getActivity(), "pwd"));
        this.etPwdConfirm = root.findViewById(ResUtil.getId(getActivity(), "confirm_pwd"));
        this.tvError = root.findViewById(ResUtil.getId(getActivity(), "tv_error"));
        this.btnSign = root.findViewById(ResUtil.getId(getActivity(), "signup"));
        this.btnBack = root.findViewById(ResUtil.getId(getActivity(), "btn_back"));

        this.btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSign();
            }
        });

        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous fragment when one is on the back stack, otherwise closes
                // the hosting activity because there is nothing to go back to.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs before the text listeners are attached, so a single prefilled account name does not
        // trigger them; a name picked later from the dialog does.
        getAccount();
        super.onActivityCreated(savedInstanceState);

        this.etUserName.addTextChangedListener(new CETextChangeListener(tvError));
        this.etPasswd.addTextChangedListener(new CETextChangeListener(tvError));
        this.etPwdConfirm.addTextChangedListener(new CETextChangeListener(tvError));

        this.passport = Passport.getInstance(getActivity());
    }

    /**
     * Kept as a field so the dialog's click callback can map the tapped position back to an
     * Account.
     */
    private List<Account> accounts;

    private void getAccount() {
        accounts = Utils.getAccounts();

        // With no accounts the username field is simply left blank.
        if (accounts == null || accounts.isEmpty()) {
            return;
        }

        if (accounts.size() == 1) {//only one email account
            refreshUserInfo(accounts.get(0));
        } else {//more than one, show a list for selection

            int count = accounts.size();
            // Names are copied in list order, so the dialog's which index matches accounts; with
            // three accounts, tapping the second item gives which = 1 and accounts.get(1).
            String[] list = new String[count];

            for (int i = 0; i < count; i++) {
                list[i] = accounts.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(list, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshUserInfo(accounts.get(which));
                }
            });

            AlertDialog dialog = builder.create();
            // Touches outside the list do not dismiss it; choosing an item fills the username.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void refreshUserInfo(Account account) {
        etUserName.setText(account.name);
        // Moves the cursor to the password field, since the username is now filled.
        etPasswd.requestFocus();
    }

    //Registration.
    private void doSign() {

        final String userName = etUserName.getText().toString();
        final String passwd = etPasswd.getText().toString();
        String confirmPwd = etPwdConfirm.getText().toString();

        // Checks run in order and each failure returns early, so only the first problem is shown;
        // a 4-character name such as "ab@c" passes this length check and then faces the email
        // check.
        if (TextUtils.isEmpty(userName) || userName.length() < 4) {
            tvError.setText(ResUtil.getString(getActivity(), "illegal_uname_tip"));
            return;
        }

        if (!Utils.checkEmail(userName)) {
            tvError.setText(ResUtil.getString(getActivity(), "invalid_email"));
            return;
        }

        // Length must be 6 to 20 inclusive: 5 or 21 characters are rejected, 6 and 20 pass.
        if (TextUtils.isEmpty(passwd) || passwd.length() < 6 || passwd.length() > 20) {
            tvError.setText(ResUtil.getString(getActivity(), "illegal_pwd_tip"));
            return;
        }

        // The confirmation gets its own length check, so a too-short confirmation shows the
        // password-length message rather than the mismatch message.
        if (TextUtils.isEmpty(confirmPwd) || confirmPwd.length() < 6 || confirmPwd.length() > 20) {
            tvError.setText(ResUtil.getString(getActivity(), "illegal_pwd_tip"));
            return;
        }

        // Compared only after both lengths are valid.
        if (!confirmPwd.equals(passwd)) {
            tvError.setText(ResUtil.getString(getActivity(), "illegal_confirm_pwd"));
            return;
        }

        // Closed only in onCompleted or onError; onNext leaves it open.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
                ResUtil.getString(getActivity(), "loading"));

        // The server receives the password passed through SecurityUtil.encryptPasswd, while the
        // plain passwd stays final so onNext can pass it to doLogin.
        ApiHelper.obtain().reg(userName, SecurityUtil.encryptPasswd(passwd)).subscribe(new Subscriber<PassportResponse>() {
            @Override
            public void onCompleted() {
                dialog.cancel();
            }

            @Override
            public void onError(Throwable e) {
                dialog.cancel();
                tvError.setText(ResUtil.getString(getActivity(), "signup_fail"));
            }

            @Override
            public void onNext(PassportResponse passportResponse) {
                // CODE_OK logs in with the same credentials, CODE_USER_EXIST gets its own message,
                // and every other code shows the generic failure text.
                if (passportResponse.getCode() == Constants.Code.CODE_OK) {//Registration successful, log in
                    doLogin(userName, passwd);
                } else if (passportResponse.getCode() == Constants.Code.CODE_USER_EXIST) {//user already exists
                    tvError.setText(ResUtil.getString(getActivity(), "illegal_user_exist"));
                } else {
                    tvError.setText(ResUtil.getString(getActivity(), "signup_fail"));
                }
            }
        });
    }

    private void doLogin(String userName, String pwd) {
        passport.doLogin(getActivity(), userName, pwd, new UICallback() {
            @Override
            public void onActionSucced(int action, Object data) {
                // The SDK listener is optional; when set it receives data cast to GumpUser.
                if (GumpSDK.USER_STATE_LISTENER != null)
                    GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                // Closes the whole activity once logged in, not just this fragment.
                getActivity().finish();
            }

            @Override
            public void onError(int code, String errorTip) {
                Logger.d(TAG, errorTip);
                // Stays empty for any code other than the three handled below, so the toast can
                // show blank text.
                String errorInfo = "";
                switch (code) {
                    case UICallback.CODE_ERR:
                        errorInfo = ResUtil.getString(getActivity(), "login_fail");
                        break;
                    case UICallback.CODE_INVILAD_PWD:
                        errorInfo = ResUtil.getString(getActivity(), "illegal_pwd_invalid");
                        break;
                    case UICallback.CODE_USER_NOT_EXIST:
                        errorInfo = ResUtil.getString(getActivity(), "illegal_user_not_exist");
                        break;
                }

                Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();

                // Leaves sign-up only when a back-stack entry exists; otherwise the user stays on
                // this form.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }
}
