/*
 * Turns a GBK chapter page from a host containing "konlan" into a ChapterInfoBean. The title is
 * the first h1 under .bdb and the text is #contents, with URLs stripped and the rest flattened to
 * plain text through Html.fromHtmlCompat.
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
 * 描述: 空蓝小说
 */
public class KongLanXiaoShuoParser extends AbstractParser {

    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response, Charset.forName("GBK"));
        Document document = Jsoup.parse(body);
        Element titleEl = document.selectFirst(".bdb h1");
        String title = titleEl != null ? titleEl.text() : null;
        Element contentEl = document.selectFirst("#contents");
        if (contentEl != null) {
            String html = contentEl.html().replaceAll("(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]", "");
            Spanned spanned = Html.fromHtmlCompat(html);
            ChapterInfoBean chapterInfo = new ChapterInfoBean();
            chapterInfo.setTitle(title);
            chapterInfo.setBody(spanned.toString());
            return chapterInfo;
        }
        // Returns null only when #contents is absent; a missing heading just leaves the title
        // null.
        return null;
    }

    @Override
    public boolean acceptType(Request request, Response response) {
        final HttpUrl url = request.url();
        return url.host().contains("konlan");
    }
}
