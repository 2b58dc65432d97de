package com.jalnolor.bluetoothsdk.http.client;

/**
 * The SDK's one HTTP client. Its base URL is the first one it is given.
 */
public class ExtBasicRetrofitClient extends BaseRetrofitClient {
    private static ExtBasicRetrofitClient instance;

    public static ExtBasicRetrofitClient getInstance() {
        if (instance == null) {
            synchronized (ExtBasicRetrofitClient.class) {
                if (instance == null) {
                    instance = new ExtBasicRetrofitClient();
                }
            }
        }
        return instance;
    }

    @Override
    public void initBaseUrl(String baseUrl) {
        initRetrofitClient(baseUrl);
    }
}
