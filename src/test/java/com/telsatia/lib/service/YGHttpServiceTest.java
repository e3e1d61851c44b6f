/*
 * Runs the local HTTP server that serves asset files on its own thread, and talks to it over raw
 * sockets with HTTP/1.0 requests. setUp builds the server and waits until it reports ready or its
 * thread has died; tearDown stops it and joins the thread. An uncaught-exception handler records
 * any crash of the server thread, so a test can assert that none happened.
 */
package com.telsatia.lib.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)   // the assets only, not the game app's start
public class YGHttpServiceTest {

    private YGHttpService mService;
    /**
     * Set by the handler to the last uncaught throwable; null means the server thread never threw.
     */
    private final AtomicReference<Throwable> mCrash = new AtomicReference<>();

    @Before
    public void setUp() {
        mService = new YGHttpService(RuntimeEnvironment.getApplication().getAssets());
        mService.setUncaughtExceptionHandler((t, e) -> mCrash.set(e));
        while (!mService.isReady() && mService.isAlive()) Thread.yield();
    }

    @After
    public void tearDown() throws Exception {
        // join waits at most 5000 ms, so a server that fails to stop cannot hang the suite.
        mService.stopTask();
        mService.join(5000);
    }

    private String get(String path) throws Exception {
        // The port is chosen by the service and read only after it is ready.
        try (Socket socket = new Socket("127.0.0.1", mService.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // The loop ends only when the server closes the socket after answering, as HTTP/1.0
            // without keep-alive implies.
            for (int b; (b = in.read()) != -1; ) answer.write(b);
            return answer.toString("UTF-8");
        }
    }

    @Test
    public void pathsAreServedFromTheAssetsAlsoWithAnExtraSlash() throws Exception {
        assertTrue(get("/game/index.html").startsWith("HTTP/1.0 200 OK"));
        // A doubled leading slash must map to the same asset as a single one.
        String answer = get("//game/index.html");
        assertTrue(answer, answer.startsWith("HTTP/1.0 200 OK") && answer.contains("<h1>Example game</h1>"));
    }

    @Test
    public void stoppingWithAConnectionOpenEndsTheServerQuietly() throws Exception {
        try (Socket idle = new Socket("127.0.0.1", mService.getPort())) {
            Thread.sleep(200);   // the server waits for this client's request line
            // Stopping while the server is blocked reading this client's request line must end the
            // thread without an uncaught exception, which mCrash checks.
            mService.stopTask();
            mService.join(5000);
        }
        assertNull(mCrash.get());
    }
}
