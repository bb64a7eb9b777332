package com.ll.fishreader.stubs;

import com.ll.fishreader.library.bookparser.constants.UrlConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the book server and the novel sites. Every request reaches it through the
 * http.proxyHost/http.proxyPort settings with its whole URL. The book server's requests are
 * answered from the data folder: books/BOOK/SOURCE.json (that source's chapter list) and
 * parser_config.json; a request to any other host gets the file sites/HOST/PATH, or 404.
 */
public class StandInServer implements HttpHandler {
    private static final String BOOK_SERVER_HOST = UrlConstants.getParserConfig().url().host();
    private final File data;
    private HttpServer server;

    public StandInServer(File data) {
        this.data = data;
    }

    /**
     * Listens on a free loopback port and returns it.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A request through the proxy names its whole URL; any other is not for this server.
        HttpUrl url = HttpUrl.parse(exchange.getRequestURI().toString());
        byte[] body = new byte[0];
        int status = 404;
        try {
            if (url != null && BOOK_SERVER_HOST.equals(url.host())) {
                body = answerBookServer(url).toString().getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else if (url != null) {
                File file = new File(data, "sites/" + url.host() + url.encodedPath());
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    status = 200;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        exchange.close();
    }

    private JSONObject answerBookServer(HttpUrl url) throws IOException, JSONException {
        JSONObject answer = new JSONObject().put("code", 0);
        File book = new File(data, "books/" + url.queryParameter("book_id"));
        switch (url.encodedPath()) {
            case "/parser/config":
                JSONObject config = new JSONObject(read(new File(data, "parser_config.json")));
                return answer.put("data", new JSONArray().put(config));
            case "/book/detail":
                String[] files = book.list();
                if (files == null) {
                    return answer.put("code", 1).put("message", "no such book");
                }
                Arrays.sort(files);
                JSONArray from = new JSONArray();
                for (String file : files) {
                    from.put(file.replaceFirst("\\.json$", ""));
                }
                return answer.put("data", new JSONObject().put("from", from));
            case "/book/chapters":
                JSONArray chapters = chapters(book, url.queryParameter("source"));
                if (chapters == null) {
                    return answer.put("code", 1).put("message", "no such book or source");
                }
                JSONObject result = new JSONObject().put("chapters", chapters);
                String oldTitle = field(chapters(book, url.queryParameter("old_source"))
                        , "chapter_id", url.queryParameter("old_chapter_id"), "title");
                result.putOpt("chapter_id", field(chapters, "title", oldTitle, "chapter_id"));
                return answer.put("data", result);
            default:
                return answer.put("code", 404).put("message", "unknown request");
        }
    }

    private JSONArray chapters(File book, String source) throws IOException, JSONException {
        File file = new File(book, source + ".json");
        return file.isFile() ? new JSONArray(read(file)) : null;
    }

    /**
     * The field wanted of the first chapter whose key field equals value, or null.
     */
    private static String field(JSONArray chapters, String key, String value, String wanted) {
        for (int i = 0; chapters != null && value != null && i < chapters.length(); i++) {
            JSONObject chapter = chapters.optJSONObject(i);
            if (chapter != null && value.equals(chapter.optString(key))) {
                return chapter.optString(wanted);
            }
        }
        return null;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
