package com.ll.fishreader.library.bookparser.parser;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Request;
import okhttp3.Response;

public abstract class AbstractParser {

    /**
     * ParserChain calls this only after acceptType returned true for the same response. If it
     * throws, the chain logs, reports and returns null.
     */
    public abstract ChapterInfoBean parse(Response response) throws Throwable;

    /**
     * Whether this parser handles the page of the request.
     */
    public abstract boolean acceptType(Request request, Response response) throws Throwable;

    protected String getBodyContentAsString(Response response) throws IOException {
        return getBodyContentAsString(response, null);
    }

    /**
     * Decodes the body with charset; a null charset leaves the decoding to OkHttp.
     */
    protected String getBodyContentAsString(Response response, Charset charset) throws IOException {
        // With no charset, OkHttp takes it from Content-Type or falls back to UTF-8. The body can
        // be read only once per response.
        if (charset == null) {
            return response.body().string();
        }
        return new String(response.body().bytes(), charset);
    }
}
