package com.ll.fishreader.library.bookparser.network;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one HTTP client of the process, with OkHttp's defaults.
 */
public class HttpService {
    /**
     * Created when the class loads, so getInstance needs no locking, and all callers share one
     * connection pool.
     */
    private static HttpService instance = new HttpService();
    private OkHttpClient client = new OkHttpClient();

    private HttpService() {
    }

    public static HttpService getInstance() {
        return instance;
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }
}
