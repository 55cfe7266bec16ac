package com.jaltatia.clientservices.downloadservice;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ShadowClient;
import com.jaltatia.clientservices.credentials.Challenge;
import com.jaltatia.clientservices.credentials.CredentialProvider;
import com.jaltatia.clientservices.credentials.UserCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native core's side of DownloadServiceImpl (and, through
 * {@link ShadowDownloadWatcherImpl}, of the watcher's cancel): each request is fetched for real
 * over HTTP on its own thread, with If-None-Match when an ETag is given and redirects followed by
 * hand (a 301/308 marks the result moved permanently). The result goes to the service's own
 * callbacks on the client's looper (ShadowClient): the bytes, the text (charset of the answer,
 * UTF-8 by default) or the path of the file written into the destination directory; a 304 gives
 * no data and a not-modified result. A Basic challenge (401, or 407 from a proxy) goes, as a
 * Challenge of its realm, host and URL, to the configuration's CredentialProvider on the client's
 * looper, and the request is sent once more with the UserCredential it gives. Errors: 401/407
 * AUTHENTICATION_FAILURE (no provider, no credential, or the credential refused), 404 NOT_FOUND, 5xx
 * SERVER_ERROR, a directory that cannot be written INVALID_DESTINATION, a cancelled request
 * CANCELLED, anything else FAILED.
 */
@Implements(className = "com.jaltatia.clientservices.downloadservice.DownloadServiceImpl")
public class ShadowDownloadServiceImpl
{
    private static final int MAX_REDIRECTS = 5;
    private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final AtomicInteger sNextChallengeId = new AtomicInteger();

    /** The core's download services by handle, for the watchers' cancel. */
    private static final Map<Long, ShadowDownloadServiceImpl> sServices = new ConcurrentHashMap<>();

    @RealObject
    private DownloadServiceImpl mService;

    private Client mClient;

    /** Requests in progress by id. */
    private final Map<Long, Request> mRequests = new ConcurrentHashMap<>();

    /** Hands the service to its client; the core does so when it creates it. */
    public void setClient(Client client)
    {
        mClient = client;
        sServices.put(ReflectionHelpers.getField(mService, "mNativeStorage"), this);
    }

    static void cancel(long nativeStorage, String url, long requestId)
    {
        ShadowDownloadServiceImpl service = sServices.get(nativeStorage);
        Request request = service == null ? null : service.mRequests.get(requestId);
        if (request != null && request.mUrl.equals(url)) {
            request.cancel();
        }
    }

    private enum Kind { DATA, TEXT, FILE }

    /** One download in progress. */
    private class Request implements Runnable
    {
        final Kind mKind;
        final DownloadServiceConfiguration mConfiguration;
        final String mUrl;
        final String mDestinationDirectory;
        final DownloadOptionalParameters mParameters;
        final long mId;
        final Object mHandler;
        volatile boolean mCancelled;
        volatile HttpURLConnection mConnection;

        Request(Kind kind, DownloadServiceConfiguration configuration, String url, String destinationDirectory,
                DownloadOptionalParameters parameters, long id, Object handler)
        {
            mKind = kind;
            mConfiguration = configuration;
            mUrl = url;
            mDestinationDirectory = destinationDirectory;
            mParameters = parameters;
            mId = id;
            mHandler = handler;
        }

