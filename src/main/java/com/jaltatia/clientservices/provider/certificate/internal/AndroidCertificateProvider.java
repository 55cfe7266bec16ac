package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.client.PlatformUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertPathValidatorException.Reason;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.PKIXRevocationChecker.Option;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class contains functionality needed for implementing certificate related operations on Android platform.
 */

class AndroidCertificateProvider
{
  private static final String    JALTATIA_PRIVATE_KEY_STORE       = "JaltatiaTrust";               // Name of the file under Application's data directory holding the private trust store
  private static final char[]    JALTATIA_KEY_STORE_PASSWORD      = "password".toCharArray();   // Password used to load and store the private trust store file
  /**
   * Stored in lower case so it can be compared with a lower-cased exception message.
   */
  private static final String    OCSP_UNAUTHORIZED_ERROR       = "OCSP Response error: UNAUTHORIZED".toLowerCase();   // OCSP server unauthorized error

  private static final String         TAG                           = AndroidCertificateProvider.class.getSimpleName();
  private static CertificateFactory   mCertificateFactory;        // Certificate Factory for generation of cert path
  private final Lock                  _mKeyStoreLock                = new ReentrantLock();
  private boolean                     isCertificateStoreInUse       = false;  // set if certificate store has been set by a consuming Application.
  private final AndroidCertificateProviderSecurityPolicy   mSecurityPolicy;
  private TrustManager[]              mTrustManagers;

  /**
   * On failure the factory stays null, and checkOCSPStatus handles that case.
   */
  static
  {
    mCertificateFactory = null;

    try
    {
      mCertificateFactory = CertificateFactory.getInstance("X.509");
    }
    catch (CertificateException ex)
    {
      Log.w("Unable to get an instance of a certificate factory. ", ex);
    }
  }

  /**
   * Field initialisers run before the constructor body, so the context is already set when the
   * identity store is built.
   */
  private Context                     mContext                = App.getContext(); 
  private final PKCS12BackedClientIdentityCertificateStore mIdentitySecureStore;

  /**
   * Constructor
   * @param securityPolicy security policy deciding which trust stores are used
   */
  public AndroidCertificateProvider(AndroidCertificateProviderSecurityPolicy securityPolicy)
  {
    mSecurityPolicy = securityPolicy;
    mIdentitySecureStore = new PKCS12BackedClientIdentityCertificateStore(mContext, new AESEncrypter(mContext, SecretKeyParameters.Type.AES_GCM));

    // A failed load leaves an empty identity store instead of failing construction.
    try
    {
      mIdentitySecureStore.mayLoad();
    }
    catch (CertificateStoreException ex)
    {
      Log.e("Error loading identity secure store, resetting key store.");
      mIdentitySecureStore.setEmptyKeyStore();
    }
    // This runs once per instance. If the class or method is missing, the fields stay null and
    // checkServerTrusted uses only the plain X509TrustManager check.
    configureRootTrustManager(); // Reference for hostname validation
  }

  /**
   * Overloaded constructor
   * 
   */
  private AndroidCertificateProvider( )
  {
    // Uses a default security policy.
    this(new AndroidCertificateProviderSecurityPolicy());
  }

  /**
   * Create a trust store for storing and working holding the certificates provided by the consuming application.
   * @throws CertificateStoreException 
   */
  public void createStore() throws CertificateStoreException
  {
    final String METHOD_TAG = TAG + ".createStore(): ";
    KeyStore keyStore = createJavaKeyStore();

    try
    {
      // If private trust store has been enabled 
      if (mSecurityPolicy.isPrivateTrustStoreEnabled())
      {
        // A missing file is not an error. The store is simply not used and validation falls back
        // to the system trust managers.
        InputStream is = mContext.openFileInput(JALTATIA_PRIVATE_KEY_STORE);
        keyStore.load(is, JALTATIA_KEY_STORE_PASSWORD);
        isCertificateStoreInUse = true;
      }
      else
      {
        Log.i(METHOD_TAG + "Private trust store has not been enabled.");
        isCertificateStoreInUse = false;
        keyStore = null;
      }
    }
    catch (FileNotFoundException e)
    {
      Log.w(METHOD_TAG + "Could not find the KeyStore file to load.");
      keyStore = null;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new CertificateStoreException(e);
    }
    catch (CertificateException e)
    {
      throw new CertificateStoreException(e);
    }
    catch (IOException e)
    {
      throw new CertificateStoreException(e);
    }
    setKeyStore(keyStore);
    Log.i(METHOD_TAG + "Using application's certificate store = " + isCertificateStoreInUse);
  }

