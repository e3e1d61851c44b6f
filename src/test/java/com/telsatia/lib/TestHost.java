package com.telsatia.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsatia.stubs.PlatformServer;

import java.util.function.BooleanSupplier;

/** The host's part in tests: the stand-in server, and waiting for the app's threads. */
public final class TestHost {

    private TestHost() {}

    /** Starts a stand-in server on a free port; call it in @BeforeClass, before the app is created. */
    public static PlatformServer startServer() throws Exception {
        PlatformServer server = new PlatformServer(0);
        server.start();
        System.setProperty("platform.port", String.valueOf(server.getPort()));
        return server;
    }

    /** Idles the main looper until the condition holds (background threads post to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** In @After: the answers to this test's requests land in this test, not in the next one. */
    public static void settle(PlatformServer server) throws InterruptedException {
        waitFor(server::allAnswered);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
