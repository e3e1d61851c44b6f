package com.telsatia.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsatia.stubs.PlatformServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in tests: the stand-in server, and waiting for the app's threads. */
public final class TestHost {

    private TestHost() {}

    /** Starts a stand-in server on a free port; call it in @BeforeClass, before the app is created. */
    public static PlatformServer startServer() throws Exception {
        // Port 0 lets the server take any free port; the port it got is published through
        // platform.port.
        PlatformServer server = new PlatformServer(0);
        server.start();
        System.setProperty("platform.port", String.valueOf(server.getPort()));
        return server;
    }

    /** Idles the main looper until the condition holds (background threads post to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after ten seconds, checking every 20 ms and idling the main looper
        // between checks.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Android's data folder (/data/data/com.telsatia.lib), made as the device has it, for the
     * contents installed in it: gives what was made, the contents' folder last, for removeMade.
     */
    public static List<File> makeDataDir(String contents) {
        File dir = new File("/data/data/com.telsatia.lib");
        List<File> made = new ArrayList<>();
        // Collects, outermost first, each folder on the path that did not exist yet, so removeMade
        // deletes only those.
        for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) {
            made.add(0, f);
        }
        // isDirectory covers mkdirs returning false because the folder already existed.
        assertTrue("cannot make " + dir, dir.mkdirs() || dir.isDirectory());
        made.add(new File(dir, contents));
        return made;
    }

    /** The installed contents, then each folder that makeDataDir made, if nothing else is in it. */
    public static void removeMade(List<File> made) {
        for (int i = made.size() - 1; i >= 0; i--) {
            // Only the last entry, the contents' folder, is deleted with everything in it; the
            // made folders get a plain delete, which does nothing unless they are empty.
            if (i == made.size() - 1) delete(made.get(i)); else made.get(i).delete();
        }
        made.clear();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** In @After: the answers to this test's requests land in this test, not in the next one. */
    public static void settle(PlatformServer server) throws InterruptedException {
        waitFor(server::allAnswered);
        // Once every request is answered, the pause gives the threads handling the answers time to
        // post to the main looper before it is idled.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