  /**
   * Returns a new java keystore.
   * 
   * @return the new java keystore.
   * @throws CertificateStoreException if any of the underlying methods throws an exception.
   */

  private KeyStore createJavaKeyStore() throws CertificateStoreException
  {

    try
    {
      final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream initialises an empty key store, which must happen before
      // setCertificateEntry can be called.
      keyStore.load(null, null);
      return keyStore;
    }
    catch (final KeyStoreException e)
    {
      throw new CertificateStoreException(e);
    }
    catch (final CertificateException e)
    {
      throw new CertificateStoreException(e);
    }
    catch (final NoSuchAlgorithmException e)
    {
      throw new CertificateStoreException(e);
    }
    catch (final IOException e)
    {
      throw new CertificateStoreException(e);
    }
  }

  /**
   * Builds the trust managers of the application certificate store from the given key store.
   * 
   * @param keyStore key store holding the trusted anchors, or null if the store is not in use
   */
  private void setKeyStore(final KeyStore keyStore)
  {
    final String METHOD_TAG = TAG + ".setKeyStore(): ";

    _mKeyStoreLock.lock();

    try
    {
      // getTrustManagers(null) yields the system trust managers, so mTrustManagers is not null
      // after this call. That is why the separate isCertificateStoreInUse flag records whether the
      // store is actually in use.
      mTrustManagers = getTrustManagers(keyStore);
    }
    finally
    {
      _mKeyStoreLock.unlock();
    }
    // The flag is written outside the lock.
    isCertificateStoreInUse = keyStore != null;
    Log.i(METHOD_TAG + "Application certificate store is " +
        (isCertificateStoreInUse ? "in use." : "not in use"));
  }

