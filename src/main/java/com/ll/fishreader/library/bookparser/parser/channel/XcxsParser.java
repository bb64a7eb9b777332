/*
 * Parses GBK chapter pages from hosts containing "xiangcun222". The title is the first dt element
 * and the body is #booktext with its links stripped. Each document.write(decodeURIComponent(...))
 * script in the body is replaced in place by its decoded text, then URLs are removed and the
 * result is flattened via Html.fromHtmlCompat.
 */
package com.ll.fishreader.library.bookparser.parser.channel;

import android.text.Spanned;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.parser.AbstractParser;
import com.ll.fishreader.library.bookparser.utils.Html;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class XcxsParser extends AbstractParser {

    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        String body = getBodyContentAsString(response, Charset.forName("GBK"));
        Document document = Jsoup.parse(body);
        Element titleEl = document.selectFirst("dt");
        String title = titleEl != null ? titleEl.text() : null;
        Element contentEl = document.selectFirst("#booktext");
        if (contentEl != null) {
            // Anchors are removed from the DOM before html() is read, so their text never reaches
            // the body.
            Elements elements = contentEl.select("a");
            if (elements != null) {
                elements.remove();
            }
            String html = contentEl.html();
            // 正文可能被包在 document.write(decodeURIComponent("...")) 脚本中
            if (html.contains("decodeURIComponent")) {
                // Only the quoted argument is decoded, and like decodeURIComponent it keeps "+".
                Matcher matcher = Pattern.compile("<script>document.write\\(decodeURIComponent\\(\"(.*?)\"\\)\\);</script>").matcher(html);
                StringBuffer decoded = new StringBuffer();
                while (matcher.find()) {
                    // URLDecoder turns "+" into a space, so "+" is escaped first: "a+b%20c"
                    // becomes "a%2Bb%20c" and decodes to "a+b c". quoteReplacement keeps "$" or
                    // "\" in the decoded text from being read as group references.
                    matcher.appendReplacement(decoded, Matcher.quoteReplacement(URLDecoder.decode(matcher.group(1).replace("+", "%2B"))));
                }
                // appendTail adds the text after the last matched script; with no match, html
                // comes out unchanged.
                html = matcher.appendTail(decoded).toString();
            }
            // URL stripping runs after decoding, so it also removes addresses that were inside
            // encoded scripts.
            html = html.replaceAll("(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]", "");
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
        final HttpUrl url = request.url();
        return url.host().contains("xiangcun222");
    }
}
