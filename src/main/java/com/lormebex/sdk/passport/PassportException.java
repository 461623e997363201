/*
 * Runtime exception for passport failures that can carry an int type; the canceled type replaces
 * the message with a fixed text.
 */
package com.lormebex.sdk.passport;

public class PassportException extends RuntimeException {

    static final long serialVersionUID = 1L;
    //100 为用户操作取消
    public static int OPERATION_CANCELED = 100;
    /**
     * Stays 0, matching neither constant, when a constructor without a type is used.
     */
    private int type;
    //110 为server返回错误
    public static int SERVICE_EXCEPTION = 110;

    /**
     * Leaves the detail message null.
     */
    public PassportException(int type) {
        this.type = type;
    }

    public PassportException() {

    }

    public PassportException(String detailMessage) {
        super(detailMessage);
    }

    public PassportException(String format, Object... args) {
        // String.format builds the message, so a malformed format throws before the exception is
        // created.
        this(String.format(format, args));
    }

    public PassportException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PassportException(Throwable throwable) {
        super(throwable);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getMessage() {
        // Only OPERATION_CANCELED overrides the message; SERVICE_EXCEPTION and all other types
        // return the detail message.
        if (this.type == OPERATION_CANCELED) {
            return "Canceled by user.";
        } else {
            return super.getMessage();
        }
    }

    @Override
    public String toString() {
        return getMessage();
    }

}