  /**
   * Creates trust managers for the given key store.
   * @param keyStore key store with trusted anchors; null selects the system trust store
   * @return trust managers
   */
  private static TrustManager[] getTrustManagers(final KeyStore keyStore)
  {
    try
    {
      final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null key store makes the factory use the system default trust store.
      tmf.init(keyStore);

      return tmf.getTrustManagers();
    }
    catch (final NoSuchAlgorithmException e)
    {
      // The default algorithm is expected to be available on the platform, so failing to get it is
      // treated as an assertion rather than a checked error.
      throw new AssertionError(e);
    }
    catch (final KeyStoreException e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * @return trust managers of the system trust store
   */
  private static TrustManager[] getSystemTrustManagers()
  {
    return getTrustManagers(null);
  }

  /**
   *  Gets the trust managers based on the trust store usage mode set by the user and availability of the certificate store.
   * @return trust managers to validate against
   */
  private TrustManager[] getDelegates(boolean overridePrivateTrustStore)
  {
    // The lock keeps mTrustManagers from changing while it is read and combined.
    String METHOD_TAG = TAG + ".getDelegates(): ";

    _mKeyStoreLock.lock();

    try
    {
      if (overridePrivateTrustStore)
      {
        Log.d(METHOD_TAG + "Private Trust store override: Using the trusted anchors from system trust store.");

        return getSystemTrustManagers();
      }
      else if (mSecurityPolicy.getTrustStoreMode() == TrustStoreMode.PRIVATE_ONLY)
      {
        if (mSecurityPolicy.isPrivateTrustStoreEnabled() && isCertificateStoreInUse())
        {
          Log.i(METHOD_TAG + "Trust store mode has been set to \"privateOnly\"; using the trusted anchors from private trust store.");

          return mTrustManagers;
        }
        else
        {
          Log.i(METHOD_TAG + "Trust store mode has been set to \"privateOnly\", but the private trust store has not been created; using system trust store for certificate validation");
          return getSystemTrustManagers();
        }
      }
      else // PRIVATE_AND_SYSTEM
      {
        Log.i(METHOD_TAG + "Trust store mode has been set to \"privateAndSystem\" using the trusted anchors from private and system trust store.");

        return getCombinedTrustManagers();
      }
    }
    finally
    {
      _mKeyStoreLock.unlock();
    }
  }

  /**
   * Concatenates the application and system level trusted anchors.
   * @return combined trusted anchors.
   */
  private TrustManager[] getCombinedTrustManagers()
  {

    // Private managers come first, so they are tried before the system ones in checkServerTrusted.
    // A failure on the system side therefore supplies the reported exception.
    if (mTrustManagers != null)
    {
      return concatTrustManagers(mTrustManagers, getSystemTrustManagers());
    }

    return getSystemTrustManagers();

  }

  /**
   * Concats two TrustManager arrays.
   * @param tm1
   * @param tm2
   * @return Array of trust managers
   */
  private TrustManager[] concatTrustManagers(final TrustManager[] tm1, final TrustManager[] tm2)
  {
    // The result keeps tm1 entries first and then tm2 entries, each in its original order.
    final TrustManager[] tm = new TrustManager[tm1.length + tm2.length];

    System.arraycopy(tm1, 0, tm, 0, tm1.length);
    System.arraycopy(tm2, 0, tm, tm1.length, tm2.length);

    return tm;
  }

  /**
   * Returns if the certificate store is in use.
   * @return certificate store usage status
   */
  public boolean isCertificateStoreInUse()
  {
    return isCertificateStoreInUse;
  }

  /**
   * Persist the certificate store onto Android storage.
   * 
   * @param keyStore contains anchor trust and their issuers.
   * @throws CertificateException 
   */
  private void persistCertificateStore(final KeyStore keyStore) throws CertificateException
  {
    final String METHOD_TAG = TAG + ".persistCertificateStore(): ";

    // A null key store deletes the file, and setKeyStore(null) below reverts to the system trust
    // managers and clears the in-use flag.
    if (keyStore == null)
    {
      Log.i(METHOD_TAG + "Deleting certificate store.");
      mContext.deleteFile(JALTATIA_PRIVATE_KEY_STORE);
    }
    else
    {
      OutputStream os = null;

      try
      {
        // MODE_PRIVATE replaces any existing file and keeps it private to this application.
        os = mContext.openFileOutput(JALTATIA_PRIVATE_KEY_STORE, Context.MODE_PRIVATE);
        keyStore.store(os, JALTATIA_KEY_STORE_PASSWORD);
      }
      catch (final IOException e)
      {
        Log.e(METHOD_TAG + "Error occurred while closing certificate store.", e);
        throw new CertificateException(e);
      }
      catch (final KeyStoreException e)
      {
        Log.e(METHOD_TAG + "Error occurred while closing certificate store.", e);
        throw new CertificateException(e);
      }
      catch (final NoSuchAlgorithmException e)
      {
        Log.e(METHOD_TAG + "Error occurred while closing certificate store.", e);
        throw new CertificateException(e);
      }
      finally
      {
        try
        {
          if (os != null)
          {
            os.close();
          }
        }
        catch (IOException ex)
        {
          // Ignored
        }
      }
    }
    // This runs after both deleting and writing, so memory and file always end in the same state.
    setKeyStore(keyStore);
  }

  /**
   * Adds the certificates onto the internal certificate store as Java KeyStore.
   * @param trustedAnchors PEM encoded trusted anchors
   * @throws CertificateException 
   */
  public void setCertificates(String[] trustedAnchors) throws CertificateException
  {
    final String METHOD_TAG = TAG + ".setCertificates(): ";
    final KeyStore keyStore = createJavaKeyStore();

    if (keyStore == null)
    {
      Log.e(METHOD_TAG + "Unable to create a keystore to create an application's certificate store.");
      throw new CertificateException();
    }

    // Any certificate that fails to parse aborts the call before the in-use store or file is
    // changed. An empty array produces an empty store that is still marked as in use.
    for (final String certificate : trustedAnchors)
    {
      final X509Certificate x509 = CertificateUtils.convertToX509Certificate(certificate);

      if (x509 == null)
      {
        Log.e(METHOD_TAG + "Invalid formatted certificate received, cannot add to certificate store");
        throw new CertificateException();
      }

      try
      {
        Log.d(METHOD_TAG + "Adding certificate = " + x509.getSubjectDN().getName());
        // Each entry gets a random UUID alias, so identical certificates are stored as separate
        // entries rather than replacing each other.
        keyStore.setCertificateEntry(generateCertificateAlias(), x509);
      }
      catch (final KeyStoreException e)
      {
        Log.e(METHOD_TAG + "Failed to add a certificate to the store.", e);
        throw new CertificateStoreException(e);
      }
    }

    // The in-memory store is switched before it is written to disk. If persisting fails, the new
    // anchors remain in use for this process.
    setKeyStore(keyStore);
    isCertificateStoreInUse = true;
    persistCertificateStore(keyStore);
    Log.d(METHOD_TAG + "Certificate store is populated successfully, put it to use.");
  }

  /**
   * Returns an array of the trusted anchors in the certificate store.
   * 
   * @return an array of certificates.
   */
  private X509Certificate[] getAcceptedIssuers()
  {
    String METHOD_TAG = TAG + ".getAcceptedIssuers(): ";

    // Returns null when the store is not in use. Otherwise it returns the issuers of every
    // X509TrustManager built from the store.
    if (!isCertificateStoreInUse())
    {
      Log.w(METHOD_TAG + "Application certificate store is not in-use");
      return null;
    }

    try
    {
      _mKeyStoreLock.lock();

      if (mTrustManagers == null)
      {
        Log.e(METHOD_TAG + "Application certificate store does not contain any issuers.");
        return null;
      }

      List<X509Certificate> certificateList = new ArrayList<X509Certificate>();

      for (TrustManager tm : mTrustManagers)
      {
        if (tm instanceof X509TrustManager)
        {
          for (X509Certificate certificate : ((X509TrustManager)tm).getAcceptedIssuers())
          {
            certificateList.add(certificate);
          }

        }
      }

      return certificateList.toArray(new X509Certificate[certificateList.size()]);
    }
    finally
    {
      _mKeyStoreLock.unlock();
    }

  }

  /**
   * Validate an array of X.509 certificates according to the certificate chain rules.
   * 
   * @param certificateChain array of X.509 certificates to validate.
   * @param expectedServiceDomain expected domain of the peer entity.
   * @param expectedRemoteHostname expected host name of the peer entity.
   * @param peerPort port used to connect to the peer.
   * @throws CertificateException
   */
  public void validateCertificates(String[] certificateChain, String expectedServiceDomain, String expectedRemoteHostname, int peerPort, boolean overridePrivateTrustStore, int requestId) throws CertificateException
  {

    final String methodName = TAG + ".validateCertificates(): ";

    ArrayList<X509Certificate> certificateList = new ArrayList<X509Certificate>();

    for (String certificate : certificateChain)
    {
      X509Certificate x509 = CertificateUtils.convertToX509Certificate(certificate);

      if (x509 == null)
      {
        throw new CertificateParsingException();
      }

      certificateList.add(x509);
    }

    X509Certificate[] chain = certificateList.toArray(new X509Certificate[certificateList.size()]);

    if (chain == null)
    {
      throw new IllegalArgumentException("Invalid certificate chain received.");
    }

    try
    {
      // Validity is checked after a trust failure as well. An expired or not-yet-valid certificate
      // then surfaces as CertificateExpiredException or CertificateNotYetValidException instead of
      // the trust error, and the original exception is rethrown only when all dates are valid.
      checkServerTrusted(chain, getDelegates(overridePrivateTrustStore), expectedRemoteHostname);
    }
    catch (CertificateException ex)
    {
      Log.e(methodName + " Certificate exception occurred due to " + ex.getMessage());
      Log.e(methodName + " Root cause:" + getRootCause(ex).toString());
      Log.i(methodName + " Verifying if this exception is due to expired certificate chain.");
      checkValidity(chain);
      throw ex;
    }

    checkValidity(chain);
    Log.seci(methodName + RequestIdLogger.create(requestId) + "The certificate is not revoked.");

    // The hostname is checked against chain[0], the first certificate received.
    new AndroidHostnameValidator().validateHostname(chain[0], expectedServiceDomain, expectedRemoteHostname, peerPort, requestId);
    Log.seci(methodName + RequestIdLogger.create(requestId) + "Certificate hostname is valid.");

  }

  /**
   * Looks up the platform RootTrustManager and its hostname aware checkServerTrusted method, if available.
   */
  private Class mRootTrustManager;
  private Method mCheckServerTrusted;
  private void configureRootTrustManager()
  {
    final String METHOD_TAG = TAG + ".AndroidCertificateProvider(): ";

    Log.d(METHOD_TAG);

    try
    {
      mRootTrustManager = Class.forName("android.security.net.config.RootTrustManager");
      // If the platform refuses the reflective call, the IllegalAccessException is caught in
      // checkServerTrusted, and that manager counts as failed.
      mCheckServerTrusted = mRootTrustManager.getDeclaredMethod("checkServerTrusted", X509Certificate[].class, String.class, String.class);
    }
    catch (ClassNotFoundException e)
    {
      Log.d(METHOD_TAG + "RootTrustManager Class not found.");
    }
    catch (NoSuchMethodException e)
    {
      Log.d(METHOD_TAG + " Method not found.");
    }
  }

  /**
   * Checks if the certificate chain is trusted.
   * 
   * @param chain
   *            array containing certificate chain data
   * @param trustManager
   *            trust manager object
   * @param host The host name used to check Wildcard matching certificate
   * @throws CertificateException
   *             if cannot validate a trusted certificate chain.
   */
  private void checkServerTrusted(final X509Certificate[] chain, final TrustManager[] trustManager, final String host) throws CertificateException
  {
    // This exception is thrown when no entry in the array is an X509TrustManager, including when
    // the array is empty.
    CertificateException certificateException = new CertificateException("Untrusted certificate chain; unable to find trusted anchors");
    final String METHOD_TAG = TAG + ".checkServerTrusted(): ";

    for (TrustManager tm : trustManager)
    {
      try
      {   
        // The platform RootTrustManager is looked up by reflection so that its hostname-aware
        // checkServerTrusted is used when a host is given. Any other X509TrustManager, or a null
        // host, takes the plain two-argument check below. The first manager that accepts the chain
        // ends the method.
        if (host != null && mRootTrustManager != null && mCheckServerTrusted != null && mRootTrustManager.isInstance(tm))
        {
          Log.d(METHOD_TAG + "Validating Certificate using hostname :" + host);
          // The key exchange type passed to both checks is always "RSA".
          mCheckServerTrusted.invoke(tm, chain, "RSA", host);
          return;
        }
        else if (tm instanceof X509TrustManager)
        {
          Log.d(METHOD_TAG + "Host not specified validating without host.");
          ((X509TrustManager)tm).checkServerTrusted(chain, "RSA");
          return;
        }  
      }   
      catch (CertificateException | IllegalAccessException | InvocationTargetException e)
      {
        // Only the most recent failure is kept, so the exception thrown at the end describes the
        // last manager tried. For the reflective call, the original CertificateException arrives
        // wrapped in an InvocationTargetException.
        certificateException = new CertificateException(e);
      }
    }

    throw certificateException;
  }

  /**
   * Checks if the certificates are expired.
   * @param chain
   *            array containing certificate chain data
   * @throws CertificateExpiredException
   *             if certificate has expired or not yet valid.
   * @throws CertificateNotYetValidException
   */
  private void checkValidity(X509Certificate[] chain) throws CertificateExpiredException, CertificateNotYetValidException
  {

    if (chain == null)
    {
      throw new IllegalArgumentException("Invalid certificate chain received.");
    }

    for (X509Certificate certificate : chain)
    {
      certificate.checkValidity();
    }
  }

  /**
   * Checks the OCSP status of the certificate chain.
   * This method checks OCSP status of the end-entity certificate only.
   * The revocation (by using CRL) status is not checked.
   *
   * @param certificateChain the array of certificates in the chain.
   * @param overridePrivateTrustStore set to true if we want to have the system trust stores as the verification path for the cert. We ignore any private trust store set by the user.
   * @param allowUnknown if true and if status of certificate is unknown then no exception will be thrown.
   *
   * @throws CertPathValidatorException if any of the certificates in the chain fails validation.
   */
  public void checkOCSPStatus(String[] certificateChain, boolean overridePrivateTrustStore, boolean allowUnknown) throws CertPathValidatorException
  {

    final String methodName = TAG + ".checkOCSPStatus(): ";

    ArrayList<X509Certificate> certificateList = new ArrayList<X509Certificate>();

    for (String certificate : certificateChain)
    {
      X509Certificate x509 = CertificateUtils.convertToX509Certificate(certificate);

      // The path holds the chain up to its trust anchor, the self-signed root, which stays out of
      // it. A chain with no parseable certificate but its root is not checked at all and returns
      // without an exception.
      if ((x509 != null) && !x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal()))
      {
        certificateList.add(x509);
      }
    }

    if (certificateList.size() <= 0)
    {
      Log.e(methodName + "Empty certificate list.");
      return;
    }

    // Both messages name the first end-entity certificate kept. They are built here because every
    // exit below logs one of them.
    String certRevokedError = String.format("[SECURITY] ERROR TLS connection is closed as result of certificate expiration or OCSP revocation operation for certificate with subject %s, issuer %s, serial number %s.",
                                            certificateList.get(0).getSubjectX500Principal().getName(),
                                            certificateList.get(0).getIssuerDN().getName(),
                                            certificateList.get(0).getSerialNumber().toString());
    String acceptUnknownWarning = String.format("[SECURITY] WARN Certificate status is unknown or OCSP responder is not accessible to verify certificate with subject %s, issuer %s, serial number %s.",
                                                certificateList.get(0).getSubjectX500Principal().getName(),
                                                certificateList.get(0).getIssuerDN().getName(),
                                                certificateList.get(0).getSerialNumber().toString());

    // The factory is static and stays null if the "X.509" instance could not be created. Like
    // every setup failure below, this is a warning and a return when allowUnknown is set, and an
    // UNDETERMINED_REVOCATION_STATUS exception otherwise.
    if (mCertificateFactory == null)
    {
      Log.e(methodName + "No instance of certificate factory.");
      if (allowUnknown)
      {
        Log.w(acceptUnknownWarning);
        return;
      }
      else
      {
        Log.e(certRevokedError);
        throw new CertPathValidatorException("No instance of certificate factory.",
                                             null, null, -1, BasicReason.UNDETERMINED_REVOCATION_STATUS);
      }
    }

    CertPath certPath;
    try
    {
      certPath = mCertificateFactory.generateCertPath(certificateList);
    }
    catch (CertificateException e)
    {
      Log.e(methodName + "Failed to generate certification path: " + e.getMessage());
      if (allowUnknown)
      {
        Log.w(acceptUnknownWarning);
        return;
      }
      else
      {
        Log.e(certRevokedError);
        throw new CertPathValidatorException("Failed to generate certification path.",
                                             e, null, -1, BasicReason.UNDETERMINED_REVOCATION_STATUS);
      }
    }

    CertPathValidator certPathValidator;
    try
    {
      certPathValidator = CertPathValidator.getInstance("PKIX");
    }
    catch (NoSuchAlgorithmException e)
    {
      Log.e(methodName + "No CertPathValidator for PKIX algorithm: " + e.getMessage());
      if (allowUnknown)
      {
        Log.w(acceptUnknownWarning);
        return;
      }
      else
      {
        Log.e(certRevokedError);
        throw new CertPathValidatorException("No CertPathValidator for PKIX algorithm.",
                                             e, null, -1, BasicReason.UNDETERMINED_REVOCATION_STATUS);
      }
    }
    PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) certPathValidator.getRevocationChecker();
    // NO_FALLBACK stops the checker from falling back to CRLs when OCSP gives no answer, so only
    // OCSP decides the status. ONLY_END_ENTITY keeps the check to the end-entity certificate.
    revocationChecker.setOptions(EnumSet.of(Option.NO_FALLBACK, Option.ONLY_END_ENTITY));

    PKIXParameters params;
    // Trust anchors come from the same store selection as validateCertificates, so
    // overridePrivateTrustStore affects both in the same way.
    TrustManager[] trustManagers = getDelegates(overridePrivateTrustStore);
    List<X509Certificate> trustedCertificateList = new ArrayList<X509Certificate>();
    for (TrustManager tm : trustManagers)
    {
      if (tm instanceof X509TrustManager)
      {
        for (X509Certificate certificate : ((X509TrustManager)tm).getAcceptedIssuers())
        {
          trustedCertificateList.add(certificate);
        }
      }
    }
    X509Certificate[] acceptedIssuers = trustedCertificateList.toArray(new X509Certificate[trustedCertificateList.size()]);

    // PKIXParameters rejects an empty anchor set, so that case is reported here with the cert path
    // attached.
    if (acceptedIssuers == null || acceptedIssuers.length == 0)
    {
      Log.e(methodName + "There are no accepted issuers to validate X.509 certification paths.");
      if (allowUnknown)
      {
        Log.w(acceptUnknownWarning);
        return;
      }
      else
      {
        Log.e(certRevokedError);
        throw new CertPathValidatorException("There are no accepted issuers to validate X.509 certification paths.",
                                             null, certPath, -1, BasicReason.UNDETERMINED_REVOCATION_STATUS);
      }
    }

    Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
    for(X509Certificate cert : acceptedIssuers)
    {
      // Each accepted issuer becomes an anchor with no name constraints.
      trustAnchors.add(new TrustAnchor(cert,null));
    }

    try
    {
      params = new PKIXParameters(trustAnchors);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      Log.e(methodName + "Invalid Set of TrustAnchors: " + e.getMessage());
      if (allowUnknown)
      {
        Log.w(acceptUnknownWarning);
        return;
      }
      else
      {
        Log.e(certRevokedError);
        throw new CertPathValidatorException("Invalid Set of TrustAnchors.",
                                             e, certPath, -1, BasicReason.UNDETERMINED_REVOCATION_STATUS);
      }
    }

    params.addCertPathChecker(revocationChecker);
    // This keeps the validator's default revocation mechanism from running. Revocation is then
    // checked only by the OCSP checker added above.
    params.setRevocationEnabled(false); // we are using OCSP, therefore disable CRL checking

    try
    {
        certPathValidator.validate(certPath, params);
        Log.d(methodName + "OCSP validation success.");
    }
    catch (InvalidAlgorithmParameterException e)
    {
      Log.e(methodName + "Invalid parameters for CertPathValidator: " + e.getMessage());
      if (allowUnknown)
      {
        Log.w(acceptUnknownWarning);
        return;
      }
      else
      {
        Log.e(certRevokedError);
        throw new CertPathValidatorException("Invalid parameters for CertPathValidator.",
                                             e, certPath, -1, BasicReason.UNDETERMINED_REVOCATION_STATUS);
      }
    }
    catch (CertPathValidatorException e)
    {
      Reason reason = e.getReason();
      Log.e(methodName + " CertPathValidatorException exception with Reason=" + reason + " occurred due to " + e.getMessage());

      // REVOKED, EXPIRED, NOT_YET_VALID, ALGORITHM_CONSTRAINED and INVALID_SIGNATURE always throw,
      // even when allowUnknown is set. Every other reason falls through to the allowUnknown
      // decision at the end.
      if (reason instanceof BasicReason)
      {
        switch ((BasicReason)reason)
        {
        case REVOKED:
        case EXPIRED:
        case NOT_YET_VALID:
        case ALGORITHM_CONSTRAINED:
        case INVALID_SIGNATURE:
          Log.e(certRevokedError);
          throw e;

        case UNDETERMINED_REVOCATION_STATUS:
          break;

        case UNSPECIFIED:
          // On Vantage an UNSPECIFIED reason with the message
          // "OCSP Response error: UNAUTHORIZED" is treated as a rejection
          // rather than as UNDETERMINED_REVOCATION_STATUS.
          if (PlatformUtils.isVantagePlatform())
          {
            String errorMessage = e.getMessage();
            // Both sides are lower-cased, so the match ignores case.
            if (errorMessage.toLowerCase().contains(OCSP_UNAUTHORIZED_ERROR))
            {
              Log.e(certRevokedError);
              throw e;
            }
          }
          break;

        default:
          break;
        }
      }

      if (allowUnknown)
      {
        Log.w(acceptUnknownWarning);
      }
      else
      {
        Log.e(certRevokedError);
        throw e;
      }
    }
  }

