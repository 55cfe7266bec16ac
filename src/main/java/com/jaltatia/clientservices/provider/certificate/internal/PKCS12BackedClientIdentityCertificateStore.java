/*
 * Keeps the client identity, a private key with its X.509 certificate chain, in a PKCS12 keystore
 * held in memory and in an app-private file encrypted through the injected AESEncrypter, whose
 * cipher type also picks the file name. mayLoad must run before the getters return anything: it
 * reports a legacy Bouncy Castle file, migrates a file written under another cipher type into the
 * current one, then decrypts and loads the current file. The save methods set the entry under a
 * single alias and rewrite the whole file, while the getters read only the in-memory keystore. A
 * ReentrantLock guards the in-memory keystore reference; deleting removes the file, clears memory
 * and destroys the encrypter's keys.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.clientservices.client.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.DestroyFailedException;

public class PKCS12BackedClientIdentityCertificateStore {

    /**
     * File name checked only for existence by the Bouncy Castle check; its content is never read.
     */
    private static final String                 JALTATIA_ENDPOINT_CERTIFICATE_KEY_STORE_BC   = "JaltatiaIdentity";
    private static final String                 JALTATIA_PRIVATE_KEY_ALIAS_MANUAL_CONFIG     =
                    "com.jaltatia.clientservices.manual.universal";
    private static final String                 JALTATIA_PRIVATE_KEY_ALIAS_SCEP_CONFIG       =
                    "com.jaltatia.clientservices.scep.universal";
    /**
     * Preference key whose presence suppresses the Bouncy Castle warning.
     */
    private static final String                 JALTATIA_ANDROID_KEYSTORE_USED               = "JaltatiaAndroidKeystoreUsed";

    /**
     * Guards mPKCS12KeyStore in the save, get and setKeyStore paths; mayLoad is synchronized on
     * the instance, which is a separate monitor from this lock.
     */
    private final Lock              _mKeyStoreLock;
    /**
     * Null until mayLoad loads a file or a save creates a keystore, and null again after a delete;
     * getters treat null as no identity.
     */
    private       KeyStore          mPKCS12KeyStore;
    private       Context           mContext;
    /**
     * Fixed password used for the PKCS12 container and for the private key entry; loading, storing
     * and getKey must all use this same value, or the file and the key cannot be read back.
     */
    private final char[]            mKeyStoreSecret;
    /**
     * Chosen once from the encrypter's cipher type, so the location this instance loads from and
     * saves to never changes.
     */
    private final String mKeyStoreLocation;
    private final AESEncrypter mEncrypter;

    /**
     * Touches neither the disk nor the keystore; mayLoad must be called before reading.
     */
    public PKCS12BackedClientIdentityCertificateStore(Context context, AESEncrypter encrypter) {
        this._mKeyStoreLock = new ReentrantLock();
        this.mPKCS12KeyStore = null;
        this.mKeyStoreSecret = "JaltatiaClientServices@1234".toCharArray();
        mContext = context;
        mEncrypter = encrypter;
        mKeyStoreLocation = getKeyStoreLocation(mEncrypter.cipherType);
    }

    public synchronized void mayLoad() throws CertificateStoreException {
        // Once a keystore is loaded, later calls skip both migration and reload; while it is still
        // null, each call repeats the whole sequence.
        if (this.mPKCS12KeyStore != null) {
            Log.d("Identity certificate store is already created.");
            return;
        }

        if (mayConvertKeyStoreEncodingFromBouncyCastleToAndroidKeyStore()) Log.d("KeyStore has been converted");

        // Migration runs before the read below, so a file left under another cipher type has
        // already been re-encrypted into mKeyStoreLocation when that location is opened.
        if (mayUpgradeSecretKeyEncoding()) Log.d("Secret key encoding has been changed");

        KeyStore keyStore = createEmptyPKCS12KeyStore();
        InputStream cryptoIS = null;
        InputStream clearIS = null;
        try {
            // Reading pipeline: encrypted file, then the encrypter's decrypting stream, then
            // PKCS12 parsing checked with the fixed password.
            cryptoIS = mContext.openFileInput(mKeyStoreLocation);
            clearIS = mEncrypter.getPlainTextInputStream(cryptoIS);
            keyStore.load(clearIS, this.mKeyStoreSecret);

        } catch (FileNotFoundException ex) {
            Log.d("Identity certificate store is either missing or not created.");
            keyStore = null;
        } catch (IOException ex) {
            Log.d("Exception occurred while reading the keystore. ", ex);
            throw new CertificateStoreException(ex);
        } catch (NoSuchAlgorithmException ex) {
            Log.d("Exception occurred while loading the keystore.", ex);
            throw new CertificateStoreException(ex);
        } catch (CertificateException ex) {
            Log.d("Exception occurred while loading the keystore. ", ex);
            throw new CertificateStoreException(ex);
        } finally {
            try {
                if(null != cryptoIS)   cryptoIS.close();
                if(null != clearIS)    clearIS.close();
            } catch (IOException ignored) {}
        }
        if (null != keyStore) {
            Log.d("Setting up an identity keystore in use.");
        }

        // Stores the loaded keystore, or null when no file was found.
        setKeyStore(keyStore);
    }

    /**
     * One file name per cipher type. ECB and any other type share the unsuffixed name
     * "JaltatiaIdentityAKS".
     */
    private String getKeyStoreLocation(SecretKeyParameters.Type cipherType) {
        final String keyStoreLocation;
        switch (cipherType) {
            case AES_GCM:
                keyStoreLocation = "JaltatiaIdentityAKSGCM";
                break;
            case AES_CBC:
                keyStoreLocation = "JaltatiaIdentityAKSCBC";
                break;
            case AES_ECB:
            default:
                keyStoreLocation = "JaltatiaIdentityAKS";
                break;
        }
        return keyStoreLocation;
    }

    /**
     * Checks whether the file for one cipher type exists in the app files directory; the
     * single-element arrays act as out-parameters and are written only when it does.
     */
    private boolean findOldKeyStore(final SecretKeyParameters.Type type, final SecretKeyParameters.Type[] outputType, final String[] outputKeyStoreLocation) {
        final String keyStoreLocation = getKeyStoreLocation(type);
        final File keyStoreFile = new File(mContext.getFilesDir(), keyStoreLocation);
        if (keyStoreFile.exists()) {
            outputType[0]             = type;
            outputKeyStoreLocation[0] = keyStoreLocation;
            return true;
        }
        return false;
    }

    /**
     * Probes the ECB file first, then GCM; the CBC file is not probed here. When both exist the
     * ECB one is reported, so with GCM current and both files present, the ECB file is migrated
     * into the GCM location.
     */
    private boolean findOldKeyStore(final SecretKeyParameters.Type[] outputType, final  String[] outputKeyStoreLocation) {
        if (findOldKeyStore(SecretKeyParameters.Type.AES_ECB, outputType, outputKeyStoreLocation)) {
            Log.d("Found ECB key store");
            return true;
        }
        if (findOldKeyStore(SecretKeyParameters.Type.AES_GCM, outputType, outputKeyStoreLocation)) {
            Log.d("Found GCM key store");
            return true;
        }
        Log.d("Key store file is not found");
        return false;
    }


    /**
     * Moves a keystore file written under another cipher type into the current type's file,
     * re-encrypting it with the current type's key. Returns true only when both the read and the
     * write succeed. For example, with CBC current and "JaltatiaIdentityAKS" present, the file is
     * decrypted with the ECB key and written to "JaltatiaIdentityAKSCBC".
     */
    private boolean mayUpgradeSecretKeyEncoding() {

        // Seeded with the current type; on a miss the method returns before either array is read.
        final SecretKeyParameters.Type[] cipherTypeOld     = new SecretKeyParameters.Type[] {mEncrypter.cipherType};
        final String[]                   keyStoreLocationOld = new String[]                   {""};

        final boolean isKeyStoreFound = findOldKeyStore(cipherTypeOld, keyStoreLocationOld);
        if (!isKeyStoreFound) {
            // There is nothing to upgrade.
            return false;
        }

        // For example, with GCM current and only the GCM file present, the search returns GCM and
        // nothing is migrated; with CBC current and neither an ECB nor a GCM file, the search
        // already failed above.
        if (cipherTypeOld[0] == mEncrypter.cipherType) {
            Log.d("Key store is up to date");
            // The keystore file and the crypto scheme are of the same type already.
            return false;
        }

        // Each helper looks up, or generates, the AndroidKeyStore key under its own type's alias,
        // so the old file is decrypted with the key that wrote it only if that key still exists.
        AESCryptoHelper cryptoHelperOld = new HardwareBackedAESCryptoHelper(mContext, cipherTypeOld[0]);
        AESCryptoHelper cryptoHelperNew = new HardwareBackedAESCryptoHelper(mContext, mEncrypter.cipherType);

        // initialize is inherited; its algorithm or padding failures are treated as impossible and
        // rethrown as AssertionError.
        try {
            cryptoHelperOld.initialize();
            cryptoHelperNew.initialize();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new AssertionError(e);
        }

        KeyStore keyStore = createEmptyPKCS12KeyStore();

        boolean success = true;

        InputStream  cryptoIS = null;
        InputStream  clearIS  = null;
        OutputStream clearOS  = null;
        OutputStream cryptoOS = null;
        try {
            cryptoIS = mContext.openFileInput(keyStoreLocationOld[0]);
            // The old file is decrypted while the PKCS12 parser reads it, so a read or parse error
            // surfaces here as a load exception and marks the upgrade failed.
            clearIS = new CipherInputStream(cryptoIS, cryptoHelperOld.getCipher(Cipher.DECRYPT_MODE));
            keyStore.load(clearIS, this.mKeyStoreSecret);
        }
        catch (FileNotFoundException e) {
            Log.e("Error while opening the old file", e);
            success = false;
        }
        catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e("Error while trying to load KeyStore content", e);
            success = false;
        }

        // Writing is skipped after a failed load, so the current-type file is not created from a
        // keystore that was only partly read.
        if (success) {
            try {
                // MODE_PRIVATE replaces any file already at the current location.
                clearOS = mContext.openFileOutput(mKeyStoreLocation, Context.MODE_PRIVATE);
                cryptoOS = new CipherOutputStream(clearOS, cryptoHelperNew.getCipher(Cipher.ENCRYPT_MODE));
                keyStore.store(cryptoOS, this.mKeyStoreSecret);
            }
            catch (FileNotFoundException e) {
                Log.e("Error while opening the new file", e);
                success = false;
            }
            catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
                Log.e("Error while trying to store KeyStore content", e);
                success = false;
            }
        }

        // Closing cryptoOS runs the final cipher step and writes the last block. The new file is
        // complete only after this close, so it is closed even when closing the old file fails,
        // and a failure to close it fails the upgrade.
        try {
            if(cryptoIS != null) {
                cryptoIS.close();
            }
            if(clearIS != null) {
                clearIS.close();
            }
        } catch(IOException e) {
            // Close failures on the old file are only logged, since its content has already been
            // loaded into memory.
            Log.e("Error while closing the streams", e);
        }
        try {
            if(cryptoOS != null) {
                cryptoOS.close();
            }
            if(clearOS != null)
                clearOS.close();
        } catch(IOException e) {
            Log.e("Error while closing the streams", e);
            success = false;
        }

        if (success) {
            // The old file is deleted only when the load, the store and the close of the new file
            // all succeeded.
            mContext.deleteFile(keyStoreLocationOld[0]);
        }

        // When false, the old file stays in place, so the next mayLoad that runs the upgrade finds
        // it again.
        return success;
    }

    // A legacy Bouncy Castle keystore is only reported; it is never converted or used.
    private boolean mayConvertKeyStoreEncodingFromBouncyCastleToAndroidKeyStore() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        final File keyStoreFile =
            new File(mContext.getFilesDir(), JALTATIA_ENDPOINT_CERTIFICATE_KEY_STORE_BC);
        // Both branches return false, so mayLoad never logs a conversion.
        if (keyStoreFile.exists() && !sharedPref.contains(JALTATIA_ANDROID_KEYSTORE_USED)) {
            Log.w("The certificates are stored in the Bouncy Castle keystore. CSDK considers "
                    + "it untrusted and won't use it.");
            return false;
        }
        return false;
    }

    /**
     * Adds or replaces the single identity entry and rewrites the whole file while holding the
     * lock, so readers wait for the write; the in-memory reference is set only after
     * persistKeyStore returns without throwing.
     */
    public void saveCertificateChainAndKey(X509Certificate[] chain, PrivateKey privateKey) throws CertificateStoreException {
        KeyStore keyStore = null;
        try {
            this._mKeyStoreLock.lock();
            if (this.mPKCS12KeyStore == null) {
                Log.d("KeyStore is null, create new one...");
                // Starts from an empty keystore when nothing was loaded, so a save before mayLoad
                // overwrites any file already at the current location.
                keyStore = createEmptyPKCS12KeyStore();
            } else {
                Log.d("KeyStore is already exists with certificates, overwritting...");
                keyStore = mPKCS12KeyStore;
            }

            // setKeyEntry replaces any entry already under this alias; the key is protected with
            // the same fixed password that getPrivateKey uses to read it back.
            keyStore.setKeyEntry(JALTATIA_PRIVATE_KEY_ALIAS_MANUAL_CONFIG, privateKey, this.mKeyStoreSecret, chain);
            persistKeyStore(keyStore);
        } catch (KeyStoreException e) {
            Log.d("Failed to save the certificate to the keystore. ", e);
            throw new CertificateStoreException(e);
        } catch (CertificateStoreException e) {
            Log.d("Failed to save the certificate to the keystore.", e);
            throw new CertificateStoreException(e);
        } catch (CertificateException e) {
            Log.d("Failed to save the certificate to the keystore.", e);
            throw new CertificateStoreException(e);
        } finally {
            _mKeyStoreLock.unlock();
        }

        setKeyStore(keyStore);

        Log.d("Successfully saved the identity certificates and associated key.");
    }

    /**
     * Decodes the PKCS8 key, then each chain element in order; the first one that decodes to null
     * aborts with CertificateException before anything is stored, and the decoded array keeps the
     * input order.
     */
    public void saveCertificateChainAndKey(String[] chain, char[] privateKey)
            throws CertificateException, CertificateStoreException {
        final PrivateKey key = CertificateUtils.convertPKCS8StringToRSAPrivateKey(privateKey);
        if (null == key) {
            Log.d("Failed to decode private key.");
            throw new CertificateException("Failed to decode private key.");
        }

        X509Certificate[] certArray = new X509Certificate[chain.length];

        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = CertificateUtils.convertToX509Certificate(chain[i]);
            if (null == cert) {
                Log.d("Failed to decode the certificate chain.");
                throw new CertificateException("Failed to decode the certificate chain.");
            }

            certArray[i] = cert;
        }

        saveCertificateChainAndKey(certArray, key);
    }


    /**
     * persistKeyStore(null) deletes the file and clears the in-memory keystore; the encrypter's
     * keys are destroyed in the finally block even when that fails, and a DestroyFailedException
     * thrown there replaces any exception from the delete.
     */
    public void deleteCertificateStore() throws CertificateStoreException {
        try {
            persistKeyStore(null);
        }
        catch (CertificateStoreException e) {
            Log.d("Failed to delete client certificate store.", e);
            throw new CertificateStoreException(e);
        } catch (CertificateException e) {
            Log.d("Failed to delete client certificate store.", e);
            throw new CertificateStoreException(e);
        } finally {
            try {
                mEncrypter.destroyKeys();
            } catch (DestroyFailedException e) {
                Log.d("Failed to delete identity certificate store.", e);
                throw new CertificateStoreException(e);
            }
        }

        Log.d("Client certificate store deleted successfully.");
    }

    /**
     * Returns null when no keystore is loaded or, as KeyStore.getKey does, when the alias holds no
     * key.
     */
    public PrivateKey getPrivateKey() throws CertificateStoreException {
        PrivateKey key = null;
        try {
            this._mKeyStoreLock.lock();
            if(this.mPKCS12KeyStore != null) {
                key = (PrivateKey)this.mPKCS12KeyStore.getKey(JALTATIA_PRIVATE_KEY_ALIAS_MANUAL_CONFIG, this.mKeyStoreSecret);
            }
        } catch (KeyStoreException e) {
            Log.e("Private key retrieval error. ", e);
            throw new CertificateStoreException(e);
        } catch (UnrecoverableKeyException e) {
            Log.e("Private key retrieval error. ", e);
            throw new CertificateStoreException(e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("Private key retrieval error. ", e);
            throw new CertificateStoreException(e);
        } finally {
            _mKeyStoreLock.unlock();
        }

        return key;
    }

    /**
     * Store errors yield null rather than an exception; when no keystore is loaded, a null key is
     * passed on to the converter.
     */
    public String getPEMEncodedPrivateKeyString() {
        try {
            final PrivateKey key = getPrivateKey();
            return CertificateUtils.convertPrivateKeyToPEMString(key);
        } catch (CertificateStoreException e) {
            Log.d("Bad Private key.", e);
        }

        return null;
    }

    /**
     * A missing keystore or chain is signalled with a KeyStoreException that is caught below, so
     * callers get an empty array instead of an exception. Each certificate is re-parsed from its
     * encoding and any that fail are skipped: for a chain of three whose middle one fails, a
     * two-element array is returned.
     */
    public X509Certificate[] getIdentityCertificateChain() throws CertificateStoreException {
        final ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        try {
            this._mKeyStoreLock.lock();
            if(this.mPKCS12KeyStore == null) {
                throw new KeyStoreException("Endpoint certificate store is not available.");
            }

            final Certificate[] certificates =
                    this.mPKCS12KeyStore.getCertificateChain(JALTATIA_PRIVATE_KEY_ALIAS_MANUAL_CONFIG);
            if (certificates == null) {
                throw new KeyStoreException("Certificates are not available from certificate store.");
            }
            Log.d("Number of identity certificates retrieved = " + certificates.length);
            for (int i = 0; i < certificates.length; i++)
            {
                try
                {
                    X509Certificate certificate = CertificateUtils.generateX509Certificate(certificates[i].getEncoded());

                    if (null == certificate)
                    {
                        throw new CertificateException();
                    } else
                    {
                        Log.d("Client identity certificate = " + certificate.getSubjectX500Principal().getName());
                        certList.add(certificate);
                    }
                }
                catch (CertificateEncodingException e) {
                    Log.e("Unable to retrieve client identity certificate", e);
                }
                catch (CertificateException e) {
                    Log.e("Unable to retrieve client identity certificate", e);
                }
            }
        }
        catch (KeyStoreException e) {
            Log.d("Certificates retrieval error. ", e);
        }
        finally {
            _mKeyStoreLock.unlock();
        }

        return certList.toArray(new X509Certificate[certList.size()]);
    }

    /**
     * Converts each certificate to PEM in chain order, and one failed conversion aborts the whole
     * array; an absent store gives an empty array here as well.
     */
    public String[] getIdentityCertificateChainAsPEMStringArray() throws CertificateStoreException, CertificateEncodingException {
        X509Certificate[] certArray = getIdentityCertificateChain();
        String[] chain = new String[certArray.length];
        for (int i = 0; i < chain.length; i++) {
            final String encodedCertificate =
                    CertificateUtils.convertRawCertificateToPEM(certArray[i].getEncoded());
            if (null == encodedCertificate) {
                Log.d("Certificate encoding error.");

                throw new CertificateEncodingException();
            }

            chain[i] = encodedCertificate;
        }

        return chain;
    }

    /**
     * A null keystore means delete: the file and the in-memory reference are removed and nothing
     * is written.
     */
    private void persistKeyStore(KeyStore keyStore) throws CertificateStoreException, CertificateException {
        if (null == keyStore) {
            mContext.deleteFile(mKeyStoreLocation);
            setKeyStore(null);
            Log.i("Deleted identity certificate store.");
            return;
        }
        OutputStream clearOutputStream  = null;
        OutputStream cipherOutputStream = null;
        try {
            clearOutputStream = mContext.openFileOutput(mKeyStoreLocation, Context.MODE_PRIVATE);
            // The whole keystore is rewritten through the encrypter's encrypting stream on each
            // call; there is no incremental update.
            cipherOutputStream = mEncrypter.getCipherOutputStream(clearOutputStream);
            keyStore.store(cipherOutputStream, this.mKeyStoreSecret);
            Log.d("Successfully saved identity store.");
        } catch (FileNotFoundException e) {
            Log.d("Persist error. ", e);
            throw new CertificateStoreException(e);
        } catch (IOException e) {
            Log.d("Persist error. ", e);
            throw new CertificateStoreException(e);
        } catch (KeyStoreException e) {
            Log.d("Persist error. ", e);
            throw new CertificateStoreException(e);
        } catch (NoSuchAlgorithmException e) {
            Log.d("Persist error. ", e);
            throw new CertificateStoreException(e);
        } finally {
            try {
                // The cipher stream is closed before the file stream so its final block is written
                // into a still-open file; failures while closing are ignored.
                if(cipherOutputStream != null) {
                    cipherOutputStream.close();
                }
                if(clearOutputStream != null) {
                    clearOutputStream.close();
                }
            } catch (IOException ignored) {}
        }
    }

    /**
     * Returns null instead of throwing when PKCS12 is unavailable or initialisation fails; the
     * failure is only logged as a warning.
     */
    private KeyStore createEmptyPKCS12KeyStore() {
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            return keyStore;
        } catch (KeyStoreException e) {
            Log.w("Create keystore failed.", e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            Log.w("Create keystore failed.", e);
            return null;
        } catch (CertificateException e) {
            Log.w("Create keystore failed.", e);
            return null;
        } catch (IOException e) {
            Log.w("Create keystore failed.", e);
            return null;
        }
    }

    /**
     * The lock covers only the reference swap, so readers see either the old or the new keystore
     * object.
     */
    private void setKeyStore(KeyStore keyStore){
        this._mKeyStoreLock.lock();
        this.mPKCS12KeyStore = keyStore;
        this._mKeyStoreLock.unlock();
    }

    /**
     * Deletes the file and destroys the encrypter's keys, then installs an empty keystore that
     * exists only in memory until the next save persists it.
     */
    public void setEmptyKeyStore(){
        this.deleteCertificateStore();
        setKeyStore(createEmptyPKCS12KeyStore());
    }
}
