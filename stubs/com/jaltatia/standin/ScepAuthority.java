/*
 * Keeps one lazily made CA key and certificate in static state, and every enrollment after a
 * matching challenge password is signed with them.
 */
package com.jaltatia.standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the SCEP certificate authority that the native core enrolls with. It issues an
 * RSA key and a certificate for the requested common name, signed by its own CA certificate, when
 * the challenge password matches its setting ({@link #setChallengePassword}); with no setting, or
 * another password, it refuses.
 */
public final class ScepAuthority {

    private static final long VALIDITY_DAYS = 365;
    private static final AtomicLong SERIALS = new AtomicLong(new Date().getTime());

    private static String sChallengePassword;
    private static KeyPair sCaKeys;
    private static X509Certificate sCaCertificate;

    private ScepAuthority() {
    }

    /** Issued identity: the certificate chain (issued certificate first) and its key pair. */
    public static final class Issued {
        public final X509Certificate[] chain;
        public final KeyPair keys;

        Issued(X509Certificate[] chain, KeyPair keys) {
            this.chain = chain;
            this.keys = keys;
        }
    }

    /**
     * @param challengePassword the password enrollment requests must carry; null refuses all
     */
    public static synchronized void setChallengePassword(String challengePassword) {
        sChallengePassword = challengePassword;
    }

    /**
     * @param commonName common name to certify
     * @param challengePassword password of the request
     * @return the issued identity, or null when the password is refused
     */
    public static synchronized Issued enroll(String commonName, String challengePassword)
            throws GeneralSecurityException {
        if (sChallengePassword == null || !sChallengePassword.equals(challengePassword)) {
            return null;
        }
        ensureCa();
        KeyPair keys = newRsaKeys();
        X509Certificate certificate = sign(name(commonName), keys, sCaCertificate, sCaKeys, false);
        return new Issued(new X509Certificate[] {certificate, sCaCertificate}, keys);
    }

    private static void ensureCa() throws GeneralSecurityException {
        if (sCaCertificate == null) {
            sCaKeys = newRsaKeys();
            sCaCertificate = sign(name("Enrollment Stand-in CA"), sCaKeys, null, sCaKeys, true);
        }
    }

    private static KeyPair newRsaKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X500Name name(String commonName) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).build();
    }

    private static X509Certificate sign(X500Name subject, KeyPair subjectKeys,
            X509Certificate issuer, KeyPair issuerKeys, boolean ca) throws GeneralSecurityException {
        long now = new Date().getTime(); // wall clock: Robolectric fakes System.currentTimeMillis()
        X500Name issuerName = issuer == null ? subject
                : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        try {
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                    BigInteger.valueOf(SERIALS.incrementAndGet()),
                    new Date(now - TimeUnit.MINUTES.toMillis(5)),
                    new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)),
                    subject, subjectKeys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            return new JcaX509CertificateConverter().getCertificate(builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
        } catch (OperatorCreationException | java.io.IOException e) {
            throw new CertificateException(e);
        }
    }
}
