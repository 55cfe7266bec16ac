/*
 * Mutable bean for the two SCEP enrollment values, the challenge password and the certificate
 * common name. Both start null, and the setters store what they are given without checks.
 */
package com.jaltatia.clientservices.common;

/**
 * Configuration of a SCEP certificate enrollment; the core reads it.
 */
public class ScepConfiguration {
    private String mChallengePassword;
    private String mCertificateCommonName;

    public String getChallengePassword() {
        return mChallengePassword;
    }

    public void setChallengePassword(String challengePassword) {
        mChallengePassword = challengePassword;
    }

    public String getCertificateCommonName() {
        return mCertificateCommonName;
    }

    public void setCertificateCommonName(String certificateCommonName) {
        mCertificateCommonName = certificateCommonName;
    }
}
