/*
 * Parses GBK chapter pages from hosts containing "16book1". The title is the first h1 inside
 * #main. #txtright is removed from the document, and #content is then flattened to plain text
 * through Html.fromHtmlCompat.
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

public class YlswParser extends AbstractParser {

    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response, Charset.forName("GBK"));
        Document document = Jsoup.parse(body);
        Element titleEl = document.selectFirst("#main h1");
        String title = titleEl != null ? titleEl.text() : null;

        // The removal must come before #content is read. If #txtright sits inside the content
        // element, its text would otherwise end up in the chapter body.
        Element rightTipsEl = document.selectFirst("#txtright");
        if (rightTipsEl != null) {
            rightTipsEl.remove();
        }
        Element contentEl = document.selectFirst("#content");
        if (contentEl != null) {
            String html = contentEl.html();
            Spanned spanned = Html.fromHtmlCompat(html);
            ChapterInfoBean chapterInfo = new ChapterInfoBean();
            chapterInfo.setTitle(title);
            chapterInfo.setBody(spanned.toString());
            return chapterInfo;
        }
        // A missing #content yields null.
        return null;
    }

    @Override
    public boolean acceptType(Request request, Response response) {
        final HttpUrl url = request.url();
        return url.host().contains("16book1");
    }
}