  /**
   * Delete the certificate store from device.
   * 
   * @throws AppCertificateStoreException if a certificate store cannot be deleted from device.
   * @throws AppCertificateStoreNotInUseException if a certificate store is not in use.
   */
  public void deleteCertStore() throws AppCertificateStoreException, AppCertificateStoreNotInUseException
  {
    final String METHOD_TAG = TAG + ".deleteCertStore(): ";

    if (!isCertificateStoreInUse())
    {
      Log.w(METHOD_TAG + "Application's certificate store is not in use.");
      throw new AppCertificateStoreNotInUseException();
    }

    try
    {
      // The flag is cleared before the file is removed. persistCertificateStore(null) also clears
      // it.
      isCertificateStoreInUse = false;
      persistCertificateStore(null);
    }
    catch (CertificateException e)
    {
      Log.w(METHOD_TAG + "Exception received while deleting certificate store");
      throw new AppCertificateStoreException(e);
    }
  }

  /**
  * Returns the chain of certificates identifying the client of this application
  *
  * @return chain of certificates identifying the client of this application
  */
  public String[] getClientIdentityCertificateChain()
  {
    final String METHOD_TAG = TAG + ".getClientIdentityCertificateChain(): ";
    try
    {
      String[] chain = mIdentitySecureStore.getIdentityCertificateChainAsPEMStringArray();
      if (chain.length != 0)
      {
        Log.w(METHOD_TAG + "Endpoint certificate = " + chain);
        return chain;
      }
    }
    catch (CertificateStoreException ex)
    {
      Log.w(METHOD_TAG + "Unable to retrieve endpoint certificate", ex);
    }
    catch (CertificateEncodingException ex)
    {
      Log.w(METHOD_TAG + "Unable to encode endpoint certificate ", ex);
    }
    // An error or an empty chain both give an empty array instead of an exception.
    return new String[0];
  }

