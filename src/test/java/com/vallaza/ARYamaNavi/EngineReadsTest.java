/*
 * Robolectric tests that point the app's network reads at an HttpServer on the loopback address.
 * The first test checks that a read answered with 404 ends without an uncaught exception and
 * without ending the engine's coroutine scope, so a later read still reaches the server. The
 * second routes https Wikipedia URLs to the same server through a URL stream handler factory. It
 * checks the order of the requests the detail screen makes and the text of the row it adds. serve
 * records each requested path in asked, which the assertions read. close stops the activity and
 * the server.
 */
package com.vallaza.ARYamaNavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import kotlinx.coroutines.Job;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Reads the engine asks for, and the detail's Wikipedia text, against a server on this machine. */
@RunWith(NativeAwareRobolectricRunner.class)
public class EngineReadsTest {
    /**
     * Written by the server's thread and read by the test thread, so a copy-on-write list is used.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ActivityController<ARYamaNaviActivity> main;

    /** Serves path → body; any other path answers 404. Every path asked is recorded. */
    private String serve(String... pathsAndBodies) throws IOException {
        // Port 0 lets the system choose a free port; the base URL returned carries the chosen one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            byte[] body = null;
            // pathsAndBodies alternates path and body. If a path appears twice, the later match
            // wins.
            for (int i = 0; i < pathsAndBodies.length; i += 2)
                if (path.equals(pathsAndBodies[i])) body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, so a 404 carries headers only.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void close() {
        if (main != null) main.pause().stop().destroy();
        if (server != null) server.stop(0);
    }

    private void start() {
        main = Robolectric.buildActivity(ARYamaNaviActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, 5 s at most. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Sleeping between idles gives background threads time to post their results to the main
        // looper. Reaching the limit does not fail; the asserts that follow do.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aFailedEngineReadLeavesLaterReadsWorking() throws Exception {
        start();
        String base = serve("/good", "nineteen bytes here");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run, so the
        // final assert can list them. The earlier handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Takes the Job of the engine's coroutine scope, to watch its children finish and to
            // check that it stays active.
            Job scope = (Job) ARYama.Companion.getInstance().getCoroutineContext().get(Job.Key);
            ARYama.readURL("missing", base + "/missing");
            // Waits until the server has seen the failing request and the scope has no children
            // left, so the second read starts only after the first has ended.
            until(() -> asked.contains("/missing") && !kotlin.sequences.SequencesKt.any(scope.getChildren()));
            ARYama.readURL("good", base + "/good");
            until(() -> asked.contains("/good"));
            assertTrue(asked.contains("/good"));
            // Had the failed read ended the scope, isActive would be false and later reads could
            // not start.
            assertTrue(scope.isActive());
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Sends the app's https requests for Wikipedia to the local server (the JVM takes one such factory). */
    private static final class ToLocalServer extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // Only hosts ending in .wikipedia.org are redirected; any other https URL fails with
            // an IOException, so the tests never leave this machine.
            if (!u.getHost().endsWith(".wikipedia.org")) throw new IOException("no network here: " + u);
            // Keeps the path and query (getFile) and swaps scheme, host and port for the local
            // server's base, read from the system property on each call.
            return new URL(System.getProperty("wikipedia.test.base") + u.getFile()).openConnection();
        }
    }

    @Test
    public void theDetailsWikipediaTextTriesTheNamesInTheirOrder() throws Exception {
        start();
        // Only Mount_Fuji has a summary here, and the parse endpoint answers with HTML whose
        // paragraph is the expected text.
        System.setProperty("wikipedia.test.base", serve(
                "/api/rest_v1/page/summary/Mount_Fuji", "{\"title\":\"Mount Fuji\",\"extract\":\"A volcano.\"}",
                "/w/api.php", "{\"parse\":{\"text\":{\"*\":\"<section><p>Fuji is the highest mountain.</p></section>\"}}}"));
        try {
            // Returning null for every other protocol leaves those to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new ToLocalServer() : null);
        } catch (Error alreadySet) {
            // set by an earlier run in this JVM; it reads the server's address from the property
        }
        // The detail is added straight into frameLayout2 with a back-stack entry, as a list would
        // open it.
        DetailFragment detail = new DetailFragment("Fuji", 1L, 2L, true);
        main.get().getSupportFragmentManager().beginTransaction().addToBackStack("List")
                .add(R.id.frameLayout2, detail, "DETAIL").commit();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = detail.requireView().findViewById(R.id.detailList);
        ListAdapter rows = list.getAdapter();
        int before = rows.getCount();
        // The first name gets a 404 and the second is found, so both summary requests and then the
        // parse request are expected; spaces in names become underscores in the path.
        detail.addWikiCell(new String[] {"Unknown Name", "Mount Fuji"}); // as the engine hands the names over
        until(() -> rows.getCount() > before);
        // Equality with the full list also proves that no other requests were made and that the
        // order held.
        assertEquals(List.of("/api/rest_v1/page/summary/Unknown_Name", "/api/rest_v1/page/summary/Mount_Fuji", "/w/api.php"), asked);
        // The new row sits at the old count, directly after the rows that were there before.
        TextView row = (TextView) rows.getView(before, null, list);
        // Only the start is compared, since the row may carry more after the excerpt, such as the
        // line WikiItem appends.
        assertTrue(row.getText().toString().startsWith("Fuji is the highest mountain."));
    }
}
