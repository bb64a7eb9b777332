package com.ll.fishreader.library.bookparser.constants;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Requests to the book server. Each answers {"code":0,"data":...}.
 */
public class UrlConstants {
    private static final String BASE_URL = "http://api.fishreader.local/";

    /**
     * Data: {"from":[source, ...]}, the sources that have the book.
     */
    public static Request getBookDetail(String bookId) {
        return get("book/detail", "book_id", bookId);
    }

    /**
     * Data: {"chapters":[{"chapter_id","title","link"}, ...]}, the book's chapters at source, and
     * "chapter_id", the old source's chapter in this source, where the server can map it.
     */
    public static Request getBookChapters(String bookId, String source, String oldSource, String oldChapterId) {
        return get("book/chapters", "book_id", bookId, "source", source
                , "old_source", oldSource, "old_chapter_id", oldChapterId);
    }

    /**
     * Data: an array whose first object holds "meta_data" and "web_parser".
     */
    public static Request getParserConfig() {
        return get("parser/config");
    }

    private static Request get(String path, String... params) {
        HttpUrl.Builder builder = HttpUrl.get(BASE_URL + path).newBuilder();
        // Reads params as name, value pairs, so ("book_id", "b1") gives ?book_id=b1. An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            // addQueryParameter percent-encodes both name and value, so callers pass ids
            // unescaped. Pairs stay in the given order, which tests rely on.
            builder.addQueryParameter(params[i], params[i + 1]);
        }
        return new Request.Builder().url(builder.build()).build();
    }
}
