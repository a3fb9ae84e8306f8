/*
 * waitFor polls a condition while draining the Robolectric main looper. log reads what ShadowLog
 * recorded under one tag. Backend is a local HTTP server that records each request and answers
 * through a function. Tests combine them to wait for background work, such as a confirmation
 * thread or a posted UI task, to show up in logs or posts.
 */
package jp.ne.obbelor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.robolectric.shadows.ShadowLog;

public class TestSupport {

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s in nanoseconds. The condition is checked before the deadline, so
        // one that already holds returns without idling.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end)
                throw new AssertionError("timed out");
            // Idling runs tasks posted to the main looper, such as runOnUiThread work from other
            // threads, so they can take effect between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The messages logged under the tag, in order. */
    public static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** The game's backend on this machine: records each post and answers by path and body. */
    public static class Backend implements AutoCloseable {
        /** path, decoded body, User-Agent */
        public final List<String[]> posts = new CopyOnWriteArrayList<String[]>();
        private final HttpServer _server;

        public Backend(final Function<String, String> reply) throws Exception {
            // Port 0 lets the OS pick a free port; url reads the port actually bound.
            _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            _server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The whole body is URL-decoded before it is recorded, so tests compare readable
                // text such as "uid=1&product_id=coin100".
                String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8);
                // The list is copy-on-write because the handler adds from the server's thread
                // while tests read from theirs.
                posts.add(new String[] {path, body, exchange.getRequestHeaders().getFirst("User-Agent")});
                // The reply function sees path and body joined by '?', e.g.
                // "/payload?uid=1&product_id=coin100", which is how a reply can depend on the
                // path.
                byte[] answer = reply.apply(path + "?" + body).getBytes(UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            _server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for open exchanges.
            _server.stop(0);
        }
    }
}