        void cancel()
        {
            mCancelled = true;
            HttpURLConnection connection = mConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run()
        {
            DownloadResultArgsImpl resultArgs = new DownloadResultArgsImpl();
            Object result = null;
            DownloadServiceError error = null;
            try {
                if (mKind == Kind.FILE && !new File(mDestinationDirectory == null ? "" : mDestinationDirectory).isDirectory()) {
                    throw new DownloadFailure(DownloadServiceError.INVALID_DESTINATION);
                }
                result = fetch(resultArgs);
            } catch (DownloadFailure e) {
                error = e.mError;
            } catch (IOException | RuntimeException e) {
                error = DownloadServiceError.FAILED;
            }
            if (mCancelled) {
                error = DownloadServiceError.CANCELLED;
            }
            mRequests.remove(mId);
            deliver(result, resultArgs, error);
        }

        private Object fetch(DownloadResultArgsImpl resultArgs) throws IOException, DownloadFailure
        {
            URL url = new URL(mUrl);
            HttpURLConnection connection = null;
            int status = 0;
            boolean movedPermanently = false;
            String authorizationHeader = null;
            String authorization = null;
            for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                mConnection = connection;
                if (mCancelled) {
                    throw new DownloadFailure(DownloadServiceError.CANCELLED);
                }
                connection.setInstanceFollowRedirects(false);
                if (mParameters != null && mParameters.getETag() != null && !mParameters.getETag().isEmpty()) {
                    connection.setRequestProperty("If-None-Match", mParameters.getETag());
                }
                if (authorization != null) {
                    connection.setRequestProperty(authorizationHeader, authorization);
                }
                status = connection.getResponseCode();
                if ((status == 401 || status == 407) && authorization == null
                        && (authorization = authorize(connection, status == 407, url)) != null) {
                    // Sent once more with the credential: a second refusal is final.
                    authorizationHeader = status == 407 ? "Proxy-Authorization" : "Authorization";
                    connection.disconnect();
                    redirects--;
                    continue;
                }
                if (status < 300 || status > 308 || status == 304 || connection.getHeaderField("Location") == null) {
                    break;
                }
                movedPermanently |= status == 301 || status == 308;
                url = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
            }
            String eTag = connection.getHeaderField("ETag");
            ReflectionHelpers.setField(resultArgs, "mETag", eTag == null ? "" : eTag);
            ReflectionHelpers.setField(resultArgs, "mIsMovedPermanently", movedPermanently);
            ShadowClient.invoke(resultArgs, "setActualLocationURL", url.toString());
            if (status == 304) {
                ReflectionHelpers.setField(resultArgs, "mIsNotModified", true);
                return null;
            }
            if (status == 401 || status == 407) {
                throw new DownloadFailure(DownloadServiceError.AUTHENTICATION_FAILURE);
            } else if (status == 404) {
                throw new DownloadFailure(DownloadServiceError.NOT_FOUND);
            } else if (status >= 500) {
                throw new DownloadFailure(DownloadServiceError.SERVER_ERROR);
            } else if (status >= 300) {
                throw new DownloadFailure(DownloadServiceError.FAILED);
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            }
            switch (mKind) {
                case TEXT:
                    return new String(body, charset(connection.getContentType()));
                case FILE:
                    String name = new File(url.getPath()).getName();
                    File file = new File(mDestinationDirectory, name.isEmpty() ? "download" : name);
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(body);
                    }
                    return file.getPath();
                default:
                    return body;
            }
        }

