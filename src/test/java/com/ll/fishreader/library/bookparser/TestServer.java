/*
 * Answers the tests' plain HTTP traffic from one MockWebServer that lives for the whole test run,
 * and lets each test script the pages and inspect what happened. A test calls reset first, adds
 * pages with page, builds request parameters with chapter and params, and afterwards reads
 * REQUESTS and the events recorded by the stub analytics class through event. PAGES and REQUESTS
 * are concurrent collections because the dispatcher reads and writes them on the server's threads
 * while the test thread fills and checks them.
 */
package com.ll.fishreader.library.bookparser;

import com.ll.fishreader.utils.ReportUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one network of the tests: every http request reaches this MockWebServer through the proxy
 * settings, and gets the page whose key is the longest start of its URL (without "http://").
 */
final class TestServer {
    static final String BOOK_SERVER = "api.fishreader.local/";
    static final String CONFIG = "{\"code\":0,\"data\":[{\"meta_data\":{\"ver\":1},\"web_parser\":["
            + "{\"host\":\"read.example.com\",\"charset\":\"UTF-8\","
            + "\"title\":{\"selector\":\"h1\",\"replace_all\":[{\"target\":\"^Chapter \",\"replace\":\"Ch. \"}]},"
            + "\"body\":{\"selector\":\"#text\",\"replace_all\":[{\"target\":\"<p class=\\\"ad\\\">.*?</p>\"}]}},"
            + "{\"host\":\"nobody.test\",\"title\":{\"selector\":\"h1\"}},"
            + "{\"host\":\"noselector.test\",\"body\":{\"selector\":\"\"}},"
            + "{\"host\":\"emptied.test\",\"body\":{\"selector\":\"#text\",\"replace_all\":[{\"target\":\"(?s).*\"}]}}]}]}";
    /**
     * Keys are URL prefixes without the scheme, such as "read.example.com/". The same MockResponse
     * object is returned each time its key matches.
     */
    static final Map<String, MockResponse> PAGES = new ConcurrentHashMap<>();
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static MockWebServer server;

    /**
     * Starts the server once, before the library's first request; leaves only the parser config among
     * the pages, and no requests or reports.
     */
    static synchronized void reset() throws IOException {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String url = request.getRequestLine().split(" ")[1].replaceFirst("^http://", "");
                    REQUESTS.add(url);
                    String best = null;
                    for (String key : PAGES.keySet()) {
                        // Any prefix counts, not only whole path segments. For the URL
                        // "read.example.com/book/12", both "read.example.com/" and
                        // "read.example.com/book/1" match, and the longer one wins.
                        if (url.startsWith(key) && (best == null || key.length() > best.length())) {
                            best = key;
                        }
                    }
                    return best != null ? PAGES.get(best) : new MockResponse().setResponseCode(404);
                }
            });
            server.start();
            // The JVM's default proxy selector reads these properties, so clients that use it send
            // plain http requests to this server. They are set only once, together with the start.
            System.setProperty("http.proxyHost", server.getHostName());
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        // Pages, requests and events are cleared on every call, so each test starts from an empty
        // state.
        PAGES.clear();
        REQUESTS.clear();
        ReportUtils.EVENTS.clear();
        // The config is added again after the clear, under "api.fishreader.local/parser/config".
        page(BOOK_SERVER + "parser/config", CONFIG);
    }

    static void page(String key, String body) {
        PAGES.put(key, new MockResponse().setBody(body));
    }

    static JSONObject chapter(String id, String bookId, String link, String title, String source) throws JSONException {
        return new JSONObject().put("chapter_id", id).put("bookId", bookId).put("link", link)
                .put("title", title).put("book_source", source);
    }

    static JSONObject params(JSONObject... chapters) throws JSONException {
        return new JSONObject().put("chapters", new JSONArray(Arrays.asList(chapters)));
    }

    /**
     * The report of the stub analytics class whose event key is key, or null.
     */
    static String event(String key) {
        for (String event : ReportUtils.EVENTS) {
            // The trailing space keeps a key from matching a longer key that starts with it. For
            // example, "load" does not match "load_fail x".
            if (event.startsWith(key + " ")) {
                return event;
            }
        }
        return null;
    }
}
