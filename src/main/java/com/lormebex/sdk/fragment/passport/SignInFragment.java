/*
 * Builds the sign-in screen: an email and password form, a guest play button, links to sign-up and
 * password change, up to five third-party login buttons and a drop-down of earlier user names.
 * onCreateView inflates the portrait or landscape layout, binds the views and fills the
 * third-party slots from the enabled platforms. onActivityCreated then wires the click handlers
 * and builds the history popup, so it depends on the views bound in onCreateView. Every login path
 * goes through the Passport instance taken in onCreate. On success it hands the GumpUser to
 * GumpSDK.USER_STATE_LISTENER when one is set and, on all paths but WeChat, finishes the host
 * activity.
 */
package com.lormebex.sdk.fragment.passport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.SDKSettings;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.fragment.base.BasePassportFragment;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.reuseable.CETextChangeListener;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SignInFragment extends BasePassportFragment {

    /**
     * Set in onCreate, before any view or listener exists, and shared by every login handler
     * below, including the third-party activity results routed through onActivityResult.
     */
    private Passport mPassport;

    // id strings
    private String[] logBtnIds = {"login1", "login2", "login3", "login4", "login5"};
    /**
     * Index i of logBtnIds, logBtnIconIds and logBtnTextIds names the container, icon and label of
     * the same slot. The layout must contain all fifteen ids, because onCreateView looks up every
     * slot and sets a click listener on each container.
     */
    private String[] logBtnIconIds = {"ic_login1", "ic_login2", "ic_login3", "ic_login4", "ic_login5"};
    private String[] logBtnTextIds = {"text_login1", "text_login2", "text_login3", "text_login4", "text_login5"};

    // ui components
    private View[] logBtns = new View[5];
    /**
     * Filled by onCreateView in slot order; only the first getThirdSupportSum() entries get an
     * icon, label and tag.
     */
    private ImageView[] logBtnIcons = new ImageView[5];
    private TextView[] logBtnTexts = new TextView[5];

    // for clickable third login buttons
    private List<Pair<Integer, Pair<String, String>>> loginPairs = new ArrayList<Pair<Integer, Pair<String, String>>>();
    private EditText etUsername;
    private EditText etPassword;
    private Button btnGumpLogin;
    private Button btnGumpSignUp;
    private ImageView btnDropDown;
    private TextView btnPlay;
    private TextView tvError;
    /**
     * Popup for the user-name history, built at most once by prepareUserHistory; while it is null,
     * showHistoryWin does nothing.
     */
    private PopupWindow window;
    private static final String TAG = "SignInFragment";
    private TextView btnMod;

    // tag values: the SDKSettings.THIRD_SUPPORT_* flags
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag set in onCreateView, so a slot must have been tagged before
            // it can be clicked.
            int plat = (Integer) v.getTag();

            switch (plat) {
                case SDKSettings.THIRD_SUPPORT_VK:
                    // VK is the only platform given this fragment itself; failure only logs and
                    // shows a toast, while success notifies the listener and finishes the
                    // activity.
                    mPassport.loginVK(SignInFragment.this, new UICallback() {
                        @Override
                        public void onError(int code, String error) {
                            Logger.d(TAG, error);
                            Toast.makeText(getContext(), ResUtil.getString(getContext(), "login_fail"), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onActionSucced(int action, Object data) {
                            // The listener is a static field that may be unset, and data is cast
                            // to GumpUser, so Passport has to deliver a GumpUser on success.
                            if (GumpSDK.USER_STATE_LISTENER != null)
                                GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                            // The callback can arrive after the fragment is detached, when
                            // getActivity() returns null, so the finish is guarded.
                            if (getActivity() != null)
                                getActivity().finish();
                        }
                    });
                    break;
                case SDKSettings.THIRD_SUPPORT_LINE:
                    // Without a valid stored LINE token the dialog fragment is shown to get one;
                    // with a token, login runs directly, and a failed token login falls back to
                    // the same dialog.
                    if (!mPassport.hasValidLineToken()) {
                        LineDialogFragment df = new LineDialogFragment();
                        // Retaining the instance keeps the dialog fragment across a configuration
                        // change instead of recreating it.
                        df.setRetainInstance(true);
                        df.show(getFragmentManager(), "line");
                    } else {
                        // The progress dialog is final so both callbacks can capture it, and each
                        // of them dismisses it before doing anything else.
                        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", ResUtil.getString(getActivity(), "loading"));
                        mPassport.loginWithLineToken(new UICallback() {
                            @Override
                            public void onError(int code, String error) {
                                dialog.dismiss();
                                Logger.i(TAG, error);
                                LineDialogFragment df = new LineDialogFragment();
                                df.setRetainInstance(true);
                                df.show(getFragmentManager(), "line");
                            }

                            @Override
                            public void onActionSucced(int action, Object data) {
                                dialog.dismiss();
                                if (GumpSDK.USER_STATE_LISTENER != null)
                                    GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                                if (getActivity() != null)
                                    getActivity().finish();
                            }
                        });
                    }
                    break;
                case SDKSettings.THIRD_SUPPORT_FB:
                    // Same pattern as LINE: no valid Facebook token opens FacebookDialogFragment,
                    // a valid one logs in directly and reopens the dialog if that fails.
                    if (!mPassport.hasValidFBToken()) {
                        FacebookDialogFragment dialog = new FacebookDialogFragment();
                        dialog.setRetainInstance(true);
                        dialog.show(getFragmentManager(), "fb");
                    } else {
                        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", ResUtil.getString(getActivity(), "loading"));
                        mPassport.loginWithFBToken(new UICallback() {
                            @Override
                            public void onError(int code, String error) {
                                dialog.dismiss();
                                Logger.d(TAG, error);
                                FacebookDialogFragment df = new FacebookDialogFragment();
                                df.setRetainInstance(true);
                                df.show(getFragmentManager(), "fb");
                            }

                            @Override
                            public void onActionSucced(int action, Object data) {
                                dialog.dismiss();
                                if (GumpSDK.USER_STATE_LISTENER != null)
                                    GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                                if (getActivity() != null)
                                    getActivity().finish();
                            }
                        });
                    }
                    break;
                case SDKSettings.THIRD_SUPPORT_WECHAT:
                    // WeChat only reaches this point when the app was found installed in
                    // onCreateView. Success here notifies the listener but does not finish the
                    // activity.
                    mPassport.loginWechat(new UICallback() {
                        @Override
                        public void onError(int code, String error) {
                            Logger.i(TAG, error);
                            // The toast takes the application context from the clicked view, which
                            // does not depend on the fragment still being attached.
                            Toast.makeText(v.getContext().getApplicationContext(), ResUtil.getString(v.getContext().getApplicationContext(), "login_fail"), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onActionSucced(int action, Object data) {
                            if (GumpSDK.USER_STATE_LISTENER != null)
                                GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                        }
                    });
                    break;
                case SDKSettings.THIRD_SUPPORT_GOOGLE:
                    // Same token-or-dialog pattern for Google, using GoogleDialogFragment under
                    // the tag "google".
                    if (!mPassport.hasValidGoogleToken()) {
                        GoogleDialogFragment df = new GoogleDialogFragment();
                        df.setRetainInstance(true);
                        df.show(getFragmentManager(), "google");
                    } else {
                        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", ResUtil.getString(getActivity(), "loading"));
                        mPassport.loginWithGoogle(new UICallback() {
                            @Override
                            public void onError(int code, String error) {
                                dialog.dismiss();
                                Logger.d(TAG, error);
                                GoogleDialogFragment df = new GoogleDialogFragment();
                                df.setRetainInstance(true);
                                df.show(getFragmentManager(), "google");
                            }

                            @Override
                            public void onActionSucced(int action, Object data) {
                                dialog.dismiss();
                                if (GumpSDK.USER_STATE_LISTENER != null)
                                    GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                                if (getActivity() != null)
                                    getActivity().finish();
                            }
                        });
                    }
                    break;
            }
        }
    };

    public static final String FRAGMENT_TAG = "SignInFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the host activity once per fragment creation; onCreateView and every listener
        // read this field.
        mPassport = Passport.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // prefill the quick-login user name when the last passport type was 1
        if (GumpPreference.getPreference(getActivity()).getLastPassportType() == GumpPreference.ACCOUNT_TYPE_REG) {
            String name = GumpPreference.getPreference(getActivity()).getQuickUName();
            etUsername.setText(name + "");
        }
        // Both fields get their own CETextChangeListener bound to the same error label.
        etUsername.addTextChangedListener(new CETextChangeListener(tvError));
        etPassword.addTextChangedListener(new CETextChangeListener(tvError));
        btnGumpLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = etUsername.getText().toString();
                String pwd = etPassword.getText().toString();
                // Checks run in order and only the first failure is shown, with no request sent.
                // For example "abc" fails the length check, "abcd" passes it but fails
                // Utils.checkEmail, and a valid email with a 5-character password gets
                // illegal_pwd_tip. Passwords of 6 to 20 characters pass, so 20 is accepted and 21
                // is not.
                if (TextUtils.isEmpty(account) || account.length() < 4) {
                    tvError.setText(ResUtil.getString(getActivity(), "illegal_uname_tip"));
                } else if (!Utils.checkEmail(account)) {
                    tvError.setText(ResUtil.getString(getActivity(), "invalid_email"));
                } else if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20) {
                    tvError.setText(ResUtil.getString(getActivity(), "illegal_pwd_tip"));
                } else {
                    final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", ResUtil.getString(getActivity(), "loading"));
                    // Login runs asynchronously; the progress dialog stays up until one of the two
                    // callbacks dismisses it.
                    mPassport.doLogin(getActivity(), account, pwd, new UICallback() {
                        @Override
                        public void onError(int code, String error) {
                            dialog.dismiss();
                            Logger.d(TAG, error);
                            // Other codes leave tvError unchanged, so the user only sees the
                            // progress dialog close.
                            switch (code) {
                                case UICallback.CODE_INVILAD_PWD:
                                    tvError.setText(ResUtil.getString(getActivity(), "illegal_pwd_invalid"));
                                    break;
                                case UICallback.CODE_USER_NOT_EXIST:
                                    tvError.setText(ResUtil.getString(getActivity(), "illegal_user_not_exist"));
                                    break;
                                case UICallback.CODE_ERR:
                                    tvError.setText(ResUtil.getString(getActivity(), "login_fail"));
                                    break;
                            }
                        }

                        @Override
                        public void onActionSucced(int action, Object data) {
                            dialog.dismiss();
                            if (GumpSDK.USER_STATE_LISTENER != null)
                                GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                            if (getActivity() != null)
                                getActivity().finish();
                        }
                    });
                }
            }
        });

        btnGumpSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the content of the login_root container and records the step on the
                // back stack under "login", so Back returns to this form.
                getFragmentManager().beginTransaction().addToBackStack("login").replace(ResUtil.getId(getActivity(), "login_root"), new SignUpFragment()).commit();
            }
        });

        //guest login
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", ResUtil.getString
                        (getActivity(), "loading"));
                // Guest login needs no input; failure dismisses the dialog and is always logged.
                mPassport.doFakeLogin(getActivity(), new UICallback() {
                    @Override
                    public void onActionSucced(int action, Object data) {
                        dialog.dismiss();
                        if (GumpSDK.USER_STATE_LISTENER != null)
                            GumpSDK.USER_STATE_LISTENER.onLoginSuccess((GumpUser) data);
                        if (getActivity() != null)
                            getActivity().finish();
                    }

                    @Override
                    public void onError(int code, String error) {
                        dialog.dismiss();
                        Logger.d(TAG, error);
                        // Only CODE_ERR shows a toast; any other error is only logged.
                        if (code == UICallback.CODE_ERR)
                            Toast.makeText(v.getContext().getApplicationContext(), ResUtil.getString(v.getContext().getApplicationContext(), "quick_login_err"), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        btnMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModPasswordFragment fragment = new ModPasswordFragment();
                // Set on the new fragment before the transaction commits, so it is in place before
                // that fragment builds its view.
                fragment.hideTitleBar = true;
                getFragmentManager().beginTransaction().addToBackStack("login").replace(ResUtil.getId(getActivity(), "login_root"), fragment).commit();
            }
        });
        btnDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "click dropdown");
                // The soft keyboard is toggled only while the input method is active, then the
                // history popup drops below the user-name field.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                showHistoryWin(etUsername);
            }
        });

        // Runs last, after every view used by the popup's item click has been bound in
        // onCreateView.
        prepareUserHistory();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout choice follows the SDK's orientation setting; both layouts must carry the same
        // ids, since the lookups below do not depend on orientation.
        View root = inflater.inflate(ResUtil.getLayoutId(getActivity(),
                GumpSDK.getSettings().isScreenLandscape() ? "fragment_signin_land" : "fragment_signin"),
                container, false);

        etUsername = root.findViewById(ResUtil.getId(getActivity(), "username"));
        etPassword = root.findViewById(ResUtil.getId(getActivity(), "pwd"));
        btnGumpLogin = root.findViewById(ResUtil.getId(getActivity(), "gump_login"));
        btnGumpSignUp = root.findViewById(ResUtil.getId(getActivity(), "gump_reg"));
        btnPlay = root.findViewById(ResUtil.getId(getActivity(), "play"));

        // order matters
        for (int i = 0; i < logBtnIds.length; i++) {
            // Ids are resolved by name at run time through ResUtil, so a misspelt name only shows
            // up when the screen opens.
            logBtns[i] = root.findViewById(ResUtil.getId(getActivity(), logBtnIds[i]));
            logBtnIcons[i] = root.findViewById(ResUtil.getId(getActivity(), logBtnIconIds[i]));
            logBtnTexts[i] = root.findViewById(ResUtil.getId(getActivity(), logBtnTextIds[i]));
            logBtns[i].setOnClickListener(loginClickListener);
        }
        btnMod = root.findViewById(ResUtil.getId(getActivity(), "mod_pwd"));
        btnDropDown = root.findViewById(ResUtil.getId(getActivity(), "drop_down"));
        tvError = root.findViewById(ResUtil.getId(getActivity(), "tv_error"));

        TextView tvLoginWith = root.findViewById(ResUtil.getId(getActivity(), "other_plat"));

        // check and set up supported third login
        if (GumpSDK.getSettings().isFbEnable())
            loginPairs.add(Pair.create(SDKSettings.THIRD_SUPPORT_FB, Pair.create("ic_fb", "text_fb")));
        if (GumpSDK.getSettings().isVkEnable())
            loginPairs.add(Pair.create(SDKSettings.THIRD_SUPPORT_VK, Pair.create("ic_vk", "text_vk")));
        if (GumpSDK.getSettings().isGoogleEnable())
            loginPairs.add(Pair.create(SDKSettings.THIRD_SUPPORT_GOOGLE, Pair.create("ic_google", "text_google")));
        if (GumpSDK.getSettings().isWechatEnable()) {
            // WeChat gets a slot only when the app is installed; otherwise removeThirdSupport is
            // called on the shared settings with the WeChat flag.
            if (mPassport.isInstalledWX()) {
                loginPairs.add(Pair.create(SDKSettings.THIRD_SUPPORT_WECHAT, Pair.create("ic_wechat", "text_wechat")));
            } else {
                GumpSDK.getSettings().removeThirdSupport(SDKSettings.THIRD_SUPPORT_WECHAT);
            }
        }

        if (GumpSDK.getSettings().isLineEnable())
            loginPairs.add(Pair.create(SDKSettings.THIRD_SUPPORT_LINE, Pair.create("ic_line", "text_line")));

        // show enable third login channels
        for (int i = 0; i < GumpSDK.getSettings().getThirdSupportSum(); i++) {
            // loginPairs is filled in the fixed order Facebook, VK, Google, WeChat, LINE, and slot
            // i shows entry i. With Facebook and LINE enabled, slot 0 gets ic_fb and text_fb with
            // the FB tag, and slot 1 gets ic_line and text_line with the LINE tag. The loop runs
            // getThirdSupportSum() times and indexes both loginPairs and the five slots, so that
            // count has to equal loginPairs.size() and be at most five. Slots past it keep
            // whatever the layout gives them.
            Logger.i(TAG, i + " login icon:" + String.valueOf(loginPairs.get(i)));
            logBtnIcons[i].setImageResource(ResUtil.getDrawableId(getActivity(), loginPairs.get(i).second.first));
            logBtnTexts[i].setText(ResUtil.getString(getActivity(), loginPairs.get(i).second.second));
            // This tag is the value loginClickListener casts back to Integer and switches on, so
            // it has to be one of the THIRD_SUPPORT_* flags.
            logBtns[i].setTag(loginPairs.get(i).first);
            logBtns[i].setVisibility(View.VISIBLE);
        }

        // The "other_plat" label is hidden when getThirdSupportSpec() returns 0.
        if (GumpSDK.getSettings().getThirdSupportSpec() == 0)
            tvLoginWith.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onResume() {
        // Only delegates to the superclass; no state is refreshed on resume.
        super.onResume();
    }

    @Override
    public void onPause() {
        // Only delegates to the superclass; nothing is saved or released on pause.
        super.onPause();
    }

    /**
     * Passport gets first look at every result; when it returns true the result counts as consumed
     * and the superclass is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //handle callback results for third sdk
        if (!mPassport.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void prepareUserHistory() {
        if (window == null) {
            // History is read from preferences only when the popup is first built, so names saved
            // later do not appear until a new fragment instance builds its own popup.
            List<String> userHistory = GumpPreference.getPreference(getActivity().getApplicationContext()).getUserHistory();
            View inflated = LayoutInflater.from(getActivity()).inflate(ResUtil.getLayoutId(getActivity(), "user_history_window"), null);
            ListView listView = inflated.findViewById(ResUtil.getId(getActivity(), "history_list"));
            // Each row inflates item_drop_down and the adapter writes the string into its tv_item
            // view.
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), ResUtil.getLayoutId(getActivity(), "item_drop_down"), ResUtil.getId(getActivity(), "tv_item"), userHistory));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a row copies that name into the user-name field and closes the
                    // popup.
                    String username = (String) parent.getAdapter().getItem(position);
                    etUsername.setText(username);
                    window.dismiss();
                }
            });

            // A fixed 165 by 100 dp size converted to pixels for the current screen; at density
            // 2.0 that gives 330 by 200 pixels.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            // Created focusable, so the popup takes input focus while shown.
            window = new PopupWindow(inflated, width, height, true);
            window.setTouchable(true);
            window.setOutsideTouchable(true);
            window.setFocusable(true);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Outside touches arrive as ACTION_OUTSIDE because the window is
                    // outside-touchable; they close the popup and are consumed, while every other
                    // event returns false and reaches the list.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        window.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void showHistoryWin(View anchor) {
        // A click before prepareUserHistory has run does nothing; after that the same cached popup
        // is reused on every click.
        if (window != null) {
            Logger.d("popwindow", "show");
            // Anchored directly below the given view with zero offset.
            window.showAsDropDown(anchor, 0, 0);
        }
    }
}
