/*
 * Keeps the per-host web parser config, fetched as JSON from the server and rebuilt into
 * WebParserConfig, HostConfig, TitleConfig and BodyConfig objects. The eager singleton starts a
 * background load when the class is initialised. Later getWebParserConfig calls reuse the cached
 * object until it is null or the hourly reload check fires. Loading runs on the calling thread
 * inside the synchronized getter, so other callers wait for the network while one thread holds the
 * lock. A failed fetch or malformed JSON stores null, so the next call tries again.
 */
package com.ll.fishreader.library.bookparser.parser.web.config;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ll.fishreader.library.bookparser.constants.UrlConstants;
import com.ll.fishreader.library.bookparser.network.HttpService;
import com.ll.fishreader.library.bookparser.utils.LogUtils;
import com.ll.fishreader.library.bookparser.utils.ResponseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParserConfigRepository {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is one hour between server refreshes.
     */
    private static final long RELOAD_NET_DATA_INTERVAL = 60 * 60 * 1000;
    private static ParserConfigRepository instance = new ParserConfigRepository();
    private WebParserConfig webParserConfig;
    private long lastReloadNetDataTime;

    private ParserConfigRepository() {
        // Warms the cache off the main thread through AsyncTask's serial executor, so the first
        // acceptType call can find a config already cached.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getWebParserConfig();
            }
        });
    }

    public static ParserConfigRepository getInstance() {
        return instance;
    }

    public synchronized WebParserConfig getWebParserConfig() {
        // The short-circuit means needReloadNetData runs only when a config is cached. The first
        // such check finds the time still at zero, records it and returns true, which triggers one
        // more fetch; after that, reloads happen once per hour. A reload that fails overwrites the
        // cached config with null.
        if (webParserConfig == null || needReloadNetData()) {
            webParserConfig = generateConfig(loadParserDataFromCloud());
        }
        return webParserConfig;
    }

    private JSONObject loadParserDataFromCloud() {
        Request req = UrlConstants.getParserConfig();
        try {
            Response res = HttpService.getInstance().newCall(req).execute();
            JSONArray array = ResponseUtils.obtainServerDataAsArray(res);
            res.close();
            // Only the first object of the server's data array is used. ResponseUtils returns null
            // for HTTP, server-code and JSON errors, and that null reaches generateConfig.
            return array != null ? array.optJSONObject(0) : null;
        } catch (Exception e) {
            LogUtils.e("[ParserConfigRepository] Failed to load config from cloud!", e);
            return null;
        }
    }

    /**
     * Expects JSON shaped like {meta_data:{ver}, web_parser:[{host, charset, title:{selector,
     * replace_all:[{target, replace}]}, body:{...}}]}. A missing meta_data or web_parser gives
     * null. So does any element of web_parser or replace_all that is not an object, because
     * getJSONObject throws and the catch returns null for the whole config.
     */
    private WebParserConfig generateConfig(JSONObject data) {
        if (data == null) {
            return null;
        }
        try {
            WebParserConfig config = new WebParserConfig();
            JSONObject joMeta = data.optJSONObject("meta_data");
            if (joMeta == null) {
                return null;
            }
            MetaData metaData = new MetaData();
            // -1 marks a missing version.
            metaData.setConfigVersion(joMeta.optInt("ver", -1));
            config.setMetaData(metaData);

            JSONArray array = data.optJSONArray("web_parser");
            if (array == null) {
                return null;
            }
            List<HostConfig> hostConfigList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject hostObj = array.getJSONObject(i);
                String host = hostObj.optString("host");
                // Entries with no host are dropped, so acceptType never compares against an empty
                // string, which every host contains.
                if (TextUtils.isEmpty(host)) {
                    continue;
                }
                // A missing charset becomes "". Charset.forName then fails in CommonWebParser,
                // which leaves the charset null.
                String charset = hostObj.optString("charset");
                HostConfig hostConfig = new HostConfig();
                hostConfig.setHost(host);
                hostConfig.setCharset(charset);

                JSONObject titleObj = hostObj.optJSONObject("title");
                if (titleObj != null) {
                    TitleConfig tConfig = new TitleConfig();
                    tConfig.setSelector(titleObj.optString("selector"));
                    JSONArray replaceAll = titleObj.optJSONArray("replace_all");
                    if (replaceAll != null) {
                        Map<String, String> replaceList = new HashMap<>(replaceAll.length());
                        for (int j = 0; j < replaceAll.length(); j++) {
                            JSONObject replaceObj = replaceAll.getJSONObject(j);
                            // Rules without a target are skipped, and a missing replace value
                            // means the match is deleted. A repeated target keeps only its last
                            // replace value, and HashMap order, not JSON order, decides which rule
                            // runs first.
                            String key = replaceObj.optString("target", null);
                            if (key != null) {
                                replaceList.put(key, replaceObj.optString("replace", ""));
                            }
                        }
                        tConfig.setReplaceAll(replaceList);
                    }
                    hostConfig.setTitleConfig(tConfig);
                }

                JSONObject bodyObj = hostObj.optJSONObject("body");
                if (bodyObj != null) {
                    BodyConfig bConfig = new BodyConfig();
                    bConfig.setSelector(bodyObj.optString("selector"));
                    JSONArray replaceAll = bodyObj.optJSONArray("replace_all");
                    if (replaceAll != null) {
                        Map<String, String> replaceList = new HashMap<>(replaceAll.length());
                        for (int j = 0; j < replaceAll.length(); j++) {
                            JSONObject replaceObj = replaceAll.getJSONObject(j);
                            String key = replaceObj.optString("target", null);
                            if (key != null) {
                                replaceList.put(key, replaceObj.optString("replace", ""));
                            }
                        }
                        bConfig.setReplaceAll(replaceList);
                    }
                    hostConfig.setBodyConfig(bConfig);
                }
                hostConfigList.add(hostConfig);
            }
            config.setHostConfigList(hostConfigList);
            return config;
        } catch (Exception e) {
            LogUtils.e("[ParserConfigRepository] Error  generateConfig!", e);
            return null;
        }

    }


    //此时不检测配置的变化，而是定时重新获取服务端配置文件
    private boolean needReloadNetData() {
        long currentTime = System.currentTimeMillis();
        // Zero means no reload time has been recorded yet.
        if (lastReloadNetDataTime == 0) {
            lastReloadNetDataTime = currentTime;
            return true;
        } else {
            // abs also fires when the clock moves back by more than an hour. Example: last reload
            // at 10,000,000 and now 13,700,000 gives 3,700,000 > 3,600,000, so it reloads and
            // moves the mark to now.
            if ((Math.abs(currentTime - lastReloadNetDataTime) > RELOAD_NET_DATA_INTERVAL)) {
                lastReloadNetDataTime = currentTime;
                return true;
            } else {
                return false;
            }
        }
    }
}
