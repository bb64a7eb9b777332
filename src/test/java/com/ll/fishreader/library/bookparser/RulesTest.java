/*
 * Robolectric tests of the rules behind backup loading, the cached parser config, and unwrapping
 * server answers. Each backup case serves a book/detail page listing s1 and s2 plus a chapter list
 * at s2, then loads a chapter whose own link fails, so whichever list entry loads reveals the
 * matching order. The repository's cached config is cleared by reflection before each config read
 * and after every test.
 */
package com.ll.fishreader.library.bookparser;

import static com.ll.fishreader.library.bookparser.TestServer.BOOK_SERVER;
import static com.ll.fishreader.library.bookparser.TestServer.chapter;
import static com.ll.fishreader.library.bookparser.TestServer.page;
import static com.ll.fishreader.library.bookparser.TestServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ll.fishreader.library.bookparser.parser.web.config.HostConfig;
import com.ll.fishreader.library.bookparser.parser.web.config.ParserConfigRepository;
import com.ll.fishreader.library.bookparser.parser.web.config.WebParserConfig;
import com.ll.fishreader.library.bookparser.utils.ResponseUtils;

import java.util.Collections;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * RIGHT serves the title Found; WRONG has no page, so loading it fails.
     */
    private static final String RIGHT = "http://book.3g.test/right";
    private static final String WRONG = "http://book.3g.test/wrong";

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        page("book.3g.test/right", "{\"book_chap_name\":\"Found\",\"book_content\":\"x\"}");
    }

    @After
    public void reloadParserConfig() {
        // Keeps a config set by one test from being used by later ones.
        ReflectionHelpers.setField(ParserConfigRepository.getInstance(), "webParserConfig", null);
    }

    @Test
    public void backupChapterIsFoundByMappedIdOwnIdTitleThenNumber() throws Exception {
        JSONObject found = loadFromBackup("b1", "\"chapter_id\":\"m1\",\"chapters\":["
                + "{\"chapter_id\":\"c1\",\"title\":\"Chapter 1 Rain\",\"link\":\"" + WRONG + "\"},"
                + "{\"chapter_id\":\"m1\",\"title\":\"Other\",\"link\":\"" + RIGHT + "\"}]");
        // The server's mapped id m1 wins over c1, even though c1 has both the chapter's own id and
        // its exact title.
        assertEquals("s2 m1", found.getString("chapter_source") + " " + found.getString("chapter_id"));
        found = loadFromBackup("b2", "\"chapters\":["
                + "{\"chapter_id\":\"x\",\"title\":\"Chapter 1 Rain\",\"link\":\"" + WRONG + "\"},"
                + "{\"chapter_id\":\"c1\",\"title\":\"Other\",\"link\":\"" + RIGHT + "\"}]");
        // With no mapped id, the own id c1 wins over x, whose title matches exactly.
        assertEquals("s2 c1", found.getString("chapter_source") + " " + found.getString("chapter_id"));
        found = loadFromBackup("b3", "\"chapters\":["
                + "{\"chapter_id\":\"x\",\"title\":\"Chapter 1 Storm\",\"link\":\"" + WRONG + "\"},"
                + "{\"chapter_id\":\"y\",\"title\":\" Chapter 1 Rain \",\"link\":\"" + RIGHT + "\"}]");
        // With no id match, the title match wins despite its extra spaces, over x, whose title
        // shares only its number 1.
        assertEquals("Found", found.getString("title"));
        found = loadFromBackup("b4", "\"chapters\":["
                + "{\"chapter_id\":\"x\",\"title\":\"Chapter 2 Rain\",\"link\":\"" + WRONG + "\"},"
                + "{\"chapter_id\":\"y\",\"title\":\"Chapter 1 Storm\",\"link\":\"" + RIGHT + "\"}]");
        // With neither an id nor a title matching, y wins by its number 1 over x, which shares the
        // word Rain but has number 2.
        assertEquals("Found", found.getString("title"));
    }

    @Test
    public void chapterListIsCachedPerBookAndSourceAndTheFailedSourceSkipped() throws Exception {
        // The failed source appears here as S1, which differs from the chapter's s1 only in case.
        page(BOOK_SERVER + "book/detail?book_id=b5", "{\"code\":0,\"data\":{\"from\":[\"S1\",\"s2\"]}}");
        page(BOOK_SERVER + "book/chapters?book_id=b5&source=s2", "{\"code\":0,\"data\":{\"chapters\":["
                + "{\"chapter_id\":\"x\",\"title\":\"Chapter 1 Rain\",\"link\":\"" + RIGHT + "\"},"
                + "{\"chapter_id\":\"y\",\"title\":\"Chapter 2 Snow\",\"link\":\"" + WRONG + "\"},"
                + "{\"chapter_id\":\"c2\",\"title\":\"Other\",\"link\":\"" + RIGHT + "\"}]}}");
        JSONObject result = new Entry().doLoad(RuntimeEnvironment.getApplication(), "method_common_loader"
                , params(chapter("c1", "b5", "http://book.3g.test/gone", "Chapter 1 Rain", "s1")
                        , chapter("c2", "b5", "http://book.3g.test/gone", "Chapter 2 Snow", "s1")));
        // c1 loads through x by its title, and c2 through its own id rather than through y, whose
        // title matches but whose link fails.
        assertEquals(2, result.getJSONArray("chapters").length());
        int listRequests = 0;
        for (String request : TestServer.REQUESTS) {
            // The failed source is not asked for its list, whatever its case.
            assertFalse(request, request.contains("source=S1&"));
            listRequests += request.startsWith(BOOK_SERVER + "book/chapters?") ? 1 : 0;
        }
        // One chapter-list request serves both chapters, so the list is cached per book and
        // source.
        assertEquals(1, listRequests);
    }

    @Test
    public void parserConfigRefusesIncompleteConfigsAndSkipsIncompleteRules() throws Exception {
        // A config missing web_parser or meta_data gives no config at all.
        assertNull(config("{\"web_parser\":[]}"));
        assertNull(config("{\"meta_data\":{}}"));
        WebParserConfig config = config("{\"meta_data\":{},\"web_parser\":[{\"charset\":\"GBK\"},"
                + "{\"host\":\"a.test\",\"body\":{\"selector\":\"p\",\"replace_all\":[{\"replace\":\"x\"},{\"target\":\"y\"}]}}]}");
        // The charset-only rule has no host and is left out.
        assertEquals(1, config.getHostConfigList().size());
        HostConfig host = config.getHostConfigList().get(0);
        assertEquals("a.test", host.getHost());
        // replace_all entries become a map from target to replacement; an entry without a target
        // is dropped, and a missing replacement becomes an empty string.
        assertEquals(Collections.singletonMap("y", ""), host.getBodyConfig().getReplaceAll());
    }

    @Test
    public void serverDataIsNullOnAnErrorCodeMissingDataOrFailedResponse() throws Exception {
        // Code 0, or no code at all, with a data object returns that object.
        assertEquals(1, ResponseUtils.obtainServerData(response(200, "{\"code\":0,\"data\":{\"a\":1}}")).getInt("a"));
        assertEquals(1, ResponseUtils.obtainServerData(response(200, "{\"data\":{\"a\":1}}")).getInt("a"));
        // A nonzero code or error_code, missing data, data that is not an array where one is asked
        // for, or an HTTP 500 each give null.
        assertNull(ResponseUtils.obtainServerData(response(200, "{\"code\":1,\"data\":{}}")));
        assertNull(ResponseUtils.obtainServerData(response(200, "{\"error_code\":1,\"data\":{}}")));
        assertNull(ResponseUtils.obtainServerData(response(200, "{\"code\":0}")));
        assertNull(ResponseUtils.obtainServerDataAsArray(response(200, "{\"code\":0,\"data\":{}}")));
        assertNull(ResponseUtils.obtainServerData(response(500, "{\"code\":0,\"data\":{}}")));
    }

    /**
     * Loads "Chapter 1 Rain" (c1), whose link fails at source s1, from the chapter list data that
     * source s2 answers.
     */
    private static JSONObject loadFromBackup(String bookId, String listData) throws Exception {
        page(BOOK_SERVER + "book/detail?book_id=" + bookId, "{\"code\":0,\"data\":{\"from\":[\"s1\",\"s2\"]}}");
        page(BOOK_SERVER + "book/chapters?book_id=" + bookId + "&source=s2", "{\"code\":0,\"data\":{" + listData + "}}");
        JSONObject result = new Entry().doLoad(RuntimeEnvironment.getApplication(), "method_common_loader"
                , params(chapter("c1", bookId, "http://book.3g.test/gone", "Chapter 1 Rain", "s1")));
        return result.getJSONArray("chapters").getJSONObject(0);
    }

    private static WebParserConfig config(String data) {
        // The server wraps the given object in an array, and the repository reads that array's
        // first object.
        page(BOOK_SERVER + "parser/config", "{\"code\":0,\"data\":[" + data + "]}");
        // Clears the cache so this read fetches the page just set.
        ReflectionHelpers.setField(ParserConfigRepository.getInstance(), "webParserConfig", null);
        return ParserConfigRepository.getInstance().getWebParserConfig();
    }

    private static Response response(int code, String body) {
        // OkHttp's builder needs a request, protocol, code and message; the body has no media
        // type.
        return new Response.Builder().request(new Request.Builder().url("http://a.test/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("").body(ResponseBody.create(null, body)).build();
    }
}
