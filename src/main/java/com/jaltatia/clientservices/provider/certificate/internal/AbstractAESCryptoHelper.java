/*
 * Subclasses supply the key and call getCipher(opmode, key); this class picks the parameters by
 * type. ECB takes none; GCM takes a 12-byte vector with a 128-bit tag; CBC takes a 16-byte vector.
 * Without a fixed vector, encryption must run before decryption so that a stored vector exists.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jaltatia.clientservices.client.Log;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Builds the ciphers of one {@link SecretKeyParameters.Type}. The initialisation vector is the one
 * given, or else a fresh random one for every encryption, kept in the application's private
 * preferences (one per type) so that the stream last written can be read back by any later helper
 * of the same type. Each store file is rewritten whole, so the kept vector is always the file's.
 */
public abstract class AbstractAESCryptoHelper implements AESCryptoHelper {

	/**
	 * Name of the private preferences file holding one base64 vector per type.
	 */
	private static final String IV_PREFERENCES = "JaltatiaClientServicesCrypto";
	private static final int    GCM_IV_LENGTH  = 12;
	private static final int    CBC_IV_LENGTH  = 16;
	private static final int    GCM_TAG_LENGTH = 128;

	private final Context                  mContext;
	private final SecretKeyParameters.Type mType;
	/**
	 * Resolved once from the type, so the check in initialize and every cipher use the same
	 * transformation.
	 */
	private final String                   mTransformation;
	private final byte[]                   mIv;

	/**
	 * @param context context whose private preferences keep the initialisation vector
	 * @param type    cipher type
	 * @param iv      initialisation vector, or null for a fresh one per encryption
	 */
	protected AbstractAESCryptoHelper(Context context, SecretKeyParameters.Type type, byte[] iv) {
		mContext = context;
		mType = type;
		mTransformation = SecretKeyParameters.GetTransformation(type);
		mIv = iv;
	}

	@Override
	public void initialize() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Fails early when the platform lacks the transformation.
		Cipher.getInstance(mTransformation);
	}

	/**
	 * @param opmode    cipher mode
	 * @param secretKey AES key
	 * @return a cipher of this helper's type initialised with the key
	 * @throws AssertionError if the cipher cannot be made
	 */
	protected Cipher getCipher(int opmode, SecretKey secretKey) throws AssertionError {
		try {
			final Cipher cipher = Cipher.getInstance(mTransformation);
			// ECB has no vector, so the key alone initialises the cipher.
			if (mType == SecretKeyParameters.Type.AES_ECB) {
				cipher.init(opmode, secretKey);
			} else {
				// A fixed vector serves both modes; otherwise encryption makes a new vector and
				// decryption reads the stored one.
				final byte[] iv = (mIv != null) ? mIv : initialisationVector(opmode == Cipher.ENCRYPT_MODE);
				// Any type other than GCM and ECB gets an IvParameterSpec, as CBC needs.
				final AlgorithmParameterSpec spec = (mType == SecretKeyParameters.Type.AES_GCM)
						? new GCMParameterSpec(GCM_TAG_LENGTH, iv) : new IvParameterSpec(iv);
				cipher.init(opmode, secretKey, spec);
			}
			return cipher;
		} catch (GeneralSecurityException e) {
			Log.e("Unable to create cipher " + mTransformation + ": " + e.toString());
			// Turned into an unchecked error, so getCipher declares no checked exception for its
			// callers.
			throw new AssertionError(e);
		}
	}

	/**
	 * @param renew true to make and keep a new vector (encryption), false to read the kept one
	 */
	private byte[] initialisationVector(boolean renew) {
		final SharedPreferences preferences =
				mContext.getSharedPreferences(IV_PREFERENCES, Context.MODE_PRIVATE);
		// The type's alias is the preference key, so each type stores its vector apart from the
		// others.
		final String name = new SecretKeyParameters(mType).Alias;
		final String stored = preferences.getString(name, null);
		// With nothing stored yet, a decrypt call gets a random vector that is not kept.
		if (!renew && stored != null) {
			return Base64.decode(stored, Base64.NO_WRAP);
		}
		// 12 bytes for GCM, otherwise 16, the AES block size.
		final byte[] iv = new byte[mType == SecretKeyParameters.Type.AES_GCM ? GCM_IV_LENGTH : CBC_IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		if (renew) {
			// commit writes synchronously before the vector is returned, so the vector is on disk
			// before any ciphertext that uses it.
			preferences.edit().putString(name, Base64.encodeToString(iv, Base64.NO_WRAP)).commit();
		}
		return iv;
	}
}
