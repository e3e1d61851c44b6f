/*
 * Tests WSRequest against the test server. Query values are encoded so they arrive whole, error
 * answers hand their pooled connections back, and cancelling a dispatcher keeps a pending answer
 * from reaching a later request. Requests come from the application's request factory and share
 * one callback that appends to mAnswers.
 */
package com.telsatia.lib.ws.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telsatia.lib.ServerTestBase;
import com.telsatia.lib.TestHost;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSRequestTest extends ServerTestBase {

    /** Each answer, as "status" or "status:content", in the order they came. */
    private final List<String> mAnswers = new ArrayList<>();
    private final WSRequest.IWSRequestCallback mCallback = new WSRequest.IWSRequestCallback() {
        public void receivedResponse(WSRequest r) { mAnswers.add(r.getResultStatusCode() + ":" + r.getResult()); }
        public void receivedError(WSRequest r) { mAnswers.add(String.valueOf(r.getResultStatusCode())); }
    };

    private WSRequest request(String path) {
        WSRequest request = ((YGApplication) RuntimeEnvironment.getApplication()).getRequestFactory()
                .createRequest(mCallback, new WSResponseStringParser());
        // A full URL takes the place of the service and action path.
        request.setFullUrl(sServer.getBaseUrl() + path);
        return request;
    }

    @Test
    public void getValuesWithAmpersandsAndEqualsArriveWhole() throws Exception {
        WSRequest request = request("");
        // With the full URL cleared, the request is built from service "echo" and action "get",
        // which the server records as "echo/get".
        request.setFullUrl(null);
        request.setService("echo");
        request.setAction("get");
        // The value holds &, =, space and +, each of which would split or change it if sent
        // unencoded.
        request.addParam("q", "a&b=c d+e");
        request.submit();
        assertTrue(sServer.await("echo/get", 1, 10000));
        assertEquals("a&b=c d+e", sServer.lastParams("echo/get").get("q"));
    }

    @Test
    public void errorAnswersGiveTheirConnectionsBack() throws Exception {
        for (int i = 0; i < 31; i++) {   // one more than the pool holds for a host
            request("/missing.txt").submit();
        }
        // All 31 answers can arrive only if each 404 gave its connection back; an error is
        // recorded as its status alone, so the last entry is "404".
        TestHost.waitFor(() -> mAnswers.size() == 31);
        assertEquals("404", mAnswers.get(30));
    }

    @Test
    public void aCancelledRequestsAnswerDoesNotReachTheNextOne() throws Exception {
        WSRequest first = request("/missing.txt");
        // The dispatcher uses the first request's HTTP client and thread pool, so the second
        // request runs on the same ones.
        WSRequestDispatcher dispatcher = new WSRequestDispatcher(first.mHttpClient, null, first.mThreadPool);
        dispatcher.execute(first);
        assertTrue(sServer.await("/missing.txt", 1, 10000));
        Thread.sleep(300);   // its answer is posted, not yet run
        // Cancelling drops the 404 answer that was posted but not yet run.
        dispatcher.cancel();

        dispatcher.execute(request("/crosssell/desc.html"));
        TestHost.waitFor(() -> !mAnswers.isEmpty());
        // The first recorded answer must be the second request's 200, not the cancelled 404.
        assertTrue(mAnswers.get(0), mAnswers.get(0).startsWith("200:"));
    }
}
