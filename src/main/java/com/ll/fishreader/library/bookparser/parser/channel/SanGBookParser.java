/*
 * Reads chapter JSON from hosts containing "book.3g". The chapter name and content fields become
 * the title and body, with every "§" turned into a line break.
 */
package com.ll.fishreader.library.bookparser.parser.channel;

import android.text.TextUtils;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.parser.AbstractParser;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 描述: 3G书城
 *
 */
public class SanGBookParser extends AbstractParser {
    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response);
        // An empty body returns null before any JSON parsing. Other non-JSON text makes the
        // JSONObject constructor throw, and parse passes that on.
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(body);
        // optString yields "" for a missing key, so an absent field gives an empty title or body,
        // not null.
        String title = jsonObject.optString("book_chap_name");
        String content = jsonObject.optString("book_content");
        content = content.replaceAll("§", "\n");
        ChapterInfoBean chapterInfo = new ChapterInfoBean();
        chapterInfo.setTitle(title);
        chapterInfo.setBody(content);
        return chapterInfo;
    }

    @Override
    public boolean acceptType(Request request, Response response) throws Throwable {
        return request.url().host().contains("book.3g");
    }
}
