package com.jalnolor.bluetoothsdk.http.client;

import com.jalnolor.bluetoothsdk.Config;

/**
 * Default backend addresses. These are placeholders: runs set Config.Builder.baseUrl.
 */
public class Urls {
    private static final String BASE_URL = "https://api.example.com/";
    private static final String TEST_BASE_URL = "https://test-api.example.com/";

    public static String getBaseUrlPath() {
        return Config.isTestServer() ? TEST_BASE_URL : BASE_URL;
    }
}
