/*
 * Fetches pending push messages from the server and turns them into PushMessage objects. getData
 * drives the flow: request sends the stored push ids, the device language and the SDK version to
 * the message endpoint, handleResponse checks the HTTP result, and parseResponse reads the JSON
 * body. Every failure along the way, from transport to parsing, ends as a null list rather than an
 * exception.
 */
package com.lormebex.sdk.service;

import android.content.Context;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.http.ApiHelper;
import com.lormebex.sdk.utils.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class PushFetchService {

    private static final String TAG = "PushFetchService";
    private String wholePath;
    private Context context;

    public PushFetchService(Context context) {
        wholePath = "/v2/message/getMessage.do";
        this.context = context;
    }

    protected boolean handleResponse(Response response) {
        // A missing response or body means the request itself failed, and only HTTP 200 counts as
        // success after that.
        if(response == null || response.code() < 0 || response.body() == null) {
            return false;
        }
        else if(response.code() != HttpURLConnection.HTTP_OK) {
            return false;
        }
        return true;
    }

    public List<PushMessage> getData(){
        Response response = request();
        // parseResponse runs only after the status check, because it reads the body that
        // handleResponse has confirmed exists.
        return handleResponse(response) ? parseResponse(response) : null;
    }

    protected Response request() {
        String pushIds = GumpPreference.getPreference(context).getPushIds();
        return ApiHelper.obtain().getPushMessage(pushIds, Locale.getDefault().getLanguage(), GumpSDK.VERSION);
    }

    protected List<PushMessage> parseResponse(Response response) {
        try {
            Logger.d(TAG, "response==>" + response.body());
            JSONObject responseJson = new JSONObject(((ResponseBody) response.body()).string());
            if (responseJson == null || responseJson.optInt("code") != ApiService.CODE_OK) {
                return null;
            }
            // The server sends one interval for the whole batch, and it is copied onto each
            // message. A missing data array makes messages null, and the resulting exception is
            // caught below, so the method returns null.
            long timeInterval = responseJson.optLong("interval");
            JSONArray messages = responseJson.optJSONArray("data");
            List<PushMessage> result = new ArrayList<PushMessage>();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject messageJson = messages.optJSONObject(i);
                PushMessage message = new PushMessage();
                message.id = messageJson.optInt("id");
                message.viewType = messageJson.optInt("type");
                message.title = messageJson.optString("title");
                message.body = messageJson.optString("message");
                message.timeInterval = timeInterval;
                result.add(message);
            }
            return result;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
