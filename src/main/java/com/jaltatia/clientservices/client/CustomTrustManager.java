/*
 * A composite X.509 trust manager: each check first reorders the peer's chain from its leaf by
 * following issuers, then passes it to the platform TrustManagerFactory's X509 trust managers, and
 * any one of them throwing fails the check. Those delegates are built from a key store loaded from
 * a private app file when one exists, or from the platform default trust store when the store is
 * null. persistTrustStore writes or deletes that file and swaps the delegates under a lock, so
 * later checks use the new store. Key identifiers for issuer matching come from a small DER parser
 * over the raw extension bytes.
 */
package com.jaltatia.clientservices.client;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Composite trust manager that uses private trusted credentials when present, and falls back to
 * Android's trusted credentials when not present.
 */
class CustomTrustManager implements X509TrustManager
{
    /**
     * Name of the file in the app's internal storage. It is read at construction, written by
     * persistTrustStore and deleted when null is persisted.
     */
    public static final String TRUSTED_CREDENTIALS_FILENAME = "trusted-credentials";
    private static final String SAVED_TRUST_STORE_TO_INTERNAL_STORAGE = "Saved trust store to internal storage: ";
    /**
     * The same password both stores and loads the file. A file saved under a different value fails
     * to load, and the constructor then falls back to platform credentials.
     */
    private static final char[] TRUSTED_CREDENTIALS_PASSWORD = "password".toCharArray();

    // Subject/Authority key identifier
    private static final String SUBJECT_KEY_IDENTIFIER_OID = "2.5.29.14";
    /**
     * Passed to getExtensionValue, which returns the extension as DER bytes that ASN1Helper
     * parses.
     */
    private static final String AUTHORITY_KEY_IDENTIFIER_OID = "2.5.29.35";

    /**
     * Replaced whole under keyStoreLock; readers take the reference through getDelegates and then
     * iterate it without the lock.
     */
    private TrustManager[] delegates;
    private final Lock keyStoreLock;
    /**
     * True when the current delegates were built from a non-null key store.
     */
    private boolean isUsingPrivateTrustStore = false;

    /**
     * A null initialKeyStore triggers a load of the saved file. A missing file or any load failure
     * leaves ks null, which selects the platform trust store.
     */
    public CustomTrustManager(Context ctx, KeyStore initialKeyStore)
    {
        this.keyStoreLock = new ReentrantLock();
        KeyStore ks = initialKeyStore;
        if (null == initialKeyStore)
        {
            try
            {
                ks = loadTrustStore(ctx);
            }
            catch (CertificateException e)
            {
                Log.w("Failed to load private trust store, using platform trusted credentials", e);
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.w("Failed to load private trust store, using platform trusted credentials", e);
            }
            catch (IOException e)
            {
                Log.w("Failed to load private trust store, using platform trusted credentials", e);
            }
        }
        setKeyStore(ks);
    }

    public CustomTrustManager(Context ctx )
    {
        this(ctx, null );
    }

    private void setKeyStore(KeyStore newKeyStore)
    {
        this.keyStoreLock.lock();
        try
        {
            // A null key store initialises the factory with the platform's default trusted
            // certificates.
            this.delegates = getTrustManagers(newKeyStore);
        }
        finally
        {
            this.keyStoreLock.unlock();
        }
        this.isUsingPrivateTrustStore = (null != newKeyStore);
    }

    /**
     * Returns an empty store of the default type. load(null, null) is needed because a KeyStore
     * cannot be used before it is loaded. Checked failures are rethrown unchecked.
     */
    public KeyStore createKeyStore()
    {
        try
        {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            return ks;
        }
        catch (KeyStoreException e)
        {
            throw new ImpossibleKeyStoreException(e);
        }
        catch (CertificateException e)
        {
            throw new ImpossibleKeyStoreException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new ImpossibleKeyStoreException(e);
        }
        catch (IOException e)
        {
            throw new ImpossibleKeyStoreException(e);
        }
    }

    /**
     * Passing null deletes the file and reverts to platform credentials. Otherwise the store is
     * written before the delegates change, so if store throws, the trust state stays as it was.
     */
    public void persistTrustStore(Context ctx, KeyStore ks) throws IOException,
                                                                   CertificateException,
                                                                   NoSuchAlgorithmException,
                                                                   KeyStoreException
    {
        if (ks == null)
        {
            Log.i("Removing private trust store: " + CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME);
            ctx.deleteFile(CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME);
        }
        else
        {
            // MODE_PRIVATE replaces any existing file of this name.
            OutputStream os = ctx.openFileOutput(CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME,
                    Context.MODE_PRIVATE);
            ks.store(os, CustomTrustManager.TRUSTED_CREDENTIALS_PASSWORD);
            Log.i("Saved trust store to internal storage: " + " "
                    + CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME);
        }
        setKeyStore(ks);
    }

