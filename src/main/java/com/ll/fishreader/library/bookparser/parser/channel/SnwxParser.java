/*
 * Parses GBK chapter pages from hosts containing "snwx" with the same selectors as the 7dsw
 * parser. The first h1 under .bookname gives the title and #BookText gives the body, flattened to
 * plain text via Html.fromHtmlCompat.
 */
package com.ll.fishreader.library.bookparser.parser.channel;

import android.text.Spanned;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.parser.AbstractParser;
import com.ll.fishreader.library.bookparser.utils.Html;

import java.nio.charset.Charset;

import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SnwxParser extends AbstractParser {

    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response, Charset.forName("GBK"));
        Document document = Jsoup.parse(body);
        Element titleEl = document.selectFirst(".bookname h1");
        String title = titleEl != null ? titleEl.text() : null;
        Element contentEl = document.selectFirst("#BookText");
        // Without #BookText the method returns null; a missing heading only leaves the title null.
        if (contentEl != null) {
            String html = contentEl.html();
            Spanned spanned = Html.fromHtmlCompat(html);
            ChapterInfoBean chapterInfo = new ChapterInfoBean();
            chapterInfo.setTitle(title);
            chapterInfo.setBody(spanned.toString());
            return chapterInfo;
        }
        return null;
    }

    @Override
    public boolean acceptType(Request request, Response response) {
        // A plain substring test on the host, so any host name containing "snwx" is accepted.
        return request.url().host().contains("snwx");
    }
}