  /**
   * Set a client identity certificate chain
   *
   * @param chain cert chain
   * @param key private key
   *
   * @throws CertificateException on error
   * @throws CertificateStoreException on error
   */
  public void setClientIdentityCertificateChain(String[] chain, String key) throws CertificateException, CertificateStoreException
  {
    mIdentitySecureStore.saveCertificateChainAndKey(chain, key.toCharArray());
  }

  /**
   * Private key
   *
   * @return PEM encoded client private key
   */
  public String getClientPrivateKey()
  {
    return mIdentitySecureStore.getPEMEncodedPrivateKeyString();   
  }

  /**
   * Destroy client identity certificate chain
   *
   * @throws CertificateStoreException when certificate cannot be removed from device.
   */
  public void deleteClientIdentityCertificateChain() throws CertificateStoreException
  {
    mIdentitySecureStore.deleteCertificateStore();
  }

  /**
   * Returns an array of the application certificates (private certificate & trusted anchors) installed using certificate store onto java trust store.
   * @return An array of certificates
   * @throws AppCertificateStoreNotInUseException if the application certificate store is not in use
   */
  public String[] getCertificates() throws AppCertificateStoreException, AppCertificateStoreNotInUseException
  {
    final String METHOD_TAG = TAG + ".getCertificates(): ";

    if (!isCertificateStoreInUse())
    {
      Log.w(METHOD_TAG + "Application certificate store is not in use");
      throw new AppCertificateStoreNotInUseException();
    }

    List<String> encodedCertificateList = new ArrayList<String>();
    X509Certificate[] certificates = getAcceptedIssuers();

    // A certificate that cannot be PEM-encoded is skipped, so the result can hold fewer entries
    // than the store.
    for (X509Certificate certificate : certificates)
    {
      try
      {
        encodedCertificateList.add(CertificateUtils.convertToPEMString(certificate));
      }
      catch (CertificateEncodingException ex)
      {
        Log.w(METHOD_TAG + "Encoding error occurred = " + ex.getMessage());
        Log.w(METHOD_TAG + "Root cause:" + getRootCause(ex).toString());
      }
    }

    return encodedCertificateList.toArray(new String[encodedCertificateList.size()]);
  }

  /**
   * Returns an alias.
   * @return Single alias
   */
  private static String generateCertificateAlias()
  {
    // generates random alias and return it
    return UUID.randomUUID().toString();
  }

  /**
   * Returns the root cause of a throwable.
   * @param throwable the exception.
   * @return the root cause.
   */

  private static Throwable getRootCause(final Throwable throwable)
  {
    final List<Throwable> list = getThrowableList(throwable);
    // Returns null only for a null argument.
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  /**
   * Returns a list of throwables for an exception.
   * @param throwable the exception.
   * @return list.
   */
  private static List<Throwable> getThrowableList(Throwable throwable)
  {
    final List<Throwable> list = new ArrayList<Throwable>();

    // The contains check stops at a cause cycle, so the loop always ends. The last element is the
    // deepest cause.
    while (throwable != null && !list.contains(throwable))
    {
      list.add(throwable);
      throwable = throwable.getCause();
    }

    return list;
  }
}
