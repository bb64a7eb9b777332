/*
 * Reads JSON chapter responses from hosts containing "yyzhuishu", matched in any letter case. The
 * title and body fields of the nested chapter object fill the ChapterInfoBean.
 */
package com.ll.fishreader.library.bookparser.parser.channel;

import android.text.TextUtils;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.parser.AbstractParser;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class YYZSParaer extends AbstractParser {
    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response);
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(body);
        JSONObject chapterObject = jsonObject.optJSONObject("chapter");
        // A response with no chapter object returns null. Inside an existing object, optString
        // turns a missing title or body into an empty string.
        if (null == chapterObject) {
            return null;
        }
        String title = chapterObject.optString("title");
        String content = chapterObject.optString("body");
        ChapterInfoBean chapterInfo = new ChapterInfoBean();
        chapterInfo.setTitle(title);
        chapterInfo.setBody(content);
        return chapterInfo;
    }

    @Override
    public boolean acceptType(Request request, Response response) throws Throwable {
        // Lower-casing the host first makes the match case-insensitive.
        return request.url().host().toLowerCase().contains("yyzhuishu");
    }
}
