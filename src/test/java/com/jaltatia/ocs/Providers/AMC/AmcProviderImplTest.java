/*
 * Exercises AmcProviderImpl against local servers. A ContactCentreServer over plain HTTP covers
 * the create-then-delete session round trip. An HttpsServer with a certificate issued in the test
 * covers the TLS path. Both tests reach the provider only through the ConfigDTO and WorkDTO
 * singletons, so each test sets the Config before it calls createSession. tearDown clears
 * WorkDTO's services and resources and the trust store property, and stops whichever server the
 * test started.
 */
package com.jaltatia.ocs.Providers.AMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.provider.certificate.TestCertificates;
import com.jaltatia.ocs.Base.DTO.ConfigDTO;
import com.jaltatia.ocs.Base.DTO.WorkDTO;
import com.jaltatia.ocs.Base.Rest.TLSSocketFactory;
import com.jaltatia.ocs.Config.Config;
import com.jaltatia.ocs.Providers.AMC.Responses.SessionResponse;
import com.jaltatia.ocs.Services.Work.Enums.InteractionType;
import com.jaltatia.ocs.Services.Work.Schema.Attributes;
import com.jaltatia.ocs.Services.Work.Schema.Resource;
import com.jaltatia.ocs.Services.Work.Schema.Service;
import com.jaltatia.standin.ContactCentreServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class AmcProviderImplTest {

    /**
     * Kept in fields rather than locals so tearDown can stop the server even when an assertion
     * fails part way through a test.
     */
    private ContactCentreServer server;
    private HttpsServer httpsServer;

    @After
    public void tearDown() {
        // WorkDTO is a process-wide singleton, so services and resources left here would end up in
        // the next test's request body.
        WorkDTO.getInstance().setServices(null);
        WorkDTO.getInstance().setResources(null);
        System.clearProperty("javax.net.ssl.trustStore");
        if (server != null) {
            server.stop();
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
    }

    /**
     * Builds an Attributes with one name and a one-element value list, which the session body
     * serialises as "Service":["Sales"].
     */
    private static Attributes attributes(String name, String value) {
        Attributes attributes = new Attributes();
        attributes.add(name, List.of(value));
        return attributes;
    }

    @Test
    public void createsASessionWithTheWorkItsServicesAndResourcesThenDeletesIt() throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort; "7001" is the route
        // point the server returns with every session, as asserted below.
        server = new ContactCentreServer(0, "7001");
        // The third argument is false here and true in the HTTPS test, and a null fourth argument
        // leaves the provider on the path this server answers.
        ConfigDTO.getInstance().setConfig(new Config("127.0.0.1", server.getPort(), false, null));
        WorkDTO work = WorkDTO.getInstance();
        work.setContext("customer-9");
        Service sales = new Service();
        sales.setAttributes(attributes("Service", "Sales"));
        sales.setPriority(5);
        Service support = new Service();
        support.setRank(2);
        // Services are keyed "1", "2" by their position in this list, so the order here decides
        // the keys in the body.
        work.setServices(Arrays.asList(sales, support));
        Resource agent = new Resource();
        agent.setAttributes(attributes("Language", "English"));
        work.setResources(List.of(agent));

        AmcProvider provider = new AmcProviderImpl();
        SessionResponse response = provider.createSession(InteractionType.VIDEO);
        assertEquals("7001", response.getAmcRoutepoint());
        // The stored body is pretty-printed with spaces around colons, so whitespace is stripped
        // to let the checks below use compact JSON.
        String body = server.getSessions().get(response.getWorkRequestId()).replaceAll("\\s", "");
        assertTrue(body, body.contains("\"customerId\":\"customer-9\""));
        assertTrue(body, body.contains("\"primaryChannel\":\"VIDEO\""));
        assertTrue(body, body.contains("\"platform\":\"ANDROID\""));
        // Worked example: sales, with attributes and priority 5, becomes key "1"; support, with
        // only rank 2, becomes "2"; fields that were never set are left out, not written as null.
        assertTrue(body, body.contains("\"services\":{\"1\":{\"attributes\":{\"Service\":[\"Sales\"]},\"priority\":5},\"2\":{\"rank\":2}}"));
        assertTrue(body, body.contains("\"resources\":{\"1\":{\"attributes\":{\"Language\":[\"English\"]}}}"));

        // The first delete answers 204 and empties the server's map, and the second delete of the
        // same id answers 404, so deleteSession hands back the status instead of throwing on an
        // error code.
        assertEquals(204, provider.deleteSession(response.getWorkRequestId()).getResponseCode());
        assertTrue(server.getSessions().isEmpty());
        assertEquals(404, provider.deleteSession(response.getWorkRequestId()).getResponseCode());
    }

    @Test
    public void httpsGoesThroughTheTlsSocketFactoryWithThePlatformTrust() throws Exception {
        TestCertificates certificate = TestCertificates.issue("127.0.0.1", null, false, 1, new String[] {"127.0.0.1"}, null);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", certificate.keys.getPrivate(), "pw".toCharArray(), new Certificate[] {certificate.certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Binds to loopback on a free port; a backlog of 0 leaves the queue length to the system.
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        httpsServer.createContext("/", exchange -> {
            byte[] answer = "{\"workRequestId\":\"42\",\"amcRoutepoint\":\"7002\"}".getBytes(StandardCharsets.UTF_8);
            // The request body is read in full before answering, and the reply is a 201 with a
            // fixed length and the id and route point asserted below.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(201, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        httpsServer.start();

        // the platform's trusted certificates are the process's trust store
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate.certificate);
        // The javax.net.ssl properties name a file, so the trusted certificate is written to a
        // temporary PKCS12 file; the password and type set below must match how it was stored
        // here.
        File trustStore = File.createTempFile("trust", ".p12");
        trustStore.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "pw".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "pw");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // Unlike the HTTP test, this Config asks for TLS and gives an explicit path
        // "amc/sessions", which the handler on "/" accepts.
        ConfigDTO.getInstance().setConfig(new Config("127.0.0.1", httpsServer.getAddress().getPort(), true, "amc/sessions"));
        SessionResponse response = new AmcProviderImpl().createSession(InteractionType.AUDIO_ONLY);
        assertEquals("42", response.getWorkRequestId());
        assertEquals("7002", response.getAmcRoutepoint());
        // After an HTTPS createSession, HttpsURLConnection's process-wide default socket factory
        // is a TLSSocketFactory, so the provider installs it globally rather than per connection.
        assertTrue(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TLSSocketFactory);
    }
}
