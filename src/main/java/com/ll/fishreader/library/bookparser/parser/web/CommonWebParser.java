/*
 * Turns a fetched chapter page into a ChapterInfoBean, using per-site selectors and regex rewrites
 * from ParserConfigRepository. acceptType finds the config for the request's host and stores it in
 * currentHostConfig. parse then reads that stored config, so parse must follow an acceptType call
 * that returned true. parse decodes the body with the configured charset, selects the first title
 * and body elements with jsoup, applies each replace_all rule, then turns the HTML into plain text
 * through Html.fromHtmlCompat. The title is optional, but any gap in the body config, or an empty
 * body, yields null.
 */
package com.ll.fishreader.library.bookparser.parser.web;

import android.text.TextUtils;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.parser.AbstractParser;
import com.ll.fishreader.library.bookparser.parser.web.config.BodyConfig;
import com.ll.fishreader.library.bookparser.parser.web.config.HostConfig;
import com.ll.fishreader.library.bookparser.parser.web.config.ParserConfigRepository;
import com.ll.fishreader.library.bookparser.parser.web.config.TitleConfig;
import com.ll.fishreader.library.bookparser.parser.web.config.WebParserConfig;
import com.ll.fishreader.library.bookparser.utils.Html;
import com.ll.fishreader.library.bookparser.utils.LogUtils;

import java.nio.charset.Charset;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class CommonWebParser extends AbstractParser {
    /**
     * Set by acceptType when a host matches and read by the next parse. A later request that
     * matches no host leaves it at the last match.
     */
    private HostConfig currentHostConfig;

    @Override
    public ChapterInfoBean parse(Response response) throws Throwable {
        Charset charset;
        try {
            // An unknown or empty charset name makes forName throw. The catch then passes a null
            // charset on to getBodyContentAsString.
            charset = Charset.forName(currentHostConfig.getCharset());
        } catch (Exception e) {
            charset = null;
            LogUtils.e("[CommonWebParser] Unsupported charset:" + currentHostConfig.getCharset(), e);
        }
        String htmlBody = getBodyContentAsString(response, charset);
        Document bodyDoc = Jsoup.parse(htmlBody);
        String title;
        TitleConfig titleConfig = currentHostConfig.getTitleConfig();
        if (titleConfig != null && !TextUtils.isEmpty(titleConfig.getSelector())) {
            Element titleEl = bodyDoc.selectFirst(titleConfig.getSelector());
            String titleHtml = titleEl != null ? titleEl.html() : null;
            // Rules run one after another in the map's iteration order, so each pattern works on
            // the output of the previous one. Keys are regexes, and values are replacement strings
            // that may use group references such as $1.
            if (!TextUtils.isEmpty(titleHtml) && titleConfig.getReplaceAll() != null) {
                // 按配置的正则替换标题内容
                for (Map.Entry<String, String> entry : titleConfig.getReplaceAll().entrySet()) {
                    titleHtml = titleHtml.replaceAll(entry.getKey(), entry.getValue());
                }
            }
            // An empty title stays empty rather than becoming null. A matched but blank element
            // gives "", while a missing element gives null.
            title = !TextUtils.isEmpty(titleHtml) ? Html.fromHtmlCompat(titleHtml).toString() : titleHtml;
        } else {
            title = null;
        }

        // A missing title never stops parsing, but the body checks below return null at the first
        // gap: no config, an empty selector, no matching element, or empty HTML after rewriting.
        BodyConfig bodyConfig = currentHostConfig.getBodyConfig();
        if (bodyConfig == null) {
            LogUtils.e("[CommonWebParser] Body config not found!",null);
            return null;
        }
        if (TextUtils.isEmpty(bodyConfig.getSelector())) {
            LogUtils.e("[CommonWebParser] Body selector not found!",null);
            return null;
        }
        Element bodyEl = bodyDoc.selectFirst(bodyConfig.getSelector());
        if (bodyEl != null) {
            String bodyHtml = bodyEl.html();
            if (!TextUtils.isEmpty(bodyHtml) && bodyConfig.getReplaceAll() != null) {
                // 按配置的正则替换正文内容
                for (Map.Entry<String, String> entry : bodyConfig.getReplaceAll().entrySet()) {
                    bodyHtml = bodyHtml.replaceAll(entry.getKey(), entry.getValue());
                }
            }
            // This check runs after the rewrites, so rules that delete all the text also count as
            // a failed parse.
            if (TextUtils.isEmpty(bodyHtml)) {
                LogUtils.e("[CommonWebParser] Failed to parse body!", null);
                return null;
            } else {
                bodyHtml = Html.fromHtmlCompat(bodyHtml).toString();
            }
            ChapterInfoBean chapterInfoBean = new ChapterInfoBean();
            chapterInfoBean.setTitle(title);
            chapterInfoBean.setBody(bodyHtml);
            return chapterInfoBean;
        } else {
            LogUtils.e("[CommonWebParser] Failed locate body element!", null);
            return null;
        }
    }

    @Override
    public boolean acceptType(Request request, Response response) throws Throwable {
        // This call may block on a network fetch when the repository has no cached config or its
        // reload interval has passed, because getWebParserConfig loads synchronously.
        WebParserConfig config = ParserConfigRepository.getInstance().getWebParserConfig();
        if (config == null || config.getHostConfigList() == null) {
            return false;
        }
        String host = request.url().host();
        for (HostConfig hostConfig : config.getHostConfigList()) {
            // This is a substring match on the request host, and the first entry in list order
            // wins. A rule host of "abc" matches any host containing "abc", subdomains included.
            // generateConfig drops entries with an empty host, which would otherwise match every
            // host.
            if (host.contains(hostConfig.getHost())) {
                currentHostConfig = hostConfig;
                return true;
            }
        }
        return false;
    }
}
