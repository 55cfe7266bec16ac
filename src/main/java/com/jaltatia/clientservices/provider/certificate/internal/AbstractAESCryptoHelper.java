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
 * Builds the ciphers of one {@link SecretKeyParameters.Type}. Encryption is not randomized: the
 * initialisation vector is the one given, or else one made once per type and kept in the
 * application's private preferences, so that a stream written once can be read back by any later
 * helper of the same type.
 */
public abstract class AbstractAESCryptoHelper implements AESCryptoHelper {

	private static final String IV_PREFERENCES = "JaltatiaClientServicesCrypto";
	private static final int    GCM_IV_LENGTH  = 12;
	private static final int    CBC_IV_LENGTH  = 16;
	private static final int    GCM_TAG_LENGTH = 128;

	private final Context                  mContext;
	private final SecretKeyParameters.Type mType;
	private final String                   mTransformation;
	private       byte[]                   mIv;

	/**
	 * @param context context whose private preferences keep the initialisation vector
	 * @param type    cipher type
	 * @param iv      initialisation vector, or null to use the one kept for the type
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
		if (mIv == null && mType != SecretKeyParameters.Type.AES_ECB) {
			mIv = loadInitialisationVector();
		}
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
			if (mType == SecretKeyParameters.Type.AES_ECB) {
				cipher.init(opmode, secretKey);
			} else {
				if (mIv == null) {
					mIv = loadInitialisationVector();
				}
				final AlgorithmParameterSpec spec = (mType == SecretKeyParameters.Type.AES_GCM)
						? new GCMParameterSpec(GCM_TAG_LENGTH, mIv) : new IvParameterSpec(mIv);
				cipher.init(opmode, secretKey, spec);
			}
			return cipher;
		} catch (GeneralSecurityException e) {
			Log.e("Unable to create cipher " + mTransformation + ": " + e.toString());
			throw new AssertionError(e);
		}
	}

	private byte[] loadInitialisationVector() {
		final SharedPreferences preferences =
				mContext.getSharedPreferences(IV_PREFERENCES, Context.MODE_PRIVATE);
		final String name = new SecretKeyParameters(mType).Alias;
		final String stored = preferences.getString(name, null);
		if (stored != null) {
			return Base64.decode(stored, Base64.NO_WRAP);
		}
		final byte[] iv = new byte[mType == SecretKeyParameters.Type.AES_GCM ? GCM_IV_LENGTH : CBC_IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		preferences.edit().putString(name, Base64.encodeToString(iv, Base64.NO_WRAP)).commit();
		return iv;
	}
}
