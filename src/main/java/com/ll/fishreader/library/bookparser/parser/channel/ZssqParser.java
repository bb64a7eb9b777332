/*
 * Reads chapter JSON from hosts containing "zhuishushenqi". The nested chapter object supplies the
 * title and body. A chapter whose title carries the version-too-old notice is rejected, so callers
 * get null instead of that notice.
 */
package com.ll.fishreader.library.bookparser.parser.channel;

import android.text.TextUtils;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.parser.AbstractParser;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 描述: 追书神器
 *
 */
public class ZssqParser extends AbstractParser {

    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response);
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(body);
        JSONObject chapterObject = jsonObject.optJSONObject("chapter");
        // An empty body or a missing chapter object both return null before any field is read.
        if (null == chapterObject) {
            return null;
        }
        String title = chapterObject.optString("title");
        if (title != null && title.contains("您当前使用的版本过低")) {
            // 版本过低的提示章节不作为正文返回
            return null;
        }
        // optString gives "" for a missing body, so an accepted chapter never has a null body
        // string.
        String content = chapterObject.optString("body");
        ChapterInfoBean chapterInfo = new ChapterInfoBean();
        chapterInfo.setTitle(title);
        chapterInfo.setBody(content);
        return chapterInfo;
    }

    @Override
    public boolean acceptType(Request request, Response response) throws Throwable {
        return request.url().host().contains("zhuishushenqi");
    }
}
