/*
 * Process-wide singleton over the private SharedPreferences file named gump. It stores the app id,
 * login types, the quick-login name and uid, push ids, device identifiers, the time the exchange
 * window was last shown, and the sign-in user history. Each setter writes with commit, which is
 * synchronous, so a value is on disk when the setter returns. The user history is kept as a JSON
 * array string and cached in a static list after the first read. addUserHistory reads that list,
 * appends to it and then writes the whole list back.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("unused")
public class GumpPreference {
    /**
     * Login-type codes (1 and 4 through 10) that ContainerActivity switches on to resume a
     * previous login.
     */
    public static final int ACCOUNT_TYPE_GOOGLE = 8;
    public static final int ACCOUNT_TYPE_REG = 1;
    public static final int ACCOUNT_TYPE_QUICK_REG = 4;
    public static final int ACCOUNT_TYPE_FB = 5;
    public static final int ACCOUNT_TYPE_VK = 6;
    public static final int ACCOUNT_TYPE_FB_WEB = 7;
    public static final int ACCOUNT_TYPE_WECHAT = 9;
    public static final int ACCOUNT_TYPE_LINE = 10;
    private static final String preferenceName = "gump";
    private static GumpPreference preference;
    private static List<String> userHistory;
    private SharedPreferences sp = null;

    private GumpPreference(Context context) {
        sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used to open the file; later arguments are ignored once
     * the instance exists.
     */
    public static GumpPreference getPreference(Context context) {
        if (preference == null) {
            preference = new GumpPreference(context);
        }
        return preference;
    }

    public String getAppId() {
        // Missing keys fall back to defaults: "No_value" for the app id, -1 for the login types
        // and an empty string for the names.
        return sp.getString("appId", "No_value");
    }

    public int getAutoLoginType() {
        return sp.getInt("login_type", -1);
    }

    public int getLastPassportType() {
        return sp.getInt("last_login_type", -1);
    }

    public String getQuickUName() {
        return sp.getString("quick_uname", "");
    }

    public String getGumpUid() {
        return sp.getString("gump_uid", "");
    }

    public void setAppId(String appId) {
        sp.edit().putString("appId", appId).commit();
    }

    public void setAutoLoginType(int type) {
        sp.edit().putInt("login_type", type).commit();
    }

    public void setQuickUName(String uName) {
        sp.edit().putString("quick_uname", uName).commit();
    }

    public void setGumpUid(String gump_uid){
        sp.edit().putString("gump_uid",gump_uid).commit();
    }

    public void setLastPassportType(int type) {
        sp.edit().putInt("last_login_type", type).commit();
    }

    public void clear() {
        // This wipes every key in the file, history string included, but the static userHistory
        // list keeps whatever it held in memory.
        sp.edit().clear().commit();
    }

    public boolean isShowBind() {
        return sp.getBoolean("show_bind", true);
    }

    public void setShowBind(boolean show_bind) {
        sp.edit().putBoolean("show_bind", show_bind).commit();
    }

    public List<String> getUserHistory() {
        // Once loaded, the same mutable list is returned on every call, so changes to it persist
        // only after saveUserHistory.
        if (userHistory != null) {
            return userHistory;
        }
        // The list is created before parsing, so a parse failure still leaves an empty cached list
        // and the stored string is not read again.
        userHistory = new ArrayList<String>();
        try {
            String val = sp.getString("user_history_window", "");
            JSONArray jsonArray = new JSONArray(val);
            for (int i = 0; i < jsonArray.length(); i++) {
                userHistory.add(jsonArray.optString(i));
            }
        } catch (JSONException e) {
            // 历史记录为空或格式错误时返回空列表
        }
        return userHistory;
    }

    /**
     * Relies on userHistory already being loaded; addUserHistory makes sure of this by calling
     * getUserHistory first.
     */
    public void saveUserHistory() {
        JSONArray jsonArray = new JSONArray();
        for (String userName:
             userHistory) {
            jsonArray.put(userName);
        }
        sp.edit().putString("user_history_window", jsonArray.toString()).commit();

    }

    public void addUserHistory(String name) {
        List<String> history = getUserHistory();
        // Names already present are skipped, so each name is stored once and keeps its first
        // position.
        if(history.contains(name)){
            return;
        }
        history.add(name);
        saveUserHistory();
    }

    public boolean isShowExchange() {
        long lastShowTime = sp.getLong("show_exchange_time", 0);
        // 24*60*60*1000 is 86,400,000 ms, which fits in an int; with no stored time the default 0
        // makes this true on the first check.
        return System.currentTimeMillis() - lastShowTime > 24 * 60 * 60 * 1000;
    }

    public void setShowExchangeTime(long time) {
        sp.edit().putLong("show_exchange_time", time).commit();
    }

    public void updatePushIds(String appId) {
        String arr = getPushIds();
        // Ids are appended without any duplicate check; starting from an empty value, adding "a"
        // and then "b" stores ",a,b".
        arr = arr + "," + appId;
        sp.edit().putString("push_ids", arr).commit();
    }

    public String getPushIds() {
        return sp.getString("push_ids", "");
    }

    public String getMacAddress() {
        // Returns null rather than an empty string when no address has been stored.
        return sp.getString("mac", null);
    }

    public void setMacAddress(String mac) {
        sp.edit().putString("mac", mac).commit();
    }
    public String getInstallationId() {
        return sp.getString("installId", null);
    }
    public void setInstallationId(String installationId) {
        sp.edit().putString("installId", installationId).commit();
    }
}
