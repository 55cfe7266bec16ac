/*
 * Sends JSON POST and DELETE requests over HTTP or HTTPS and turns each outcome, including any
 * caught Exception, into a RestResponse holding a status code and a body string. Each request
 * opens its connection through getHttpOrHttpsConnection. For any protocol other than http, that
 * method installs a TLS socket factory built from the platform's default trust managers as the
 * process-wide HTTPS default. Failures are reported as 400 with the exception message as the body.
 * One shared instance is created lazily by getInstance.
 */
package com.jaltatia.ocs.Base.Rest;

import android.util.Log;

import com.jaltatia.callprovider.base.logger.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class RestClient {
    private static final String TAG = RestClient.class.getSimpleName();
    private static final Logger mLogger = Logger.getLogger(TAG);

    private static final String HTTP = "http";

    private static final int TIMEOUT = 20000;

    private static RestClient restClient = null;

    private RestClient() {
    }

    public static RestClient getInstance() {
        if (restClient == null) restClient = new RestClient();
        return restClient;
    }

    /**
     * On 200 or 201 the body is read from the input stream, on any other status from the error
     * stream, and on any exception the code becomes 400 with the exception message as body. A null
     * jsonInput sends the POST with no body.
     */
    public RestResponse post(String urlAddress, String jsonInput) {
        RestResponse response = new RestResponse();
        // Stays empty when the chosen stream is null, for example an error status with no body.
        String jsonResponse = "";
        mLogger.fine("POST| url: " + urlAddress + " | json: " + jsonInput );
        try {
            mLogger.finer("try POST");
            URL url = new URL(urlAddress);
            HttpURLConnection connection = getHttpOrHttpsConnection(url);
            // Must be set before getOutputStream is requested below, which otherwise throws
            // ProtocolException.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Only the connect phase is bounded, to 20 seconds; no read timeout is set.
            connection.setConnectTimeout(TIMEOUT);

            if (jsonInput != null) {
                byte[] outputInBytes = jsonInput.getBytes("UTF-8");
                OutputStream os = connection.getOutputStream();
                os.write(outputInBytes);
                // Closing the stream finishes the request body before the response is requested.
                os.close();

            }

            // getResponseCode sends the request if needed and caches the code, so the repeated
            // calls below return this same value.
            response.setResponseCode(connection.getResponseCode());
            InputStream inputStream;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                mLogger.fine("ErrorStream responseCode = " + connection.getResponseCode());
                inputStream = connection.getErrorStream();
            }
            if (inputStream != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String output;

                while ((output = br.readLine()) != null) {
                    // Lines are joined with no separator, so line breaks are dropped; lines "{"
                    // and "}" become "{}".
                    jsonResponse += output;
                }
            }
            connection.disconnect();

        } catch (MalformedURLException e) {
            // Errors raised before any request is sent, such as a bad URL, also map to 400, so
            // callers check one status field.
            response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            jsonResponse = e.getMessage();
            mLogger.fine("MalformedURLException: " + e);
        } catch (IOException e) {
            response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            jsonResponse = e.getMessage();
            mLogger.fine("IOException: " + e);
            Log.d("##","IO Exception", e);
        } catch (Exception e) {
            mLogger.fine("Exception: " + e);
            response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            jsonResponse = e.getMessage();
        }


        // Set after the try so a server body and an exception message land in the same field.
        response.setResponse(jsonResponse);
        mLogger.fine("POST| response: " + response );
        return response;
    }

    /**
     * Only the status code is kept on success; the body is never read, so setResponse is called
     * only on failure.
     */
    public RestResponse delete(String urlAddress) {
        RestResponse response = new RestResponse();
        mLogger.fine("DELETE| url: " + urlAddress);
        try {
            URL url = new URL(urlAddress);
            HttpURLConnection conn = getHttpOrHttpsConnection(url);
            conn.setRequestMethod("DELETE");
            conn.setConnectTimeout(TIMEOUT);
            // Reading the status code is what actually sends the DELETE.
            response.setResponseCode(conn.getResponseCode());
            conn.disconnect();
        } catch (MalformedURLException e) {
            response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            response.setResponse(e.getMessage());
        } catch (IOException e) {
            response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            response.setResponse(e.getMessage());
        } catch (Exception e) {
            response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            response.setResponse(e.getMessage());
        }
        mLogger.fine("DELETE| response: " + response );
        return response;
    }

    private HttpURLConnection getHttpOrHttpsConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException {
        HttpURLConnection connection;

        // Any other protocol goes to the HTTPS path, so a non-HTTPS URL there fails at the
        // HttpsURLConnection cast and surfaces to callers as 400.
        if (url.getProtocol().equals(HTTP)) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            connection = getHttpsConnectionWithDefaultTrust(url);
        }
        return connection;
    }

    private HttpURLConnection getHttpsConnectionWithDefaultTrust(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException {
        return getHttpsConnection(url, getTrustManagers());
    }

    private HttpURLConnection getHttpsConnection(URL url, TrustManager[] trustManagers) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException {
        SSLSocketFactory socketFactory = new TLSSocketFactory(trustManagers);
        // The default factory applies to every HttpsURLConnection opened afterwards in the process
        // and is replaced on each HTTPS request. It must be set before openConnection, which picks
        // up the default when the connection is created.
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        return (HttpsURLConnection) url.openConnection();
    }

    private TrustManager[] getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }

    /**
     * Non-static inner class, so an instance needs an enclosing RestClient; its message is fixed
     * whatever the cause.
     */
    public class CertNotFoundException extends FileNotFoundException {
        @Override
        public String getMessage() {
            return "Certificate not found";
        }
    }

}
