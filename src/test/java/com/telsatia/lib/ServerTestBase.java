package com.telsatia.lib;

import com.telsatia.stubs.PlatformServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class on the stand-in server: one server for the class, its answers settled after each test. */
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

    @After
    public void settleServer() throws Exception {
        TestHost.settle(sServer);
    }
}
