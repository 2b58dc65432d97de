package com.jalnolor.bluetoothsdk.http.client;

import com.jalnolor.bluetoothsdk.http.respmodel.BaseModel;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Splits a reply by the code in its body: 200 goes to on200Resp, any other code to onNon200Resp.
 * A failed call, or a reply without a body, goes to onFailure.
 */
public abstract class BaseCallback<E extends BaseModel> implements Callback<E> {

    @Override
    public void onResponse(Call<E> call, Response<E> response) {
        E body = response.body();
        if (body == null) {
            onFailure(new IOException("HTTP " + response.code() + " without a body"));
        } else if (body.getCode() == 200) {
            on200Resp(body);
        } else {
            onNon200Resp(body);
        }
    }

    @Override
    public void onFailure(Call<E> call, Throwable t) {
        onFailure(t);
    }

    public abstract void on200Resp(E resp);

    public void onNon200Resp(E resp) {
        LogUtils.i("Request answered " + resp.getCode() + ": " + resp.getMessage());
    }

    public void onFailure(Throwable t) {
        LogUtils.i("Request failed: " + t.getMessage());
    }
}