    /**
     * Returns null only when the file does not exist. Read or password failures propagate to the
     * constructor, which logs them.
     */
    private KeyStore loadTrustStore(Context ctx) throws CertificateException,
                                                        NoSuchAlgorithmException,
                                                        IOException
    {
        KeyStore ks = createKeyStore();
        try
        {
            InputStream is =
                    ctx.openFileInput(CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME);
            // Fills the empty store from createKeyStore with the saved entries.
            ks.load(is, CustomTrustManager.TRUSTED_CREDENTIALS_PASSWORD);
            Log.i(SAVED_TRUST_STORE_TO_INTERNAL_STORAGE + " "
                    + CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME);
            return ks;
        }
        catch (FileNotFoundException e)
        {
            Log.i("Could not open file: " + CustomTrustManager.TRUSTED_CREDENTIALS_FILENAME);
            return null;
        }
    }

    // Reads the delegate reference under the key store lock.
    private TrustManager[] getDelegates()
    {
        this.keyStoreLock.lock();
        try
        {
            return this.delegates;
        }
        finally
        {
            this.keyStoreLock.unlock();
        }
    }

    public boolean isUsingPrivateTrustedCredentials()
    {
        return this.isUsingPrivateTrustStore;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        checkTrust(ValidationType.CLIENT, chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        // Failures are logged here and rethrown unchanged to the TLS caller.
        try
        {
            checkTrust(ValidationType.SERVER, chain, authType);
        }
        catch (CertificateException e)
        {
            Log.w("Certificate validation failed, details: " + e.toString());
            throw e;
        }
    }

    /**
     * Concatenates the issuers of every X509 delegate in delegate order without removing
     * duplicates. The task never throws CertificateException, so that catch only satisfies the
     * compiler.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        final List<X509Certificate> certs = new ArrayList<X509Certificate>();
        final X509TrustManagerRunnable proc = new X509TrustManagerRunnable()
        {
            @Override
            public void run(X509TrustManager tm) throws CertificateException
            {
                Collections.addAll(certs, tm.getAcceptedIssuers());
            }
        };

        try
        {
            iterate(getDelegates(), proc);
        }
        catch (CertificateException e)
        {
            throw new ImpossibleException(e);
        }

        return certs.toArray(new X509Certificate[certs.size()]);
    }


    /**
     * Uses the platform's default trust manager algorithm. Any failure here is treated as a
     * programming error.
     */
    private static TrustManager[] getTrustManagers(KeyStore keystore)
    {
        try
        {
            TrustManagerFactory tmf =
                    TrustManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keystore);
            return tmf.getTrustManagers();
        }

        catch (NoSuchAlgorithmException e)
        {
            throw new AssertionError(e);
        }
        catch (KeyStoreException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * The chain must be non-empty because its first element is taken as the leaf. Delegates see
     * the filtered chain, not the one the peer sent.
     */
    private void checkTrust(ValidationType which, X509Certificate[] chain, String authType)
        throws CertificateException
    {
        chain = filterCertificateChain(chain);
        Log.w("validating certificate " + chain[0].getSubjectDN().getName() + " certified by "
                + chain[0].getIssuerDN().getName());
        delegateCheckTrust(which, getDelegates(), chain, authType);
    }

    private enum ValidationType
    {
        SERVER, CLIENT
    }

    /**
     * A certificate is accepted only if no X509 delegate throws. The first exception stops the
     * loop and reaches the caller.
     */
    private void delegateCheckTrust(final ValidationType which, TrustManager[] delegates,
            final X509Certificate[] chain, final String authType) throws CertificateException
    {
        X509TrustManagerRunnable proc = new X509TrustManagerRunnable()
        {
            @Override
            public void run(X509TrustManager tm) throws CertificateException
            {
                Log.d("Delegating " + String.valueOf(which) + " cert check");

                switch (which)
                {
                case SERVER:
                    tm.checkServerTrusted(chain, authType);
                    break;
                case CLIENT:
                    tm.checkClientTrusted(chain, authType);
                    break;
                }

                Log.d("Delegate accepted " + String.valueOf(which) + " cert");
            }
        };
        iterate(delegates, proc);
    }

    /**
     * Lets iterate apply one action, client check, server check or issuer collection, to each
     * delegate.
     */
    private interface X509TrustManagerRunnable
    {
        void run(X509TrustManager tm) throws CertificateException;
    }

    /**
     * Entries that are not X509TrustManager are skipped.
     */
    private void iterate(TrustManager[] delegates, X509TrustManagerRunnable task)
        throws CertificateException
    {
        for (TrustManager tm : delegates)
        {
            if (tm instanceof X509TrustManager)
            {
                task.run((X509TrustManager)tm);
            }
        }
    }

    /**
     * Wraps a checked exception that the calling code cannot receive.
     */
    private static final class ImpossibleException extends RuntimeException
    {
        private static final long serialVersionUID = 8960337891702873212L;

        public ImpossibleException(Exception cause)
        {
            super(cause);
        }
    }

    private static class ImpossibleKeyStoreException extends RuntimeException
    {
        private static final long serialVersionUID = 8078614213845076246L;

        public ImpossibleKeyStoreException(Exception e)
        {
            super(e);
        }
    }

    /**
     * Orders the chain starting at the leaf by following each certificate to its issuer, using
     * key identifiers when present and distinguished names otherwise; stops at a self-issued
     * certificate, at an issuer already in the chain, or when no issuer is found.
     */
    private static X509Certificate[] filterCertificateChain(X509Certificate... allCerts)
    {
        // The leaf is always kept. Certificates that are never reached from it by the issuer walk
        // are dropped.
        List<X509Certificate> certs = new ArrayList<X509Certificate>(allCerts.length);
        X509Certificate current = allCerts[0];
        boolean done = false;
        certs.add(current);
        // Example: input [leaf, root, intermediate]. The first pass matches the intermediate at
        // index 2 and adds it; the second matches the root at index 1, which is self-issued, so
        // the result is [leaf, intermediate].
        while (!done)
        {
            boolean found = false;
            byte[] issuerID = extractAuthorityKeyIdentifier(current);
            Principal issuer = current.getIssuerDN();
            // Starts at 1 so the leaf is never considered as an issuer; each pass takes only the
            // first match.
            for (int i = 1; (!found) && (i < allCerts.length); i++)
            {
                byte[] subjectID = extractSubjectKeyIdentifier(allCerts[i]);
                Principal subject = allCerts[i].getSubjectDN();
                boolean match;
                // When current has an authority key identifier, a candidate without a subject key
                // identifier cannot match, because Arrays.equals with one null side is false.
                if (issuerID != null)
                {
                    match = Arrays.equals(issuerID, subjectID);
                }
                else
                {
                    // Distinguished names are compared only when current has no authority key
                    // identifier.
                    match = (issuer != null) && issuer.equals(subject);
                }
                if (match)
                {
                    found = true;
                    byte[] tmpIssuerID;
                    Principal tmpIssuer;
                    // Tests whether the matched candidate is self-issued. A self-issued issuer, or
                    // one already walked (authorities certifying each other), ends the walk
                    // without being added.
                    if (issuerID != null)
                    {
                        tmpIssuerID = extractAuthorityKeyIdentifier(allCerts[i]);
                        match = Arrays.equals(tmpIssuerID, subjectID);
                    }
                    else
                    {
                        tmpIssuer = allCerts[i].getIssuerDN();
                        match = subject.equals(tmpIssuer);
                    }
                    if (match || certs.contains(allCerts[i]))
                    {
                        done = true;
                    }
                    else
                    {
                        current = allCerts[i];
                        certs.add(current);
                    }
                }
            }
            // With no issuer in the array, the walk ends at current.
            if (!found)
            {
                done = true;
            }
        }
        return certs.toArray(new X509Certificate[certs.size()]);
    }

    //TODO use standard Bouncy castle libraries to parse these instead
    private static byte[] extractAuthorityKeyIdentifier(X509Certificate certificate)
    {
        byte[] raw = certificate.getExtensionValue(AUTHORITY_KEY_IDENTIFIER_OID);
        return new ASN1Helper(raw).extractAuthorityKeyIdentifier();
    }

    //TODO use standard Bouncy castle libraries to parse these instead
    private static byte[] extractSubjectKeyIdentifier(X509Certificate certificate)
    {
        byte[] raw = certificate.getExtensionValue(SUBJECT_KEY_IDENTIFIER_OID);
        return new ASN1Helper(raw).extractSubjectKeyIdentifier();
    }

    /**
     * Minimal DER parser that extracts the key identifiers from the raw extension values.
     */
    private static class ASN1Helper
    {
        private static final byte OCTET_STRING_TAG = 0x04;
        private static final byte CONSTRUCTED_SEQUENCE_TAG = 0x30;
        /**
         * The context-specific [0] tag that marks keyIdentifier inside the AuthorityKeyIdentifier
         * sequence.
         */
        private static final byte KEY_IDENTIFIER_TAG = -128;
        private static final byte LONG_FORM_LENGTH_FLAG = -128;
        private static final byte LONG_FORM_LENGTH_MASK = 127;
        /**
         * Value 255, used to read a signed byte as unsigned when building long-form lengths.
         */
        private static final int BYTE_MASK = (1 << 8) - 1;
        private static final int BYTE_LENGTH = 8;
        private final byte[] raw;
        /**
         * Read cursor advanced by nextTagIs and parseLength. It is never reset, so each helper
         * supports a single extraction.
         */
        private int current = 0;

        ASN1Helper(byte[] raw)
        {
            this.raw = raw;
        }

        /**
         * Consumes the byte even on a mismatch. Callers return null at once, so the skipped byte
         * does not matter.
         */
        private boolean nextTagIs(byte tag)
        {
            return this.current < this.raw.length && this.raw[this.current++] == tag;
        }

        /**
         * Returns the parsed length, or -1 when the encoding is malformed or the length exceeds
         * the remaining data.
         */
        private int parseLength()
        {
            if (this.current >= this.raw.length)
            {
                return -1;
            }
            int length = this.raw[this.current++];
            if ((length & ~LONG_FORM_LENGTH_MASK) != 0)
            {
                int lengthlength = length & (LONG_FORM_LENGTH_MASK);
                if (lengthlength > this.raw.length - this.current)
                {
                    return -1;
                }
                long reallength = 0;
                while (lengthlength > 0)
                {
                    reallength = (reallength << BYTE_LENGTH)
                            + (this.raw[this.current++] & BYTE_MASK);
                    // Capping at the array size on every byte keeps a run of length bytes from
                    // overflowing the long before it is cast to int.
                    if (reallength > this.raw.length)
                    {
                        return -1;
                    }
                    lengthlength--;
                }
                length = (int) reallength;
            }
            if (length > this.raw.length - this.current)
            {
                return -1;
            }
            return length;
        }

        /**
         * getExtensionValue wraps the extension in an OCTET STRING that holds the
         * AuthorityKeyIdentifier SEQUENCE, whose first element must be the [0] keyIdentifier. The
         * two outer lengths are only checked and then stepped into. A missing extension, another
         * first element or a bad length gives null.
         */
        byte[] extractAuthorityKeyIdentifier()
        {
            if (this.raw == null)
            {
                return null;
            }

            if (!nextTagIs(OCTET_STRING_TAG))
            {
                return null;
            }
            if (parseLength() < 0)
            {
                return null;
            }

            if (!nextTagIs(CONSTRUCTED_SEQUENCE_TAG))
            {
                return null;
            }
            if (parseLength() < 0)
            {
                return null;
            }

            if (!nextTagIs(KEY_IDENTIFIER_TAG))
            {
                return null;
            }

            int length = parseLength();
            if (length < 0)
            {
                return null;
            }

            // parseLength has already confirmed that length bytes remain after the cursor.
            return Arrays.copyOfRange(this.raw, this.current, this.current + length);
        }

        /**
         * The SubjectKeyIdentifier value is itself an OCTET STRING inside the OCTET STRING wrapper
         * from getExtensionValue, so the same tag is expected twice.
         */
        byte[] extractSubjectKeyIdentifier()
        {
            if (this.raw == null)
            {
                return null;
            }

            if (!nextTagIs(OCTET_STRING_TAG))
            {
                return null;
            }
            if (parseLength() < 0)
            {
                return null;
            }

            if (!nextTagIs(OCTET_STRING_TAG))
            {
                return null;
            }

            int length = parseLength();
            if (length < 0)
            {
                return null;
            }

            return Arrays.copyOfRange(this.raw, this.current, this.current + length);
        }
    }
}
