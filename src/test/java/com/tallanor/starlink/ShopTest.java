/*
 * Base class for Robolectric tests that run the app's screens against a local shop server started
 * fresh for each test. Setup stops any server still registered in the system properties, starts a
 * new one on the port taken from the starlink.server property, and hooks the app's shared Volley
 * queue so every queued request is recorded and unfinished ones are counted. A test may swap that
 * server for a canned HttpServer on the same port, then drive the main looper with waitFor,
 * waitForRequests or waitForText until replies have been handled. Teardown stops both servers and
 * checks that no extra Volley dispatcher threads are left running.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.server.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each test against a fresh replacement shop server. The server's address is fixed for the
 * whole JVM (AppConfig reads it once), so every test restarts the server on the same port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    /**
     * System-property key holding a Runnable that stops the current server; system properties
     * outlive the test instance, so a later setup can still reach it.
     */
    private static final String STOP = "starlink.server.stop";

    protected ShopServer server;
    private HttpServer canned;

    /** The requests the app's shared queue took in this test, and how many are unfinished. */
    protected final List<Request<?>> requested = Collections.synchronizedList(new ArrayList<Request<?>>());
    /**
     * Atomic because the queue listener may be called on Volley's own threads as well as the test
     * thread.
     */
    private final AtomicInteger unfinished = new AtomicInteger();
    /**
     * Number of live NetworkDispatcher threads at the end of setup, the baseline that teardown
     * compares against.
     */
    private int volleyThreads;

    @Before
    public void startServer() throws Exception {
        Object previous = System.getProperties().get(STOP);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        String address = System.getProperty("starlink.server");
        int port = address == null ? 0 : Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        server = ShopServer.start(port);
        System.setProperty("starlink.server", server.baseUrl());
        // A final copy, so the Runnable stops this very server even after the field is later
        // reassigned.
        final ShopServer running = server;
        System.getProperties().put(STOP, new Runnable() {
            @Override
            public void run() {
                running.stop();
            }
        });
        // A QUEUED event records the request and adds one to the count, a FINISHED event takes one
        // away, and other events are ignored.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                requested.add(request);
                unfinished.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                unfinished.decrementAndGet();
            }
        });
        // Taken last, after the server and listener are in place, so only threads started by the
        // test itself count against it.
        volleyThreads = volleyThreads();
    }

    @After
    public void stopServer() {
        server.stop();
        if (canned != null) {
            canned.stop(0);
        }
        // Removed so the next setup does not run stop on a server that is already stopped.
        System.getProperties().remove(STOP);
        // Every screen sends through the app's one queue: no test leaves more network threads.
        assertTrue("a screen started its own request queue", volleyThreads() <= volleyThreads);
    }

    /**
     * Scans every thread in the JVM and counts those that are live Volley NetworkDispatcher
     * instances.
     */
    private static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper until every request the app's queue took has finished. */
    protected void waitForRequests() {
        // Returns at once when nothing is pending, and fails after waitFor's 15-second limit.
        waitFor(() -> unfinished.get() == 0);
    }

    /** Replaces the shop server, on its port, with one that answers every call with this reply. */
    protected void answerEveryCall(final String reply) throws IOException {
        replaceServer(exchange -> {
            // Content-Length must be the byte count, not the character count: a reply of "é" is 1
            // char but 2 bytes.
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Replaces the shop server, on its port, with one that hands every call to the handler. */
    protected void replaceServer(HttpHandler handler) throws IOException {
        // The port is read before stop, and the canned server binds the same loopback port, so the
        // app's fixed base URL reaches it; a backlog of 0 means the system default.
        int port = server.port();
        server.stop();
        canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        canned.createContext("/", handler);
        canned.start();
    }

    /** Runs the main looper until the condition holds, while network replies arrive. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling runs pending main-looper work, where Volley delivers replies; the 20 ms
                // sleep then gives network threads time before the next check.
                Shadows.shadowOf(getMainLooper()).idle();
                // A null result counts as false; any exception, including an interrupted sleep,
                // becomes an AssertionError.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Waits until a view shows the text. */
    public static void waitForText(final Activity activity, final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches against List.toString, e.g. "[Cart, 2 items]", so a search text such as
                // "Cart, 2" also matches across two separate views.
                return texts(activity.getWindow().getDecorView()).toString().contains(text);
            }
        });
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next Activity the given one started, checked against the expected class. */
    public static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // Fails when nothing was started or the target class differs, comparing the intent's
        // component class name with the expected class's full name.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }

    /** Texts of every shown TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An INVISIBLE or GONE view drops its whole subtree, since the recursion never reaches its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the walk is depth-first in child order, so a view's text comes
        // before its descendants' texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
