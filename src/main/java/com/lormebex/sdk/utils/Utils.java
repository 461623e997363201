package com.lormebex.sdk.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.WebView;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Device and web view helpers. The device ones read GumpSDK's application context, so GumpSDK.init must have run.
 */
public class Utils {

    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * The installation id that GumpPreference keeps, made on the first call.
     */
    public static String getDeviceId() {
        GumpPreference preference = GumpPreference.getPreference(GumpSDK.getApplicationContext());
        String deviceId = preference.getInstallationId();
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preference.setInstallationId(deviceId);
        }
        return deviceId;
    }

    /**
     * MCC and MNC of the current network operator, empty when there is none.
     */
    public static String getOperatorParam() {
        TelephonyManager tm = (TelephonyManager) GumpSDK.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        return operator == null ? "" : operator;
    }

    public static boolean hasGP() {
        try {
            GumpSDK.getApplicationContext().getPackageManager().getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The device's accounts whose name is an email address.
     */
    public static List<Account> getAccounts() {
        List<Account> accounts = new ArrayList<Account>();
        for (Account account : AccountManager.get(GumpSDK.getApplicationContext()).getAccounts()) {
            if (checkEmail(account.name)) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    public static boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) GumpSDK.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Before view goes to url: the page gets bridge as its "sdk" interface when it is one of the
     * SDK server's pages, and no "sdk" interface at all when it is any other site's.
     */
    public static void offerBridge(WebView view, String url, Object bridge) {
        if (url.startsWith(Constants.getServerUri() + "/")) {
            view.addJavascriptInterface(bridge, "sdk");
        } else {
            view.removeJavascriptInterface("sdk");
        }
    }
}