        /**
         * Asks the configuration's credential provider, on the client's looper, to answer the
         * server's Basic challenge.
         *
         * @return the authorization to send, or null when there is no provider or no credential
         */
        private String authorize(HttpURLConnection connection, boolean proxy, URL url) throws DownloadFailure
        {
            CredentialProvider provider = mConfiguration == null ? null : mConfiguration.getCredentialProvider();
            String authenticate = connection.getHeaderField(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
            if (provider == null || authenticate == null || !authenticate.regionMatches(true, 0, "Basic", 0, 5)) {
                return null;
            }
            Matcher realm = REALM.matcher(authenticate);
            String realmName = realm.find() ? realm.group(1) : "";
            Challenge challenge = new Challenge(realmName, url.getHost(), url.toString(), true, false, false, false, 0,
                    sNextChallengeId.incrementAndGet(),
                    Collections.singletonMap(Challenge.AuthorizationMethod.BASIC, Collections.singletonList(realmName)));
            FutureTask<UserCredential> ask = new FutureTask<>(() -> provider.onAuthenticationChallenge(challenge));
            ShadowClient.post(mClient, ask);
            UserCredential credential;
            try {
                credential = ask.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new DownloadFailure(DownloadServiceError.AUTHENTICATION_FAILURE);
            }
            if (credential == null) {
                return null;
            }
            String userAndPassword = credential.getUsername() + ":" + credential.getPassword();
            return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
        }

        private void deliver(Object result, DownloadResultArgsImpl resultArgs, DownloadServiceError error)
        {
            String kind = mKind == Kind.DATA ? "RetrieveDataFromURL" : mKind == Kind.TEXT ? "RetrieveTextFromURL" : "DownloadFileFromURL";
            String withParams = mParameters != null ? "WithParams" : "";
            String name = "on" + kind + withParams + (error == null ? "Successful" : "Failed");
            Runnable callback;
            if (error != null) {
                DownloadServiceError reported = error;
                callback = () -> ShadowClient.invoke(mService, name, reported, mHandler);
            } else if (mParameters != null) {
                Object data = result == null && mKind == Kind.DATA ? new byte[0] : result;
                callback = () -> ShadowClient.invoke(mService, name, data, resultArgs, mHandler);
            } else {
                callback = () -> ShadowClient.invoke(mService, name, result, mHandler);
            }
            if (mClient == null) {
                callback.run();
            } else {
                ShadowClient.post(mClient, callback);
            }
        }
    }

    private static String charset(String contentType)
    {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).replace("\"", "");
                }
            }
        }
        return StandardCharsets.UTF_8.name();
    }

    /** A download that ends with a given error. */
    private static class DownloadFailure extends Exception
    {
        final DownloadServiceError mError;

        DownloadFailure(DownloadServiceError error)
        {
            mError = error;
        }
    }

    private void start(Kind kind, DownloadServiceConfiguration configuration, String url, String destinationDirectory,
            DownloadOptionalParameters parameters, long requestId, Object handler)
    {
        Request request = new Request(kind, configuration, url, destinationDirectory, parameters, requestId, handler);
        if (mClient == null) {
            // Not made by a client's core: there is nothing to run the request.
            request.deliver(null, null, DownloadServiceError.FAILED);
            return;
        }
        mRequests.put(requestId, request);
        Thread thread = new Thread(request, "download-" + requestId);
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void nativeRetrieveDataFromUrl(DownloadServiceConfiguration configuration, String url, long requestId,
            DownloadCompletionHandler<byte[]> handler)
    {
        start(Kind.DATA, configuration, url, null, null, requestId, handler);
    }

    @Implementation
    protected void nativeRetrieveDataFromUrlWithParameters(DownloadServiceConfiguration configuration, String url,
            DownloadOptionalParameters parameters, long requestId, DownloadWithParametersCompletionHandler<byte[]> handler)
    {
        start(Kind.DATA, configuration, url, null, parameters, requestId, handler);
    }

    @Implementation
    protected void nativeRetrieveTextFromUrl(DownloadServiceConfiguration configuration, String url, long requestId,
            DownloadCompletionHandler<String> handler)
    {
        start(Kind.TEXT, configuration, url, null, null, requestId, handler);
    }

    @Implementation
    protected void nativeRetrieveTextFromUrlWithParameters(DownloadServiceConfiguration configuration, String url,
            DownloadOptionalParameters parameters, long requestId, DownloadWithParametersCompletionHandler<String> handler)
    {
        start(Kind.TEXT, configuration, url, null, parameters, requestId, handler);
    }

    @Implementation
    protected void nativeDownloadFile(DownloadServiceConfiguration configuration, String url, String destinationDirectory,
            long requestId, DownloadCompletionHandler<File> handler)
    {
        start(Kind.FILE, configuration, url, destinationDirectory, null, requestId, handler);
    }

    @Implementation
    protected void nativeDownloadFileWithParameters(DownloadServiceConfiguration configuration, String url, String destinationDirectory,
            DownloadOptionalParameters parameters, long requestId, DownloadWithParametersCompletionHandler<File> handler)
    {
        start(Kind.FILE, configuration, url, destinationDirectory, parameters, requestId, handler);
    }
}
