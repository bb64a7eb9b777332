/*
 * Extracts one chapter from GBK pages served by hosts containing "7dsw". The title comes from the
 * first h1 inside .bookname and the body from #BookText, whose inner HTML is flattened to plain
 * text through Html.fromHtmlCompat with no URL filtering.
 */
package com.ll.fishreader.library.bookparser.parser.channel;

import android.text.Spanned;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.parser.AbstractParser;
import com.ll.fishreader.library.bookparser.utils.Html;

import java.nio.charset.Charset;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 描述: 七度书屋
 */
public class QiDuShuWuParser extends AbstractParser {

    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response, Charset.forName("GBK"));
        Document document = Jsoup.parse(body);
        Element titleEl = document.selectFirst(".bookname h1");
        String title = titleEl != null ? titleEl.text() : null;
        Element contentEl = document.selectFirst("#BookText");
        // Only the body element is required; without the heading the chapter is still returned
        // with a null title.
        if (contentEl != null) {
            String html = contentEl.html();
            Spanned spanned = Html.fromHtmlCompat(html);
            ChapterInfoBean chapterInfo = new ChapterInfoBean();
            chapterInfo.setTitle(title);
            chapterInfo.setBody(spanned.toString());
            return chapterInfo;
        }
        // null signals that the page has no #BookText.
        return null;
    }

    @Override
    public boolean acceptType(Request request, Response response) {
        final HttpUrl url = request.url();
        return url.host().contains("7dsw");
    }
}
