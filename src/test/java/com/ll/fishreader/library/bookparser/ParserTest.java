/*
 * Robolectric tests that fetch each page from TestServer with the shared HttpService client and
 * hand the response to a new ParserChain, then check the title and body that the chosen parser
 * extracts. HTML sites get GBK-encoded bytes and JSON sites get plain bodies. CommonWebParser is
 * checked with read.example.com's config rules and with pages that must give no chapter.
 */
package com.ll.fishreader.library.bookparser;

import static com.ll.fishreader.library.bookparser.TestServer.event;
import static com.ll.fishreader.library.bookparser.TestServer.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ll.fishreader.library.bookparser.beans.ChapterInfoBean;
import com.ll.fishreader.library.bookparser.network.HttpService;
import com.ll.fishreader.library.bookparser.parser.ParserChain;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
    }

    @Test
    public void htmlSiteParsersDecodeGbkAndCleanTheirPages() throws Exception {
        // The bare URL inside the body is removed, leaving the text on either side of it.
        gbkPage("www.konlan.test/1", "<div class=bdb><h1>第一章</h1></div><div id=contents>见http://www.ad.test/a.html。正文</div>");
        assertChapter("第一章", "见。正文", parse("http://www.konlan.test/1"));
        gbkPage("www.67shu.test/1", "<div class=class><h1>第二章</h1></div><div id=content>欢迎来到67书吧www.67shu.com</div>");
        // This site's body line is replaced whole by a different fixed phrase, not just cut.
        assertChapter("第二章", "欢迎来到鱼悦追书", parse("http://www.67shu.test/1"));
        gbkPage("www.7dsw.test/1", "<div class=bookname><h1>第三章</h1></div><div id=BookText>雨夜</div>");
        assertChapter("第三章", "雨夜", parse("http://www.7dsw.test/1"));
        gbkPage("www.snwx.test/1", "<div class=bookname><h1>第四章</h1></div><div id=BookText>天亮</div>");
        assertChapter("第四章", "天亮", parse("http://www.snwx.test/1"));
        // The txtright div nested inside the content is dropped along with its text.
        gbkPage("www.16book1.test/1", "<div id=main><h1>第五章</h1><div id=content>正文<div id=txtright>提示</div></div></div>");
        assertChapter("第五章", "正文", parse("http://www.16book1.test/1"));
        // The visible link is dropped, and the body comes only from the script, whose URL-encoded
        // paragraph decodes to Old road.
        gbkPage("www.xiangcun222.test/1", "<dl><dt>第六章</dt></dl><div id=booktext><a href=x>广告</a>"
                + "<script>document.write(decodeURIComponent(\"%3Cp%3EOld%20road%3C%2Fp%3E\"));</script></div>");
        assertChapter("第六章", "Old road", parse("http://www.xiangcun222.test/1"));
    }

    @Test
    public void jsonSiteParsersReadTheirFields() throws Exception {
        page("book.3g.test/1", "{\"book_chap_name\":\"One\",\"book_content\":\"a§b\"}");
        // § in the body becomes a line break.
        assertChapter("One", "a\nb", parse("http://book.3g.test/1"));
        page("api.yyzhuishu.test/1", "{\"chapter\":{\"title\":\"Two\",\"body\":\"c\"}}");
        assertChapter("Two", "c", parse("http://api.yyzhuishu.test/1"));
        page("api.zhuishushenqi.test/1", "{\"chapter\":{\"title\":\"Three\",\"body\":\"d\"}}");
        assertChapter("Three", "d", parse("http://api.zhuishushenqi.test/1"));
        page("api.zhuishushenqi.test/2", "{\"chapter\":{\"title\":\"您当前使用的版本过低\",\"body\":\"d\"}}");
        // A title with this text makes the parser give null instead of a chapter.
        assertNull(parse("http://api.zhuishushenqi.test/2"));
    }

    @Test
    public void chainReportsAParserError() throws Exception {
        // Bad JSON throws inside the parser; the chain turns that into null plus a parseerror
        // report.
        page("book.3g.test/bad", "not json");
        assertNull(parse("http://book.3g.test/bad"));
        assertNotNull(event("bookparser_parseerror"));
    }

    @Test
    public void hostOfTheParserConfigIsParsedByItsRules() throws Exception {
        page("read.example.com/1", "<h1>Chapter 4</h1><div id=text><p>A</p><p class=\"ad\">ad</p><p>B</p></div>");
        // The config rules rewrite Chapter 4 as Ch. 4 and drop the ad paragraph; the other two
        // paragraphs end up separated by a blank line.
        assertChapter("Ch. 4", "A\n\nB", parse("http://read.example.com/1"));
    }

    @Test
    public void commonWebParserFailsWithoutABody() throws Exception {
        String html = "<h1>T</h1><div id=text>A</div>";
        page("nobody.test/1", html);
        assertNull(parse("http://nobody.test/1"));
        page("noselector.test/1", html);
        assertNull(parse("http://noselector.test/1"));
        page("read.example.com/2", "<h1>T</h1><div id=other>A</div>");
        // The same host that parses /1 gives null here, where the page has no id=text element.
        assertNull(parse("http://read.example.com/2"));
        page("emptied.test/1", html);
        assertNull(parse("http://emptied.test/1"));
    }

    private static void gbkPage(String key, String html) {
        // The body is raw GBK bytes with no Content-Type header, so the parser must pick the
        // charset itself.
        TestServer.PAGES.put(key, new MockResponse().setBody(new Buffer().write(html.getBytes(Charset.forName("GBK")))));
    }

    private static ChapterInfoBean parse(String link) throws IOException {
        return new ParserChain(RuntimeEnvironment.getApplication())
                .parse(HttpService.getInstance().newCall(new Request.Builder().url(link).build()).execute());
    }

    private static void assertChapter(String title, String body, ChapterInfoBean chapter) {
        assertEquals(title, chapter.getTitle());
        // Only trimmed bodies are compared, so whitespace around the body does not matter.
        assertEquals(body, chapter.getBody().trim());
    }
}
