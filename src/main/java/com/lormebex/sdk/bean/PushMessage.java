package com.lormebex.sdk.bean;

/**
 * One message of /v2/message/getMessage.do. viewType 1 is the only style that is shown;
 * timeInterval is the server's polling interval in milliseconds.
 */
public class PushMessage {
    public int id;
    public int viewType;
    public String title;
    public String body;
    public long timeInterval;
}
