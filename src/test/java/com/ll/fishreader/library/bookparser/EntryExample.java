/*
 * Runs Entry end to end against a StandInServer that serves the data folder, printing results
 * rather than asserting them: one synchronous doLoad, then one doLoadAsync whose listener calls
 * are printed, then every toast shown. The JVM's http proxy properties point at the server, so
 * each plain http URL in params reaches it whatever its host.
 */
package com.ll.fishreader.library.bookparser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.ll.fishreader.stubs.StandInServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the library as the reader app does, against the stand-ins of stubs/:
 * mvn test -Dtest=EntryExample [-Dparams=FILE] [-Ddata=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class EntryExample {

    @Test
    public void run() throws Exception {
        // Both files default to paths under stubs/data, relative to the working directory.
        String params = new String(Files.readAllBytes(Paths.get(System.getProperty("params", "stubs/data/params.json")))
                , StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(System.getProperty("data", "stubs/data")));
        // OkHttp's default proxy selector reads these properties, so they must be set before the
        // first request.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            Entry entry = new Entry();
            JSONObject result = entry.doLoad(ctx, "method_common_loader", new JSONObject(params));
            // doLoad gives null for an unknown method or for params without chapters, so null is
            // printed as it is.
            System.out.println("doLoad: " + (result != null ? result.toString(2) : null));

            PrintingListener listener = new PrintingListener();
            entry.doLoadAsync(ctx, "method_common_loader", new JSONObject(params), listener);
            // The await result is not checked; after 60 seconds the run simply goes on to the
            // toasts.
            listener.done.await(60, TimeUnit.SECONDS);

            // Toasts are posted to the main looper, which Robolectric runs only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            }
        } finally {
            // Stops the server even when a load throws.
            server.stop();
        }
    }

    /**
     * The app's listener: the three public methods that the library calls.
     */
    public static class PrintingListener {
        /**
         * Released by either end callback.
         */
        final CountDownLatch done = new CountDownLatch(1);

        public void onChapterLoad(int state, JSONObject chapter, String source) {
            System.out.println("onChapterLoad: state=" + state + " source=" + source + " " + chapter);
        }

        public void onChapterListLoadFinish(List<JSONObject> chapters) {
            System.out.println("onChapterListLoadFinish: " + chapters);
            done.countDown();
        }

        public void onChapterListLoadFailed() {
            System.out.println("onChapterListLoadFailed");
            done.countDown();
        }
    }
}
