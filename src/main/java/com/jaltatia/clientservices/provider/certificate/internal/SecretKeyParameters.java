/*
 * Maps each cipher type to the AES settings used to create and address its AndroidKeyStore key: a
 * 256-bit key, a block mode, a padding and an alias, with GetTransformation joining algorithm,
 * mode and padding into a Cipher transformation string.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import android.security.keystore.KeyProperties;

/**
 * Utility class to provide various meta-data about the supported secret keys.
 */
public class SecretKeyParameters {

    public enum Type {
        AES_ECB,
        AES_CBC,
        AES_GCM,
    }

    private static final int AES_SECRET_KEY_LENGTH = 256;

    public final String  Algorithm;
    public final int     KeyLength;
    public       String  BlockMode;
    public       String  Padding;
    public       String  Alias;
    /**
     * False for all three types, so keys generated from these parameters accept a caller-supplied
     * IV.
     */
    public       boolean DoRandomize;

    public SecretKeyParameters(Type type) {
        Algorithm = "AES";
        KeyLength = AES_SECRET_KEY_LENGTH;
        switch (type) {
            case AES_ECB:
                BlockMode   = KeyProperties.BLOCK_MODE_ECB;
                Padding     = KeyProperties.ENCRYPTION_PADDING_PKCS7;
                DoRandomize = false;
                // Each type has its own alias, so keys for different types coexist in the
                // AndroidKeyStore.
                Alias       = "JaltatiaClientServicesEncryptionKey";
                break;

            case AES_CBC:
                BlockMode   = KeyProperties.BLOCK_MODE_CBC;
                Padding     = KeyProperties.ENCRYPTION_PADDING_PKCS7;
                DoRandomize = false;
                Alias       = "JaltatiaClientServicesEncryptionKeyCBC";
                break;

            case AES_GCM:
                BlockMode   = KeyProperties.BLOCK_MODE_GCM;
                Padding     = KeyProperties.ENCRYPTION_PADDING_NONE;
                DoRandomize = false;
                Alias       = "JaltatiaClientServicesEncryptionKeyGCM";
                break;

            default:
                break;
        }
    }

    public static String GetTransformation(Type type) {
        final SecretKeyParameters parameters = new SecretKeyParameters(type);
        // For AES_GCM this gives "AES/GCM/NoPadding"; for AES_CBC it gives "AES/CBC/PKCS7Padding".
        return parameters.Algorithm + "/" + parameters.BlockMode + "/" + parameters.Padding;
    }
}
