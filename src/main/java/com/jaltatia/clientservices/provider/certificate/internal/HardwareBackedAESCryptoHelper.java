/*
 * Supplies AES ciphers backed by a key held in the Android KeyStore, where the key material stays
 * inside the platform store. The constructor derives key parameters from the cipher type, then
 * either reuses the secret key already stored under that type's alias or generates and stores a
 * new one, so later instances for the same type get the same key. getCipher passes that key to the
 * inherited getCipher(int, SecretKey), and destroyKeys asks the key to destroy itself. Every
 * checked KeyStore or generator failure is logged and rethrown as AssertionError.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.jaltatia.clientservices.client.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;

public class HardwareBackedAESCryptoHelper extends AbstractAESCryptoHelper
		implements AESCryptoHelper {

	private static final String KEYSTORE_TYPE = "AndroidKeyStore";
	private final SecretKeyParameters parameters;
	private final SecretKey           secretKey;

	/**
	 * Key lookup or generation runs here, so construction itself can throw AssertionError.
	 */
	public HardwareBackedAESCryptoHelper(Context context, SecretKeyParameters.Type type) {
		super(context, type, null);
		parameters = new SecretKeyParameters(type);
		secretKey = retrieveSecretKey(parameters);
	}

	/**
	 * A DestroyFailedException from the key is logged and swallowed, so callers never see the
	 * exception this method declares.
	 */
	@Override
	public void destroyKeys() throws DestroyFailedException {
		Log.d("Destroying SecretKey");
		try {
			secretKey.destroy();
		} catch (DestroyFailedException e) {
			Log.d("SecretKey.destroy() is not supported.", e);
		}
	}

	@Override
	public Cipher getCipher(int opmode) throws AssertionError {
		return getCipher(opmode, getSecretKey());
	}

	private SecretKey getSecretKey() {
		return secretKey;
	}

	private static KeyStore getKeyStore() {
		try {
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
			// Loading with a null parameter opens the AndroidKeyStore without reading any stream.
			keyStore.load(null);
			return keyStore;
		}
		catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new AssertionError(e);
		}
	}

	private static SecretKey retrieveSecretKey(SecretKeyParameters parameters)
			throws AssertionError {
		try {
			KeyStore keyStore = getKeyStore();
			final SecretKey secretKey;
			// Both checks are needed: an alias that holds some other kind of entry is treated as
			// absent and falls through to generation.
			if (keyStore.containsAlias(parameters.Alias) &&
					keyStore.entryInstanceOf(parameters.Alias,
							KeyStore.SecretKeyEntry.class)) {
				Log.d("Retrieving SecretKey from KeyStore");
				// The returned key is a handle whose material stays in the AndroidKeyStore.
				secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(parameters.Alias, null)).getSecretKey();
			}
			else {
				Log.d("Generating new SecretKey");
				SecureRandom random = new SecureRandom();
				// The spec permits only encrypt and decrypt and fixes key size, block mode and
				// padding from the parameters, so the platform rejects this key for any other mode
				// or padding.
				AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder(parameters.Alias,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setKeySize(parameters.KeyLength)
						.setBlockModes(parameters.BlockMode)
						.setEncryptionPaddings(parameters.Padding)
						.setRandomizedEncryptionRequired(parameters.DoRandomize)
						.build();
				KeyGenerator generator = KeyGenerator.getInstance(parameters.Algorithm, KEYSTORE_TYPE);
				generator.init(spec, random);
				secretKey = generator.generateKey();
			}
			return secretKey;
		} catch (KeyStoreException e) {
			Log.e("KeyStoreException: " + e.toString());
			throw new AssertionError(e);
		} catch (NoSuchProviderException e) {
			Log.e("NoSuchProviderException: " + e.toString());
			throw new AssertionError(e);
		} catch (InvalidAlgorithmParameterException e) {
			Log.e("InvalidAlgorithmParameterException: " + e.toString());
			throw new AssertionError(e);
		} catch (UnrecoverableEntryException e) {
			Log.e("UnrecoverableEntryException: " + e.toString());
			throw new AssertionError(e);
		} catch (NoSuchAlgorithmException e) {
			Log.e("NoSuchAlgorithmException: " + e.toString());
			throw new AssertionError(e);
		}
	}
}
