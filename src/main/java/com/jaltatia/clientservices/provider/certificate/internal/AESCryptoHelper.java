package com.jaltatia.clientservices.provider.certificate.internal;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.DestroyFailedException;

/**
 * Gives ciphers over one AES key, for encrypting the provider's stores at rest.
 */
public interface AESCryptoHelper {

	/**
	 * Prepares the helper; call once before {@link #getCipher(int)}.
	 *
	 * @throws NoSuchAlgorithmException if the platform lacks the AES transformation
	 * @throws NoSuchPaddingException if the platform lacks its padding
	 */
	void initialize() throws NoSuchAlgorithmException, NoSuchPaddingException;

	/**
	 * @param opmode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
	 * @return a cipher initialised with the helper's key
	 */
	Cipher getCipher(int opmode);

	/**
	 * Destroys the key material held by the helper.
	 *
	 * @throws DestroyFailedException if the key cannot be destroyed
	 */
	void destroyKeys() throws DestroyFailedException;
}
