/*
 * Runs the download service against an in-process HttpServer on the loopback interface, bound to a
 * free port at start. Each context serves one case. /data sends an ETag and answers 304 to a
 * matching If-None-Match, and /old permanently redirects to /data. /text.txt is UTF-8 text,
 * /secret sits behind Basic authentication, and /slow is held until a latch opens. Completion
 * handlers run on the client's main looper, so awaitResults pumps that looper until the expected
 * count arrives. Successes and errors go into one list in arrival order, and tests wait for each
 * request before the next, so list indices match requests.
 */
package com.jaltatia.clientservices.downloadservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientConfiguration;
import com.jaltatia.clientservices.credentials.Challenge;
import com.jaltatia.clientservices.credentials.UserCredential;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * C3: downloads of data, text and files from a server on 127.0.0.1, with ETag, cancel and
 * failures. The core's stand-in fetches for real and answers on the client's looper.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static final byte[] DATA = {1, 2, 3, 4, 5};
    /**
     * The quotes belong to the tag and are compared as is against If-None-Match.
     */
    private static final String ETAG = "\"v1\"";
    /**
     * The exact Authorization value /secret accepts, matching the user name and first password the
     * provider returns below.
     */
    private static final String SECRET = "Basic " + Base64.getEncoder().encodeToString("agent:s3cret".getBytes(StandardCharsets.UTF_8));

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HttpServer mServer;
    /**
     * Holds the /slow reply for up to 3 s; stopServer opens it so a waiting server thread ends.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private DownloadService mService;
    private final DownloadServiceConfiguration mConfiguration = new DownloadServiceConfiguration();
    /**
     * Filled by the handlers when awaitResults pumps the looper.
     */
    private final List<Object> mResults = new ArrayList<>();

    @Before
    public void startServerAndClient() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/data", exchange -> {
            exchange.getResponseHeaders().set("ETag", ETAG);
            if (ETAG.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                // -1 means no body, as a 304 carries none.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
            } else {
                reply(exchange, DATA);
            }
        });
        mServer.createContext("/old", exchange -> {
            exchange.getResponseHeaders().set("Location", "/data");
            // The client must follow this to /data; the test then expects the move recorded.
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        mServer.createContext("/text.txt", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // ü and ß take two bytes each in UTF-8, so decoding with any other charset would
            // garble the text.
            reply(exchange, "grüße".getBytes(StandardCharsets.UTF_8));
        });
        mServer.createContext("/secret", exchange -> {
            if (SECRET.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, DATA);
            } else {
                // This realm becomes the Challenge's realm.
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"downloads\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            }
        });
        mServer.createContext("/slow", exchange -> {
            try {
                // After 3 s the reply goes out anyway, so a cancel that never reaches the server
                // still ends the exchange.
                mRelease.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, DATA);
        });
        mServer.start();
        // The main looper is the one awaitResults pumps, so callbacks land where the test waits.
        Client client = new Client(new ClientConfiguration(), RuntimeEnvironment.getApplication(), null, Looper.getMainLooper());
        mService = client.getDownloadService();
    }

    @After
    public void stopServer() {
        // Opened before stopping so a /slow handler still waiting returns.
        mRelease.countDown();
        // 0 stops without waiting for open exchanges.
        mServer.stop(0);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // The length is sent first, so the body must be exactly that many bytes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private URL url(String path) throws IOException {
        return new URL("http", "127.0.0.1", mServer.getAddress().getPort(), path);
    }

    private <T> DownloadCompletionHandler<T> handler() {
        return new DownloadCompletionHandler<T>() {
            @Override
            public void onSuccess(T result) {
                mResults.add(result);
            }

            @Override
            public void onError(DownloadServiceError error) {
                mResults.add(error);
            }
        };
    }

    private <T> DownloadWithParametersCompletionHandler<T> handlerWithParameters() {
        return new DownloadWithParametersCompletionHandler<T>() {
            @Override
            public void onSuccess(T result, DownloadResultArgs resultArgs) {
                mResults.add(resultArgs);
            }

            @Override
            public void onError(DownloadServiceError error) {
                mResults.add(error);
            }
        };
    }

    /** Runs the client's looper until the given number of results has arrived. */
    private void awaitResults(int count) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s; a count above the target also fails the
        // assert.
        for (int i = 0; i < 1000 && mResults.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, mResults.size());
    }

    @Test
    public void downloadsDataTextAndFile() throws Exception {
        File directory = mFolder.newFolder();
        mService.retrieveDataFromUrl(mConfiguration, url("/data"), handler());
        awaitResults(1);
        mService.retrieveTextFromUrl(mConfiguration, url("/text.txt"), handler());
        awaitResults(2);
        mService.downloadFile(mConfiguration, url("/text.txt"), directory.getPath(), handler());
        awaitResults(3);

        assertArrayEquals(DATA, (byte[]) mResults.get(0));
        assertEquals("grüße", mResults.get(1));
        File file = (File) mResults.get(2);
        // The file keeps the URL's last path segment as its name inside the given directory.
        assertEquals(new File(directory, "text.txt"), file);
        assertEquals("grüße", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void movedDataWithKnownETagGivesNotModified() throws Exception {
        // Requested through /old, so the result records the permanent move and /data as the actual
        // location.
        mService.retrieveDataFromUrl(mConfiguration, url("/old"), new DownloadOptionalParameters(), handlerWithParameters());
        awaitResults(1);
        DownloadOptionalParameters parameters = new DownloadOptionalParameters();
        // The ETag from the first answer is sent back as If-None-Match.
        parameters.setETag(((DownloadResultArgs) mResults.get(0)).getETag());
        mService.retrieveDataFromUrl(mConfiguration, url("/data"), parameters, handlerWithParameters());
        awaitResults(2);

        DownloadResultArgs first = (DownloadResultArgs) mResults.get(0);
        DownloadResultArgs second = (DownloadResultArgs) mResults.get(1);
        assertEquals(ETAG, first.getETag());
        assertFalse(first.isNotModified());
        assertTrue(first.isMovedPermanently());
        assertEquals(url("/data"), first.getActualLocationURL());
        // The 304 reaches the handler as a result flagged not modified, not as an error.
        assertTrue(second.isNotModified());
    }

    @Test
    public void watcherCancelsTheDownload() throws Exception {
        DownloadWatcher watcher = mService.retrieveTextFromUrl(mConfiguration, url("/slow"), handler());
        // Cancelled at once while /slow is still held, so CANCELLED arrives instead of data.
        watcher.cancel();
        awaitResults(1);

        assertEquals(DownloadServiceError.CANCELLED, mResults.get(0));
    }

    @Test
    public void missingUnknownAndUnreachableUrlsFail() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket closes with the try, leaving a port that almost surely has no listener.
            closedPort = socket.getLocalPort();
        }
        // A missing URL is refused at once, without a watcher.
        assertNull(mService.retrieveDataFromUrl(mConfiguration, null, handler()));
        // The null URL's FAILED is still delivered through its handler, hence two results after
        // this request.
        mService.retrieveDataFromUrl(mConfiguration, url("/none"), handler());
        awaitResults(2);
        mService.retrieveDataFromUrl(mConfiguration, new URL("http", "127.0.0.1", closedPort, "/data"), handler());
        awaitResults(3);

        assertEquals(DownloadServiceError.FAILED, mResults.get(0));
        // A 404 maps to NOT_FOUND.
        assertEquals(DownloadServiceError.NOT_FOUND, mResults.get(1));
        // A refused connection maps to FAILED.
        assertEquals(DownloadServiceError.FAILED, mResults.get(2));
    }

    @Test
    public void protectedDownloadAsksTheCredentialProviderOnce() throws Exception {
        List<Challenge> challenges = new ArrayList<>();
        // No provider is set yet, so the 401 cannot be answered.
        mService.retrieveDataFromUrl(mConfiguration, url("/secret"), handler());
        awaitResults(1);
        // The first call returns the accepted password, every later one a wrong password.
        mConfiguration.setCredentialProvider(challenge -> {
            challenges.add(challenge);
            return new UserCredential("agent", challenges.size() == 1 ? "s3cret" : "wrong");
        });
        mService.retrieveDataFromUrl(mConfiguration, url("/secret"), handler());
        awaitResults(2);
        // The server refuses the wrong password, and the download fails instead of asking again.
        mService.retrieveDataFromUrl(mConfiguration, url("/secret"), handler());
        awaitResults(3);

        // Without a provider, and when the server refuses the credential given, the download fails.
        assertEquals(DownloadServiceError.AUTHENTICATION_FAILURE, mResults.get(0));
        assertArrayEquals(DATA, (byte[]) mResults.get(1));
        assertEquals(DownloadServiceError.AUTHENTICATION_FAILURE, mResults.get(2));
        // One challenge per request that had a provider: a refused credential is not retried.
        assertEquals(2, challenges.size());
        assertEquals("downloads", challenges.get(0).getRealm());
        assertEquals("127.0.0.1", challenges.get(0).getHost());
        // The challenge's host and location come from the requested URL, and its realm from the
        // server's WWW-Authenticate header.
        assertEquals(url("/secret").toURI(), challenges.get(0).getLocation());
    }
}
