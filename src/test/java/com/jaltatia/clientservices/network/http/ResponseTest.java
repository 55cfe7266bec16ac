/*
 * Checks that a Request built from a URL string, a lowercase method name and credentials reports
 * its parsed method and path, and that its toString shows headers and body size but leaves the
 * Authorization value out. It then checks that a Response returns the status, body and headers it
 * was built with, and that the redirect list and proxy details are accepted alongside them.
 */
package com.jaltatia.clientservices.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Collections;

/** C23: the HTTP request and response values the core fills and reads. */
@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

    @Test
    public void requestAndResponseCarryTheirValues() throws Exception {
        // The method is given as lowercase "post", yet getMethod below still returns
        // RequestType.POST.
        Request request = new Request("https://example.test/config?x=1", "post", "user", "pw");
        request.addHeader("Authorization", "Basic c2VjcmV0");
        request.addHeader("Accept", "text/xml");
        // A 12-byte stream, which toString reports as dataSize=12.
        request.setInputStream(new ByteArrayInputStream(new byte[12]));
        assertEquals(Request.RequestType.POST, request.getMethod());
        assertEquals("/config", request.getUri().getPath());
        String text = request.toString();
        assertTrue(text.contains("dataSize=12"));
        assertTrue(text.contains("Accept, text/xml"));
        // The Accept value appears in the text but the Authorization value must not, although both
        // were added the same way.
        assertFalse(text.contains("c2VjcmV0"));

        byte[] body = "<config/>".getBytes("UTF-8");
        // The redirect history holds one 301 hop, and a proxy host, port and type are passed, but
        // none of these are asserted here.
        Response response = new Response(200, body, new Header[] {new BasicHeader("ETag", "\"v7\"")},
                Collections.singletonList(new Pair<>(301, new URI("https://example.test/old"))),
                "proxy.test", 3128, "HTTP");
        assertEquals(200, response.getResponseCode());
        assertArrayEquals(body, response.getResponse());
        // toString renders each header as "name: value".
        assertTrue(response.toString().contains("ETag: \"v7\""));
    }
}
