/*
 * Wraps store streams in AES cipher streams for one cipher type. The constructor builds and
 * initialises a hardware-backed helper; each stream call then asks it for a new cipher in the
 * needed mode, and destroyKeys hands disposal of the key to the helper.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.DestroyFailedException;

/**
 * Encrypts and decrypts the streams of a store file with the AES key of one cipher type, held in
 * the device key store.
 */
public class AESEncrypter {

    /**
     * Cipher type of this encrypter; it also names the store file.
     */
    public final SecretKeyParameters.Type cipherType;

    /**
     * Owns the key; every stream made here depends on it until destroyKeys runs.
     */
    private final AESCryptoHelper mCryptoHelper;

    public AESEncrypter(Context context, SecretKeyParameters.Type type) {
        cipherType = type;
        mCryptoHelper = new HardwareBackedAESCryptoHelper(context, type);
        try {
            // Fails at construction if the platform lacks the transformation, not later on first
            // use.
            mCryptoHelper.initialize();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // The checked exceptions become an unchecked AssertionError, so callers see no checked
            // failure from the constructor.
            throw new AssertionError(e);
        }
    }

    /**
     * @param cipherText stream of encrypted bytes
     * @return a stream of the decrypted bytes
     */
    public InputStream getPlainTextInputStream(InputStream cipherText) {
        // A new cipher is requested for each stream, so two open streams never share cipher state.
        return new CipherInputStream(cipherText, mCryptoHelper.getCipher(Cipher.DECRYPT_MODE));
    }

    /**
     * @param cipherText stream that receives the encrypted bytes
     * @return a stream to write plain bytes to; close it to finish the encryption
     */
    public OutputStream getCipherOutputStream(OutputStream cipherText) {
        // CipherOutputStream writes the final block only on close, so the file is incomplete until
        // the returned stream is closed.
        return new CipherOutputStream(cipherText, mCryptoHelper.getCipher(Cipher.ENCRYPT_MODE));
    }

    /**
     * Destroys the key of this encrypter.
     *
     * @throws DestroyFailedException if the key cannot be destroyed
     */
    public void destroyKeys() throws DestroyFailedException {
        mCryptoHelper.destroyKeys();
    }
}
