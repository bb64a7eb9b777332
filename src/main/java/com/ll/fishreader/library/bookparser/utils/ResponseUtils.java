/*
 * Unwraps server JSON replies of the form {code or error_code, data}. parseResponse checks the
 * HTTP status and the server code and returns the whole object. The two public methods then pull
 * "data" as an object or as an array. Every failure along the way is logged and comes back as
 * null.
 */
package com.ll.fishreader.library.bookparser.utils;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUtils {

    public static JSONObject obtainServerData(Response res) {
        try {
            JSONObject response = parseResponse(res);
            if (response == null) {
                return null;
            }
            // A "data" value of the wrong type counts as missing, so it also ends in null through
            // the throw below.
            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                // 服务端数据如果为空，按错误处理
                throw new RuntimeException("server data is empty!");
            }
            return data;
        } catch (Exception e) {
            LogUtils.e("error!", e);
        }
        return null;
    }

    public static JSONArray obtainServerDataAsArray(Response res) {
        try {
            JSONObject response = parseResponse(res);
            if (response == null) {
                return null;
            }
            JSONArray data = response.optJSONArray("data");
            if (data == null) {
                // 服务端数据如果为空，按错误处理
                throw new RuntimeException("server data is empty!");
            }
            return data;
        } catch (Exception e) {
            LogUtils.e("error!", e);
        }
        return null;
    }

    private static JSONObject parseResponse(Response res) {
        try {
            if (!res.isSuccessful()) {
                return null;
            }
            if (res.body() == null) {
                return null;
            }
            // string() reads the whole body into memory before the response is closed.
            JSONObject response = new JSONObject(res.body().string());
            res.close();
            // "code" takes priority, and "error_code" is read only when "code" is absent or not a
            // number. optInt gives 0 when "error_code" is also absent, so a reply with neither key
            // passes as success. For example, {"error_code":5} throws, while {"data":[]} is
            // accepted.
            int code = response.optInt("code", Integer.MIN_VALUE);
            if (code == Integer.MIN_VALUE) {
                code = response.optInt("error_code");
            }
            if (code != 0) {
                // The generic handler below catches this, so a bad code ends as a logged null, not
                // as an exception to the caller.
                throw new RuntimeException("server code error!" + code);
            } else {
                return response;
            }
        } catch (IOException e) {
            LogUtils.e("error fetching server data!", e);
        } catch (JSONException e) {
            LogUtils.e("error parsing server data!", e);
        } catch (Exception e) {
            LogUtils.e("error!", e);
        }
        return null;
    }

}
