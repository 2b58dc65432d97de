package com.jalnolor.bluetoothsdk.http.respmodel;

/**
 * 授权返回
 */
public class ScAuthResp extends BaseModel {
}
