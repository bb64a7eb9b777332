/*
 * Robolectric tests of Entry's two load paths against TestServer, which answers each host-and-path
 * key with a set page and records the requests and analytics events it sees. The tests check the
 * synchronous result, the listener's state sequence, a load started while another is running,
 * retry at a backup source, report contents and the network-error toast.
 */
package com.ll.fishreader.library.bookparser;

import static com.ll.fishreader.library.bookparser.TestServer.BOOK_SERVER;
import static com.ll.fishreader.library.bookparser.TestServer.chapter;
import static com.ll.fishreader.library.bookparser.TestServer.event;
import static com.ll.fishreader.library.bookparser.TestServer.page;
import static com.ll.fishreader.library.bookparser.TestServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ll.fishreader.utils.ReportUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * The only method name that loads here; any other name, as below, makes doLoad return null.
     */
    private static final String METHOD = "method_common_loader";
    /**
     * The book.3g.test parser reads this as title One and body a§b, which comes out as a, a line
     * break, then b.
     */
    private static final String ONE = "{\"book_chap_name\":\"One\",\"book_content\":\"a§b\"}";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        page("book.3g.test/one", ONE);
    }

    @Test
    public void doLoadReturnsTheChapters() throws Exception {
        JSONObject result = new Entry().doLoad(ctx, METHOD
                , params(chapter("c1", "b1", "http://book.3g.test/one", "One", "s1")));
        // No chapter_source key appears for a chapter loaded at its own source.
        assertEquals("[{\"title\":\"One\",\"body\":\"a\\nb\",\"chapter_id\":\"c1\"}]"
                , result.getJSONArray("chapters").toString());
        assertNull(new Entry().doLoad(ctx, "other", params(chapter("c1", "b1", "http://book.3g.test/one", "One", "s1"))));
        assertNull(new Entry().doLoad(ctx, METHOD, new JSONObject()));
    }

    @Test
    public void doLoadAsyncDrivesTheListener() throws Exception {
        RecordingListener listener = new RecordingListener();
        new Entry().doLoadAsync(ctx, METHOD, params(chapter("c1", "b1", "http://book.3g.test/one", "One", "s1")), listener);
        // Success gives state 0, then 1, both with a null source because no backup is used, then
        // finish with that source still null.
        assertEquals(Arrays.asList("0 null", "1 null", "finish One a\nb null c1"), listener.calls());

        listener = new RecordingListener();
        new Entry().doLoadAsync(ctx, METHOD, params(chapter("c1", "b1", "http://book.3g.test/gone", "One", "s1")), listener);
        // A link with no page gives -1, and because no book/detail page is set up, no backup is
        // found, so the list fails.
        assertEquals(Arrays.asList("0 null", "-1 null", "failed"), listener.calls());
    }

    @Test
    public void aLoadWaitsForTheLoadThatIsRunning() throws Exception {
        // The headers wait 500 ms, keeping the async load busy while the synchronous one starts.
        TestServer.PAGES.put("book.3g.test/slow", new MockResponse().setBody(ONE).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        Entry entry = new Entry();
        RecordingListener listener = new RecordingListener();
        entry.doLoadAsync(ctx, METHOD, params(chapter("c1", "b1", "http://book.3g.test/slow", "One", "s1")), listener);
        // Polls until the slow request has reached the server, so doLoad surely starts during the
        // async load.
        while (!TestServer.REQUESTS.contains("book.3g.test/slow")) {
            Thread.sleep(10);
        }
        // Neither load is lost: doLoad returns its chapter and the listener still gets the full
        // success sequence.
        assertEquals(1, entry.doLoad(ctx, METHOD, params(chapter("c2", "b1", "http://book.3g.test/one", "One", "s1")))
                .getJSONArray("chapters").length());
        assertEquals(Arrays.asList("0 null", "1 null", "finish One a\nb null c1"), listener.calls());
    }

    @Test
    public void failedChapterIsRetriedAtABackupSource() throws Exception {
        // s1 is the chapter's own source, so s2 is the one to try.
        page(BOOK_SERVER + "book/detail?book_id=b1", "{\"code\":0,\"data\":{\"from\":[\"s1\",\"s2\"]}}");
        // The server maps the chapter to n1 at s2, whose link is the working page.
        page(BOOK_SERVER + "book/chapters?book_id=b1&source=s2", "{\"code\":0,\"data\":{\"chapter_id\":\"n1\""
                + ",\"chapters\":[{\"chapter_id\":\"n1\",\"title\":\"Other\",\"link\":\"http://book.3g.test/one\"}]}}");
        RecordingListener listener = new RecordingListener();
        new Entry().doLoadAsync(ctx, METHOD, params(chapter("c1", "b1", "http://book.3g.test/gone", "One", "s1")), listener);
        // After -1 at s1 come states 2 and 3 tagged s2, then 1; the result keeps the page's title
        // One but takes source s2 and id n1.
        assertEquals(Arrays.asList("0 null", "-1 null", "2 s2", "3 s2", "1 null", "finish One a\nb s2 n1")
                , listener.calls());
    }

    @Test
    public void reportsReachTheAppsAnalytics() throws Exception {
        new Entry().doLoad(ctx, METHOD, params(chapter("c1", "b1", "http://book.3g.test/one", "One", "s1")
                , chapter("c2", "b1", "http://book.3g.test/gone", "Two", "s1")));
        String success = event("bookparser_chaptersuccess");
        // Success reports carry key=value text with the chapter's title, link and book id, plus
        // parser_vc.
        assertTrue(success, success.contains("chapter_title=One") && success.contains("chapter_link=http://book.3g.test/one")
                && success.contains("book_id=b1") && success.contains("parser_vc=118"));
        String failed = event("bookparser_chapterfailed");
        assertTrue(failed, failed.contains("chapter_title=Two") && failed.contains("chapter_link=http://book.3g.test/gone"));
    }

    @Test
    public void networkErrorShowsAToastButAnInterruptedCallDoesNot() throws Exception {
        // The server drops the connection after reading the request, so the client's call fails
        // with an IO error.
        TestServer.PAGES.put("down.test/", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        new Entry().doLoad(ctx, METHOD, params(chapter("c1", "b1", "http://down.test/c1", "One", "s1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ReportUtils.EVENTS.clear();
        // With the thread interrupted, the call to a good page fails as well, but that failure is
        // reported without a toast.
        Thread.currentThread().interrupt();
        new Entry().doLoad(ctx, METHOD, params(chapter("c1", "b1", "http://book.3g.test/one", "One", "s1")));
        // interrupted() clears the flag as it checks it, so the interrupt must survive doLoad and
        // does not reach later tests.
        assertTrue(Thread.interrupted());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(event("bookparser_networkerr").contains("url=http://book.3g.test/one"));
    }

    /**
     * The app's listener: records "state source" per chapter, then "finish" with each chapter's
     * title, body, source and id, or "failed".
     */
    public static class RecordingListener {
        private final List<String> calls = new ArrayList<>();
        /**
         * Released by finish or by failure; calls() fails the test if neither comes within 30
         * seconds.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        public void onChapterLoad(int state, JSONObject chapter, String source) {
            calls.add(state + " " + source);
        }

        public void onChapterListLoadFinish(List<JSONObject> chapters) {
            for (JSONObject chapter : chapters) {
                // chapter_source falls back to null, which is printed as null, where the key is
                // absent.
                calls.add("finish " + chapter.optString("title") + " " + chapter.optString("body") + " "
                        + chapter.optString("chapter_source", null) + " " + chapter.optString("chapter_id"));
            }
            done.countDown();
        }

        public void onChapterListLoadFailed() {
            calls.add("failed");
            done.countDown();
        }

        List<String> calls() throws InterruptedException {
            assertTrue(done.await(30, TimeUnit.SECONDS));
            return calls;
        }
    }
}
