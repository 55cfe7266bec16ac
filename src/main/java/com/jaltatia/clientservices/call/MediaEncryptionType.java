/*
 * Read from AudioDetails.getEncryption; UNENCRYPTED means the media is not encrypted.
 */
package com.jaltatia.clientservices.call;

/**
 * Encryption of call media.
 */
public enum MediaEncryptionType
{
    UNENCRYPTED,
    AES_128_HMAC_SHA1_32,
    AES_128_HMAC_SHA1_80,
    AES_256_HMAC_SHA1_32,
    AES_256_HMAC_SHA1_80
}
