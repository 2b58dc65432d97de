package com.jalnolor.bluetoothsdk.http.respmodel;

/**
 * Common reply body: a code, 200 for success, and its message.
 */
public class BaseModel {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
