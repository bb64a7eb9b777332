/*
 * Parses GBK chapter pages from hosts containing "67shu". The title is the first h1 under .class
 * and the text is #content with URLs and the site's own address removed and its name replaced,
 * then flattened to plain text through Html.fromHtmlCompat.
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
 * 描述: 67书吧
 *
 */
public class LiuQiShuBaParser extends AbstractParser {

    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response, Charset.forName("GBK"));
        Document document = Jsoup.parse(body);
        Element titleEl = document.selectFirst(".class h1");
        String title = titleEl != null ? titleEl.text() : null;
        Element contentEl = document.selectFirst("#content");
        if (contentEl != null) {
            // Full URLs are removed first, then the bare site address, then the site name is
            // swapped for a fixed string. The URL pattern keeps trailing punctuation such as "."
            // outside the match.
            String html = contentEl.html().replaceAll("(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]", "")
                    .replaceAll("www.67shu.com", "").replaceAll("67书吧", "鱼悦追书");
            Spanned spanned = Html.fromHtmlCompat(html);
            ChapterInfoBean chapterInfo = new ChapterInfoBean();
            chapterInfo.setTitle(title);
            chapterInfo.setBody(spanned.toString());
            return chapterInfo;
        }
        // With no #content element the page yields null rather than an empty chapter.
        return null;
    }

    @Override
    public boolean acceptType(Request request, Response response) {
        final HttpUrl url = request.url();
        return url.host().contains("67shu");
    }
}
