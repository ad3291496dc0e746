/*
 * Tests the request executor against a loopback HTTP server that is started on a free port before
 * each test and stopped after it. The server's handler picks its reply by path and records each
 * request's hit count, Content-Type and body in fields that a test reads back once its call
 * returns. Blocking calls check query and form encoding, the added platform parameter, JSON
 * parsing into a wrapper and the error sentinels. Builder calls check retries, multipart uploads
 * and that one attempt's timer does not end a later attempt, and background calls check that
 * callbacks arrive on the main looper thread.
 */
package com.evtator.lib.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.evtator.Host;
import com.evtator.service.AppConfig;
import com.garnemex.stub.ReaderServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestLibraryTest {

    private HttpServer server;
    private String base;
    /**
     * Counts requests on every path. JUnit builds a new instance per test, so each test starts at
     * zero, and a test that needs /flaky to fail again resets it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's own thread writes these fields in handle while the test thread
     * reads them.
     */
    private volatile String lastType;
    private volatile byte[] lastBody;
    /** the device time before which /late does not answer */
    private volatile long lateUntil;

    @Before
    public void loopbackServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root sends every path to handle.
        server.createContext("/", this::handle);
        server.start();
        // The trailing slash lets tests append a path such as "echo" directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }

    /**
     * /echo answers with the query and body; /flaky fails twice; /slow sleeps; /late waits for the device clock; /text is
     * no JSON; /denied is 403.
     */
    private void handle(HttpExchange ex) throws java.io.IOException {
        // Counting before anything else lets /flaky see 1, 2, 3 on successive calls.
        int hit = hits.incrementAndGet();
        lastType = ex.getRequestHeaders().getFirst("Content-Type");
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The whole request body is drained until read returns -1, so lastBody holds a complete
        // upload.
        for (int n; (n = in.read(buf)) != -1; ) {
            body.write(buf, 0, n);
        }
        lastBody = body.toByteArray();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String reply;
        if (path.equals("/echo")) {
            // Echoes the raw query and puts its length in a numeric field, so a parsed wrapper
            // proves the exact query: "q=1" gives 3.
            reply = "{\"code\":200,\"result\":{\"min_check_version_duration\":" + ex.getRequestURI().getRawQuery().length() + "},"
                    + "\"query\":\"" + ex.getRequestURI().getRawQuery() + "\"}";
        } else if (path.equals("/flaky")) {
            // Hits 1 and 2 get 500 and hit 3 gets 200, with the hit number in the result text.
            status = hit < 3 ? 500 : 200;
            reply = "{\"code\":" + status + ",\"result\":\"try " + hit + "\"}";
        } else if (path.equals("/slow")) {
            try {
                // Sleeping 1500 ms outlasts the 300 ms timeout used by
                // failuresMapToTheWrappersErrors.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            reply = "{\"code\":200,\"result\":\"late\"}";
        } else if (path.equals("/late")) {
            // Polls the Robolectric device clock, not wall time, so the answer is held until that
            // clock passes lateUntil or a test sets lateUntil to 0.
            while (SystemClock.uptimeMillis() < lateUntil) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }
            reply = "{\"code\":200,\"result\":\"late\"}";
        } else if (path.equals("/text")) {
            reply = "plain text";
        } else {
            // Every path not named above, /denied included, gets 403 with a JSON error body.
            status = 403;
            reply = "{\"code\":403,\"result\":\"no access\"}";
        }
        byte[] data = reply.getBytes("utf-8");
        // The exact byte length is sent as the content length before the body is written.
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws on kv[i + 1].
     */
    static HashMap<String, Object> params(String... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void getPutsParamsInTheUrlAndPostInAFormBody() throws Exception {
        // With flags 0, GET params are UTF-8 URL-encoded into the query, where a space becomes
        // '+', and platform=android is added.
        String raw = (String) RequestExecutor.makeBlockRequest("GET", base + "echo", params("q", "新 闻"), 0, String.class, 5000);
        assertTrue(raw, raw.contains("q=%E6%96%B0+%E9%97%BB"));
        assertTrue(raw, raw.contains("platform=android"));
        raw = (String) RequestExecutor.makeBlockRequest("GET", base + "echo", params("q", "1"), RequestExecutor.FLAG_NO_PLATFORM,
                String.class, 5000);
        assertFalse(raw, raw.contains("platform"));
        // Parsing into the wrapper gives 3 == "q=1".length(), so the query holds only q=1 and no
        // platform.
        AppConfig.AppConfigWrapper parsed = (AppConfig.AppConfigWrapper) RequestExecutor.makeBlockRequest("GET", base + "echo",
                params("q", "1"), RequestExecutor.FLAG_NO_PLATFORM, AppConfig.AppConfigWrapper.class, 5000);
        assertEquals(200, parsed.code);
        assertEquals("q=1".length(), parsed.result.min_check_version_duration);

        // With a null class, POST returns the SUCCESS_IGNORE_RESPONSE sentinel, and the params and
        // platform go in a form body with ',' as %2C and '|' as %7C.
        assertSame(ResponseWrapper.SUCCESS_IGNORE_RESPONSE,
                RequestExecutor.makeBlockRequest("POST", base + "echo?x=1", params("logs", "a,1|b,2"), 0, null, 5000));
        assertEquals("application/x-www-form-urlencoded", lastType);
        String form = new String(lastBody, "utf-8");
        assertTrue(form, form.contains("logs=a%2C1%7Cb%2C2") && form.contains("platform=android"));
    }

    @Test
    public void retriesAsTheRetryInterfaceSays() {
        RequestExecutor.RequestBuilder builder = new RequestExecutor.RequestBuilder().setUrl(base + "flaky");
        builder.setRetryInterface(new RetryInterface() {
            public boolean needRetry(BaseResponse response) {
                return response.mResponseCode != 200;
            }

            public int retryTimes() {
                return 2;
            }
        });
        // retryTimes 2 allows two retries after the first attempt, so three hits reach the 200 of
        // hit 3.
        BaseResponse response = builder.build().makeRequest();
        assertEquals(200, response.mResponseCode);
        assertEquals(3, hits.get());

        // Resets the shared count so /flaky fails on its first two hits again.
        hits.set(0);
        builder.setRetryInterface(new RetryInterface() {
            public boolean needRetry(BaseResponse response) {
                return response.mResponseCode != 200;
            }

            public int retryTimes() {
                return 1;
            }
        });
        // With one retry both attempts get 500, and the last response is the one returned.
        response = builder.build().makeRequest();
        assertEquals(500, response.mResponseCode);
        assertEquals(2, hits.get());
        // The failed response wraps to an object printing its code and the server's result text
        // "try 2".
        assertEquals("[code=500, msg=try 2]", new ResponseWrapper(response).asObject(Object.class).toString());
    }

    @Test
    public void theTimerOfAnAttemptThatFailedDoesNotCutTheRetryShort() throws Exception {
        int port;
        // Opening and closing a socket yields a free port that nothing listens on, so the first
        // attempt is refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        final long start = SystemClock.uptimeMillis();
        // The /late answer comes 1300 ms after start, after the first attempt's 1000 ms timer
        // would end but before the retry's timer, started near 600 ms, ends near 1600 ms.
        lateUntil = start + 1300;
        final HttpServer[] opened = new HttpServer[1];
        RequestExecutor.RequestBuilder builder = new RequestExecutor.RequestBuilder().setUrl("http://127.0.0.1:" + port + "/late")
                .setTimeout(1000);
        // The first attempt finds the port closed; the server is up 600 ms later for the retry.
        builder.setRetryInterface(new RetryInterface() {
            public boolean needRetry(BaseResponse response) {
                // Only the first exception leads to a retry, so at most one server is opened.
                if (!response.isException || opened[0] != null) {
                    return false;
                }
                try {
                    // The server binds the refused port, and the method returns only once the
                    // device clock reaches start + 600, which fixes when the retry begins.
                    opened[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    opened[0].createContext("/", RequestLibraryTest.this::handle);
                    opened[0].start();
                    while (SystemClock.uptimeMillis() < start + 600) {
                        Thread.sleep(5);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }

            public int retryTimes() {
                return 1;
            }
        });
        final BaseResponse[] response = new BaseResponse[1];
        // The request runs on its own thread so the test thread stays free inside Host.waitFor.
        new Thread(() -> response[0] = builder.build().makeRequest()).start();
        Host.waitFor("the retry's answer", () -> response[0] != null);
        // Releases a /late handler that may still be polling the clock before the server is
        // stopped.
        lateUntil = 0;
        opened[0].stop(0);
        // A timeout here would mean the first attempt's 1000 ms timer ended the retry.
        assertFalse("cut short by the first attempt's timer", response[0].isTimeout);
        assertEquals(200, response[0].mResponseCode);
    }

    @Test
    public void failuresMapToTheWrappersErrors() throws Exception {
        // The timeout runs on the device's clock, which the test thread moves on while the request waits.
        final Object[] slow = new Object[1];
        // A 300 ms timeout against the 1500 ms /slow handler must yield the TIMEOUT_ERROR
        // sentinel.
        new Thread(() -> slow[0] = RequestExecutor.makeBlockRequest("GET", base + "slow", null, 0, String.class, 300)).start();
        Host.waitFor("the timeout", () -> slow[0] != null);
        assertSame(ResponseWrapper.TIMEOUT_ERROR, slow[0]);
        int closed;
        // Another freed port, so a connection failure maps to IO_ERROR.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        assertSame(ResponseWrapper.IO_ERROR, RequestExecutor.makeBlockRequest("GET", "http://127.0.0.1:" + closed + "/", null, 0,
                String.class, 5000));
        // A plain-text body parsed into the wrapper class maps to PARSE_JSON_OBJECT_ERROR.
        assertSame(ResponseWrapper.PARSE_JSON_OBJECT_ERROR, RequestExecutor.makeBlockRequest("GET", base + "text", null, 0,
                AppConfig.AppConfigWrapper.class, 5000));
        // A 403 with a JSON body becomes a ServerError carrying the code and result text, distinct
        // from the IO_ERROR sentinel.
        ServerError denied = (ServerError) RequestExecutor.makeBlockRequest("GET", base + "denied", null, 0,
                AppConfig.AppConfigWrapper.class, 5000);
        assertEquals(403, denied.err_code);
        assertEquals("no access", denied.err_detail);
        assertNotSame(ResponseWrapper.IO_ERROR, denied);
    }

    @Test
    public void imagesDownloadToFilesAndOtherBodiesDoNot() throws Exception {
        // The image is served by the stub ReaderServer started here, not by the loopback server.
        Host.startServer();
        File image = File.createTempFile("img", ".png");
        assertTrue(RequestExecutor.makeBitmapFileRequest(ReaderServer.API + "img/park.png", image));
        assertTrue(image.length() > 0);
        // A non-image body returns false.
        assertFalse(RequestExecutor.makeBitmapFileRequest(base + "text", File.createTempFile("img", ".png")));
    }

    @Test
    public void backgroundRequestsRunOffTheMainThreadAndCallBackOnIt() {
        final Thread[] callbackThread = new Thread[2];
        final Object[] results = new Object[2];
        // Both requests start before any wait, and the callbacks record their thread and result.
        RequestExecutor.makeRequestInBackground("GET", base + "echo", params("q", "1"), 0, AppConfig.AppConfigWrapper.class,
                new RequestCallback() {
                    public void onSuccess(Object obj) {
                        callbackThread[0] = Thread.currentThread();
                        results[0] = obj;
                    }

                    public void onFail(ServerError e) {
                    }
                });
        RequestExecutor.makeRequestInBackground("GET", base + "denied", null, 0, AppConfig.AppConfigWrapper.class,
                new RequestCallback() {
                    public void onSuccess(Object obj) {
                    }

                    public void onFail(ServerError e) {
                        callbackThread[1] = Thread.currentThread();
                        results[1] = e;
                    }
                });
        // Right after the calls no success has been recorded, so the request did not finish
        // synchronously on the calling thread.
        assertEquals("not on the calling thread", null, results[0]);
        Host.waitFor("both callbacks", () -> results[0] != null && results[1] != null);
        // Success and failure callbacks both run on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), callbackThread[0]);
        assertSame(Looper.getMainLooper().getThread(), callbackThread[1]);
        assertEquals(200, ((AppConfig.AppConfigWrapper) results[0]).code);
        assertEquals(403, ((ServerError) results[1]).err_code);
    }

    @Test
    public void uploadsArriveAsTheMultipartsGiven() throws Exception {
        // The 0x89 and zero bytes show the upload is sent byte for byte; ISO-8859-1 below maps
        // each byte to one char and back.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        RequestExecutor.RequestBuilder builder = new RequestExecutor.RequestBuilder().setMethod("POST").setUrl(base + "echo?u=1")
                .setParams(params("name", "头像"));
        builder.setUploadData("image/png", png);
        builder.setUploadKey("avatar");
        BaseResponse response = builder.build().makeRequest();
        assertEquals(200, response.mResponseCode);
        assertEquals("multipart/form-data; boundary=----123456789", lastType);
        String body = new String(lastBody, "ISO-8859-1");
        // Splitting on "--" plus the boundary leaves a preamble first and the closing "--\r\n"
        // last.
        String[] parts = body.split("------123456789");
        assertEquals("--\r\n", parts[parts.length - 1]);
        StringBuilder seen = new StringBuilder();
        for (int i = 1; i < parts.length - 1; i++) {
            String part = parts[i];
            // A part's headers end at its first blank line, and its value drops the CRLF before
            // the next delimiter.
            String head = part.substring(0, part.indexOf("\r\n\r\n"));
            String value = part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
            if (head.contains("name=\"avatar\"")) {
                assertTrue(head, head.contains("filename=") && head.contains("Content-Type: image/png"));
                assertTrue(java.util.Arrays.equals(png, value.getBytes("ISO-8859-1")));
                seen.append("avatar;");
            } else if (head.contains("name=\"name\"")) {
                // The Chinese name field arrives as UTF-8 bytes.
                assertEquals("头像", new String(value.getBytes("ISO-8859-1"), "utf-8"));
                seen.append("name;");
            } else if (head.contains("name=\"platform\"")) {
                assertEquals("android", value);
                seen.append("platform;");
            }
        }
        // Exactly three parts sit between preamble and close: avatar, name and platform.
        assertEquals(3, parts.length - 2);
        assertTrue(seen.toString(), seen.indexOf("avatar") >= 0 && seen.indexOf("name;") >= 0 && seen.indexOf("platform") >= 0);
    }
}
