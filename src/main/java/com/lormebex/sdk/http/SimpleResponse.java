package com.lormebex.sdk.http;

/**
 * Gson model of an answer that carries only a result code and a message.
 */
public class SimpleResponse {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "{code:" + code + ", msg:" + msg + "}";
    }
}
