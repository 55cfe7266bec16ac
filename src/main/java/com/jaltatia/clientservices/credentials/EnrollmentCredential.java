/*
 * Immutable pair of a certificate common name and an enrollment password, returned by an
 * EnrollmentCredentialProvider. Both values are stored as given, null included.
 */
package com.jaltatia.clientservices.credentials;

/**
 * Credentials for a certificate enrollment.
 */
public class EnrollmentCredential {
    private final String mCommonName;
    private final String mEnrollmentPassword;

    /**
     * EnrollmentCredential constructor.
     *
     * @param commonName common name of the certificate to enroll
     * @param enrollmentPassword challenge password of the enrollment
     */
    public EnrollmentCredential(String commonName, String enrollmentPassword) {
        mCommonName = commonName;
        mEnrollmentPassword = enrollmentPassword;
    }

    public String getCommonName() {
        return mCommonName;
    }

    public String getEnrollmentPassword() {
        return mEnrollmentPassword;
    }
}
