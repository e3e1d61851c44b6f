package com.telsatia.lib;

import com.telsatia.stubs.PlatformServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** A test class on the stand-in server: one server for the class, its request counts cleared before each test and its answers settled after it. */
public abstract class ServerTestBase {

    protected static PlatformServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void clearRequests() {
        // each test counts its own requests, not those of the tests before it
        sServer.clearRequests();
    }

    /**
     * Runs after each test, so no answer to its requests is still pending when the next test
     * starts.
     */
    @After
    public void settleServer() throws Exception {
        TestHost.settle(sServer);
    }
}
